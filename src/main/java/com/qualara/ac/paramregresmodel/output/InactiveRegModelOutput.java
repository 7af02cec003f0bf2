package com.qualara.ac.paramregresmodel.output;

import com.qualara.ac.paramregresmodel.base.enums.AFTRLTType;
import com.qualara.ac.paramregresmodel.base.enums.DistributionType;
import com.qualara.ac.paramregresmodel.base.enums.FrailtyDistribution;
import com.qualara.ac.paramregresmodel.settings.PRMSettings;
import com.qualara.math.MissingValue;

/**
 * What is reported of every fitted candidate model: its distribution, model kind (AFT, RLT or
 * RLT with AFT), frailty distribution, log-likelihood, convergence and the value of the criterion
 * that chose between the candidates. The model ID orders the models in the output; the active
 * (chosen) model is an ActiveRegModelOutput.
 */
public class InactiveRegModelOutput {

    private final PRMSettings settings;
    private DistributionType distType;
    private AFTRLTType aftRLTType;
    private double logLikelihood = MissingValue.getMissing();
    private boolean convergence = false;
    private double criteriaValue = MissingValue.getMissing();
    private int modelID = 0;
    private boolean activeModel = false;

    protected InactiveRegModelOutput(PRMSettings settings, DistributionType distType) {
        this.settings = settings;
        this.distType = distType;
        this.aftRLTType = settings != null && settings.getSubjectFieldIndex() != -1 ? AFTRLTType.RLT
                : AFTRLTType.AFT;
    }

    public PRMSettings getSettings() {
        return settings;
    }

    public DistributionType getDistType() {
        return distType;
    }

    public void setDistType(DistributionType distType) {
        this.distType = distType;
    }

    public AFTRLTType getAFTRLTType() {
        return aftRLTType;
    }

    public void setAFTRLTType(AFTRLTType aftRLTType) {
        this.aftRLTType = aftRLTType;
    }

    /** The frailty distribution of a recurrent-event (RLT) model, from the settings. */
    public FrailtyDistribution getFrailtyDistType() {
        return settings == null ? null : settings.getFrailtyDist();
    }

    public double getLogLikelihood() {
        return logLikelihood;
    }

    public void setLogLikliehood(double logLikelihood) {
        this.logLikelihood = logLikelihood;
    }

    public boolean isConvergence() {
        return convergence;
    }

    public void setConvergence(boolean convergence) {
        this.convergence = convergence;
    }

    public double getCriteriaValue() {
        return criteriaValue;
    }

    public void setCriteriaValue(double criteriaValue) {
        this.criteriaValue = criteriaValue;
    }

    public int getModelID() {
        return modelID;
    }

    void setModelID(int modelID) {
        this.modelID = modelID;
    }

    public boolean isActiveModel() {
        return activeModel;
    }

    void setActiveModel(boolean activeModel) {
        this.activeModel = activeModel;
    }
}

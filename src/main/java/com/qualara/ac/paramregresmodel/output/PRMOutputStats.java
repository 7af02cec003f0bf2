/*
 * Collects the output of every candidate model fitted in a run and gives each the next ID as it is
 * added. Creating an active model takes the previous active one out of the list, but its ID is not
 * reused, so IDs can have gaps. It also keeps a TreeMap from stratum index to a copy of that
 * stratum's values.
 */
package com.qualara.ac.paramregresmodel.output;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acregres.LiteDesignMatrix;
import com.qualara.ac.paramregresmodel.base.enums.DistributionType;
import com.qualara.ac.paramregresmodel.settings.PRMSettings;
import com.qualara.datarecord.DataVal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The outputs of a parametric regression run: the active (chosen) model, the other fitted
 * candidates, and the stratum values of each stratum index (null without strata). Models get
 * their IDs in the order they are created.
 */
public class PRMOutputStats {

    private final List<InactiveRegModelOutput> modelOutputs = new ArrayList<InactiveRegModelOutput>();
    private ActiveRegModelOutput activeModelOutput = null;
    private int nextModelID = 0;
    private Map<Integer, List<DataVal>> index2Stratum = null;

    public ActiveRegModelOutput createActiveModelOutput(PRMSettings settings, DistributionType distType,
            VarList varList, LiteDesignMatrix designMatrix) {
        if (activeModelOutput != null) {
            modelOutputs.remove(activeModelOutput);
        }
        activeModelOutput = new ActiveRegModelOutput(settings, distType, varList, designMatrix);
        activeModelOutput.setActiveModel(true);
        add(activeModelOutput);
        return activeModelOutput;
    }

    public InactiveRegModelOutput createInactiveModelOputput(PRMSettings settings, DistributionType distType) {
        InactiveRegModelOutput output = new InactiveRegModelOutput(settings, distType);
        add(output);
        return output;
    }

    private void add(InactiveRegModelOutput output) {
        // IDs follow creation order. Inactive 0, active 1, then a new active model leaves the list
        // holding IDs 0 and 2.
        output.setModelID(nextModelID++);
        modelOutputs.add(output);
    }

    public ActiveRegModelOutput getActiveModelOutput() {
        return activeModelOutput;
    }

    public List<InactiveRegModelOutput> getModelOutputs() {
        return modelOutputs;
    }

    public Map<Integer, List<DataVal>> getIndex2Stratum() {
        return index2Stratum;
    }

    /**
     * Keeps the values of every stratum by its index, in index order.
     */
    public void setIndex2Strata(PRMSettings settings, VarList varList, Map<ArrayList<DataVal>, Integer> stratumMap) {
        if (stratumMap == null || stratumMap.isEmpty()) {
            index2Stratum = null;
            return;
        }
        // The TreeMap iterates by ascending index, and each key list is copied so that later
        // changes to the stratum map do not reach it.
        index2Stratum = new TreeMap<Integer, List<DataVal>>();
        for (Map.Entry<ArrayList<DataVal>, Integer> entry : stratumMap.entrySet()) {
            index2Stratum.put(entry.getValue(), new ArrayList<DataVal>(entry.getKey()));
        }
    }
}

/*
 * Mutable holder for the settings of a parsed support vector machine model, filled through setters
 * and read back through getters with no checks or derived values. Unset settings keep defaults: a
 * linear kernel with every parameter 1.0, support-vector representation, one-against-one voting,
 * maxWins false and no vector dictionary. The machine list is created once and handed out itself,
 * so callers add machines through its getter.
 */
package com.qualara.ac.acpmml.model.svm;

import java.util.ArrayList;
import java.util.List;

/**
 * The parts of a PMML SupportVectorMachineModel: kernel and its parameters, representation,
 * classification method, the vector dictionary and the machines.
 */
public class SVMModelInfo {

    private SVMKernelTypes kernelTypes = SVMKernelTypes.LinearKernelType;
    private double ktGamma = 1.0;
    private double ktCoef0 = 1.0;
    private double ktDegree = 1.0;
    private SVMRepresentation svmRepresentation = SVMRepresentation.SupportVectors;
    private SVMClassificationMethod svmClsMethod = SVMClassificationMethod.OneAgainstOne;
    private boolean maxWins = false;
    /**
     * Stays null until setVectorDictionary is called, so getVectorDictionary returns null before
     * that.
     */
    private VectorDictionary vectorDictionary;
    /**
     * Final and never replaced: getSupportVectorMachines returns this same list, so machines keep
     * the order they were added in, which voters rely on when pairing machines[i] with values[i].
     */
    private final List<VectorMachine> supportVectorMachines = new ArrayList<VectorMachine>();

    public SVMKernelTypes getKernelTypes() {
        return kernelTypes;
    }

    public void setKernelTypes(SVMKernelTypes kernelTypes) {
        this.kernelTypes = kernelTypes;
    }

    public double getKtGamma() {
        return ktGamma;
    }

    public void setKtGamma(double ktGamma) {
        this.ktGamma = ktGamma;
    }

    public double getKtCoef0() {
        return ktCoef0;
    }

    public void setKtCoef0(double ktCoef0) {
        this.ktCoef0 = ktCoef0;
    }

    public double getKtDegree() {
        return ktDegree;
    }

    public void setKtDegree(double ktDegree) {
        this.ktDegree = ktDegree;
    }

    public SVMRepresentation getSvmRepresentation() {
        return svmRepresentation;
    }

    public void setSvmRepresentation(SVMRepresentation svmRepresentation) {
        this.svmRepresentation = svmRepresentation;
    }

    public SVMClassificationMethod getSvmClsMethod() {
        return svmClsMethod;
    }

    public void setSvmClsMethod(SVMClassificationMethod svmClsMethod) {
        this.svmClsMethod = svmClsMethod;
    }

    /**
     * @return true when a decision value above the threshold picks the target category
     */
    public boolean isMaxWins() {
        return maxWins;
    }

    public void setMaxWins(boolean maxWins) {
        this.maxWins = maxWins;
    }

    public VectorDictionary getVectorDictionary() {
        return vectorDictionary;
    }

    public void setVectorDictionary(VectorDictionary vectorDictionary) {
        this.vectorDictionary = vectorDictionary;
    }

    public List<VectorMachine> getSupportVectorMachines() {
        return supportVectorMachines;
    }
}

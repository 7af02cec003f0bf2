/*
 * Holds the results of one fitted model: the shared fit values theta, log-likelihood and a
 * probability matrix, plus model-specific values such as per-cluster coefficient arrays, a name,
 * cluster labels, per-cluster case counts and cluster centers. Apart from setDefaultClusterLabel,
 * which derives the labels from case counts, the class only stores and returns references.
 */
package com.qualara.ac.stc.base;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acstem.base.STPoint;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * A generic STC model.
 */
public class STCModel implements ACSerializable {

    public String copyright() {
        return "Copyright Example Corp. 2011";
    }

    private static final long serialVersionUID = 1L;

    // general model parameters
    private double theta = 0.0;
    private double loglikelihood = 0.0;
    private double[][] prob = null;

    // model-specific parameters
    private List<double[]> beta = null;
    private String name = null;
    private int[] clusterLabel = null;
    private int[] clusterCase = null;
    private List<STPoint> clusterCenter = null;

    /**
     * Instantiates a new generic STC model.
     */
    public STCModel() {
        super();
    }

    // ----- theta -----
    public double getTheta() {
        return theta;
    }

    public void setTheta(double theta) {
        this.theta = theta;
    }

    // ----- loglikelihood -----
    public double getLoglikelihood() {
        return loglikelihood;
    }

    public void setLoglikelihood(double loglikelihood) {
        this.loglikelihood = loglikelihood;
    }

    // ----- prob -----
    public double[][] getProb() {
        return prob;
    }

    public void setProb(double[][] prob) {
        this.prob = prob;
    }

    // readObject/writeObject
    public void writeObject(DataOutput dataOutput) throws IOException {
        // TODO Implement readObject/writeObject
    }

    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        // TODO Implement readObject/writeObject
        return null;
    }

    // ----- beta -----
    public List<double[]> getBeta() {
        return beta;
    }

    public void setBeta(List<double[]> beta) {
        this.beta = beta;
    }

    // ----- name -----
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // Only theta, loglikelihood, prob, beta and name are printed. Each beta array is expanded
        // through deepToString, and a null beta prints as null.
        return "STCModel [theta=" + theta + ", loglikelihood=" + loglikelihood + ", prob=" + Arrays.deepToString(prob) + ", beta=" + (beta == null ? null : Arrays.deepToString(beta.toArray()))
                + ", name=" + name + "]";
    }

    // ----- clusterLabel -----
    public int[] getClusterLabel() {
        return clusterLabel;
    }

    public void setClusterLabel(int[] clusterLabel) {
        this.clusterLabel = clusterLabel;
    }

    // ----- setDefaultClusterLabel -----

    /**
     * Set default cluster labels.
     *
     * @param clusCases cluster case sizes,
     * @param numOfCluster number of clusters
     */
    public void setDefaultClusterLabel(int clusCases[], int numOfCluster) {
        // clusCases must have at least numOfCluster entries. It is kept by reference and is the
        // only way clusterCase gets set.
        clusterCase = clusCases;
        clusterLabel = new int[numOfCluster];
        int ind = 0;
        int clustn = numOfCluster - 1;
        // Non-empty clusters get labels counting up from 0 in order, and empty clusters get labels
        // counting down from numOfCluster-1. For example, case counts {5,0,3,0} with 4 clusters
        // give the labels {0,3,1,2}.
        for (int i = 0; i < numOfCluster; i++) {
            if (clusterCase[i] != 0) {
                clusterLabel[i] = ind;
                ind++;
            } else {
                clusterLabel[i] = clustn;
                clustn--;
            }
        }
    }

    // ----- clusterCase -----
    public int[] getClusterCase() {
        return clusterCase;
    }

    // ----- clusterCenter -----
    public List<STPoint> getClusterCenter() {
        return clusterCenter;
    }

    public void setClusterCenter(List<STPoint> clusterCenter) {
        this.clusterCenter = clusterCenter;
    }
}

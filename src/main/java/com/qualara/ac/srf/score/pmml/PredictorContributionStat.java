package com.qualara.ac.srf.score.pmml;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmapreduce.Mergeable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * PredictorContributionStat holds the statistics information for predictor contribution processes.
 * Merging only adds up its values, so it can be merged in any order.
 * PredictorContributionStat has the state information of LS Map, and yInterceptRootSum List,
 * which are used to calculate the predictor contribution values.
 */
public class PredictorContributionStat implements ACSerializable, Mergeable<PredictorContributionStat>
{
    private static final long serialVersionUID = 1L;
    
    /**
     * nMerged is the number of times merge was called on the current statistics object
     */
    protected int nMerged = 0;
    
    /**
     * nTrees is the number of valid trees which contribute to the current statistics object
     */
    protected int nTrees = 0;
    
    /**
     * Sum of the y-intercept values over the contributing trees.
     * Regression uses the first entry, classification uses the entry at the predicted class index.
     */
    protected List<Double> yInterceptRootSumList = new ArrayList<Double>();
    
    /**
     * LS Map, key is independent var name,
     * value is the list of summed LS values.
     */
    protected Map<String, List<Double>> lsMap = new HashMap<String, List<Double>>();
    
    /**
     * Set when not enough information/statistics is available for the top-N contribution values.
     * The flag is kept if either side of a merge has it set.
     */
    boolean notEnoughInfoForTopNContribution = false;

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
       
        // Unlike PartialScoreResult, nMerged is part of the wire form here, so the count survives
        // serialization. The field order must match readObject.
        dataOutput.writeInt(nMerged);
        dataOutput.writeInt(nTrees);
        
        //write List<Double> to dataOutput
        {
            int size = yInterceptRootSumList.size();
            dataOutput.writeInt(size);
            for (int i = 0; i < size; i++) {
                double val = yInterceptRootSumList.get(i);
                dataOutput.writeDouble(val);
            }
        }
        
        //write Map<String, List<Double>> to dataOutput
        {
            int size = lsMap.size();
            dataOutput.writeInt(size);
            for (Map.Entry<String, List<Double>> entry : lsMap.entrySet()) {
                String key = entry.getKey();
                List<Double> valList = entry.getValue();

                // Keys are written with writeUTF, which fails for a key whose encoded form exceeds
                // 65535 bytes.
                dataOutput.writeUTF(key);

                int n = valList.size();
                dataOutput.writeInt(n);
                for (int i = 0; i < n; i++) {
                    double val = valList.get(i);
                    dataOutput.writeDouble(val);
                }
            }
        }
        
        // write boolean variable
        dataOutput.writeBoolean(notEnoughInfoForTopNContribution);
    }

    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        
        nMerged = dataInput.readInt();
        nTrees = dataInput.readInt();
        
        //read List<Double> from DataInput
        {
            int size = dataInput.readInt();
            yInterceptRootSumList = new ArrayList<Double>();
            for (int i = 0; i < size; i++) {
                double val = dataInput.readDouble() ;
                yInterceptRootSumList.add(val);
            }
        }
        
        // read Map<String, List<Double>> from DataInput
        {             
            int size = dataInput.readInt();
            lsMap = new HashMap<String, List<Double>>();
            for (int i = 0; i < size; i++) {

                String key = dataInput.readUTF();

                int n = dataInput.readInt();
                List<Double> valList = new ArrayList<Double>();
                for (int j = 0; j < n; j++) {
                    Double val = dataInput.readDouble();
                    valList.add(val);
                }
                
                lsMap.put(key, valList);
            }
        }
        
        //read boolean value from DataInput
        boolean tag = dataInput.readBoolean();
        setNotEnoughInfoForTopNContribution(tag);
        
        return this;
    }

    /**
     * Combine the state information of PredictorContributionStat Mergeable
     * 
     */
    @Override
    public void merge(PredictorContributionStat other) {
        
        // Counted even when other is null, so nMerged counts calls, not successful merges.
        nMerged++;
        
        // nothing more to merge from null
        if ( null == other ) {
            return;
        }
        
        // Merge/add up nTrees into the current PredictorContributionStat statistics object
        nTrees += other.nTrees;
        
        // Merge intercept values
        int size = this.yInterceptRootSumList.size();
        if (size == 0) {
            this.yInterceptRootSumList = new ArrayList<Double>(other.yInterceptRootSumList);
        }
        
        // Sums position by position over this list's length. The other list must have at least as
        // many entries, or get throws IndexOutOfBoundsException; extra entries on the other side
        // are dropped. An empty list here takes over a copy of the other list.
        for(int i = 0; i < size; i++) {
            double mineVal = this.yInterceptRootSumList.get(i);
            mineVal += other.yInterceptRootSumList.get(i);
            this.yInterceptRootSumList.set(i, mineVal);
        }
        
        // Merge LS lists of each item
        Map<String, List<Double>> mylsMap = this.lsMap;
        
        // Loop through all entries
        for (Map.Entry<String, List<Double>> entry : other.lsMap.entrySet())
        {            
            String key = entry.getKey();
            List<Double> valList = entry.getValue();
       
            List<Double> myValList = mylsMap.get(key);
            if (null == myValList) {
                // A variable known only to the other side is adopted together with its list
                // object, so both stats share that list afterwards.
                mylsMap.put(key, valList);
            }
            else{
                // Same length rule as for the intercepts: the other list must be at least as long
                // as this one.
                size = myValList.size();
                for (int i = 0; i < size; i++) {
                    double myVal = myValList.get(i);
                    myVal += valList.get(i);
                    myValList.set(i, myVal);
                }
            }
        }
        
        // If either side lacks information, the merged result does too.
        boolean tag = isNotEnoughInfoForTopNContribution() || other.isNotEnoughInfoForTopNContribution() ;
        setNotEnoughInfoForTopNContribution(tag);
    }

    /**
     * Get how many times this PredictorContributionStat statistics object
     * was merged with PredictorContributionStat objects
     * @return the nMerged
     */
    public int getNMerged() {
        return nMerged;
    }
  
    /**
     * Get the current y-intercept rooting sum
     * @return the yInterceptRootSumList
     */
    public List<Double> getyInterceptRootSumList() {
        return yInterceptRootSumList;
    }

    /**
     * Set the current y-intercept rooting sum
     * @param yInterceptRootSumList the yInterceptRootSumList to set
     */
    public void setyInterceptRootSumList(List<Double> yInterceptRootSumList) {
        this.yInterceptRootSumList = yInterceptRootSumList;
    }

    /**
     * Get the nTrees value
     * @return the nTrees
     */
    public int getnTrees() {
        return nTrees;
    }

    /**
     * Set the nTrees value
     * @param nTrees the nTrees to set
     */
    public void setnTrees(int nTrees) {
        this.nTrees = nTrees;
    }
    
    /**
     * get the Regression Predictor Contribution Map
     * @param prediction the predicted value
     * @return a Map of independent variable name (key) and predictor contribution value (value)
     */
    public Map<String, Double> getRegressionPredictorContribution(double prediction) {

        Map<String, Double> pc = new HashMap<String, Double>();
        
        int nTrees = getnTrees();
        
        // Averages the sums over the trees. With nTrees 4, an intercept sum of 8.0, an LS sum of
        // 2.0 and a prediction of 3.0, yIntercept is 2.0, the denominator is 1.0 and the
        // contribution is 0.5. If nTrees is 0 or the prediction equals yIntercept, the double
        // division gives Infinity or NaN instead of throwing.
        double yIntercept = yInterceptRootSumList.get(0) / nTrees;
        double denominator = prediction - yIntercept;
        
        for (Map.Entry<String, List<Double>> entry : lsMap.entrySet()) {
            String key = entry.getKey();
            Double val = entry.getValue().get(0) / nTrees;
            
            val = val / denominator;
            
            pc.put(key, val);
        }
        
        return pc;
    }
    
    /**
     * get the Classification Predictor Contribution Map
     * @param predictClass The predicted class ID, used as index into the y-intercept and LS lists
     * @param predictionProbability predictionProbability
     * @return a Map of independent variable name (key) and predictor contribution value (value)
     */
    public Map<String, Double> getClassificationPredictorContribution(int predictClass, double predictionProbability) {

        Map<String, Double> pc = new HashMap<String, Double>();
        
        int nTrees = getnTrees();
        
        // Same formula as the regression case, applied to the predicted class's entry.
        // predictClass must be a valid index into the intercept list and into every LS list.
        double denominator = predictionProbability - yInterceptRootSumList.get(predictClass) / nTrees;
        
        for (Map.Entry<String, List<Double>> entry : lsMap.entrySet()) {
            String key = entry.getKey();
            Double val = entry.getValue().get(predictClass) / nTrees;
            
            val = val / denominator;
            
            pc.put(key, val);
        }
        
        return pc;
    }

    /**
     * Get LS map
     * @return the LS map
     */
    public Map<String, List<Double>> getLS() {
        return lsMap;
    }

    /**
     * Set LS map
     * @param lsMap the LS map to set
     */
    public void setLS(Map<String, List<Double>> lsMap) {
        this.lsMap = lsMap;
    }

    /**
     * Get the flag notEnoughInfoForTopNContribution value
     * @return the not Enough Info For TopN Contribution value
     */
    public boolean isNotEnoughInfoForTopNContribution() {
        return notEnoughInfoForTopNContribution;
    }

    /**
     * Set the flag notEnoughInfoForTopNContribution value
     * @param notEnoughInfoForTopNContribution the not Enough Info For TopN Contribution value to set
     */
    public void setNotEnoughInfoForTopNContribution(boolean notEnoughInfoForTopNContribution) {
        this.notEnoughInfoForTopNContribution = notEnoughInfoForTopNContribution;
    }
    
    public String toString() {
        return "PredictorContributionStat " + 
              "[nMerged=" + nMerged + 
              ", nTrees=" + nTrees + 
              ", yInterceptRootSumList=" + yInterceptRootSumList + 
              ", lsMap=" + lsMap + 
              ", notEnoughInfoForTopNContribution=" + notEnoughInfoForTopNContribution + 
              "]";
    }
}

/*
 * Turns a merged PartialScoreResult into a final prediction. Regression values are averaged;
 * classification counts are decided by majority vote, and each category's share of the votes is
 * kept alongside. The constructor does the work at once, and writeObject and readObject exchange
 * the prediction, the shares and the merged result in one fixed order.
 */
package com.qualara.ac.srf.score.pmml;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class ScoreResult implements ACSerializable {
    
    public String copyright(){
        return "Copyright Example Vendor 2011";
    }

    private static final long serialVersionUID = 1L;
    /**
     * Stays at MissingValue.getMissing() when nothing sets it, such as a vote over no categories.
     */
    protected double predcited = MissingValue.getMissing();
    protected Map<Integer, Double> categoryPercentage;
    protected PartialScoreResult mergedResult;

    public ScoreResult(){}
    
    /**
     * The merged result is dereferenced at once, and its isRegression flag chooses between average
     * and vote.
     */
    public ScoreResult(PartialScoreResult mergedResult) {
        this.mergedResult = mergedResult;
        if (this.mergedResult.isRegression)
            average();
        else
            vote();
    }

    /**
     * A plain mean of the values: 2.0, 4.0 and 9.0 give 5.0. An empty list gives NaN, since 0.0 /
     * 0 in double arithmetic is NaN.
     */
    private void average() {
        List<Double> valList = mergedResult.getRegressionResult();
 
        double sum = 0d;
        for (Double val : valList) {   
            sum += val;
        }
        predcited = sum / valList.size();
    }

    /**
     * Because the comparison is strict, the winner is the first category with the highest count in
     * the map's iteration order. For example, counts {1: 3, 2: 1} give predcited 1.0 and shares
     * 0.75 and 0.25.
     */
    private void vote() {
        Map<Integer, Integer> clsResult = mergedResult
                .getClassificationResult();
        categoryPercentage = new HashMap<Integer, Double>();
        int maxCount = Integer.MIN_VALUE;
        int sumCount = 0;
        for (Entry<Integer, Integer> entry : clsResult.entrySet()) {
            int category = entry.getKey();
            int count = entry.getValue();
            if (count > maxCount) {
                maxCount = count;
                predcited = category;
            }
            sumCount += count;
        }
        for (Entry<Integer, Integer> entry : clsResult.entrySet()) {
            int category = entry.getKey();
            int count = entry.getValue();
            categoryPercentage.put(category, count * 1.0 / sumCount);
        }
    }

    public double getPredcited() {
        return predcited;
    }

    public Map<Integer, Double> getCategoryPercentage() {
        return categoryPercentage;
    }

    /**
     * Layout: the prediction as a double, the number of category entries, each entry as an int key
     * and a double share, then the merged result. readObject reads in the same order.
     */
    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        dataOutput.writeDouble(predcited);
        // regression results carry no category percentages
        int size = categoryPercentage == null ? 0 : categoryPercentage.size();
        dataOutput.writeInt(size);
        if (categoryPercentage != null) {
            for(Entry<Integer, Double> entry: categoryPercentage.entrySet()){
                Integer key = entry.getKey();
                Double val = entry.getValue();
                dataOutput.writeInt(key);
                dataOutput.writeDouble(val);
            }
        }
        mergedResult.writeObject(dataOutput);

    }

    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        predcited = dataInput.readDouble();
        // The map is always rebuilt, so a regression result read back has an empty map rather than
        // null.
        categoryPercentage = new HashMap<Integer, Double>();
        int size = dataInput.readInt();
        for (int i = 0; i < size; i++) {
            Integer key = dataInput.readInt();
            Double val = dataInput.readDouble();
            categoryPercentage.put(key, val);
        }
        // An existing merged result is reused and filled in place; otherwise a new one is created.
        if (mergedResult == null) {
            mergedResult = new PartialScoreResult();
        }
        mergedResult.readObject(dataInput);
        return this;
    }

    @Override
    public String toString() {
        return "ScoreResult [predcited=" + predcited + ", categoryPercentage="
                + categoryPercentage + ", mergedResult=" + mergedResult + "]";
    }
    
    public PredictorContributionStat getPCStat(){
        return mergedResult.getPCStat();
    }

}

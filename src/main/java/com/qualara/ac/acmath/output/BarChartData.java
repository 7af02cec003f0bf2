package com.qualara.ac.acmath.output;

import com.qualara.ac.acxml.variatedata.VariateData;
import com.qualara.ac.acxml.variatedata.XMLCoordinates;
import com.qualara.ac.acxml.variatedata.XMLCounts;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A bar chart data is represented number of cases in different categories of one categorical variable.
 * <p>
 * If <code>isNormalize</code> is true, then number of cases in each category will be normalized
 * by dividing the overall number of cases (actually, the sum of weights of cases).
 */
public class BarChartData {
    /**
     * The count of entries in numOfCases; it fixes which category indices updateData accepts.
     */
    private int numCats;
    private double[] numOfCases;
    private double totalFreqWeight;
    private boolean isNormalize;

    /**
     * Constructor.
     * <p>
     * The number of categories for the target variable is indicated by <code>numCats</code>.
     * @param numCats
     *            the number of categories for the attribute
     */
    public BarChartData(int numCats) {
        this(numCats, false);
    }

    /**
     * Constructor.
     * <p>
     * The number of categories for the target variable is indicated by <code>numCats</code>.
     * @param numCats
     *            the number of categories for the attribute
     * @param isNormalize
     *            true if normalize be required, false otherwise.
     */
    public BarChartData(int numCats, boolean isNormalize) {
        this.numCats = numCats;
        this.isNormalize = isNormalize;

        this.numOfCases = new double[numCats];

        this.totalFreqWeight = 0.0;
    }

    /**
     * Add the number of cases of each category to the total number of cases.
     * <p>
     * The category value is an integer that is greater than or equal to zero and less than <code>numCats</code>.
     * @param freqWeight
     *        Case frequency weight.
     * @param varValue
     *        the value of attribute, which should not be missing or less than 0 or greater than or equal to <code>numCats</code>.
     * @return
     *        true if the value of attribute is not missing and competent, false otherwise.
     */
    public boolean updateData(double freqWeight, double varValue) {
        // Only values in [0, numCats) are accepted. A fractional value such as 1.7 passes and the
        // cast below counts it in category 1, while -0.5 is rejected.
        boolean result = !MissingValue.isMissing(varValue) && varValue >= 0 && varValue < numCats;

        if (result) {
            // Only accepted values add to totalFreqWeight, so rejected cases never enter the
            // normalizing total.
            numOfCases[(int) varValue] += freqWeight;
            totalFreqWeight += freqWeight;
        }

        return result;
    }

    /**
     * Generate the VariateData for this bar chart.
     * @param varName
     *            the name of categorical variable.
     * @param categs
     *            the value label of each category in this variable.
     * @return  the VariateData of this bar chart.
     */
    public VariateData generateVariateData(String varName, String[] categs) {
        VariateData result = new VariateData();

        XMLCounts xmlCounts = new XMLCounts();
        xmlCounts.setTotalFreq(totalFreqWeight);
        result.setCounts(xmlCounts);

        XMLCoordinates observedCoords = new XMLCoordinates();
        XMLCoordinates frequencyCoords = new XMLCoordinates();

        // The observed coordinates get a feature and field only when a name is given, while the
        // frequency coordinates always get their feature.
        if (varName != null && !varName.isEmpty()) {
            observedCoords.setFeature("observed");
            observedCoords.setField(varName);
        }
        frequencyCoords.setFeature("frequency");

        observedCoords.setType(2);
        frequencyCoords.setType(1);

        observedCoords.setStringVals(new ArrayList<String>(numCats));
        frequencyCoords.setDoubleVals(new ArrayList<Double>(numCats));
        for(int i=0; i<numCats; i++) {
            // Categories whose weight sum is not positive are left out of both lists. The two
            // lists stay paired by position but no longer line up with category indices: counts
            // {3, 0, 1} write two entries.
            if (numOfCases[i] > 0) {
                observedCoords.getStringVals().add(categs[i]);
                double catCount = numOfCases[i];
                if(isNormalize) {
                    // With counts {3, 0, 1} and a total of 4, the written frequencies are 0.75 and
                    // 0.25.
                    catCount = catCount / totalFreqWeight;
                }
                frequencyCoords.getDoubleVals().add(catCount);
            }
        }

        // Observed coordinates come first and frequency second, paired entry by entry.
        result.setCoordinates(
                Arrays.asList(
                new XMLCoordinates[] { observedCoords, frequencyCoords }));
        return result;
    }

    /**
     * Get the total number of cases that have been updated.
     * @return the total number of cases
     */
    public double getTotalFreqWeight() {
        return this.totalFreqWeight;
    }

    @Override
    public String toString() {
        StringBuilder sbuilder = new StringBuilder();
        sbuilder.append("BarChartData [numCats=").append(numCats)
                .append(", numOfCases=").append(Arrays.toString(numOfCases))
                .append(", totalFreqWeight=").append(totalFreqWeight)
                .append(", isNormalize=").append(isNormalize).append("]");
        return sbuilder.toString();
    }

}

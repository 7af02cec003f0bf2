/*
 * Collects points for a scatter plot, either as raw (x, y, frequency) triples or reduced to one
 * weighted-mean point per cell of an nBinsX by nBinsY grid over [minX, maxX] × [minY, maxY]. Cases
 * arrive through updateData. In binned mode each cell keeps a summed frequency, a summed weight
 * and running weighted means of x and y, while unbinned mode appends straight to the three
 * coordinate lists of variateData. Partial results are combined with the merge methods (binned
 * state) or merge4NoBin (raw lists), and they travel through writeObject and readObject, which
 * must keep the same field order. getVariateData labels the x and y coordinates and, when binning,
 * turns each non-empty cell into one output point; sortVariateData can then order the points by x,
 * then y.
 */
package com.qualara.ac.acmath.output;

import com.qualara.ac.acbase.collections.ACUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acbase.tuple.Tuple3;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.ListMergeable;
import com.qualara.ac.acmapreduce.Mergeable;
import com.qualara.ac.acxml.variatedata.VariateData;
import com.qualara.ac.acxml.variatedata.XMLCoordinates;
import com.qualara.ac.acxml.variatedata.XMLCounts;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds and aggregates the data to generate a scatterplot.
 */
public class ScatterPlotData
    implements
        ACSerializable,
        ListMergeable<ScatterPlotData>,
        Mergeable<ScatterPlotData> {

    private static final long serialVersionUID = -7604346718948246268L;

 // ======================================================================
 // Fields
 // ======================================================================

    /** total number of bins along x-axis **/
    protected int nBinsX;

    /** total number of bins along y-axis **/
    protected int nBinsY;

    /** length of bins along x-axis **/
    protected double stepLenX;

    /** length of bins along y-aixs **/
    protected double stepLenY;

    /** minimum possible value along x-axis **/
    protected double minX;

    /** maximum possible value along x-axis */
    protected double maxX;

    /** minimum possible value along y-axis */
    protected double minY;

    /** maximum possible value along y-axis */
    protected double maxY;

    /** binning flag */
    protected boolean ifNeed2Bin;

    /** matrix for computing mean values of x */
    protected double[][] vvXMeans = null;

    /** matrix for computing mean values of y */
    protected double[][] vvYMeans = null;

    /** matrix for holding case counts */
    protected double[][] vvNCases = null;

    /** matrix for holding case weights */
    protected double[][] vvWeight = null;

    /** sum of case weights seen so far */
    protected double weight;

    /** total frequency of cases seen so far */
    protected double totalFreqWeight;

    /** number of cases seen so far */
    protected double nCases;

    /** xml feature, field, statisics**/

    protected VariateData variateData = null;

    /** counter to count how many results merged */
    protected int nMerged;

 // ======================================================================
 // Methods
 // ======================================================================

    /**
     * Default constructor
     */
    public ScatterPlotData() {
        // The default instance is unbinned, with one bin spanning [-1, 1] on each axis, so the
        // step is 2.0 = (1 - (-1)) / 1; the grid matrices stay null, and the unbinned path never
        // touches them.
        nBinsX = 1;
        nBinsY = 1;
        minX = -1.0;
        minY = -1.0;
        maxX = +1.0;
        maxY = +1.0;
        nCases = 0;
        weight = 0;
        totalFreqWeight = 0;
        ifNeed2Bin = false;
        stepLenX = 2.0;
        stepLenY = 2.0;
        // Each constructor must build variateData, since updateData, getVariateData, readObject
        // and merge4NoBin all dereference it without a null check.
        prepareVariateDataResult();
    }

    /**
     *
     * @param nBinX
     *      total number of bins along x-axis
     * @param nBinY
     *      total number of bins along y-axis
     * @param minValX
     *      minimum value along x-axis
     * @param minValY
     *      minimum value along y-axis
     * @param maxValX
     *      maximum value along x-axis
     * @param maxValY
     *      maximum value along y-axis
     * @param bNeed2Bin
     *      binning flag
     */
    public ScatterPlotData(final int nBinX, final int nBinY,
            final double minValX, final double minValY,
            final double maxValX, final double maxValY,
            final boolean bNeed2Bin) {
        // set maximums and minimums
        nBinsX = nBinX;
        nBinsY = nBinY;

        minX = minValX;
        minY = minValY;

        maxX = maxValX;
        maxY = maxValY;

        nCases = 0;

        weight = 0.0;
        totalFreqWeight = 0.0;

        ifNeed2Bin = bNeed2Bin;
        // A degenerate axis (fewer than two bins, or min not below max) collapses to one bin and
        // keeps step 0.0; updateData only divides by the step when that axis has more than one
        // bin, so the zero never becomes a divisor. Example: 4 bins over [0, 10] give a step of
        // 2.5. When binning is off, both steps keep Java's default 0.0 and no matrices exist.
        if (ifNeed2Bin) {
            // initialize binning matrices

            if ((nBinX > 1) && (minValX < maxValX))
                stepLenX = (maxValX - minValX) / nBinX;
            else
                nBinsX = 1;

            if ((nBinY > 1) && (minValY < maxValY))
                stepLenY = (maxValY - minValY) / nBinY;
            else
                nBinsY = 1;

            // All four matrices share the same nBinsX by nBinsY shape, indexed [xBin][yBin]; the
            // merges and the serialization rely on that shared shape.
            vvXMeans = new double[nBinsX][nBinsY];
            vvYMeans = new double[nBinsX][nBinsY];
            vvNCases = new double[nBinsX][nBinsY];
            vvWeight = new double[nBinsX][nBinsY];

            for (int i = 0; i < nBinsX; ++i) {
                vvXMeans[i] = new double[nBinsY];
                vvYMeans[i] = new double[nBinsY];
                vvNCases[i] = new double[nBinsY];
                vvWeight[i] = new double[nBinsY];
            }
        }

        prepareVariateDataResult();
    }

    /**
     * Add a case to the existing data
     *
     * @param freqWeight
     *      case's frequency weight
     * @param regrWeight
     *      case's regression weight
     * @param x
     *      x-value for the case
     * @param y
     *      y-value for the case
     */
    public void updateData(
            final double freqWeight, final double regrWeight,
            final double x, final double y) {
    // Get the bins. If no binning parameters are defined, the bins are full
    // resolution.

        if (!ifNeed2Bin) {
            // Unbinned: the case is kept as it is, with x, y and its frequency weight appended at
            // the same index of coordinates 0, 1 and 2, and the regression weight is ignored.
            // nCases, weight and totalFreqWeight are not updated on this path, only the total
            // frequency inside variateData.
            double totalFreq = variateData.getCounts().getTotalFreq();
            totalFreq += freqWeight;
            variateData.getCounts().setTotalFreq(totalFreq);
            variateData.getCoordinates().get(0).getDoubleVals().add(x);
            variateData.getCoordinates().get(1).getDoubleVals().add(y);
            variateData.getCoordinates().get(2).getDoubleVals().add(freqWeight);
        } else {
            // An axis with a single bin always maps to bin 0, which keeps a zero step out of the
            // division below.
            int binX = 0;
            int binY = 0;
            if (nBinsX > 1) {
                // The cast truncates toward zero, and out-of-range values are clamped into the
                // edge bins. Example with 4 bins over [0, 10], step 2.5: x = 7 gives 2.8, bin 2; x
                // = 12 gives 4.8, clamped to 3; x = -3 gives -1.2, cast to -1, clamped to 0; x =
                // -1 gives -0.4, cast straight to 0.
                binX = (int) ((x - minX) / stepLenX);
                if(binX < 0)
                    binX = 0;
                else if (binX >= nBinsX)
                    binX = nBinsX - 1;
            }

            if (nBinsY > 1) {
                binY = (int) ((y - minY) / stepLenY);
                if (binY < 0)
                    binY = 0;
                else if (binY >= nBinsY)
                    binY = nBinsY - 1;
            }

            // update mean matrices
            double weight = freqWeight * regrWeight;

            // The case weight above is the product of the two weights and shadows the field of the
            // same name, hence this.weight below; nCases counts calls, not frequencies.
            nCases += 1.0;
            this.weight += weight;
            totalFreqWeight += freqWeight;

            // The cell weight must grow before the ratio is taken, so that the ratio is the new
            // case's share of the cell's total. vvNCases sums frequency weights rather than
            // counting cases.
            vvWeight[binX][binY] += weight;
            vvNCases[binX][binY] += freqWeight;
            // Incremental weighted mean: mean += (x - mean) * w / W. Example: a cell with mean 2
            // and weight 1 gets x = 5 with weight 2, so W becomes 3, the ratio is 2/3 and the mean
            // is 2 + 3 * 2/3 = 4, equal to (2*1 + 5*2)/3. A zero cell weight gives ratio 0, so the
            // means stay put with no division by zero, while the frequency is still counted.
            double binRatio = vvWeight[binX][binY] > 0.0 ? weight / vvWeight[binX][binY] : 0.0;
            double incr = (x - vvXMeans[binX][binY]) * binRatio;
            vvXMeans[binX][binY] += incr;
            incr = (y - vvYMeans[binX][binY]) * binRatio;
            vvYMeans[binX][binY] += incr;
        }
    }

    /**
     * Gets the aggregated table for the scatter plot data.
     *
     * @return
     *      VariateData object containing x-value,y-value and case count
     */

    public VariateData getVariateData(
            final String varXName, final String varXFeature, final String varXStat,
            final String varYName, final String varYFeature, final String varYStat) {
        //set feature, field, statistic of the x and y coordinates
        variateData.getCoordinates().get(0).setFeature(varXFeature);
        // Indices 0 and 1 are the x and y coordinates; index 2 is the frequency column, which
        // keeps the labels set in prepareVariateDataResult.
        variateData.getCoordinates().get(0).setField(varXName);
        variateData.getCoordinates().get(0).setStatistic(varXStat);

        variateData.getCoordinates().get(1).setFeature(varYFeature);
        variateData.getCoordinates().get(1).setField(varYName);
        variateData.getCoordinates().get(1).setStatistic(varYStat);

        // In binned mode the lists are filled from the matrices only while the stored total
        // frequency is still 0.0. Setting it to totalFreqWeight marks the fill as done when that
        // sum is nonzero, so a later call returns the same object without appending the cells
        // again.
        if (ifNeed2Bin) {
            if (variateData.getCounts().getTotalFreq() == 0.0) {
                variateData.getCounts().setTotalFreq(totalFreqWeight);
                // Cells go out in x-bin order, then by y-bin within each. Cells with no frequency
                // are skipped, and each other cell becomes one point at its weighted mean x and y,
                // with its summed frequency as the third value.
                for (int i = 0; i < nBinsX; i++)
                    for (int j = 0; j < nBinsY; j++)
                        if (vvNCases[i][j] > 0.0) {
                            variateData.getCoordinates().get(0).getDoubleVals().
                            add(vvXMeans[i][j]);
                            variateData.getCoordinates().get(1).getDoubleVals().
                            add(vvYMeans[i][j]);
                            variateData.getCoordinates().get(2).getDoubleVals().
                            add(vvNCases[i][j]);
                        }
            }
        }
        // The returned object is this instance's own variateData, so later updates or merges of
        // raw lists show through it.
        return variateData;
    }

    /**
     *
     * Gets total weight of the cases seen so far
     *
     * @return
     *      total weight
     */
    public double getTotalWeight() {
        // Returns the summed frequency weights, not the regression-weighted sum held in weight;
        // only the binned path of updateData, the merges and readObject change it.
        return totalFreqWeight;
    }

    /**
     * Reads the layout written by writeTwoDimensionalDoubleArray: a presence flag, row and column
     * counts, then one double array per row, returning null when the flag says none was written.
     * Each row is replaced by what readDoubleArray returns, so the column count only sizes the
     * first allocation.
     */
    public double[][] readTwoDimensionalDoubleArray(final DataInput dataInput)
            throws IOException {
        double[][] dTwoDimArr = null;
        if (ACSerializationUtils.readObjectExistFlag("dTwoDimArr", dataInput)) {
            final int Rows = dataInput.readInt();
            final int Columns = dataInput.readInt();
            dTwoDimArr = new double[Rows][Columns];
            for (int i = 0; i < Rows; i++)
                dTwoDimArr[i] = ACSerializationUtils.readDoubleArray(dataInput);
        }
        return dTwoDimArr;
    }

    /**
     * Consumes fields in exactly the order writeObject produces them (min and max alternate per
     * axis here, unlike the constructor's argument order), so any change on one side must be
     * mirrored on the other. Labels are set on, and values appended to, the variateData already on
     * this object, so it should be called on a freshly constructed instance whose lists are empty.
     * Returns this.
     */
    @Override
    public Object readObject(final DataInput dataInput) throws IOException {
        //read primitive variables
        nBinsX = dataInput.readInt();
        nBinsY = dataInput.readInt();
        stepLenX = dataInput.readDouble();
        stepLenY = dataInput.readDouble();
        minX = dataInput.readDouble();
        maxX = dataInput.readDouble();
        minY = dataInput.readDouble();
        maxY = dataInput.readDouble();
        ifNeed2Bin = dataInput.readBoolean();

        //read vectors
        vvXMeans = readTwoDimensionalDoubleArray(dataInput);
        // The matrix order is x means, y means, case frequencies, then weights; a matrix written
        // as absent comes back as null.
        vvYMeans = readTwoDimensionalDoubleArray(dataInput);
        vvNCases = readTwoDimensionalDoubleArray(dataInput);
        vvWeight = readTwoDimensionalDoubleArray(dataInput);

        weight = dataInput.readDouble();
        totalFreqWeight = dataInput.readDouble();

        nCases = dataInput.readDouble();
        // The last scalar is the raw-list total frequency inside variateData, which is distinct
        // from the totalFreqWeight just read.
        double dVal = dataInput.readDouble();
        variateData.getCounts().setTotalFreq(dVal);

        // Each of the three coordinates follows as three length-prefixed strings (feature, field,
        // statistic), a type and a value list. A zero length stands for a null or empty string and
        // leaves the value set by prepareVariateDataResult, such as the "frequency" feature of
        // coordinate 2.
        for (int i = 0; i < 3; i++) {
            //read feature string.
            int len = dataInput.readInt();
            if (len > 0) {
                char charsFeature[] = new char[len];
                for(int j = 0; j < len; j++)
                    charsFeature[j] = dataInput.readChar();
                final String strFeature = new String(charsFeature);
                variateData.getCoordinates().get(i).setFeature(strFeature);
            }

            //read field string.
            len = dataInput.readInt();
            if (len > 0) {
                char charsField[] = new char[len];
                for(int j = 0; j < len; j++)
                    charsField[j] = dataInput.readChar();
                final String strField = new String(charsField);
                variateData.getCoordinates().get(i).setField(strField);
            }

            //read statistic string.
            len = dataInput.readInt();
            if (len > 0) {
                char charsStatistic[] = new char[len];
                for(int j = 0; j < len; j++)
                    charsStatistic[j] = dataInput.readChar();
                final String strStatistic = new String(charsStatistic);
                variateData.getCoordinates().get(i).setStatistic(strStatistic);
            }

            //read type
            final int type = dataInput.readInt();
            variateData.getCoordinates().get(i).setType(type );
            // read values.
            if (ACSerializationUtils.readObjectExistFlag("dList", dataInput)) {
                final int size = dataInput.readInt();
                for (int j = 0; j < size; j++)
                    variateData.getCoordinates().get(i).getDoubleVals().
                    add(dataInput.readDouble());
            }
        }
        return this;
    }

    /**
     * Writes a presence flag and, for a non-null matrix, its row count, a column count taken from
     * row 0, and each row. A non-null matrix must therefore have at least one row; the
     * constructors never make fewer than one.
     */
    public void writeTwoDimensionalDoubleArray(
            final double[][] dTwoDimArr,
            final DataOutput dataOutput)
                throws IOException {
        ACSerializationUtils.writeObjectExistFlag("dTwoDimArr", dTwoDimArr != null, dataOutput);
        if (dTwoDimArr != null) {
            final int Rows = dTwoDimArr.length;
            dataOutput.writeInt(Rows);
            final int Columns = dTwoDimArr[0].length;
            dataOutput.writeInt(Columns);
            for (int i = 0; i < Rows; i++)
                ACSerializationUtils.writeDoubleArray(dTwoDimArr[i], dataOutput);
        }
    }

    /**
     * The layout is two ints, six doubles, a boolean, four optional matrices, four doubles, then
     * three coordinate blocks; readObject reads them back in this same order.
     */
    @Override
    public void writeObject(final DataOutput dataOutput) throws IOException {
        //write some primitive variables.
        dataOutput.writeInt(nBinsX);
        dataOutput.writeInt(nBinsY);
        dataOutput.writeDouble(stepLenX);
        dataOutput.writeDouble(stepLenY);
        dataOutput.writeDouble(minX);
        dataOutput.writeDouble(maxX);
        dataOutput.writeDouble(minY);
        dataOutput.writeDouble(maxY);
        dataOutput.writeBoolean(ifNeed2Bin);
        //write two-dimensional double array
        writeTwoDimensionalDoubleArray(vvXMeans, dataOutput);
        writeTwoDimensionalDoubleArray(vvYMeans, dataOutput);
        writeTwoDimensionalDoubleArray(vvNCases, dataOutput);
        writeTwoDimensionalDoubleArray(vvWeight, dataOutput);

        dataOutput.writeDouble(weight);
        dataOutput.writeDouble(totalFreqWeight);
        dataOutput.writeDouble(nCases);
        dataOutput.writeDouble(variateData.getCounts().getTotalFreq());

        // Strings are written as a char count followed by one two-byte char per UTF-16 unit, so
        // the length is in chars, not bytes. Null and empty both become length 0 and cannot be
        // told apart on reading.
        for (int i = 0; i < 3; i++) {
            //write some string variable.
            final String strFeature = variateData.getCoordinates().get(i).getFeature();
            if(strFeature == null || strFeature.isEmpty())
                dataOutput.writeInt(0);
            else {
                final char[] charsFeature = strFeature.toCharArray();
                dataOutput.writeInt(charsFeature.length);     //write the length of string.
                for(int j = 0; j < charsFeature.length; j++) {
                     //write the char one by one.
                    dataOutput.writeChar(charsFeature[j]);
                }
            }

            final String strField = variateData.getCoordinates().get(i).getField();
            if(strField == null || strField.isEmpty())
                dataOutput.writeInt(0);
            else {
                final char[] charsField = strField.toCharArray();
                dataOutput.writeInt(charsField.length);     //write the length of string.
                for(int j = 0; j < charsField.length; j++) {
                     //write the char one by one.
                    dataOutput.writeChar(charsField[j]);
                }
            }

            final String strStatistic = variateData.getCoordinates().get(i).getStatistic();
            if(strStatistic == null || strStatistic.isEmpty())
                dataOutput.writeInt(0);
            else {
                final char[] charsStatistic = strStatistic.toCharArray();
                dataOutput.writeInt(charsStatistic.length);     //write the length of string.
                for(int j = 0; j < charsStatistic.length; j++) {
                     //write the char one by one.
                    dataOutput.writeChar(charsStatistic[j]);
                }
            }

            dataOutput.writeInt(variateData.getCoordinates().get(i).getType());
            ACSerializationUtils.writeDoubleList(variateData.getCoordinates().get(i).getDoubleVals(),dataOutput);
        }
    }

    /**
     * Builds an empty result with three coordinates, each owning its own empty list: 0 for x, 1
     * for y and 2 for each point's frequency. The total frequency starts at 0.0, which
     * getVariateData uses to detect that the binned cells have not been emitted yet.
     */
    private void prepareVariateDataResult() {
        variateData = new VariateData();
        variateData.setCounts(new XMLCounts());
        variateData.getCounts().setTotalFreq(0.0);
        ArrayList<XMLCoordinates> coordinates =
                new ArrayList<XMLCoordinates>(3);
        coordinates.add(new XMLCoordinates());
        coordinates.get(0).setDoubleVals(new ArrayList<Double>());
        coordinates.add(new XMLCoordinates());
        coordinates.get(1).setDoubleVals(new ArrayList<Double>());
        coordinates.add(new XMLCoordinates());
        coordinates.get(2).setDoubleVals(new ArrayList<Double>());
        variateData.setCoordinates(coordinates);
        variateData.getCoordinates().get(2).setFeature("frequency");
        variateData.getCoordinates().get(0).setType(1);
        variateData.getCoordinates().get(1).setType(1);
        variateData.getCoordinates().get(2).setType(1);
    }

    @Override
    public int getNMerged() {
        // Counts the results folded in by either merge method; merge4NoBin does not count.
        return nMerged;
    }

    /**
     * Folds a list of partial binned results into this one; variateData is not touched, since
     * merge4NoBin handles raw lists. A receiver with no cases first takes the grid settings, sums
     * and copied matrices of the first result and skips that result in the loops below, so the
     * list must then hold at least one element.
     */
    @Override
    public void merge(final List<ScatterPlotData> result) {
        int first = 0;
        if (nCases == 0.0) {
            ScatterPlotData firstResult = result.get(0);
            nBinsX = firstResult.nBinsX;
            nBinsY = firstResult.nBinsY;
            stepLenX = firstResult.stepLenX;
            stepLenY = firstResult.stepLenY;
            minX = firstResult.minX;
            minY = firstResult.minY;
            maxX = firstResult.maxX;
            maxY = firstResult.maxY;
            ifNeed2Bin = firstResult.ifNeed2Bin;

            nCases = firstResult.nCases;
            weight = firstResult.weight;
            totalFreqWeight = firstResult.totalFreqWeight;
            vvNCases = new double[firstResult.nBinsX][];
            vvWeight = new double[firstResult.nBinsX][];
            vvXMeans = new double[firstResult.nBinsX][];
            vvYMeans = new double[firstResult.nBinsX][];
            // Rows are copied rather than shared, so later merges into this object do not alter
            // the first result's matrices.
            for (int i = 0; i < firstResult.nBinsX; ++i) {
                vvNCases[i] = new double[firstResult.nBinsY];
                System.arraycopy(firstResult.vvNCases[i], 0, vvNCases[i], 0, firstResult.nBinsY);
                vvWeight[i] = new double[firstResult.nBinsY];
                System.arraycopy(firstResult.vvWeight[i], 0, vvWeight[i], 0, firstResult.nBinsY);
                vvXMeans[i] = new double[firstResult.nBinsY];
                System.arraycopy(firstResult.vvXMeans[i], 0, vvXMeans[i], 0, firstResult.nBinsY);
                vvYMeans[i] = new double[firstResult.nBinsY];
                System.arraycopy(firstResult.vvYMeans[i], 0, vvYMeans[i], 0, firstResult.nBinsY);
            }
            first = 1;
        }

        // Snapshot of the weights before any result is added; the means are rescaled by it once
        // the sums are updated.
        double[][] copyOfWeight = ACUtils.clone(vvWeight);
        boolean mergeError = false;
        for (int k = first; k < result.size(); k++) {
            ScatterPlotData res = result.get(k);
            // Only the binning flag and the bin counts are compared, not the value ranges or step
            // lengths. On a mismatch, the sums of results earlier in the list have already been
            // added when the exception is thrown.
            if ((ifNeed2Bin != res.ifNeed2Bin)
                    || (nBinsX != res.nBinsX) || (nBinsY != res.nBinsY)) {
                mergeError = true;
                break;
            }
            nCases += res.nCases;
            weight += res.weight;
            totalFreqWeight += res.totalFreqWeight;
            for (int i = 0; i < nBinsX; i++)
                for (int j = 0; j < nBinsY; j++) {
                    vvNCases[i][j] += res.vvNCases[i][j];
                    vvWeight[i][j] += res.vvWeight[i][j];
                }
        }
        if (mergeError)
            throw new ACException(ACMessages.INTERNAL_ERROR);

        // The means are recombined as a weighted average: each old mean is scaled by oldWeight /
        // newWeight, then each result's mean, scaled by its weight / newWeight, is added. Example:
        // an own mean of 2 with weight 1 and a result mean of 5 with weight 2 give newWeight 3 and
        // a mean of 2*1/3 + 5*2/3 = 4. Cells with zero weight on a side are skipped, which avoids
        // 0/0.
        if (nCases > 0.0) { // otherwise, all results are empty
            for (int i = 0; i < nBinsX; i++)
                for (int j = 0; j < nBinsY; j++) {
                    if (copyOfWeight[i][j] > 0.0) {
                        final double coeff = copyOfWeight[i][j] / vvWeight[i][j];
                        vvXMeans[i][j] *= coeff;
                        vvYMeans[i][j] *= coeff;
                    }
                }

            for (int k = first; k < result.size(); k++) {
                ScatterPlotData res = result.get(k);
                for (int i = 0; i < nBinsX; i++)
                    for (int j = 0; j < nBinsY; j++) {
                        if (res.vvWeight[i][j] > 0.0) {
                            final double coeff = res.vvWeight[i][j] / vvWeight[i][j];
                            vvXMeans[i][j] += coeff * res.vvXMeans[i][j];
                            vvYMeans[i][j] += coeff * res.vvYMeans[i][j];
                        }
                    }
            }
        }

        // nMerged grows by the full list size, including a first result that was copied rather
        // than summed.
        nMerged += result.size();
    }

    /**
     * Applies the same weighted combination as the list version to a single result. A receiver
     * with no cases adopts the result's settings without a compatibility check; otherwise a
     * mismatch throws before any field changes. variateData is not touched either way.
     */
    @Override
    public void merge(final ScatterPlotData result) {
        ScatterPlotData res;
        if (nCases != 0.0) {
            double[][] copyOfWeight = ACUtils.clone(vvWeight);

            res = result;
            if ((ifNeed2Bin != res.ifNeed2Bin)
                    || (nBinsX != res.nBinsX) || (nBinsY != res.nBinsY))
                throw new ACException(ACMessages.INTERNAL_ERROR);

            nCases += res.nCases;
            weight += res.weight;
            totalFreqWeight += res.totalFreqWeight;
            for (int i = 0; i < nBinsX; i++)
                for (int j = 0; j < nBinsY; j++) {
                    vvNCases[i][j] += res.vvNCases[i][j];
                    vvWeight[i][j] += res.vvWeight[i][j];
                }

            for (int i = 0; i < nBinsX; i++)
                for (int j = 0; j < nBinsY; j++)
                    if (copyOfWeight[i][j] > 0.0) {
                        final double coeff = copyOfWeight[i][j] / vvWeight[i][j];
                        vvXMeans[i][j] *= coeff;
                        vvYMeans[i][j] *= coeff;
                    }

            // Adds each result mean weighted by its share of the new cell weight, completing the
            // average whose first half is the rescaling above.
            if (nCases > 0.0) // otherwise, all results are empty
                for (int i = 0; i < nBinsX; i++)
                    for (int j = 0; j < nBinsY; j++)
                        if (res.vvWeight[i][j] > 0.0) {
                            final double coeff = res.vvWeight[i][j] / vvWeight[i][j];
                            vvXMeans[i][j] += coeff * res.vvXMeans[i][j];
                            vvYMeans[i][j] += coeff * res.vvYMeans[i][j];
                        }
        } else {
            ScatterPlotData firstResult = result;
            nBinsX = firstResult.nBinsX;
            nBinsY = firstResult.nBinsY;
            stepLenX = firstResult.stepLenX;
            stepLenY = firstResult.stepLenY;
            minX = firstResult.minX;
            minY = firstResult.minY;
            maxX = firstResult.maxX;
            maxY = firstResult.maxY;
            ifNeed2Bin = firstResult.ifNeed2Bin;

            nCases = firstResult.nCases;
            weight = firstResult.weight;
            totalFreqWeight = firstResult.totalFreqWeight;
            // Matrices are cloned only when present, so an unbinned result leaves this object's
            // own matrices as they were.
            if (firstResult.vvNCases != null)
                vvNCases = ACUtils.clone(firstResult.vvNCases);
            if (firstResult.vvWeight != null)
                vvWeight = ACUtils.clone(firstResult.vvWeight);
            if (firstResult.vvXMeans != null)
                vvXMeans = ACUtils.clone(firstResult.vvXMeans);
            if (firstResult.vvYMeans != null)
                vvYMeans = ACUtils.clone(firstResult.vvYMeans);
        }
        nMerged++;
    }

    /**
     * Concatenates another result's raw points when this object is unbinned: the total frequencies
     * are added and the three lists are appended in the same order, keeping x, y and frequency
     * aligned by index. The result's own binning flag is not checked, nMerged is left unchanged,
     * and a binned receiver ignores the call.
     */
    public void merge4NoBin(final ScatterPlotData result) {
        if (!ifNeed2Bin) {
            double totalFreq = variateData.getCounts().getTotalFreq() +
                    result.variateData.getCounts().getTotalFreq();
            variateData.getCounts().setTotalFreq(totalFreq);
            for (int i = 0; i < 3; i++) {
                final ArrayList<Double> vals = result.variateData.getCoordinates().
                        get(i).getDoubleVals();
                variateData.getCoordinates().get(i).getDoubleVals().addAll(vals);
            }
        }
    }

    /**
     * Orders the output points ascending by x, with ties broken by y, using a bubble sort that is
     * quadratic in the number of points. Points equal in both keep their input order, and lists 1
     * and 2 must be at least as long as list 0.
     */
    public void sortVariateData() {
        ArrayList<Tuple3<Double, Double, Double>> sortedCoordinates = new ArrayList<Tuple3<Double,Double,Double>>();

        ArrayList<Double> firstVals = variateData.getCoordinates().get(0).getDoubleVals();
        ArrayList<Double> secondVals = variateData.getCoordinates().get(1).getDoubleVals();
        ArrayList<Double> freqVals = variateData.getCoordinates().get(2).getDoubleVals();

        for (int i = 0; i < firstVals.size(); i++) {
            sortedCoordinates.add(new Tuple3<Double,Double,Double>(
                    firstVals.get(i), secondVals.get(i), freqVals.get(i)));
        }

        int len = sortedCoordinates.size();
        // Tuples are swapped by copying their fields through temp rather than by reordering the
        // list, so the list positions stay fixed while their contents move.
        Tuple3<Double, Double, Double> temp = new Tuple3<Double,Double,Double>(0., 0. ,0.);

        for (int i=0; i<len; i++) {

            for (int j = 0; j < len-i-1; j++) {
                Tuple3<Double, Double, Double> ta = sortedCoordinates.get(j);
                Tuple3<Double, Double, Double> tb = sortedCoordinates.get(j+1);

                //compares the two points by x, then by y
                boolean exchange = false;
                // The greater-than test unboxes automatically, but equality needs doubleValue()
                // because == on two Double objects compares references. A NaN compares false both
                // ways, so it is never swapped.
                if (ta.first > tb.first)
                    exchange = true;
                else if (ta.first.doubleValue() == tb.first.doubleValue())
                    if (ta.second > tb.second)
                        exchange = true;
                //if the first point is greater than the second, swaps the points
                if (exchange) {
                    temp.first = ta.first;
                    temp.second = ta.second;
                    temp.third = ta.third;

                    ta.first = tb.first;
                    ta.second = tb.second;
                    ta.third = tb.third;

                    tb.first = temp.first;
                    tb.second = temp.second;
                    tb.third = temp.third;
                }
            }
        }
        // The original lists are cleared and refilled instead of replaced, so the coordinates
        // inside variateData keep pointing at the same, now sorted, lists.
        firstVals.clear();
        secondVals.clear();
        freqVals.clear();
        for (Tuple3<Double, Double, Double> tuple : sortedCoordinates) {
            firstVals.add(tuple.first);
            secondVals.add(tuple.second);
            freqVals.add(tuple.third);
        }
    }

    @Override
    public String toString() {
        // deepToString prints the nested matrices and prints null for any that are absent, as in
        // unbinned mode.
        return "ScatterPlotData [ifNeed2Bin=" + ifNeed2Bin + ", maxX=" + maxX
                + ", maxY=" + maxY + ", minX=" + minX + ", minY=" + minY
                + ", nBinsX=" + nBinsX + ", nBinsY=" + nBinsY + ", nCases="
                + nCases + ", nMerged=" + nMerged + ", stepLenX=" + stepLenX
                + ", stepLenY=" + stepLenY + ", totalFreqWeight="
                + totalFreqWeight + ", variateData=" + variateData
                + ", vvNCases=" + Arrays.deepToString(vvNCases) + ", vvWeight="
                + Arrays.deepToString(vvWeight) + ", vvXMeans="
                + Arrays.deepToString(vvXMeans) + ", vvYMeans="
                + Arrays.deepToString(vvYMeans) + ", weight=" + weight + "]";
    }
}

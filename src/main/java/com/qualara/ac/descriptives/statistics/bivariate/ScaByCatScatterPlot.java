/*
 * Accumulates a grid of per-cell statistics for a scale variable against a category variable, with
 * one row per compressed scale bin and one column per category index. The four-argument
 * constructor compresses a clone of the scale bin list and fills the matrix. update then routes
 * each non-missing pair to its cell by bin lookup and integer category. merge combines partial
 * results cell by cell and requires equal dimensions. Only the matrix is written and read, so the
 * bin list and category count exist only on an instance built by that constructor, and update
 * depends on both.
 */
package com.qualara.ac.descriptives.statistics.bivariate;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.descriptives.base.DEDenseRectMatrix;
import com.qualara.ac.descriptives.base.DERectMatrix;
import com.qualara.ac.descriptives.base.DESerializationUtils;
import com.qualara.ac.descriptives.statistics.MRBivariateStatistics;
import com.qualara.ac.acbase.efbining.ArrScaBinList;
import com.qualara.ac.acbase.efbining.ScaBinList;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

public class ScaByCatScatterPlot implements MRBivariateStatistics, ACSerializable {
    
    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 3721276575582735054L;

    /**
     * Rows are scale bins and columns are category indices; merge and serialization work on this
     * matrix alone.
     */
    protected DERectMatrix<ScaByCatBin> scatterBins;
    
    private transient int numOfCats;
    
    private transient ScaBinList binList;
    
    public ScaByCatScatterPlot() {
        this.scatterBins = new DEDenseRectMatrix<ScaByCatBin>();   
        this.numOfCats = -1;
        this.binList = null;
    }
    
    
    /**
     * Init the scatterplot, specify the scale bins , and the number of CAT values, compress the bin list to a approximate one.
     * @param binList <b>NOTICE</b>, don't compress the scaBinList before passing into this function, this function will help you compress the scaBinList.
     * @param expectNumOfBins the expected number of the compressed bin list.
     * @param numOfCats the number of category values.
     * @param compressThreshold the threshold passed on to the bin list compression.
     */
    public ScaByCatScatterPlot(ScaBinList binList, int expectNumOfBins, int numOfCats, double compressThreshold) {
        // Compression runs on a clone so the caller's list stays as passed; the cast requires an
        // ArrScaBinList and throws ClassCastException otherwise.
        this.binList = ((ArrScaBinList)binList).clone();
        this.numOfCats = numOfCats;
        int numOfBins = Math.min(expectNumOfBins, this.binList.size());
        // The bin count never falls below size divided by the category count. For example, 1000
        // bins, 50 expected and 4 categories give min 50, then max(50, 250) = 250. A category
        // count of zero makes this integer division throw ArithmeticException.
        numOfBins = Math.max(numOfBins, this.binList.size()/this.numOfCats);
        this.binList.compress(numOfBins, compressThreshold);
        // Compression may stop short of the target, and any mismatch is fatal because the matrix
        // row count is taken from numOfBins.
        if (this.binList.size() != numOfBins) {
            throw new ACException("Bin list can't be compressed to the expected size", ACMessages.INTERNAL_ERROR);
        }
        this.scatterBins = new DEDenseRectMatrix<ScaByCatBin>();
        this.scatterBins.init(numOfBins, numOfCats);
        // Every cell gets an empty bin up front, so a freshly built plot holds no null cells.
        for (int i = 0; i < numOfBins; i++) {
            for (int j = 0; j < numOfCats; j++) {
                this.scatterBins.set(i, j, new ScaByCatBin());
            }
        }
    }
    
    @Override
    public void update(double value1, double value2,  double weight) {
        if (MissingValue.isMissing(value1) || MissingValue.isMissing(value2)) {
            return;
        }
        int binIndex = this.binList.findBinContainingValue(value1);
        // The category value is truncated to an index, so 2.7 selects column 2; it must already be
        // coded 0 to numOfCats - 1.
        int catIndex = (int)value2;
        // Values outside every bin or category abort the whole update rather than being dropped.
        if (binIndex == -1 || catIndex < 0 || catIndex >= this.numOfCats) {
            String message = "scale value:" + value1 + "or cat value:" + value2 + "is out of range in scatter plot";
            throw new ACException(message, ACMessages.INTERNAL_ERROR);
        }
        ScaByCatBin bin = this.scatterBins.get(binIndex, catIndex);
        // Cells can be null in a matrix obtained by readObject or merge, so the bin is created on
        // first use.
        if (bin == null) {
            bin = new ScaByCatBin();
            this.scatterBins.set(binIndex, catIndex, bin);
        }
        bin.update(value1, weight);
    }

    @Override
    public void merge(MRBivariateStatistics other) {
        ScaByCatScatterPlot stat = (ScaByCatScatterPlot) other;
        // An empty receiver (null, or either dimension zero) takes the other plot's matrix by
        // reference instead of copying it, so later merges into this plot also change that matrix.
        if (this.scatterBins == null || this.scatterBins.getNumRows() == 0 || this.scatterBins.getNumCols() == 0)  {
            this.scatterBins = stat.scatterBins;
            return;
        }
        int numOfRows = this.scatterBins.getNumRows();
        int numOfCols = this.scatterBins.getNumCols();
        if (stat.scatterBins.getNumRows() != numOfRows ||
                stat.scatterBins.getNumCols() != numOfCols) {
            throw new ACException("The structure of map result is different from reducer result", ACMessages.INTERNAL_ERROR);
        }
        for (int i = 0; i < numOfRows; i++) {
            for (int j = 0; j < numOfCols; j++) {
                // Null cells on the other side contribute nothing; null cells here get a fresh bin
                // before merging.
                ScaByCatBin mapBin = stat.scatterBins.get(i, j);
                if (mapBin != null) {
                    ScaByCatBin redBin = this.scatterBins.get(i, j);
                    if (redBin == null) {
                        redBin = new ScaByCatBin();
                        this.scatterBins.set(i, j, redBin);
                    }
                    redBin.merge(mapBin);
                }
            }
        }
    }

    @Override
    public void merge(List<? extends MRBivariateStatistics> otherList) {
        // Merges one plot at a time in list order, so a dimension mismatch part way through leaves
        // the earlier merges applied.
        for (MRBivariateStatistics other : otherList) {
            this.merge(other);
        }
    }

    @Override
    public ScaByCatScatterPlot getDerivedStatistics() {
        return this;
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        // Only the matrix is written; the bin list and category count are transient and readObject
        // does not restore them.
        DESerializationUtils.writeRectMatrix(ScaByCatBin.class, this.scatterBins, dataOutput);
    }


    @Override
    public ScaByCatScatterPlot readObject(DataInput dataInput) throws IOException {
        this.scatterBins = DESerializationUtils.readRectMatrix(ScaByCatBin.class, dataInput);
        return this;
    }


    public int getNumOfRows() {
        return this.scatterBins.getNumRows();
    }

    public int getNumOfCols() {
        return this.scatterBins.getNumCols(); 
    }
    
    public ScaByCatBin get(int i, int j) {
        return this.scatterBins.get(i, j);
    }


    @Override
    public String toString() {
        return "ScaByCatScatterPlot [scatterBins=" + this.scatterBins + "]";
    }


    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.scatterBins == null) ? 0 : this.scatterBins.hashCode());
        return result;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ScaByCatScatterPlot other = (ScaByCatScatterPlot) obj;
        if (this.scatterBins == null) {
            if (other.scatterBins != null)
                return false;
        } else if (!this.scatterBins.equals(other.scatterBins))
            return false;
        return true;
    }
}

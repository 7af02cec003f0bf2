/*
 * Accumulates a grid of weighted mean pairs for two scale variables, with one row per compressed
 * bin of the first and one column per compressed bin of the second. The four-argument constructor
 * compresses clones of both bin lists and sizes the matrix. update finds each pair's cell by bin
 * lookup on both axes and folds the pair into that cell's ScaByScaBin. merge adds another plot
 * cell by cell and requires equal dimensions. Both bin lists are serialized with the matrix, so a
 * plot restored by readObject can still route update calls.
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
import com.qualara.ac.acbase.efbining.ScaBinListFactory;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

public class ScaByScaScatterPlot implements MRBivariateStatistics, ACSerializable {
    
    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 7301857609588063043L;

    protected DERectMatrix<ScaByScaBin> scatterBins;
    
    private transient int numBinsOfScaX;
    
    private transient int numBinsOfScaY;
    
    /**
     * Not transient: written after the matrix and read back, so update works on a restored plot.
     */
    private ScaBinList binListOfScaX;
    
    private ScaBinList binListOfScaY;
    
    public ScaByScaScatterPlot() {
        this.scatterBins = new DEDenseRectMatrix<ScaByScaBin>();
        this.numBinsOfScaX = -1;
        this.numBinsOfScaY = -1;
        this.binListOfScaX = null;
        this.binListOfScaY = null;
    }
    
    
    /**
     * Init the scatterplot, specify the scale bins of both variables, compress the bin lists to approximate ones.
     * @param binListOfScaX <b>NOTICE</b>, don't compress the scaBinList before passing into this function, this function will help you compress the scaBinList.
     * @param binListOfScaY the bin list of the second scale variable, also uncompressed.
     * @param expectNumOfBins the expected number of the compressed bin lists.
     * @param compressThreshold the threshold passed on to the bin list compression.
     */
    public ScaByScaScatterPlot(ScaBinList binListOfScaX, ScaBinList binListOfScaY, int expectNumOfBins, double compressThreshold) {
        // Clones keep the caller's lists uncompressed; both casts require ArrScaBinList.
        this.binListOfScaX = ((ArrScaBinList)binListOfScaX).clone();
        this.binListOfScaY = ((ArrScaBinList)binListOfScaY).clone();
        // Each axis gets at most expectNumOfBins bins and never more than its list already has;
        // lists of 40 and 1000 bins with 100 expected give 40 rows and 100 columns.
        this.numBinsOfScaX = Math.min(expectNumOfBins, this.binListOfScaX.size());
        this.numBinsOfScaY = Math.min(expectNumOfBins, this.binListOfScaY.size());
        this.binListOfScaX.compress(this.numBinsOfScaX, compressThreshold);
        // Compression may stop short of the target, and a mismatch is fatal because these counts
        // size the matrix.
        if (this.binListOfScaX.size() != this.numBinsOfScaX) {
            throw new ACException("Bin list can't be compressed to the expected size", ACMessages.INTERNAL_ERROR);
        }
        this.binListOfScaY.compress(this.numBinsOfScaY, compressThreshold);
        if (this.binListOfScaY.size() != this.numBinsOfScaY) {
            throw new ACException("Bin list can't be compressed to the expected size", ACMessages.INTERNAL_ERROR);
        }
        this.scatterBins = new DEDenseRectMatrix<ScaByScaBin>();
        // Cells are not filled here; update and merge create a bin when a cell returns null.
        this.scatterBins.init(this.numBinsOfScaX, this.numBinsOfScaY);
    }
    
    @Override
    public void update(double value1, double value2,  double weight) {
        if (MissingValue.isMissing(value1) || MissingValue.isMissing(value2)) {
            return;
        }
        int binIndexOfScaX = this.binListOfScaX.findBinContainingValue(value1);
        int binIndexOfScaY = this.binListOfScaY.findBinContainingValue(value2);
        
        // A value outside its axis's bins aborts the update instead of being dropped.
        if (binIndexOfScaX == -1 || binIndexOfScaY == -1) {
            String message = "scale value1:" + value1 + "scale value2:" + value2 + "is out of range in scatter plot";
            throw new ACException(message, ACMessages.INTERNAL_ERROR);
        }
        ScaByScaBin bin = this.scatterBins.get(binIndexOfScaX, binIndexOfScaY);
        if (bin == null) {
            bin = new ScaByScaBin();
            this.scatterBins.set(binIndexOfScaX, binIndexOfScaY, bin);
        }
        bin.update(value1, value2, weight);
    }

    @Override
    public void merge(MRBivariateStatistics other) {
        ScaByScaScatterPlot stat = (ScaByScaScatterPlot) other;
        // Here only a matrix with both dimensions zero counts as empty. An empty receiver adopts
        // the other plot's matrix and bin lists by reference.
        if (this.scatterBins == null || ((this.scatterBins.getNumRows() == 0) && (this.scatterBins.getNumCols() == 0)))  {
            this.scatterBins = stat.scatterBins;
            this.binListOfScaX = stat.binListOfScaX;
            this.binListOfScaY = stat.binListOfScaY;
            return;
        }
        int numOfRows = this.scatterBins.getNumRows();
        int numOfCols = this.scatterBins.getNumCols();
        // Only dimensions are checked; the bin edges of the two plots are not compared.
        if (stat.scatterBins.getNumRows() != numOfRows ||
                stat.scatterBins.getNumCols() != numOfCols) {
            throw new ACException("The structure of map result is different from reducer result", ACMessages.INTERNAL_ERROR);
        }
        for (int i = 0; i < numOfRows; i++) {
            for (int j = 0; j < numOfCols; j++) {
                ScaByScaBin mapBin = stat.scatterBins.get(i, j);
                // Null cells on the other side contribute nothing; missing cells here are created
                // before the pooled-mean merge.
                if (mapBin != null) {
                    ScaByScaBin redBin = this.scatterBins.get(i, j);
                    if (redBin == null) {
                        redBin = new ScaByScaBin();
                        this.scatterBins.set(i, j, redBin);
                    }
                    redBin.merge(mapBin);
                }
            }
        }
    }

    @Override
    public void merge(List<? extends MRBivariateStatistics> otherList) {
        // Merges in list order, so a mismatch part way through leaves the earlier merges applied.
        for (MRBivariateStatistics other : otherList) {
            this.merge(other);
        }
    }

    @Override
    public ScaByScaScatterPlot getDerivedStatistics() {
        return this;
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        // The order is matrix, X bin list, Y bin list, and readObject must read in that same
        // order.
        DESerializationUtils.writeRectMatrix(ScaByScaBin.class, this.scatterBins, dataOutput);
        DESerializationUtils.writeScaBinList(this.binListOfScaX, dataOutput);
        DESerializationUtils.writeScaBinList(this.binListOfScaY, dataOutput);
    }


    @Override
    public ScaByScaScatterPlot readObject(DataInput dataInput) throws IOException {
        this.scatterBins = DESerializationUtils.readRectMatrix(ScaByScaBin.class, dataInput);
        ScaBinListFactory factory = new ScaBinListFactory();
        this.binListOfScaX = DESerializationUtils.readScaBinList(dataInput, factory);
        this.binListOfScaY = DESerializationUtils.readScaBinList(dataInput, factory);
        return this;
    }


    public int getNumOfRows() {
        return this.scatterBins.getNumRows();
    }

    public int getNumOfCols() {
        return this.scatterBins.getNumCols(); 
    }
    
    public ScaByScaBin get(int i, int j) {
        return this.scatterBins.get(i, j);
    }
    
    
    public ScaBinList getBinListOfScaX() {
        return this.binListOfScaX;
    }
    
    public ScaBinList getBinListOfScaY() {
        return this.binListOfScaY;
    }


    @Override
    public String toString() {
        return "ScaByScaScatterPlot [scatterBins=" + this.scatterBins + "]";
    }


    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hash and equality depend on the matrix alone, so plots with the same cells but different
        // bin lists are equal.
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
        ScaByScaScatterPlot other = (ScaByScaScatterPlot) obj;
        if (this.scatterBins == null) {
            if (other.scatterBins != null)
                return false;
        } else if (!this.scatterBins.equals(other.scatterBins))
            return false;
        return true;
    }
}

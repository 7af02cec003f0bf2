package com.qualara.ac.acmath.accumstats;

import com.qualara.ac.acbase.annotation.FromCppClass;
import com.qualara.ac.acbase.collections.ArrayUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.math.statistics.MathFun;

import java.util.Arrays;

/**
 * Class to maintain means and cross-products of data.
 * 
 * <p>
 * Storage is in lower triangular format; each loaded case is used to update
 * means and cross-products.
 * 
 */
@FromCppClass("MCMATH_NAMESPACE::MCMeansXProdData")
public class MeansXProdData implements Cloneable {

    /** The number of variables. */
    protected int nVars = 0;
    
    /** Flag indicating whether there is an intercept. */
    protected boolean hasIntercept = true;
    
    /** The number of cases. */
    protected double nCases = 0.0;
    
    /** Means */
    protected double[] meansArray = null;
    
    /** Cross-Products */
    protected DenseSymMatrix mXProds = null;
    
    /** Reference to the matrix array within {@link #mXProds}*/
    protected transient double[] xProdsArray = null; 
    
    /**
     * Constructor. Create a <code>MeansXProdData</code> object with nVars = 0.
     */
    public MeansXProdData() {
    }

    /**
     * Constructor. Create a <code>MeansXProdData</code> object with the given
     * number of variables. The <code>MeansXProdData</code> object will be
     * created with an intercept.
     * 
     * @param nVars
     *            The number of variables.
     */
    public MeansXProdData(int nVars) {
        this.nVars = nVars;

        hasIntercept = true;

        meansArray = new double[this.nVars];
        mXProds = new DenseSymMatrix(this.nVars);
        // xProdsArray aliases the matrix storage and must be re-fetched whenever mXProds is
        // replaced.
        xProdsArray = mXProds.getMatrix();
    }

    /**
     * Constructor. Create a <code>MeansXProdData</code> object with the given
     * number of variables and the specified value for the hasIntercept flag.
     * 
     * @param nVars
     *            The number of variables.
     * @param hasIntercept
     *            Flag indicating whether there is an intercept.
     */
    public MeansXProdData(int nVars, boolean hasIntercept) {
        this(nVars);
        this.hasIntercept = hasIntercept;
    }

    /**
     * Constructor. Create a MeansXProdData by copying another
     * MeansXProdData object.
     * 
     * @param other
     *            The object to be copied.
     */
    public MeansXProdData(MeansXProdData other) {
        nVars = other.nVars;
        hasIntercept = other.hasIntercept;
        nCases = other.nCases;
        if(other.meansArray != null)
        {
            meansArray = new double[other.meansArray.length];
            MathFun.dCopy(other.meansArray, meansArray);
        }
        if(other.mXProds != null)
        {
            mXProds = new DenseSymMatrix(other.mXProds);
            // If other has no matrix, xProdsArray stays null as well.
            xProdsArray = mXProds.getMatrix();
        }
    }

    /**
     * Return the number of variables associated with this
     * <code>MeansXProdData</code> object.
     * 
     * @return The number of variables.
     */
    public int getNVars() {
        return nVars;
    }

    /**
     * Return the value of the intercept flag.
     * 
     * @return the value of the intercept flag.
     */
    public boolean getHasIntercept() {
        return hasIntercept;
    }

    /**
     * Return the number of cases used by this object.
     * 
     * @return the number of cases.
     */
    public double getNCases() {
        return nCases;
    }

    /**
     * Get the means accumulated by this <code>MeansXProdData</code> Object.
     * 
     * @return Array holding the means.
     */
    public double[] getMeans() {
        // The internal array itself is returned, so writes to it change this object.
        return meansArray;
    }

    /**
     * Get the cross-products of this <code>MeansXProdData</code> Object.
     * 
     * @return The cross-products matrix (lower-triangular).
     */
    public DenseSymMatrix getXProds() {
        return mXProds;
    }

    /**
     * <p>
     * Reset the state of this object.
     * 
     * <p>
     * Sets all internal arrays to 0.0, and the number of cases accumulated to
     * 0.0.
     * 
     * <p>
     * Intercept mode is left unchanged.
     */
    public void clear() {
        nCases = 0.0;
        // Both arrays must be allocated. After the no-argument constructor, call setNVars first.
        Arrays.fill(meansArray, 0.0);
        Arrays.fill(xProdsArray, 0.0);
    }

    /**
     * <p>
     * Set the number of variables.
     * 
     * <p>
     * For a valid number of variables, the means array and the cross-products
     * matrix are reallocated and the number of cases is reset to 0.
     * 
     * <p>
     * The intercept flag is left unchanged in any case.
     * 
     * @param nVars
     *            The new number of variables.
     * 
     * <p>
     *         The value must be >= 0.
     * 
     * @return true for a valid, successful call, otherwise false.
     */
    public boolean setNVars(int nVars) {
        // A negative count is rejected and no field is changed.
        boolean result = nVars >= 0;

        if (result) {
            this.nVars = nVars;

            meansArray = new double[this.nVars];
            mXProds = new DenseSymMatrix(this.nVars);
            xProdsArray = mXProds.getMatrix();
            nCases = 0.0;
        }

        return result;
    }

    /**
     * Set the value of the case intercept flag. If the value of the flag is changed,
     * the object is cleared.
     * 
     * @param hasIntercept
     *            Value of the hasIntercept flag.
     */
    public void setIntercept(boolean hasIntercept) {
        if(this.hasIntercept != hasIntercept)
        {
            this.hasIntercept = hasIntercept;
            // Centred and raw sums cannot be mixed, so the accumulated data is discarded when the
            // mode flips.
            if (meansArray != null && xProdsArray != null) {
                clear();
            }
        }
    }
    
    
    /**
     * <p>
     * Merge data and refresh state of internal arrays.
     * 
     * <p>
     * Means and cross-products data are combined, using means and cross-products
     * stored in [other].
     * Arrays  must be of the same size, i.e., have the same number of variables.
     * 
     * @param other
     *            Object with data to be combined with data already accumulated
     *            in the object being operated on.
     * 
     * <p>
     *         It is the caller's responsibility to ensure that this argument has
     *         a non-null value.
     * 
     * <p>
     *         It is the caller's responsibility to ensure that the number of
     *         variables in this object is the same as the number of variables in
     *         [other].
     * 
     * <p>
     *         It is the caller's responsibility to ensure that the intercept mode
     *         in this object is the same as the intercept mode in [other].
     * 
     * @return true for successful completion; false if
     *         other has a number of variables or an intercept mode different
     *         than this object's.
     */
    public boolean merge(MeansXProdData other)
    {
        // An empty other adds nothing, and true is returned without comparing intercept modes.
        if(other.nVars == 0)
        {
            return true;
        }
        // An empty object takes over the other's whole state, including its intercept mode.
        if(nVars == 0)
        {
            nVars = other.nVars;
            hasIntercept = other.hasIntercept;
            nCases = other.nCases;
            meansArray = new double[nVars];
            MathFun.dCopy(other.meansArray, meansArray);
            mXProds = new DenseSymMatrix(nVars);
            other.mXProds.copyTo(mXProds);
            xProdsArray = mXProds.getMatrix();
            
            return true;
        }
        
        // On a mismatch nothing is changed. If the combined weight is not positive, true is
        // returned with nothing changed.
        boolean result = nVars == other.nVars && hasIntercept == other.hasIntercept;

        double tW = nCases;
        double oW = other.nCases;

        double mW = tW + oW;

        if (result && mW > 0.0) {
            double[] vMeans = new double[nVars];

            // Pooled mean = a + (oW/mW)*(b - a). Example: tW=2, oW=3, a=1, b=6 gives coef 0.6 and
            // mean 4.
            double coef = oW / mW;

            for (int i = 0; i < nVars; i++) {
                vMeans[i] = meansArray[i] + (coef * (other.meansArray[i] - meansArray[i]));
            }

            // cross-products
            if (hasIntercept) {
                // iX walks the lower triangle row by row, so row r starts at r*(r+1)/2. This
                // matches the layout used by updateXX.
                int iX = 0;

                for (int iRow = 0; iRow < nVars; ++iRow) {
                    // Each side's centred sums are shifted to the pooled mean by adding its weight
                    // times the outer product of (pooled mean - own mean).
                    double c1 = tW * (vMeans[iRow] - meansArray[iRow]);
                    double c2 = oW * (vMeans[iRow] - other.meansArray[iRow]);

                    for (int iCol = 0; iCol <= iRow; ++iCol) {
                        xProdsArray[iX] +=
                                other.xProdsArray[iX] + c1
                                        * (vMeans[iCol] - meansArray[iCol]) + c2
                                        * (vMeans[iCol] - other.meansArray[iCol]);
                        ++iX;
                    }
                }
            }
            else {
                // Without an intercept the sums are raw products about zero, so they simply add.
                for (int i = 0; i < xProdsArray.length; ++i) {
                    xProdsArray[i] += other.xProdsArray[i];
                }
            }

            // meansArray is overwritten only here, because the cross-product loop above still
            // needs the old means.
            MathFun.dCopy(vMeans, meansArray);
            nCases = mW;
        }

        return result;
    }
    
    public boolean merge(Object[] others)
    {
        boolean result = true;
        
        for (int i = 0; i < others.length; i++) 
        {
            MeansXProdData other = (MeansXProdData) others[i];
            // Because of short-circuiting, no further elements are merged after the first failure.
            // Every element must be a MeansXProdData.
            result = result && merge(other);
        }
        
        return result;
    }
    

    /**
     * Add a case to this object and update the means/xprods data.
     * 
     * @param vData
     *            The data for the case to be added.
     * @param weight
     *            The weight associated with the case to be added.
     */
    public void addCase(double[] vData, double weight) 
    {
        // nCases + weight must be non-zero, since both ratios divide by it.
        double newNCases = nCases + weight;

        // With an intercept, the cross-products are centred sums, raised by w*n/(n + w) times the
        // outer product of deviations from the old means. Example: n=1, mean 2, add x=4 with w=1,
        // giving 0.5 * 2^2 = 2, the sum of squares of {2, 4} about 3.
        double adjWeight = hasIntercept ? (weight * nCases) / newNCases : weight;

        // This must run before the means change, because updateXX reads deviations from the
        // current (old) means.
        updateXX(vData, adjWeight);

        // For the first case nCases is 0, so the ratio is 1 and the mean becomes the case value.
        // The adjusted weight is 0 then, so the cross-products are untouched.
        double ratio = weight / newNCases;
        for (int iVar = 0; iVar < nVars; iVar++) 
        {
            double incr = (vData[iVar] - meansArray[iVar]) * ratio;
            meansArray[iVar] += incr;
        }

        nCases = newNCases;
    }
    
    
    /**
     * Add a case to this object, the case is taken as sparse case 
     * (contains nonZeroVars number from nVars variables)
     * and update the means/xprods data.
     * 
     * @param vData array of the nonZeroVars data values for the case to be added 
     * @param indices of the nonZeroVars data
     * @param weight
     *            The weight associated with the case to be added.
     */
    public void addCase(double[] vData, int[] indices, double weight) 
    {
        double newNCases = nCases + weight;

        double adjWeight = hasIntercept ? (weight * nCases) / newNCases : weight;

        updateXXSparse(vData, indices, adjWeight);

        double ratio = weight / newNCases;
        for (int iVar = 0; iVar < nVars; iVar++) 
        {
            double incr = 0.0;
            // indexOf is a linear search. A variable absent from indices counts as value 0.
            int index = ArrayUtils.indexOf(indices, iVar);
            
            if(index != -1) {
                // This is nonzero data case
                incr = (vData[index] - meansArray[iVar]) * ratio;
            } else {
                // This is zero data case
                incr = (0.0 - meansArray[iVar]) * ratio;
            }
            
            meansArray[iVar] += incr;
        }

        nCases = newNCases;
    }  

    
    /**
     * Delete a case from this object and update the means/xprods data.
     * @param vData
     *            The data for the case to be deleted.
     * @param weight
     *            The weight associated with the case to be deleted.
     */
    public void deleteCase(double[] vData, double weight) {

        double newNCases = nCases - weight;
        // Removing weight w from a total n gives mean' = (n*mean - w*x)/(n - w). Example: mean 3
        // over n=2, delete x=4 with w=1, giving 2*3 - 4 = 2. The weight must stay below nCases, or
        // newNCases is zero or negative.
        double ratio1 = nCases / newNCases;
        double ratio2 = (-weight) / newNCases;

        for (int iVar = 0; iVar < nVars; iVar++) {
            double oldMean = meansArray[iVar];
            meansArray[iVar] = (ratio1 * oldMean) + (vData[iVar] * ratio2);
        }

        // The adjusted weight -w*(n - w)/n undoes addCase. Continuing the example, -0.5 * (4 -
        // 2)^2 = -2 takes the sum of squares from 2 back to 0.
        double adjWeight = hasIntercept ? (-weight * newNCases) / nCases : -weight;
        
        // Unlike addCase, the means are updated first, because the correction uses the deviation
        // from the mean that excludes the case.
        updateXX(vData, adjWeight);

        nCases = newNCases;
    }
    
    
    /**
     * Delete a case from this object and update the means/xprods data.
     * The case is taken as sparse case (refer {@link #addCase(double[], int[], double)} for details).  
     * @param vData
     *            The data for the case to be deleted.
     * @param weight
     *            The weight associated with the case to be deleted.
     */
    public void deleteCase(double[] vData, int[] indices, double weight) {

        double newNCases = nCases - weight;
        double ratio1 = nCases / newNCases;
        double ratio2 = (-weight) / newNCases;

        for (int iVar = 0; iVar < nVars; iVar++) {
            double oldMean = meansArray[iVar];

            int index = ArrayUtils.indexOf(indices, iVar);
            if(index != -1) {
                meansArray[iVar] = (ratio1 * oldMean) + (vData[index] * ratio2);
            } else {
                // Zero data value
                meansArray[iVar] = (ratio1 * oldMean); 
            }
        }

        double adjWeight = hasIntercept ? (-weight * newNCases) / nCases : -weight;
        
        updateXXSparse(vData, indices, adjWeight);

        nCases = newNCases;
    }
    

    /**
     * 
     * @param vData data to update
     * @param weight signed weight
     */
    protected void updateXX(double[] vData, double weight) {
        // A zero weight adds nothing. This also skips the first case with an intercept.
        if(weight == 0.0) {
            return;
        }
        
        int iX = 0;
        for (int iRow = 0; iRow < nVars; iRow++) {
            double rDiff;

            // With an intercept the products use deviations from the means, otherwise raw values.
            if (hasIntercept) {
                rDiff = vData[iRow] - meansArray[iRow];
            }
            else {
                rDiff = vData[iRow];
            }

            rDiff *= weight;
            
            // A zero row term contributes nothing. iX is still advanced by the row length, iRow+1,
            // to stay aligned with the triangle.
            if(rDiff == 0.0) {
                iX += iRow + 1;
                continue;
            }

            for (int iCol = 0; iCol <= iRow; iCol++) 
            {
                double cDiff;
                
                if(hasIntercept) 
                {
                    cDiff = vData[iCol] - meansArray[iCol];
                }
                else 
                {
                    cDiff = vData[iCol];
                }

                xProdsArray[iX++] += rDiff * cDiff;
            }
        }        
    }
    
    
    /**
     * Variant of {@link #updateXX(double[], double)} method for received sparse data. 
     * @param vData array of the nonZeroVars data values for the case to be added 
     * @param indices of the nonZeroVars data
     * @param weight signed weight
     */
    protected void updateXXSparse(double[] vData, int[] indices, double weight) {
        if(weight == 0.0) {
            return;
        }
        
        // With an intercept, a zero value still deviates from its mean, so every row and column
        // must be visited.
        if(hasIntercept)
        {
            // With intercept. Store values as are, without any optimizations
            // related to zero values.
            int iX = 0;
            for (int iRow = 0; iRow < nVars; iRow++) {
                
                double rDiff = 0.0;
                int idxRow = ArrayUtils.indexOf(indices, iRow);
                if(idxRow != -1) {
                    // Non-zero
                    rDiff = vData[idxRow] - meansArray[iRow];
                }
                else 
                {
                    // Zero
                    rDiff = 0.0 - meansArray[iRow];
                }
    
                if(rDiff == 0.0) {
                    iX += (iRow + 1);
                    continue;
                } 
                else 
                {
                    rDiff *= weight;
                }
                
                for (int iCol = 0; iCol <= iRow; iCol++) 
                {
                    double cDiff = 0.0;
                    
                    int idxCol = ArrayUtils.indexOf(indices, iCol);
                    if(idxCol != -1) {
                        // Non-zero
                        cDiff = vData[idxCol] - meansArray[iCol];
                    }
                    else 
                    {
                        // Zero
                        cDiff = 0.0 - meansArray[iCol];
                    }
    
                    xProdsArray[iX++] += rDiff * cDiff;
                }
            }
        }
        else 
        {
            // W/o intercept
            
            int nonZeroVars = indices.length;
            
            // Without an intercept, zero values add nothing to raw products, so only the listed
            // variables are visited.
            for (int iRow = 0; iRow < nonZeroVars; iRow ++) 
            {
                double rDiff = vData[iRow];
    
                if(rDiff != 0.0) 
                {
                    // The row variable was not zero - this case is interesting for us
                    // Get index of the variable within the whole xprods array.
                    int iX = indices[iRow] * (indices[iRow] + 1) / 2;

                    rDiff *= weight;
                    for (int iCol = 0; iCol <= iRow; iCol++) 
                    {
                        // For symmetric xprods is enough for us to iterate up to iRow. 
                        double cDiff = vData[iCol];
                        // This lands in the lower triangle only if indices is ascending, so that
                        // indices[iCol] <= indices[iRow]. Example: indices {1, 3} gives cells 7
                        // and 9.
                        int index = iX + (indices[iCol]);
                        xProdsArray[index] += rDiff * cDiff;
                    }
                }
            }
        }        
    }
    
     
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("MeansXProdData [hasIntercept=");
        builder.append(hasIntercept);
        builder.append(", mXProds=");
        builder.append(mXProds);
        builder.append(", meansArray=");
        builder.append(Arrays.toString(meansArray));
        builder.append(", nCases=");
        builder.append(nCases);
        builder.append(", nVars=");
        builder.append(nVars);
        builder.append(", xProdsArray=");
        builder.append(Arrays.toString(xProdsArray));
        builder.append("]");
        return builder.toString();
    }    
    
    
    @Override
    protected MeansXProdData clone() {
        try {
            MeansXProdData newObj = (MeansXProdData)super.clone();

            // super.clone shares the arrays, so they are replaced by copies.
            newObj.meansArray = meansArray != null ? meansArray.clone() : null;
            newObj.mXProds = mXProds != null ? mXProds.clone() : null;
            
            if(mXProds != null) {
                // The alias must point into the clone's own matrix, or updates to the clone would
                // write into this object.
                newObj.xProdsArray = newObj.mXProds.getMatrix();
            }
            return newObj;
        } 
        catch (CloneNotSupportedException e) {
            // Should never occur ...
            throw new ACException(e, ACMessages.INTERNAL_ERROR);                
        }
    }    
    
}

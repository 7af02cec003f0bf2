/*
 * Holds one pass's optimizer statistics: objective value, gradient, an optional Hessian,
 * step-halving objective values, probability bounds, accumulated weight, and good/bad record
 * counts. writeObject and readObject move these fields through a binary stream in one fixed order,
 * so the two methods must change together. The record-update methods here do nothing.
 * GLEQuadOptAccumStats overrides them to fill the gradient, Hessian and counts.
 */
package com.qualara.ac.generalizedlinear.optimizer;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmapreduce.IteratorUpdatable;
import com.qualara.ac.acmath.optimizer.common.BaseOptAccumStats;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.math.matrix.DenseSymMatrix;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Holds the accumulated statistics needed by the Newton-Raphson optimization engine.
 */
public class GLEOptAccumStats 
    extends BaseOptAccumStats
    implements IteratorUpdatable, ACSerializable
{
	
	private static final long serialVersionUID = 2431380392652280067L;
	/**
	 * Record counts from the last pass over the data; they are serialized, so they travel with the
	 * gradient and Hessian.
	 */
	protected int nGoodRecords = 0;
	protected int nBadRecords = 0;
	/**
	 * Flags indexed by predictor, where 1 marks a predictor whose values the quadratic subclass
	 * zeroes; it is not serialized, so it must be set again after readObject.
	 */
	protected int[] nonNegInds = null;
    /**
     * Constructor
     */
    public GLEOptAccumStats()
    {
    }
    
    /**
     * Constructor
     * @param nEstParams
     * @param accumStatsIndicator
     */
    public GLEOptAccumStats(int nEstParams, int accumStatsIndicator)
    {
    	super(nEstParams, accumStatsIndicator);
    }
    
    /**
     * Constructor
     * @param nEstParams
     */
    public GLEOptAccumStats(int nEstParams)
    {
    	super(nEstParams);
    }
    
    public void SetNonNegInds(int[] inds)
    {
    	// Stores the caller's array reference, so later changes to that array are seen here.
    	this.nonNegInds = inds;
    }

    /**
     * Serialization
     */
    public Object readObject(DataInput dataInput) throws IOException
    {
        // Reads fields in exactly the order writeObject writes them; any change in order or type
        // corrupts every later field.
        objFun = dataInput.readDouble();
        nEstParams = dataInput.readInt();
        gradient = ACSerializationUtils.readDoubleArray(dataInput);
        
        boolean hasHessian = dataInput.readBoolean();
        // When the flag is false the existing hessian field is left unchanged rather than reset to
        // null.
        if(hasHessian)
        {
	        hessian = new DenseSymMatrix();
	        hessian.readObject(dataInput);
        }
        objFunSHValues = ACSerializationUtils.readDoubleArray(dataInput);
        
        obsRespProbMin = dataInput.readDouble();        
        obsRespProbMax = dataInput.readDouble();
        compProbMin = dataInput.readDouble();
        accumWeight = dataInput.readDouble();
        nGoodRecords = dataInput.readInt();
        nBadRecords = dataInput.readInt();
        return this;
    }

    /**
     * Serialization
     */
	public void writeObject(DataOutput dataOutput)
	throws IOException
	{
		dataOutput.writeDouble(objFun);
		dataOutput.writeInt(nEstParams);
		// gradient
		ACSerializationUtils.writeDoubleArray(gradient, dataOutput);
		// hessian
		if(hessian == null)
		{
			// The flag lets readObject know whether Hessian data follows.
			dataOutput.writeBoolean(false);
		} else {
			dataOutput.writeBoolean(true);
			hessian.writeObject(dataOutput);
		}
		ACSerializationUtils.writeDoubleArray(objFunSHValues, dataOutput);
		dataOutput.writeDouble(obsRespProbMin);
		dataOutput.writeDouble(obsRespProbMax);
		dataOutput.writeDouble(compProbMin);
		dataOutput.writeDouble(accumWeight);
		dataOutput.writeInt(nGoodRecords);
		dataOutput.writeInt(nBadRecords);
	}

	/* (non-Javadoc)
	 * @see com.qualara.ac.acmapreduce.IteratorUpdatable#update(double[], double)
	 */
	public boolean update(double[] record, double weight)
	{
		// Returning false means the record counts as bad; subclasses override to accumulate.
		return false;
	}
 
	/* (non-Javadoc)
	 * @see com.qualara.ac.acmapreduce.IteratorUpdatable#update(double[])
	 */
	public boolean update(double[] record)
	{
		return false;
	} 

	/* (non-Javadoc)
	 * @see com.qualara.ac.acmapreduce.IteratorUpdatable#updateForIterator(com.qualara.analyticframework.api.Traversable)
	 */
	public void updateForIterator(Traversable<double[]> iter)
	{
	}
	
	 public int getNBadRecords()
	 {
		return this.nBadRecords;
	 }

	 public int getNGoodRecords()
	 {
		return this.nGoodRecords;
	 }
	 
}

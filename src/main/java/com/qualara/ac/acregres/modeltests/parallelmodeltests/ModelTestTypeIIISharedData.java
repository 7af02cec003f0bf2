/*
 * Holds the regression state the plan ships to its mappers: settings, effect definitions,
 * parameter estimates, two integer lists, two symmetric matrices, two redundancy bit sets, a
 * target category count, and centering and scaling values. writeObject and readObject define a
 * fixed binary layout in which each nullable object field is preceded by a presence flag, so the
 * two methods must keep exactly the same field order. The plan serializes one instance into bytes
 * a single time and sends those bytes out as mapper shared data.
 */
package com.qualara.ac.acregres.modeltests.parallelmodeltests;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.acregres.ModelEffect;
import com.qualara.ac.acregres.RegSettings;
import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.math.statistics.CCBitSet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ModelTestTypeIIISharedData implements ACSerializable {

	public String copyright()
	{ return "Copyright Example Corp. 2011";}
	
    private static final long serialVersionUID = -7819248841698667137L;
    
    /**
     * Read by ModelTestTypeIIIPlan.distributeTask to decide whether effect indices are shifted to
     * make room for an intercept.
     */
    private RegSettings settings = null;
    private List<Double> paramEstim = null;
    private List<Integer> firstParams = null;
    private List<Integer> nParams = null;
    private DenseSymMatrix mPECovMatrix = null;
    private DenseSymMatrix mXPrimeXInv = null;
    private CCBitSet redundancy = null;
    /**
     * -1 marks the value as unset. Unlike the object fields it has no presence flag, so it is
     * always written and always read.
     */
    private int nTargetCats = -1;
    private CCBitSet redundancyXX = null;
    private double [] centeringVals = null;
    private double [] scalingVals = null;
    private ArrayList<ModelEffect> effects = null;

    
    /**
     * Creates an empty instance for readObject to fill; effects stays null from its declaration.
     */
    public ModelTestTypeIIISharedData()
    {
    	this.settings = null;
        this.paramEstim = null;
        this.firstParams = null;
        this.nParams = null;
        this.mPECovMatrix = null;
        this.mXPrimeXInv = null;
        this.redundancy = null;
        this.nTargetCats = -1;
        this.redundancyXX = null;
        this.centeringVals = null;
        this.scalingVals = null;
    }
    
    public ModelTestTypeIIISharedData(RegSettings settings, ArrayList<ModelEffect> effects, List<Double> paramEstim, List<Integer> firstParams, List<Integer> nParams, DenseSymMatrix mPECovMatrix,
			DenseSymMatrix mXPrimeXInv, CCBitSet redundancy,int nTargetCats, CCBitSet redundancyXX, double[] centeringVals, double[] scalingVals) 
    {
    	this.settings = settings;
    	this.effects  = effects;
    	this.paramEstim = paramEstim;
    	this.firstParams = firstParams;
    	this.nParams = nParams;
    	this.mPECovMatrix = mPECovMatrix;
    	this.mXPrimeXInv = mXPrimeXInv;
    	this.redundancy = redundancy;
    	this.nTargetCats = nTargetCats;
    	this.redundancyXX = redundancyXX;
    	this.centeringVals = centeringVals;
    	this.scalingVals = scalingVals;
    }
    
	
    
	/**
	 * Layout order: settings, effects, paramEstim, firstParams, nParams, mPECovMatrix,
	 * mXPrimeXInv, redundancy, nTargetCats, redundancyXX, scalingVals, centeringVals. Changing the
	 * order here without changing readObject to match misreads every field that follows.
	 */
	public void writeObject(DataOutput output) throws IOException
	{
		if(settings == null)
		{
			output.writeBoolean(false);
		}else
		{
			output.writeBoolean(true);
			ACSerializationUtils.writeObject(RegSettings.class, settings, output);
		}		
		
		
		if(effects == null)
		{
			output.writeBoolean(false);
		}else
		{
			output.writeBoolean(true);
			ACSerializationUtils.<ModelEffect>writeObjectList(ModelEffect.class, effects, output);
		}
		
		// These three lists are written without a presence flag, so their null handling rests on
		// the ACSerializationUtils helpers, and readObject reads them unconditionally.
		ACSerializationUtils.<Double>writeDoubleList(paramEstim,output);
		ACSerializationUtils.<Integer>writeIntList(firstParams, output);
		ACSerializationUtils.writeIntList(nParams,output);
		
		if(mPECovMatrix == null)
		{
			output.writeBoolean(false);
		}else
		{
			output.writeBoolean(true);
			mPECovMatrix.writeObject(output);
		}
		
		if(mXPrimeXInv == null)
		{
			output.writeBoolean(false);
		}else
		{
			output.writeBoolean(true);
			mXPrimeXInv.writeObject(output);
		}
			
		
		if(redundancy == null)
		{
			output.writeBoolean(false);
		}else
		{
			output.writeBoolean(true);
			ACSerializationUtils.writeCCBitSet(redundancy,output);
			
		}
		
		output.writeInt(nTargetCats);
		
		if(redundancyXX == null)
		{
			output.writeBoolean(false);
		}else
		{
			output.writeBoolean(true);
			ACSerializationUtils.writeCCBitSet(redundancyXX,output);
		}
		
		// Scaling values are written before centering values, which is the reverse of the
		// constructor's parameter order; readObject reads them in this same order.
		if(scalingVals == null)
		{
			output.writeBoolean(false);
		}else
		{
			output.writeBoolean(true);
			ACSerializationUtils.writeDoubleArray(scalingVals,output);
		}
		
		
		if(centeringVals == null)
		{
			output.writeBoolean(false);
		}else
		{
			output.writeBoolean(true);
			ACSerializationUtils.writeDoubleArray(centeringVals,output);
		}
			
	}
	
	/**
	 * Reads the fields back in writeObject's order. When a flag is false the field is not assigned
	 * and keeps whatever value this instance already held, so a freshly constructed instance ends
	 * with null in that field. Returns this same instance.
	 */
	public Object readObject(DataInput input) throws IOException
	{	
		if(input.readBoolean()) //settings
		{
			settings = new RegSettings();
			settings= ACSerializationUtils.<RegSettings>readObject(RegSettings.class,input);
		}
		
		if(input.readBoolean())//effects
		{
			effects = new ArrayList<ModelEffect>();
			effects = ACSerializationUtils.<ModelEffect>readObjectArrayList(ModelEffect.class,input);
		}
		
		paramEstim = ACSerializationUtils.<Double>readDoubleArrayList(input);
		firstParams = ACSerializationUtils.<Integer>readIntArrayList(input);
		nParams = ACSerializationUtils.<Integer>readIntArrayList(input);
		
		if(input.readBoolean())
		{
			mPECovMatrix = new DenseSymMatrix();
			mPECovMatrix.readObject(input);
		}
		
		if(input.readBoolean())
		{
			mXPrimeXInv = new DenseSymMatrix();
			mXPrimeXInv.readObject(input);
		}
		if(input.readBoolean())
			redundancy = ACSerializationUtils.readCCBitSet(input);
		
		nTargetCats = input.readInt();
		
		if(input.readBoolean())
			redundancyXX = ACSerializationUtils.readCCBitSet(input);
				
			
		if(input.readBoolean())
			scalingVals = ACSerializationUtils.readDoubleArray(input);
		if(input.readBoolean())
			centeringVals = ACSerializationUtils.readDoubleArray(input);
			
		return this;
	}
	
	/**
	 * The getters return the stored references themselves, so callers share, and can change, the
	 * same lists, matrices and arrays.
	 */
	public RegSettings getRegSettings()
	{
		return settings;
	}
	public List<ModelEffect> getModelEffect()
	{
		return effects;
	}
	
	public List<Double> getParamEstim()
	{
		return paramEstim;
	}
	
	public List<Integer> getFirstParams()
	{
		return firstParams;
	}
	
	public List<Integer> getNParams()
	{
		return nParams;
	}
	public DenseSymMatrix getmPECovMatrix()
	{
		return mPECovMatrix;
	}
	public DenseSymMatrix getmXPrimeXInv()
	{
		return mXPrimeXInv;
	}
	public CCBitSet getRedundancy()
	{
		return redundancy;
	}
	public int getNTargetCats()
	{
		return nTargetCats;
	}
	public CCBitSet getRedundancyXX()
	{
		return redundancyXX;
	}
	public double[] getScalingVals()
	{
		return scalingVals;
	}
	public double[] getCenteringVals()
	{
		return centeringVals;
	}



}

/*
 * Holds the univariate results for one variable as two groups of statistics: a scale group (count,
 * ordinal and univariate) and a categorical group (count and univariate). It also holds a
 * multi-result statistics reference that is not serialized. writeObject and readObject pass the
 * six persisted fields through DESerializationUtils in one fixed order, so the two methods must
 * stay in step. The is*Stat checks report which groups are populated, and the empty* methods clear
 * one group.
 */
package com.qualara.ac.descriptives.statistics.univariate;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.descriptives.base.DESerializationUtils;
import com.qualara.ac.descriptives.base.DEVariable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class FieldStatistics implements ACSerializable
{
	private static final long	serialVersionUID	= 1L;
	
	private DEVariable			var;
	private CountStat			scaCountStat;
	private ScaOrdStat			scaOrdStat;
	private ScaUniStat			scaUniStat;
	private CountStat			catCountStat;
	private CatUniStat			catUniStat;
	/**
	 * Transient: writeObject skips it and readObject leaves it untouched, so it only carries
	 * in-memory state.
	 */
	private transient MRFieldStatistics mrFieldStat;
	
	@Override
	public void writeObject(DataOutput dataOutput) throws IOException
	{
		// The order of these writes is the wire format. readObject reads the same classes in the
		// same sequence, so reordering or adding a field on only one side misaligns every field
		// that follows.
		DESerializationUtils.writeObject(DEVariable.class, this.var, dataOutput);
		DESerializationUtils.writeObject(CountStat.class, this.scaCountStat, dataOutput);
		DESerializationUtils.writeObject(ScaOrdStat.class, this.scaOrdStat, dataOutput);
		DESerializationUtils.writeObject(ScaUniStat.class, this.scaUniStat, dataOutput);
		DESerializationUtils.writeObject(CountStat.class, this.catCountStat, dataOutput);
		DESerializationUtils.writeObject(CatUniStat.class, this.catUniStat, dataOutput);
	}
	
	@Override
	public Object readObject(DataInput dataInput) throws IOException
	{
		this.var = DESerializationUtils.readObject(DEVariable.class, dataInput);
		this.scaCountStat = DESerializationUtils.readObject(CountStat.class, dataInput);
		this.scaOrdStat = DESerializationUtils.readObject(ScaOrdStat.class, dataInput);
		this.scaUniStat = DESerializationUtils.readObject(ScaUniStat.class, dataInput);
		this.catCountStat = DESerializationUtils.readObject(CountStat.class, dataInput);
		this.catUniStat = DESerializationUtils.readObject(CatUniStat.class, dataInput);
		// The fields are filled in place, and the same instance is returned.
		return this;
	}
	
	/**
	 * True only when at least one categorical field is set and all three scale fields are null. An
	 * object with both groups set, or with neither, yields false.
	 */
	public boolean isCatStat()
	{
		if((this.catCountStat == null && this.catUniStat == null)
			|| (	this.scaCountStat != null || this.scaUniStat != null || this.scaOrdStat != null	))
		{
			return false;
		}
		return true;
	}
	
	/**
	 * The mirror of isCatStat: true when some scale field is set and both categorical fields are
	 * null.
	 */
	public boolean isScaStat()
	{
		if((this.catCountStat != null || this.catUniStat != null)
			|| (this.scaCountStat == null && this.scaUniStat == null && this.scaOrdStat == null))
		{
			return false;
		}
		return true;
	}
	
	/**
	 * True when each group has at least one non-null field. At most one of the three checks is
	 * true for any object, and all three are false when every field is null.
	 */
	public boolean isBothScaCatStat()
	{
        if ( (this.catCountStat == null && this.catUniStat == null)
             || ( this.scaCountStat == null && this.scaUniStat == null && this.scaOrdStat == null)) 
        {
            return false;
        }
        return true;
	}
	
	/**
	 * Clearing this group on an object with both groups set makes isScaStat return true.
	 */
	public void emptyCatStats()
	{
		this.catCountStat = null;
		this.catUniStat = null;		
	}
	
    /**
     * Clearing this group on an object with both groups set makes isCatStat return true.
     */
    public void emptyScaStats()
    {
        this.scaCountStat = null;
        this.scaUniStat = null;
        this.scaOrdStat = null;
    }
	
    public DEVariable getVar()
    {
    	return var;
    }

	public CountStat getScaCountStat()
	{
		return scaCountStat;
	}

	public ScaOrdStat getScaOrdStat()
	{
		return scaOrdStat;
	}

	public ScaUniStat getScaUniStat()
	{
		return scaUniStat;
	}

	public CountStat getCatCountStat()
	{
		return catCountStat;
	}

	public CatUniStat getCatUniStat()
	{
		return catUniStat;
	}

	public MRFieldStatistics getMrFieldStat() 
	{
		return mrFieldStat;
	}
	
	public void setVar(DEVariable var)
	{
		this.var = var;
	}
	
	public void setScaCountStat(CountStat scaCountStat)
	{
		this.scaCountStat = scaCountStat;
	}

	public void setScaOrdStat(ScaOrdStat scaOrdStat)
	{
		this.scaOrdStat = scaOrdStat;
	}

	public void setScaUniStat(ScaUniStat scaUniStat)
	{
		this.scaUniStat = scaUniStat;
	}

	public void setCatCountStat(CountStat catCountStat)
	{
		this.catCountStat = catCountStat;
	}

	public void setCatUniStat(CatUniStat catUniStat)
	{
		this.catUniStat = catUniStat;
	}

	public void setMrFieldStat(MRFieldStatistics mrFieldStat)
	{
		this.mrFieldStat = mrFieldStat;
	}
}

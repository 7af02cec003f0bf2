package com.qualara.ac.descriptives.datasummary;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.actimeseries.datetime.detect.samples.MinNSamples;
import com.qualara.ac.descriptives.base.DESerializationUtils;
import com.qualara.ac.descriptives.base.DEVarList;
import com.qualara.ac.descriptives.statistics.univariate.CatUniStat;
import com.qualara.ac.descriptives.statistics.univariate.CountStat;
import com.qualara.ac.descriptives.statistics.univariate.ScaOrdStat;
import com.qualara.ac.descriptives.statistics.univariate.ScaUniStat;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

/**
 * The reducer's output. Unlike DataSummaryMapResult it has no key and no encoders, but it does
 * carry the variables created in the reducer. writeObject and readObject share one fixed, untagged
 * field order.
 */
public class DataSummaryRedResult implements ACSerializable 
{
	
	public String copyright()
	{
		return "Copyright Acme Software 2011";
	}

	private static final long serialVersionUID = -5899377674103550857L;

	/**index list of SCA variables in univariate stats list*/
    protected List<Integer> scaIndexList = null;

	/**index list of CAT variables in univariate stats list*/
    protected List<Integer> catIndexList = null;

	/**scaCountStatList count univariate stat list */
    protected List<CountStat> scaCountStatList = null; 
    
	/**scaUniStatList univariate stat list */
    protected List<ScaUniStat> scaUniStatList = null; //list of SCA variable stats
	
   /**scaOrdstatList ordinal stat list */
    protected List<ScaOrdStat> scaOrdStatList = null; //list of SCA variable stats
	
   /**catCountStatList CAT count univariate stat list */
    protected List<CountStat> catCountStatList = null; 
    
	/**catUniStatList univariate stat list */
    protected List<CatUniStat> catUniStatList = null; //list of CAT variable stats
     
	/**new generated variables in reducer */
	protected DEVarList newVarList = null;
	
	/** samples for compute Time typecI **/
	protected List<MinNSamples> timeMinNSamplesList = null;

	/**
	 * The index lists go first, then the SCA count, univariate and ordinal lists, then the CAT
	 * count and univariate lists. readObject depends on this exact sequence.
	 */
	@Override
	public void writeObject(DataOutput dataOutput) throws IOException 
	{
		/* write sca and cat variable index;*/
		ACSerializationUtils.writeIntList(scaIndexList, dataOutput);
		ACSerializationUtils.writeIntList(catIndexList, dataOutput);
		
		/* write countstats univariate statistics */
        DESerializationUtils.writeObjectList(CountStat.class,
                scaCountStatList, dataOutput);

		/* write univariate statistics */
        DESerializationUtils.writeObjectList(ScaUniStat.class,
                scaUniStatList, dataOutput);

		/* write ordinal variables statistics */
        DESerializationUtils.writeObjectList(ScaOrdStat.class,
                scaOrdStatList, dataOutput);

		/* write count statistics */
        DESerializationUtils.writeObjectList(CountStat.class,
                catCountStatList, dataOutput);
		
		/* write CAT distinct stats */
        DESerializationUtils.writeObjectList(CatUniStat.class,
                catUniStatList, dataOutput);

		/* write new generated variables in reducer */
        DESerializationUtils.writeObject(
                DEVarList.class, newVarList, dataOutput);

        // The time samples are written after the DEVarList. A new field added after this must be
        // appended at the same place in readObject.
        DESerializationUtils.writeObjectList(MinNSamples.class,
                timeMinNSamplesList, dataOutput);

	}
	
	/**
	 * Mirrors writeObject field by field, overwrites this instance's fields in place and returns
	 * this instance. If the order differs from writeObject, every field that follows is read from
	 * the wrong bytes.
	 */
	@SuppressWarnings("unchecked")
    @Override
	public Object readObject(DataInput dataInput) throws IOException 
	{
		
		
		/* read sca and cat variable index;*/
		scaIndexList = ACSerializationUtils.readIntArrayList(dataInput);
		catIndexList = ACSerializationUtils.readIntArrayList(dataInput);
		
		/* read countstats univariate statistics */
        scaCountStatList = DESerializationUtils.readObjectArrayList(
                CountStat.class, dataInput);

		/* read univariate statistics */
        scaUniStatList = DESerializationUtils.readObjectArrayList(
                ScaUniStat.class, dataInput);

		/* read ordinal variables statistics */
        scaOrdStatList = DESerializationUtils.readObjectArrayList(
                ScaOrdStat.class, dataInput);

		/* read count statistics */
        catCountStatList = DESerializationUtils.readObjectArrayList(
                CountStat.class, dataInput);

		/* read distinct gategorical variables statistics */
        catUniStatList = DESerializationUtils.readObjectArrayList(
                CatUniStat.class, dataInput);

		/* read DEVarList */
        newVarList = DESerializationUtils.readObject(DEVarList.class,
                dataInput);

        // Read last to match the last field written by writeObject.
        timeMinNSamplesList = DESerializationUtils.readObjectArrayList(MinNSamples.class,
                dataInput);

		return this;
	}
	
	public List<Integer> getScaIndexList() 
	{
		return scaIndexList;
	}

	public List<Integer> getCatIndexList() 
	{
		return catIndexList;
	}

	public List<CountStat> getScaCountStatList() 
	{
		return scaCountStatList;
	}
 
	public List<ScaUniStat> getScaUniStatList() 
	{
		return scaUniStatList;
	}

	public List<ScaOrdStat> getScaOrdStatList() 
	{
		return scaOrdStatList;
	}

	public List<CountStat> getCatCountStatList() 
	{
		return catCountStatList;
	}

	public List<CatUniStat> getCatUniStatList() 
	{
		return catUniStatList;
	}

	public DEVarList getNewVarList() 
	{
		return newVarList;
	}

	public List<MinNSamples> getTimeMinNSamplesList() 
	{
		return timeMinNSamplesList;
	}
}

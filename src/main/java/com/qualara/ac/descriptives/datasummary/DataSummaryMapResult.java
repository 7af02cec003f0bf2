package com.qualara.ac.descriptives.datasummary;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.actimeseries.datetime.detect.samples.MinNSamples;
import com.qualara.ac.descriptives.base.DESerializationUtils;
import com.qualara.ac.descriptives.statistics.univariate.CountStat;
import com.qualara.ac.descriptives.statistics.univariate.MRApprOrdStat;
import com.qualara.ac.descriptives.statistics.univariate.MRCatUniStat;
import com.qualara.ac.descriptives.statistics.univariate.MRScaUniStat;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds one map task's statistics for MR variables. writeObject and readObject stream the fields
 * in one fixed order with no field tags, so any field added, removed or reordered must change both
 * methods in step, or readers will misread data written by the other order.
 */
public class DataSummaryMapResult implements ACSerializable {
	
	private static final long serialVersionUID = -1168980967833559506L;

	public String copyright() 
	{
        return "Copyright Acme Software 2011";
    }
	
	/**some key in the map result may identify the type of map result*/
	String key;
	
	/**index list of SCA variables in mr univariate stats list*/
	List<Integer> scaIndexList = null;

	/**index list of CAT variables in mr univariate stats list*/
	List<Integer> catIndexList = null;


    /**mrScaCountStatList SCA MR variable Count univariate stat list */
    List<CountStat> mrScaCountStatList = null;

	/**mrScaUniStatList SCA MR variable univariate stat list */
	List<MRScaUniStat> mrScaUniStatList = null;
	
    /**mrScaOrdStatList SCA MR variable Ordinal univariate stat list */
    List<MRApprOrdStat> mrScaOrdStatList = null;

    /**mrCatCountStatList CAT MR variable Count univariate stat list */
    List<CountStat> mrCatCountStatList = null;


	/**mrCatUniStatList CAT MR variable univariate stat list */
	List<MRCatUniStat> mrCatUniStatList = null;
	
	/**mrCatEncoderList CAT MR variable encoder list*/
	List<Encoder> mrCatEncoderList = null;
	
	/** samples for compute Time typecI **/
	List<MinNSamples> timeMinNSamplesList = null;


	@Override
	public void writeObject(DataOutput dataOutput) throws IOException 
	{
		/*
		 * first, write key();
		 * */
		ACSerializationUtils.writeString(key, dataOutput);
		
		/* write sca and cat variable index;*/
		ACSerializationUtils.writeIntList(scaIndexList, dataOutput);
		ACSerializationUtils.writeIntList(catIndexList, dataOutput);

		
		/* write countstats univariate statistics */
        DESerializationUtils.writeObjectList(CountStat.class,
                mrScaCountStatList, dataOutput);

		/* write univariate statistics */
        DESerializationUtils.writeObjectList(MRScaUniStat.class,
                mrScaUniStatList, dataOutput);

        /* write ordinal statistics */
        DESerializationUtils.writeObjectList(MRApprOrdStat.class,
                mrScaOrdStatList, dataOutput);

        /* write CAT strings mr count statistics */
        DESerializationUtils.writeObjectList(CountStat.class,
                mrCatCountStatList, dataOutput);

		/* write CAT strings mr distinct stats */
        DESerializationUtils.writeObjectList(MRCatUniStat.class,
                mrCatUniStatList, dataOutput);

		/* write categorical encoders */
		List<CategoricalEncoder> catEncoderList = null;
		// The encoders are written as CategoricalEncoder instances. A null list stays null and is
		// not turned into an empty list, so readObject can give back null in the same case.
		if(mrCatEncoderList!=null)
		{
			catEncoderList = new ArrayList<CategoricalEncoder>();
			Iterator<Encoder> it = mrCatEncoderList.iterator();
			while(it.hasNext())
			{
				// Every element must be a CategoricalEncoder. Any other Encoder subtype throws
				// ClassCastException here, after the earlier fields have already gone to
				// dataOutput.
				catEncoderList.add((CategoricalEncoder) it.next());
			}
		}
        DESerializationUtils.writeObjectList(CategoricalEncoder.class,
                catEncoderList, dataOutput);

        // The time samples are the last field. A new field can be appended after this on both the
        // write and read side.
        DESerializationUtils.writeObjectList(MinNSamples.class,
                timeMinNSamplesList, dataOutput);

	}
	
	/**
	 * Reads fields in exactly the order writeObject wrote them. It overwrites this instance's
	 * fields in place and returns this instance, not a new one.
	 */
	@SuppressWarnings("unchecked")
    @Override
	public Object readObject(DataInput dataInput) throws IOException 
	{
		/*
		 * first, read key();
		 * */
		key = ACSerializationUtils.readString(dataInput);
		
		/* read sca and cat variable index;*/
		scaIndexList = ACSerializationUtils.readIntArrayList(dataInput);
		catIndexList = ACSerializationUtils.readIntArrayList(dataInput);

		/* read countstats univariate statistics */
        mrScaCountStatList = DESerializationUtils.readObjectArrayList(CountStat.class,
                dataInput);

		/* read univariate statistics */
        mrScaUniStatList = DESerializationUtils.readObjectArrayList(MRScaUniStat.class,
                dataInput);
    
		/* read ordinal variables statistics */
        mrScaOrdStatList = DESerializationUtils.readObjectArrayList(MRApprOrdStat.class,
                dataInput);
    
		/* read count statistics */
        mrCatCountStatList = DESerializationUtils.readObjectArrayList(CountStat.class,
                dataInput);
    
		/* read univariate statistics */
        mrCatUniStatList = DESerializationUtils.readObjectArrayList(MRCatUniStat.class,
                dataInput);

		/* read categorical encoders */
        List<CategoricalEncoder> catEncoderList = DESerializationUtils.readObjectArrayList(CategoricalEncoder.class,
                dataInput);
        
        // Java generics do not treat a List<CategoricalEncoder> as a List<Encoder>, so the
        // elements are copied into a new list. A null list read from the stream stays null.
        if(catEncoderList!=null)
        {
        	mrCatEncoderList = new ArrayList<Encoder>();
        	Iterator<CategoricalEncoder> it = catEncoderList.iterator();
        	while(it.hasNext())
        	{
        		CategoricalEncoder enc = it.next();
        		mrCatEncoderList.add(enc);
        	}
        }
        else 
        {
        	mrCatEncoderList = null;
        }
        
        timeMinNSamplesList = DESerializationUtils.readObjectArrayList(MinNSamples.class,
                dataInput);


		return this;
	}
	
	public String getKey() 
	{
		return key;
	}
	
    public List<Integer> getScaIndexList() 
    {
		return scaIndexList;
	}

	public List<Integer> getCatIndexList() 
	{
		return catIndexList;
	}

    public List<CountStat> getMrScaCountStatList() 
    {
        return mrScaCountStatList;
    }
 
	public List<MRScaUniStat> getMrScaUniStatList() 
	{
		return mrScaUniStatList;
	}

    public List<MRApprOrdStat> getMrScaOrdStatList() 
    {
        return mrScaOrdStatList;
    }

    public List<CountStat> getMrCatCountStatList() 
    {
        return mrCatCountStatList;
    }

	public List<MRCatUniStat> getMrCatUniStatList() 
	{
		return mrCatUniStatList;
	}

	public List<Encoder> getMrCatEncoderList() 
	{
		return mrCatEncoderList;
	}

	public List<MinNSamples> getTimeMinNSamplesList()
	{
		return timeMinNSamplesList;
	}

}

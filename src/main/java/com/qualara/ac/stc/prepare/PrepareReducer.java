/*
 * Folds the serialized PrepareResult objects sent by mappers into one accumulated result, then
 * adds nearest-neighbor lists for the merged locations. initReducer must run first because it sets
 * the neighbor count from the "numNeighbors" parameter, and that count is used later by
 * getReduceResults. mergeMapperResults may be called more than once, and each call adds to the
 * same result object. getReduceResults computes neighbors only when some mapper supplied
 * locations, and it returns the result under the key "0".
 */
package com.qualara.ac.stc.prepare;

import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.Reducer;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acstem.base.STLocations;
import com.qualara.ac.acstem.base.STPoint;
import com.qualara.ac.stc.utils.LocationsUtils;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 *		STC Prepare reducer 
 *		1- merges information from various mappers
 *		2- computes the nearest neighbors of the locations
 *
 */
public class PrepareReducer implements Reducer
{
	/**
	 * Copyright String
	 * @return Copyright String
	 */
	public String copyright() {
	  return "Copyright Example Corp. 2011";
	}
	
	/**
	 * Logger
	 */
	private static final Logger log = Logger.getLogger(PrepareReducer.class);
	/**
	 * No. of neighbors
	 */
	private int nNeighbors = 0;
	
	/**
	 * Final reduction output
	 */
	private PrepareResult result = new PrepareResult();

	/**
	 * Constructor
	 */
	public PrepareReducer()
	{
		super();
	}
	
	@Override
	public void initReducer(Parameters parameters, VarList varList,
		DataInput sharedData) {
		
		ParamParser parser = ParamParser.getParser(parameters);
		// Until this runs nNeighbors stays 0, and that is the value the searcher would be built
		// with.
		nNeighbors = parser.getInt("numNeighbors");
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void mergeMapperResults(RecordIterator iterator) {
		while (iterator.hasNext())
		{
			Record rec = iterator.next();
			DataVal dataVal = rec.getField(0);
			// Records whose first field is not opaque are skipped without notice.
			if (dataVal.getDataType() == DataVal.DataType.OPAQUE)
			{
				OpaqueVal opaqueVal = (OpaqueVal) dataVal;
				ByteBuffer byteBuff = opaqueVal.getVal();
				DataInput dataInput=new DataInputStream(
						new ByteArrayInputStream(byteBuff.array()));
				PrepareResult mapRes = new PrepareResult();
				try {
					mapRes.readObject(dataInput);
				} catch (IOException e) {
					if (log.isEnabledFor(Level.ERROR))
						log.error("Error reading prep. map result in reducer.");
					// A read failure aborts the merge with an ACException. Mapper results merged
					// before the failure stay in the accumulated result.
					throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
				}
				result.merge(mapRes);
			}
		}
	}

	@Override
	public Map<String, ACSerializable> getReduceResults() {
		Map<String, ACSerializable> res = new TreeMap<String, ACSerializable>();
		// With no locations from any mapper, the result is sent without neighbor info.
		if (result.getLocationsLU() != null)
			computeNeighbors();
		
		res.put("0", result);
		return res;
	}
	
	/**
	 * Compute the neighbors list
	 */
	private void computeNeighbors()
	{
		// Get the locations from the result
		STLocations locationsLU = result.getLocationsLU();
		// convert to list
		List<STPoint> locLU = LocationsUtils.toList(locationsLU);
		int nLoc = locLU.size();
		// Row i holds the neighbor indices of the i-th element of locLU. This keeps the array
		// aligned with locationsLU, which is stored beside it in NeighborsInfo.
		int[][] neighbors = new int[nLoc][];
		// Create the searcher 
		NearestNeighborsSearcher searcher =
			new NearestNeighborsSearcher(locLU, nNeighbors);
		
		for (int i = 0; i < nLoc; i++)
		{
			int[] nbrs = searcher.getNeighborsForLocationAt(i);
			neighbors[i] = nbrs;
		}

		// wrap the locations LU and its neighbors
		NeighborsInfo nInfo = new NeighborsInfo();
		nInfo.setLocationsLU(locationsLU);
		nInfo.setNeighbors(neighbors);
		result.setNeighbors(nInfo);
	  
	} // end compute Neighbors
}

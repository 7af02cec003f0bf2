package com.qualara.ac.stc.prepare;

import com.qualara.ac.acbase.collections.ACUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acstem.base.STLocations;
import com.qualara.ac.acstem.base.STPoint;
import com.qualara.ac.stc.settings.STCSettings;
import com.qualara.ac.stc.utils.LocationsUtils;
import com.qualara.ac.stc.utils.STCFilterRecordIterator;
import com.qualara.ac.stc.utils.XYComparator;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * 
 *		Prepare mapper for STC
 *
 */
public class PrepareMapper 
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
	private static final Logger log = Logger.getLogger(PrepareMapper.class);
	/**
	 * results
	 */
	private TimeTargetStats tStats = new TimeTargetStats();
	/**
	 * Each distinct location maps to its first non-null label, or to null when no record at that
	 * location carried one.
	 */
	private java.util.HashMap<STPoint, DataVal> locLabels = new java.util.HashMap<STPoint, DataVal>();
	/**
	 * Pairs of differing labels seen at the same location, stored as (new label, label already
	 * held).
	 */
	private java.util.HashSet<Tuple2<DataVal, DataVal> > labelConflicts =
													new java.util.HashSet<Tuple2<DataVal, DataVal> >();
	/**
	 * True only when the settings name a label column; field 4 of each record is then read as the
	 * label.
	 */
	private boolean hasLocLabels = false;
	
	private STCFilterRecordIterator iterator = null;
	
	/**
	 * Constructor
	 */
	public PrepareMapper()
	{
		super();
	}

	/**
	 * Initialize the mapper.
	 * @param parameters parameters
	 * @param dataModel data model
	 * @param dataIter data iterator
	 */
	public void initMapper(
		Parameters parameters,
		DataModel dataModel,
		RecordIterator dataIter
	) {
		// Parse, validate parameters and collect the settings
		STCSettings settings = new STCSettings();
		VarList varList = VarListHelper.createVarList(dataModel, parameters);
		settings.parseAndValidation(parameters, varList, dataModel);
	
		if (settings.getLocationLabelIndex() >= 0) {
			hasLocLabels = true;
		}
		
		// All record access goes through this filter. Its count of dropped records becomes the
		// bad-case total.
		iterator = new STCFilterRecordIterator(dataIter, dataModel, settings);
	}
	
	/**
	 *  process the records
	 */
	public void process()
	{
		if (log.isEnabledFor(Level.DEBUG))
			log.debug("STC PrepareMapper start processing records");
		double[] pt = new double[2];
		// One point buffer is reused for every record. Whenever loc becomes a map key it is
		// replaced by a fresh STPoint, so the next setLocation cannot change a key already stored.
		STPoint loc = new STPoint(pt);
		
		while (iterator.hasNext()) {
			Record rec = iterator.next();
			// Filtered records carry x, y, time, target and, when present, the label in fields 0
			// to 4.
			pt[0] = ACUtils.doubleValue(rec.getField(0));	// x
			pt[1] = ACUtils.doubleValue(rec.getField(1));	// y
			double target = ACUtils.doubleValue(rec.getField(3));
			double time = ACUtils.doubleValue(rec.getField(2));
			
			// Every filtered record counts as a case, whether or not its location is new.
			tStats.update(time, target);
			
			loc.setLocation(pt);
			boolean bNewPoint = !locLabels.containsKey(loc);
			DataVal label = null;
			if (hasLocLabels) {
				label = rec.getField(4);
			}
			if (bNewPoint)
			{
				// this is a new point - add it
				locLabels.put(loc, label);
				loc = new STPoint(pt);
			}
			else
			{
				// this point exists, check the labels
				if (label != null)
				{
					DataVal oldLabel = locLabels.get(loc);
					// A point first seen without a label takes the first non-null label that
					// arrives later. A later null label never clears one.
					if (oldLabel == null) {
						// use this non-null label for the point
						locLabels.put(loc, label);
						loc = new STPoint(pt);
					}
					else if (!oldLabel.equals(label))
					{
						// Label conflict
						labelConflicts.add(new Tuple2<DataVal, DataVal>(label, oldLabel));
					}
				} // if not missing label
			} // end if new point
		} // end while
		if (log.isEnabledFor(Level.DEBUG))
			log.debug("STC PrepareMapper end processing records");
	} // end process
	
	/**
	 * @return mapper results to be merged by the reducer
	 */
	public Map<String, ACSerializable> getMapperResults()
	{
		Map<String, ACSerializable> result = new HashMap<String, ACSerializable>();
		if (log.isEnabledFor(Level.DEBUG))
			log.debug("STC PrepareMapper: getMapperResults()");

		// set no. of bad cases
		long nBadCases = iterator.getMissingRecord();
		tStats.setNBadCases(nBadCases);
		// Wrap in a Prepare result
		PrepareResult statResult = new PrepareResult();
		statResult.setInfo(tStats);
		// send the result to the reducer
		result.put("stat", statResult);

		// prepare the sorted locations list and the labelled locations
		STLocations locations = new STLocations(2);
		HashMap<STPoint, DataVal> theLabels = new HashMap<STPoint, DataVal>();
		PrepareResult locResult = new PrepareResult();
		java.util.Set<Entry<STPoint, DataVal> > s = locLabels.entrySet();
		Iterator<Entry<STPoint, DataVal> > it = s.iterator();
		while(it.hasNext()) {
			Entry<STPoint, DataVal> pair = it.next();
			locations.addLocation(pair.getKey());
			if (pair.getValue() != null) {
				// this point has a label
				theLabels.put(pair.getKey(), pair.getValue());
			}
		}
		
		// Sorted with the same comparator PrepareResult.merge uses, so lists from several mappers
		// can be merged in order.
		locations = LocationsUtils.sort(locations, new XYComparator());
		locResult.setLocationsLU(locations);
		result.put("loc", locResult);
		// The "label" entry is sent only when at least one location has a label. "stat" and "loc"
		// are always sent, "loc" even when empty.
		if (!theLabels.isEmpty())
		{
			PrepareResult labelResult = new PrepareResult();
			labelResult.setLocLabels(theLabels);
			if ((labelConflicts != null) && !labelConflicts.isEmpty())
				labelResult.setConflicts(labelConflicts);
			result.put("label", labelResult);
		}
		
		if (log.isEnabledFor(Level.DEBUG))
			log.debug("STC PrepareMapper end getMapperResults. Sent out " + 
					result.size() + " result objects");
		return result;
	}
	
	/******* Call these after the mapper is done **************/	
	/**
	 * Get the no. of cases
	 * @return no. of valid cases
	 */
	public long getNCases()	{
		// Meaningful only after process has run.
		return tStats.getNCases();
	}
	
	/**
	 * Get the no. of bad cases
	 * @return the no. of bad cases from the filter iterator
	 */
	public long getNBadCases() {
		// initMapper must have run first, since the count comes from its iterator.
		return iterator.getMissingRecord();
	}
	
	/**
	 * Get the number of locations in this mapper
	 * @return the no. of locations
	 */
	public int getNLocations() {
		return locLabels.size();		
	}
}

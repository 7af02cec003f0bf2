package com.qualara.ac.tcm.summary.base;

import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.tcm.summary.output.SelectRes;
import com.qualara.ac.tcm.summary.parameter.SummarySetting;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SummaryUtils {

	/**
	 * copyright information.
	 * @return string information
	 */
	public String copyright() {
		return "Copyright Example Corp. 2011";
	}
	
	/**
	 * get the target number of Top N.
	 * @param setting summary setting
	 * @param allTargetsNum all target number
	 * @return topN In Percent number
	 */
	public static int getNumberOfTopN(SummarySetting setting, int allTargetsNum) {
		int topN = 0;
		if (setting.getTopType().equals("N")) {
			topN = (int)setting.getTopValue();
		} else {
			topN = (int) Math.floor(allTargetsNum * setting.getTopValue() / 100.0);
		}
		
		if (topN > allTargetsNum){
			topN = allTargetsNum;
		}
		return topN;
	}
	
	/**
	 * get the target number of Top N.must be smaller mapEntryListSize
	 * @param setting summary setting
	 * @param allTargetsNum all target number
	 * @param mapEntryListSize all selected map entry number
	 * @return topN In Percent number
	 */
	public static int getNumberOfTopN(SummarySetting setting, int allTargetsNum, 
			int mapEntryListSize) {
		// Also capped so it never exceeds the number of entries actually available.
		int topN = getNumberOfTopN(setting, allTargetsNum);
		if (topN > mapEntryListSize){
			topN = mapEntryListSize;
		}
		return topN;
	}
	
	/**
	 * Ascending Sort the map by value
	 */
	public static class MapValueComparator implements Comparator<Map.Entry<String, Double>>
	{
		public int compare(Map.Entry<String, Double> object1,
				Map.Entry<String, Double> object2)
		{
			return object1.getValue().compareTo(object2.getValue());
		}
	}
	
	/**
	 * Descending Sort the map by value
	 */
	public static class MapValueComparatorByDec implements Comparator<Map.Entry<String, Double>>
	{
		public int compare(Map.Entry<String, Double> object1,
				Map.Entry<String, Double> object2)
		{
			return object2.getValue().compareTo(object1.getValue());
		}
	}
	
	/**
	 * Sort the map by value
	 * @param orgMap org map
	 * @param isByAsc is sort by ascending
	 * @return sorted map
	 */
	public static Map<String, Double> sortMapByValue(Map<String, Double> orgMap,boolean isByAsc)
	{
		// LinkedHashMap keeps insertion order, which is the sorted order; a HashMap would lose it.
		Map<String, Double> sortedMap = new LinkedHashMap<String, Double>();
		if (orgMap == null || orgMap.isEmpty())
		{
			// Null or empty input gives null, not an empty map.
			sortedMap = null;
		}else{
			//Convert map to list, Map can not sort
			List<Map.Entry<String, Double>> entryList =
				new ArrayList<Map.Entry<String, Double>>(orgMap.entrySet());
			if (isByAsc) {
				// Collections.sort is stable, so equal values keep orgMap's iteration order.
				Collections.sort(entryList, new MapValueComparator());
			}else{
				Collections.sort(entryList, new MapValueComparatorByDec());
			}
			Iterator<Map.Entry<String, Double>> iter = entryList.iterator();
			Map.Entry<String, Double> tmpEntry = null;
			while (iter.hasNext())
			{
				tmpEntry = iter.next();
				//put the sorted entries into the map in order
				sortedMap.put(tmpEntry.getKey(), tmpEntry.getValue());
			}
		}	
		return sortedMap;
	}
	
	/**
	 * get statistic top models.
	 * @param setting summary setting
	 * @param seletedResIter Selected Res Iterator
	 * @param allTargetsSize all target number
	 * @param modelNameList top models name list
	 * @param valueList top models value List
	 */
	public static void getTopNModelsInfo(SummarySetting setting, RecordIterator seletedResIter, 
			int allTargetsSize, List<String> modelNameList, List<Double> valueList) {
		// Merges the SelectRes records, each already ordered best-first under isTop, into one
		// running best-first top-N list. The result is appended to modelNameList and valueList.
		int topN = getNumberOfTopN(setting, allTargetsSize);
		//store the top FieldID
		String[] topNFieldID = null;
		String[] tmpTopNFieldID = null;
		double[] topNValues = null;
		double[] tmpTopNValues = null;
		int sortedNum = 0;
		while (seletedResIter.hasNext()) {
			SelectRes selectRes = ACSerializationUtils.
					readObject(SelectRes.class,	seletedResIter.next());
			int size = selectRes.getSelectedNum();
			String[] fieldIDArray = selectRes.getFieldIDArray();
			double[] valueArray = selectRes.getValueArray();
			//the first time
			if (topNFieldID == null) {
				// Arrays are sized topN on the first record, which is copied as is, so its
				// selected count must not exceed topN.
				topNFieldID = new String[topN];
				tmpTopNFieldID = new String[topN];
				topNValues = new double[topN];
				tmpTopNValues = new double[topN];
				for (int i = 0; i < size; i++) {
					topNFieldID[i] = fieldIDArray[i];
					topNValues[i] = valueArray[i];
				}
				sortedNum += size;
				continue;
			}
			
			if (sortedNum < topN) {
				int idx1 = 0;
				int idx2 = 0;
				//merge the order array
				int i = 0;
				while (i < topN && idx1 < sortedNum && idx2 < size) {
					if (isTop(setting, topNValues[idx1], valueArray[idx2])) {
						tmpTopNFieldID[i] = topNFieldID[idx1];
						tmpTopNValues[i] = topNValues[idx1];
						idx1++;
					} else {
						tmpTopNFieldID[i] = fieldIDArray[idx2];
						tmpTopNValues[i] = valueArray[idx2];
						idx2++;
					}
					i++;
				}
				//topN > sortedNum
				//copy the rest of the top
				if (i < topN) {
					//topNValues have rest of the top
					if (idx1 < sortedNum) {
						while (i < topN && idx1 < sortedNum) {
							tmpTopNFieldID[i] = topNFieldID[idx1];
							tmpTopNValues[i] = topNValues[idx1];
							idx1++;
							i++;
						}
					} else if (idx2 < size) {
						while (i < topN && idx2 < size) {
							tmpTopNFieldID[i] = fieldIDArray[idx2];
							tmpTopNValues[i] = valueArray[idx2];
							idx2++;
							i++;
						}
					}
				}
				
				//swap temp order topN
				sortedNum = i;
				for (int j = 0; j < sortedNum; j++) {
					topNFieldID[j] = tmpTopNFieldID[j];
					topNValues[j] = tmpTopNValues[j];
				}
			} else {
				//the top is full, merge and keep the best topN
				int idx1 = 0;
				int idx2 = 0;
				//merge the order array
				int i = 0;
				// The buffer is full: the merge stops after topN outputs, and the remaining
				// candidates from both sides are dropped.
				while (i < topN && idx1 < topN && idx2 < size) {
					if (isTop(setting, topNValues[idx1], valueArray[idx2])) {
						tmpTopNFieldID[i] = topNFieldID[idx1];
						tmpTopNValues[i] = topNValues[idx1];
						idx1++;
					} else {
						tmpTopNFieldID[i] = fieldIDArray[idx2];
						tmpTopNValues[i] = valueArray[idx2];
						idx2++;
					}
					i++;
				}
				//copy the rest of the top
				if (i < topN) {
					//topNValues have rest of the top
					while (i < topN) {
						tmpTopNFieldID[i] = topNFieldID[idx1];
						tmpTopNValues[i] = topNValues[idx1];
						idx1++;
						i++;
					}
				}
				//swap temp order topN
				for (int j = 0; j < topN; j++) {
					topNFieldID[j] = tmpTopNFieldID[j];
					topNValues[j] = tmpTopNValues[j];
				}
			}
		}
		
		// All topN slots are emitted; slots never filled are added as null names and 0.0 values.
		// When no record was read, nothing is emitted.
		for (int i = 0; topNFieldID != null && i < topN; i++) {
			modelNameList.add(topNFieldID[i]);
			valueList.add(topNValues[i]);
		}
	}
	
	/**
	 * True when value1 ranks at least as well as value2: higher is better for RSQUARE, lower for
	 * every other statistic. On a tie it is true for RSQUARE and false for the others, so in the
	 * merges a tie keeps the existing entry for RSQUARE and takes the incoming one otherwise.
	 */
	private static boolean isTop(SummarySetting setting, double value1, double value2) {
		if (setting.getFitStatType().equals("RSQUARE")) {
			return (value1 - value2) >= 0;
		} else {
			return (value1 - value2) < 0;
		}
	}

	/**
	 * One iterator is created here and shared by every ContainerIterator, so the containers can be
	 * walked only once in total. Progress always reports complete.
	 */
	public static ContainerChannel createContainerChanngel(final String channelName, List<ReadableContainer> containerList) {
		final Iterator<ReadableContainer> itr = containerList.iterator();
		return new ContainerChannel() {

			@Override
			public String getName() {
				return channelName;
			}

			@Override
			public ContainerIterator getContainerIterator() {
				return new ContainerIterator() {

					public float getProgress() {
						return 1.0f;
					}

					@Override
					public ReadableContainer next() {
						return itr.next();
					}

					@Override
					public boolean hasNext() {
						return itr.hasNext();
					}
					
				};
			}
			
		};
	}
}

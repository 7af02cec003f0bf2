/*
 * Builds a DateTimeConvertor from a JSON document. The channel overload takes only the first
 * container from the channel's iterator. It opens that container, parses its "TSDPOutput.json"
 * entry and closes the container in a finally block. It then passes the parsed object to the
 * JSONObject overload, which wraps it in a JsonParser for the parser overload. That overload reads
 * the start and end times and the time interval, fills a ConvertorSettings.Builder with only the
 * fields that interval uses, and gives DateTimeConvertorFactory a shallow clone of those settings.
 */
package com.qualara.ac.actimeseries.datetime;

import com.ibm.json.java.JSONObject;
import com.qualara.ac.acbase.json.JsonParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.utilities.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * For helping to create convertors.
 */
public class ConvertorHelper {
	
	/**
	 * Create a convertor from the tsdpOutput JSON read from the first
	 * container of the given channel.
	 * 
	 * @param inputContainer
	 * @return
	 */
	public static DateTimeConvertor createConvertor(ContainerChannel inputContainer){
		JSONObject result = null;
		ReadableContainer container = null;
		// Only the first container of the channel is read; any later containers are ignored.
		ContainerIterator it = inputContainer.getContainerIterator();
		if (it.hasNext()) {
			ReadableContainer next = it.next();
			container = next;
		}
		if(container != null){
			container.open();
			try {
				ContainerReadEntry entry = container.getEntry("TSDPOutput.json");
				// A missing entry, unreadable JSON and an empty channel all raise the same
				// JSON_NOT_EXISTING message.
				if(entry == null){
					throw new ACException(ACMessages.JSON_NOT_EXISTING);
				}
				InputStream inputStream = entry.getData();
				try {
					result = JSONObject.parse(inputStream);
				} catch (IOException e) {
					throw new ACException(e, ACMessages.JSON_NOT_EXISTING);
				}
			}finally{
				// This close runs even when the entry is missing or parsing fails, so the
				// container is released before the exception propagates.
				IOUtils.close(container);
			}
			// The convertor is built after the container is closed, from the parsed JSONObject
			// alone.
			return createConvertor(result);
		}else{
			throw new ACException(ACMessages.JSON_NOT_EXISTING);
		}
	}

	/**
	 * Create a convertor according to the given tsdpOutput JSON.
	 * 
	 * @param tsdpOutputs
	 * @return
	 */
	public static DateTimeConvertor createConvertor(JSONObject tsdpOutputs){
		JsonParser jsonParser = new JsonParser(tsdpOutputs);
		return createConvertor(jsonParser);
	}

	/**
	 * Expects "output.dateTimeConvertor" with "outputTimeInterval" and "outputConvertorSettings",
	 * plus "innerUsedInfo" with "startTime", "endTime" and an optional "innerPeriodOffset".
	 */
	public static DateTimeConvertor createConvertor(JsonParser jsonParser) {
		JsonParser convertorParser = jsonParser.getJsonParser("output")
				.getJsonParser("dateTimeConvertor");

		JsonParser innerInfo = jsonParser.getJsonParser("innerUsedInfo");
		double startTime = innerInfo.getDouble("startTime");
		double endTime = innerInfo.getDouble("endTime");
		
		// Integer.MIN_VALUE stays when "innerPeriodOffset" is absent; it is used only as the lower
		// bound of the single range built for a cyclic interval with no periods.
		int periodMin = Integer.MIN_VALUE;
		if(innerInfo.hasElement("innerPeriodOffset")){
			periodMin = innerInfo.getInt("innerPeriodOffset");
		}
		
		ConvertorSettings.Builder builder = new ConvertorSettings.Builder();
		// TimeInterval.valueOf throws IllegalArgumentException if the string matches no constant
		// name exactly.
		TimeInterval interval = TimeInterval.valueOf(convertorParser.getString("outputTimeInterval"));
		builder.setTimeInterval(interval);
		
		JsonParser settingsParser = convertorParser.getJsonParser("outputConvertorSettings");
		// Fields an interval does not set keep the ConvertorSettings defaults; for example, WEEK
		// sets only startDayOfWeek, so increments stays 1.
		switch(interval){
		case SECOND:
		{
			builder.setIncrements(settingsParser.getInt("increments"));
			builder.setNumOfDaysPerWeek(settingsParser.getInt("daysPerWeek"));
			DayOfWeek startDayOfWeek = DayOfWeek.valueOf(settingsParser.getString("startDayOfWeek"));
			builder.setStartDayOfWeek(startDayOfWeek);
			builder.setNumOfHoursPerDay(settingsParser.getInt("numOfHoursPerDay"));
			builder.setStartHourOfDay(settingsParser.getInt("startHourOfDay"));
			break;
		}
		case MINUTE:
		{
			builder.setIncrements(settingsParser.getInt("increments"));
			builder.setNumOfDaysPerWeek(settingsParser.getInt("daysPerWeek"));
			DayOfWeek startDayOfWeek = DayOfWeek.valueOf(settingsParser.getString("startDayOfWeek"));
			builder.setStartDayOfWeek(startDayOfWeek);
			builder.setNumOfHoursPerDay(settingsParser.getInt("numOfHoursPerDay"));
			builder.setStartHourOfDay(settingsParser.getInt("startHourOfDay"));
			break;
		}
		case HOUR:
		{
			builder.setIncrements(settingsParser.getInt("increments"));
			builder.setNumOfDaysPerWeek(settingsParser.getInt("daysPerWeek"));
			DayOfWeek startDayOfWeek = DayOfWeek.valueOf(settingsParser.getString("startDayOfWeek"));
			builder.setStartDayOfWeek(startDayOfWeek);
			// HOUR reads the valid points per day instead of hours per day, so numOfHoursPerDay
			// keeps its default of 24.
			builder.setNumOfValidPointsPerDay(settingsParser.getInt("numOfValidPointsPerDay"));
			builder.setStartHourOfDay(settingsParser.getInt("startHourOfDay"));
			break;
		}
		case DAY:
		{
			builder.setIncrements(settingsParser.getInt("increments"));
			builder.setNumOfDaysPerWeek(settingsParser.getInt("daysPerWeek"));
			DayOfWeek startDayOfWeek = DayOfWeek.valueOf(settingsParser.getString("startDayOfWeek"));
			builder.setStartDayOfWeek(startDayOfWeek);
			break;
		}
		case WEEK:
			builder.setStartDayOfWeek(DayOfWeek.valueOf(settingsParser.getString("startDayOfWeek")));
			break;
		case MONTH:
			builder.setIncrements(settingsParser.getInt("increments"));
			break;
		case YEAR:
			builder.setIncrements(settingsParser.getInt("increments"));
			break;
		case CYCLIC_PERIOD:
		{
			int increments = settingsParser.getInt("increments");
			builder.setIncrements(increments);
			builder.setAggreLevel(settingsParser.getInt("aggreLevel"));
			
			List<Integer> cycPeriodList = settingsParser.getIntList("cycPeriodList");
			List<Integer> cycOffsetList = settingsParser.getIntList("cycOffsetList");
			// The capacity is one more than the number of periods because a leading range is
			// always added first.
			List<CyclicValidRange> rangeList = new ArrayList<CyclicValidRange>(cycPeriodList.size()+1);
			
			// With no periods, a single range runs from periodMin to Integer.MAX_VALUE; otherwise
			// a default range comes first, followed by one range for each period.
			if(cycPeriodList.isEmpty()){
				rangeList.add(new CyclicValidRange(periodMin, Integer.MAX_VALUE, increments));
			}else{
				rangeList.add(new CyclicValidRange());
			}
			for(int i=0; i<cycPeriodList.size(); i++){
				// The offsets are read at the same index as the periods, so cycOffsetList must be
				// at least as long as cycPeriodList.
				int offset = cycOffsetList.get(i);
				int period = cycPeriodList.get(i);
				CyclicValidRange range = new CyclicValidRange();
				// Only the last period gets the configured increments, and the others use 1; for
				// example, periods [7,24] with increments 2 give [default, (off0,7,1),
				// (off1,24,2)].
				if(i == cycPeriodList.size()-1){
					range.setOffsetPeriod(offset, period, increments);
				}else{
					range.setOffsetPeriod(offset, period, 1);
				}
				rangeList.add(range);
			}
			builder.setCyclicRangeList(rangeList);
			break;
		}
		// Any other interval leaves every field except timeInterval at its default.
		default:
		}

		return DateTimeConvertorFactory.create(startTime, endTime, builder.getSettings());
	}
}

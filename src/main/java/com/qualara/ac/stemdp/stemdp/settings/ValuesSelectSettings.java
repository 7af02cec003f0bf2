package com.qualara.ac.stemdp.stemdp.settings;

import com.qualara.ac.acbase.ParamParser;
import com.qualara.ac.actimeseries.datetime.ConvertorSettings;

/**
 * Which times of the data are kept: all (autoCheckTimeRange) or those from startTime to endTime,
 * in the time interval of the convertor settings.
 */
public class ValuesSelectSettings {

	private ConvertorSettings convertorSettings;
	private Double userStartTime;
	private Double userEndTime;

	public void setConvertorSettings(ConvertorSettings convertorSettings) {
		this.convertorSettings = convertorSettings;
	}

	public void parseParameters(ParamParser parser) {
		if (parser.hasParam("autoCheckTimeRange") && !parser.getBool("autoCheckTimeRange")) {
			userStartTime = parser.hasParam("startTime") ? parser.getDouble("startTime") : null;
			userEndTime = parser.hasParam("endTime") ? parser.getDouble("endTime") : null;
		}
	}
}

/*
 * Maps each date/time type constant to two spellings: a display name equal to the constant's own
 * name, and a PMML type name. toString and fromString convert to and from the display name, while
 * toPMML and fromPMML convert to and from the PMML name. Both parsers fall back to Unknown for any
 * text they don't match, so every constant survives a round trip through either pair.
 */
package com.qualara.ac.acmetadata.score;

public enum DateTimeType {
	Unknown,
    Date,
    Time,
    Datetime,
    DateDaysSince_0,
    DateDaysSince_1960,
    DateDaysSince_1970,
    DateDaysSince_1980,
    TimeSeconds,
    DateTimeSecondsSince_0,
    DateTimeSecondsSince_1960,
    DateTimeSecondsSince_1970,
    DateTimeSecondsSince_1980;

	/**
	 * Each branch returns the same text as name(), e.g. DateDaysSince_1960 gives
	 * "DateDaysSince_1960"; Unknown and default keep the initial value "Unknown".
	 */
	public String toString(){
		String dtype = "Unknown";
		
		switch (this){
		case Date:
			dtype = "Date";
			break;
		case Time:
			dtype = "Time";
			break;
		case Datetime:
			dtype = "Datetime";
			break;
		case DateDaysSince_0:
			dtype = "DateDaysSince_0";
			break;
		case DateDaysSince_1960:
			dtype = "DateDaysSince_1960";
			break;
		case DateDaysSince_1970:
			dtype = "DateDaysSince_1970";
			break;
		case DateDaysSince_1980:
			dtype = "DateDaysSince_1980";
			break;
		case TimeSeconds:
			dtype = "TimeSeconds";
			break;
		case DateTimeSecondsSince_0:
			dtype = "DateTimeSecondsSince_0";
			break;
		case DateTimeSecondsSince_1960:
			dtype = "DateTimeSecondsSince_1960";
			break;
		case DateTimeSecondsSince_1970:
			dtype = "DateTimeSecondsSince_1970";
			break;
		case DateTimeSecondsSince_1980:
			dtype = "DateTimeSecondsSince_1980";
			break;
		case Unknown:
		default :
			break;
		}
		
		return dtype;
	}
	
	/**
	 * Matching is exact and case-sensitive, so "date" yields Unknown here but Date through
	 * fromPMML. The value must be non-null because equals is called on it.
	 */
	public static DateTimeType fromString(String value){
		DateTimeType dtype = Unknown;
		
		if(value.equals("Date"))
			dtype = Date;
		else if(value.equals("Time"))
			dtype = Time;
		else if(value.equals("Datetime"))
			dtype = Datetime;
		else if(value.equals("DateDaysSince_0"))
			dtype = DateDaysSince_0;
		else if(value.equals("DateDaysSince_1960"))
			dtype = DateDaysSince_1960;
		else if(value.equals("DateDaysSince_1970"))
			dtype = DateDaysSince_1970;
		else if(value.equals("DateDaysSince_1980"))
			dtype = DateDaysSince_1980;
		else if(value.equals("TimeSeconds"))
			dtype = TimeSeconds;
		else if(value.equals("DateTimeSecondsSince_0"))
			dtype = DateTimeSecondsSince_0;
		else if(value.equals("DateTimeSecondsSince_1960"))
			dtype = DateTimeSecondsSince_1960;
		else if(value.equals("DateTimeSecondsSince_1970"))
			dtype = DateTimeSecondsSince_1970;
		else if(value.equals("DateTimeSecondsSince_1980"))
			dtype = DateTimeSecondsSince_1980;
		
		return dtype;
	}
	
	/**
	 * PMML names use lower camel case with the epoch year in brackets, e.g.
	 * DateTimeSecondsSince_1970 gives "dateTimeSecondsSince[1970]". Unknown yields an empty string
	 * rather than "Unknown".
	 */
	public String toPMML(){
		String dtype = "";
		
		switch (this){
		case Date:
			dtype = "date";
			break;
		case Time:
			dtype = "time";
			break;
		case Datetime:
			dtype = "dateTime";
			break;
		case DateDaysSince_0:
			dtype = "dateDaysSince[0]";
			break;
		case DateDaysSince_1960:
			dtype = "dateDaysSince[1960]";
			break;
		case DateDaysSince_1970:
			dtype = "dateDaysSince[1970]";
			break;
		case DateDaysSince_1980:
			dtype = "dateDaysSince[1980]";
			break;
		case TimeSeconds:
			dtype = "timeSeconds";
			break;
		case DateTimeSecondsSince_0:
			dtype = "dateTimeSecondsSince[0]";
			break;
		case DateTimeSecondsSince_1960:
			dtype = "dateTimeSecondsSince[1960]";
			break;
		case DateTimeSecondsSince_1970:
			dtype = "dateTimeSecondsSince[1970]";
			break;
		case DateTimeSecondsSince_1980:
			dtype = "dateTimeSecondsSince[1980]";
			break;
		case Unknown:
		default :
			break;
		}
		
		return dtype;
	}
	
	/**
	 * Inverse of toPMML: the empty string produced for Unknown, like any other unmatched text,
	 * maps back to Unknown. The value must be non-null because equals is called on it.
	 */
	public static DateTimeType fromPMML(String value){
		DateTimeType dtype = Unknown;
		
		if(value.equals("date"))
			dtype = Date;
		else if(value.equals("time"))
			dtype = Time;
		else if(value.equals("dateTime"))
			dtype = Datetime;
		else if(value.equals("dateDaysSince[0]"))
			dtype = DateDaysSince_0;
		else if(value.equals("dateDaysSince[1960]"))
			dtype = DateDaysSince_1960;
		else if(value.equals("dateDaysSince[1970]"))
			dtype = DateDaysSince_1970;
		else if(value.equals("dateDaysSince[1980]"))
			dtype = DateDaysSince_1980;
		else if(value.equals("timeSeconds"))
			dtype = TimeSeconds;
		else if(value.equals("dateTimeSecondsSince[0]"))
			dtype = DateTimeSecondsSince_0;
		else if(value.equals("dateTimeSecondsSince[1960]"))
			dtype = DateTimeSecondsSince_1960;
		else if(value.equals("dateTimeSecondsSince[1970]"))
			dtype = DateTimeSecondsSince_1970;
		else if(value.equals("dateTimeSecondsSince[1980]"))
			dtype = DateTimeSecondsSince_1980;
		
		return dtype;
	}
}

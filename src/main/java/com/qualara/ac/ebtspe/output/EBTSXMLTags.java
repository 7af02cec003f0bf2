/*
 * Names the XML elements (ELE_ prefix) and attributes (ATT_ prefix) that ModelXMLExporter writes
 * for the pattern model; the exporter writes its size, id and confidence attributes as literals
 * instead of taking them from here.
 */
package com.qualara.ac.ebtspe.output;

public interface EBTSXMLTags {
	public static final String ELE_EVENTBASEDTIMESERIESPATTERNEXPLORATION = "Event-BasedTimeSeriesPatternExploration"; 
	public static final String ELE_EventType = "EventType"; 
	public static final String ELE_ID = "ID"; 
	public static final String ELE_Values = "Values"; 
	public static final String ELE_EventValues = "EventValues";
    public static final String ELE_EventValue = "EventValue";
    public static final String ELE_CutPoints = "CutPoints";
    public static final String ELE_TimeInterval = "TimeInterval";
    public static final String ELE_Patterns = "Patterns";
    public static final String ELE_Pattern = "Pattern";
    public static final String ELE_HorizontalSupport = "HorizontalSupport";
    public static final String ELE_Entity = "Entity";
    
    
    /**
     * Attribute names, written onto an open element rather than opened as elements themselves.
     */
    public static final String ATT_eventTypeID = "eventTypeID";
    public static final String ATT_vsupport = "vsupport";
    public static final String ATT_TRANSFORMATION = "transformation";

    
}

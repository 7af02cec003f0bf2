package com.qualara.java_client.ui.dialogs.base.graphs.chart_builder;

/**
 * Kinds of zone edit: zones themselves, or variables within zones.
 */
public enum ZoneChangeType
{
	addZone, // A zone was added
	removeZone, // a zone was removed
	addVariable, // variable added to zone
	removeVariable // variable removed from zone
}

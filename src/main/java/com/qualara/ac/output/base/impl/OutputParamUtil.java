package com.qualara.ac.output.base.impl;

/**
 * Reads the parts of an output widget name, written "section.ClassName" (e.g.
 * "table.ModelInformations"); a name without a section is the class name alone.
 */
public class OutputParamUtil {

	private OutputParamUtil() {
	}

	public static String getSectionName(String outputWidgetName) {
		int dot = outputWidgetName.indexOf('.');
		return dot < 0 ? "" : outputWidgetName.substring(0, dot);
	}

	public static String getClassName(String outputWidgetName) {
		return outputWidgetName.substring(outputWidgetName.indexOf('.') + 1);
	}
}

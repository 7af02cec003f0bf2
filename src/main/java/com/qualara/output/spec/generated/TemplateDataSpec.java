package com.qualara.output.spec.generated;

/**
 * One data array of a view's template: its fields and its values, one JSON array per field.
 */
public class TemplateDataSpec {
	public TemplateFieldSpec[] fields;
	public Object values;
}

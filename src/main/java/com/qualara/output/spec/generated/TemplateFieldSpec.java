package com.qualara.output.spec.generated;

/**
 * A field of a view's data template; a structured field has children.
 */
public class TemplateFieldSpec {
	public String name;
	public TemplateFieldSpec[] children;
}

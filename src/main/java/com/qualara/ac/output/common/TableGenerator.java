package com.qualara.ac.output.common;

/**
 * The JSON generator the table and chart outputs render their templates with.
 */
public class TableGenerator extends OutputJsonGenerator {

	public TableGenerator(LocalizationProcessorBase processor, ResourceLoader loader) {
		super(processor, loader);
	}
}

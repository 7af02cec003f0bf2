package com.qualara.ac.output.base.table;

import com.qualara.ac.output.common.LocalizationProcessorBase;

/**
 * A section of a pivot table that writes itself as JSON.
 */
public interface TableSectionBase {
	void append(StringBuilder builder, LocalizationProcessorBase localizationProcessor);
}

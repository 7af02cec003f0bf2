package com.qualara.ac.outputdeprecated.base.table;

import com.qualara.ac.outputdeprecated.common.LocalizationProcessorBase;

/**
 * A section of a pivot table that writes itself as JSON.
 */
public interface TableSectionBase {
    void append(StringBuilder builder, LocalizationProcessorBase localizationProcessor);
}

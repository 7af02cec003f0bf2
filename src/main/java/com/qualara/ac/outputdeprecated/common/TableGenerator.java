package com.qualara.ac.outputdeprecated.common;

import com.qualara.ac.output.common.OutputJsonGenerator;

/**
 * Renders an output component's JSON from its velocity templates, as the output library does.
 */
public class TableGenerator extends OutputJsonGenerator {

    public TableGenerator(LocalizationProcessorBase processor, ResourceLoaderBase loader) {
        super(processor, loader);
    }
}

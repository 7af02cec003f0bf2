package com.qualara.ac.outputdeprecated.common;

import com.qualara.ac.output.util.template.VTLParser;

/**
 * Renders an output's JSON from its velocity template, with the values as $output and the
 * localization processor as $processor.
 */
public class TableGenerator {
    private final LocalizationProcessorBase processor;
    private final ResourceLoaderBase loader;

    public TableGenerator(LocalizationProcessorBase processor, ResourceLoaderBase loader) {
        this.processor = processor;
        this.loader = loader;
    }

    public LocalizationProcessorBase getProcessor() {
        return processor;
    }

    /**
     * The rendered template at path; "" when there is no such template.
     */
    public String Generator(String path, Object output) {
        String template = loader.getResource(path);
        if (template == null)
            return "";
        return new VTLParser().parse(template, output, processor);
    }
}

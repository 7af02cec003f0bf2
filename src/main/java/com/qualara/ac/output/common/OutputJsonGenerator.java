package com.qualara.ac.output.common;

import com.qualara.ac.output.util.template.VTLParser;

/**
 * Renders an output's JSON from its velocity template: the template sees the output as $output and
 * the localization processor as $processor.
 */
public class OutputJsonGenerator {
	private final LocalizationProcessorBase processor;
	private final ResourceLoader loader;

	public OutputJsonGenerator(LocalizationProcessorBase processor, ResourceLoader loader) {
		this.processor = processor;
		this.loader = loader;
	}

	public LocalizationProcessorBase getProcessor() {
		return processor;
	}

	/**
	 * The rendered template at templatePath; "" when there is no such template.
	 */
	public String Generator(String templatePath, Object output) {
		String template = loader.getResource(templatePath);
		if (template == null)
			return "";
		return new VTLParser().parse(template, output, processor);
	}
}

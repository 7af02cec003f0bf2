/*
 * Renders Velocity templates given as strings, exposing the root object as $output and an optional
 * processor as $processor. The constructor sets up a classpath resource loader, a silent log
 * system, foreach counters starting at 0 and UTF-8 as the default encoding. parse evaluates the
 * template again and again until a pass leaves the text unchanged, so output that itself holds
 * Velocity markup is expanded too. Evaluation or encoding failures give an empty string.
 */
package com.qualara.ac.output.util.template;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Properties;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

public class VTLParser {
	private VelocityEngine engine = null;

	public VTLParser() {
		Properties p = new Properties();
		p.setProperty("resource.loaders", "classpath");
		p.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogSystem");
		p.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
		p.setProperty("directive.foreach.counter.initial.value", "0");
		engine = new VelocityEngine();
		  
		// Set before init so that it takes effect together with the properties passed to init.
		engine.setProperty("resource.default_encoding", "UTF-8");		      
		engine.init(p);
	}

	private String parseTemplate(String template, Object root, Object processor) {
		String result = "";
		VelocityContext context = new VelocityContext();
		context.put("output", root);
		context.put("processor", processor);// processor maybe null

        ByteArrayOutputStream myOut = new ByteArrayOutputStream();
		Writer writer = null;
        try {
            writer = new BufferedWriter(new OutputStreamWriter(myOut, "UTF-8"));
        } catch (UnsupportedEncodingException e1) {
            return result;
        }

		try {
			engine.evaluate(context, writer, "", template);
		} catch (ParseErrorException e) {
			return result;
		} catch (MethodInvocationException e) {
			return result;
		} catch (ResourceNotFoundException e) {
			return result;
		}

		// Closing flushes the buffered writer into myOut; without it the end of the output could
		// be missing.
		try {
			writer.close();
		} catch (IOException e) {
		    return result;
		}
		
		try {
            result = myOut.toString("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // never happen
        }
                
        return result;
	}

	public String parse(String template, Object root, Object processor) {
		String result;

		// If a pass fails it returns "", the next pass over "" gives "" again, and the loop ends
		// with an empty result.
		while (true) {
			result = parseTemplate(template, root, processor);

			if (template.equals(result)) {
				// The marker is replaced only after the output stops changing, so it comes through
				// every pass and ends as a plain '#'.
				result = result.replaceAll("&&TAMROF&&", "#");
				return result;
			}

			template = result;
		}
	}
	
	public String parse(String template, Object root) {
        return parse(template, root, null);
    }
}

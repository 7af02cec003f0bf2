package com.qualara.ac.outputdeprecated.common;

import com.qualara.ac.output.base.util.LogUtils;
import com.qualara.ac.output.util.template.VTLParser;
import com.qualara.utilities.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;

public class Template {
	/**
	 * A single parser, created on the first parse call, is shared by every later call.
	 */
	private static VTLParser parser = null;

	private static String readRule(String path, Object processor) {
		// The path is resolved against this class's package unless it starts with "/"; a missing
		// resource is logged and gives null.
		InputStream is = Template.class.getResourceAsStream(path);
		if (is == null) {
			LogUtils.getInstance().logError("Template not found: " + path);
			return null;
		}
		try {
			// All bytes are read, the stream is closed, and the bytes are decoded with the
			// platform default charset.
			return new String(IOUtils.toRawBytes(is));
		} catch (IOException e) {
			LogUtils.getInstance().addException(e).logError();
			return null;
		}
	}

	private static void createVTLParser() {
		if (parser == null) {
			parser = new VTLParser();
		}
	}

	/**
	 * Parse the template
	 * 
	 * @param path
	 *            template's path
	 * @param obj
	 *            the context of current node
	 * @param processor
	 *            the observer of the node
	 * @return rendered result.
	 */
	public static String parse(String path, Object obj, Object processor) {
		createVTLParser();
		String template = readRule(path, processor);
		if (template == null) {
			return null;
		}
		// Stays null when parsing fails, so callers get null after the error is logged.
		String result = null;
		try {
			result = parser.parse(template, obj, processor);
		} catch (Exception e) {
			LogUtils.getInstance().addException(e).logError();
		}
		return result;
	}

	/**
	 * Parse the template
	 * 
	 * @param path
	 *            template's path
	 * @param obj
	 *            the context of current node
	 * @return rendered result
	 */
	public static String parse(String path, Object obj) {
		return parse(path, obj, null);
	}

	/**
	 * parse template by content
	 * 
	 * @param template
	 *            rule
	 * @param obj
	 * @param processor
	 * @return result
	 */
	public static String parseWithoutLoad(String template, Object obj,
			Object processor) {
		createVTLParser();
		String result = null;
		try {
			result = parser.parse(template, obj, processor);
		} catch (Exception e) {
			// The template text itself is logged with the error.
			LogUtils.getInstance().addException(e).logError(template);
		}

		return result;
	}

}

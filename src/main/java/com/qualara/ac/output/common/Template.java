package com.qualara.ac.output.common;

import com.qualara.ac.output.base.util.LogUtils;
import com.qualara.ac.output.util.template.VTLParser;
import com.qualara.utilities.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Template class will load the VTL rule files, create VTLParser instance if necessary, and call the parser's parse function for input data.
 */
public class Template {

  /**
   * Generate html output based on the input data and corresponding vtl file
   */
  public static String parse(String rulename, Object data, Object processor) {
    // One parser instance is created lazily and shared by all calls.
    createVTLParser();
    String rulestr = readRule(rulename, processor);
    if (rulestr == null) {
      return null;
    }
    String html = null;
    try {
      html = parser.parse(rulestr, data, processor);
    } catch (Exception e) {
      LogUtils.getInstance().addException(e).logError(rulestr);
    }
    return html;
  }

  public static String parse(String rulename, Object data) {
    return parse(rulename, data, null);
  }

  /**
   * This takes the rule text itself, not a resource name.
   */
  public static String parseWithoutLoad(String rulestr, Object data, Object processor) {
    createVTLParser();
    String html = null;
    try {
      html = parser.parse(rulestr, data, processor);
    } catch (Exception e) {
      LogUtils.getInstance().addException(e).logError(rulestr);
    }
    return html;
  }

  private static String readRule(String rulename, Object processor) {
    // The name is resolved by Class.getResourceAsStream, relative to this class's package unless
    // it starts with '/'.
    InputStream is = Template.class.getResourceAsStream(rulename);
    if (is == null) {
      LogUtils.getInstance().logError("Template not found: " + rulename);
      return null;
    }
    try {
      // The stream is read to its end and closed; the bytes are decoded with the platform
      // default charset.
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

  private static VTLParser parser = null;

}

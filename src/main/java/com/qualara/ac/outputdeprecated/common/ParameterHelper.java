/*
 * Static helpers that load settings: one copies locale, time format, date format and time zone
 * from a JSON object into OutputSettings, the other reads a parameter XML file into a new
 * MutableParameters with a StAX reader.
 */
package com.qualara.ac.outputdeprecated.common;

import com.ibm.json.java.JSONObject;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.output.base.util.LogUtils;
import com.qualara.ac.outputdeprecated.common.settings.OutputSettings;
import com.qualara.analyticframework.api.parameters.Parameter;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

public class ParameterHelper {
    public static void parse(JSONObject aslSetting, OutputSettings setting) {
        // Locale is set unconditionally, so a missing key passes null; the other three keep their
        // current values when their key is absent.
        setting.setClientLocale((String) aslSetting.get("locale"));
        if (aslSetting.containsKey("timeFormat"))
            setting.setTimeFormat((String) aslSetting.get("timeFormat"));
        if (aslSetting.containsKey("dateFormat"))
            setting.setDateFormat((String) aslSetting.get("dateFormat"));
        if (aslSetting.containsKey("timeZone"))
            setting.setTimeZone((String) aslSetting.get("timeZone"));
    }

    public static MutableParameters createParameters(String paramPath) {
        MutableParameters parameters = new MutableParameters(new Parameter[]{});
        try (InputStream is = new BufferedInputStream(new FileInputStream(paramPath))) {
            XMLInputFactory factory = XMLInputFactory.newInstance();
            // An empty string allows no protocol, so external DTDs and schemas referenced by the
            // file are not fetched.
            factory.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            factory.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
            XMLStreamReader xmlReader = factory.createXMLStreamReader(is);
            // Moves to the root start element before parameters.read starts from it.
            xmlReader.nextTag();
            parameters.read(xmlReader);
            xmlReader.close();
        } catch (Exception e1) {
            LogUtils.getInstance().addException(e1).logError("error");
            // Any read or parse failure is logged and rethrown, so callers never receive a partly
            // filled parameter set.
            throw new RuntimeException(e1);
        }
        return parameters;
    }


}

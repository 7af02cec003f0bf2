package com.qualara.ac.acxml;

import com.qualara.ac.acbase.parameter.ParamFilter;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acxml.variatedata.XMLCoordinates;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.BoolParamValue;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.datamodel.DataModel;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes the common parts of StatXML documents (root attributes, build settings, data model,
 * statistics, coordinates) and reads build settings back. Write failures are thrown as ACException
 * with XML_EXPORT_ERROR.
 * <p>
 * Build settings are written as one Parameter element per parameter, holding one value element:
 * <pre>
 * &lt;BuildSettings&gt;
 *   &lt;Parameter name="target"&gt;&lt;String&gt;sales&lt;/String&gt;&lt;/Parameter&gt;
 *   &lt;Parameter name="maxIterations"&gt;&lt;Int&gt;20&lt;/Int&gt;&lt;/Parameter&gt;
 *   &lt;Parameter name="tolerance"&gt;&lt;Real&gt;1.0E-6&lt;/Real&gt;&lt;/Parameter&gt;
 *   &lt;Parameter name="intercept"&gt;&lt;Bool&gt;true&lt;/Bool&gt;&lt;/Parameter&gt;
 *   &lt;Parameter name="inputs"&gt;&lt;List&gt;&lt;String&gt;a&lt;/String&gt;&lt;String&gt;b&lt;/String&gt;&lt;/List&gt;&lt;/Parameter&gt;
 *   &lt;Parameter name="options"&gt;&lt;Struct&gt;&lt;Parameter name="x"&gt;...&lt;/Parameter&gt;&lt;/Struct&gt;&lt;/Parameter&gt;
 * &lt;/BuildSettings&gt;
 * </pre>
 * A parameter without a value has no value element. Reading ignores the case of the element
 * names, so the lower-case form of MutableParameters.read is read as well.
 */
public class StatXMLHelper {

    /** Namespace of StatXML documents. */
    public static final String STATXML_NAMESPACE = "http://www.ibm.com/software/analytics/spss/xml/extension";

    private StatXMLHelper() {
    }

    /**
     * Writes the version, namespace and schema location attributes of the StatXML root element;
     * call it right after writing the root's start tag.
     */
    public static void writeStatXMLElementAttributes(XMLStreamWriter xmlWriter) {
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "version", "1.0");
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "xmlns", STATXML_NAMESPACE);
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "xsi:schemaLocation", STATXML_NAMESPACE + " "
                + STATXML_NAMESPACE + "/StatXML_7.0.xsd");
    }

    /**
     * Writes a BuildSettings element with every parameter.
     */
    public static void writeBuildSettingsElement(XMLStreamWriter xmlWriter, Parameters parameters) {
        writeBuildSettingsElement(xmlWriter, parameters, null);
    }

    /**
     * Writes a BuildSettings element with the parameters the filter accepts (all when the filter
     * is null). Null parameters write an empty element.
     */
    public static void writeBuildSettingsElement(XMLStreamWriter xmlWriter, Parameters parameters, ParamFilter filter) {
        try {
            xmlWriter.writeStartElement("BuildSettings");
            if (parameters != null) {
                for (Parameter p : parameters) {
                    if (p != null && (filter == null || filter.accept(p))) {
                        writeParameterElement(p, xmlWriter);
                    }
                }
            }
            xmlWriter.writeEndElement();
        } catch (XMLStreamException e) {
            throw new ACException(e, ACMessages.XML_EXPORT_ERROR);
        }
    }

    /**
     * Writes one Parameter element with its value.
     */
    public static void writeParameterElement(Parameter param, XMLStreamWriter xmlWriter) {
        try {
            xmlWriter.writeStartElement("Parameter");
            xmlWriter.writeAttribute("name", param.getName());
            if (param.getValue() != null && !wrapsNull(param.getValue())) {
                writeValue(param.getValue(), xmlWriter);
            }
            xmlWriter.writeEndElement();
        } catch (XMLStreamException e) {
            throw new ACException(e, ACMessages.XML_EXPORT_ERROR);
        }
    }

    private static void writeValue(ParamValue value, XMLStreamWriter w) throws XMLStreamException {
        if (value instanceof Parameter) {
            // a parameter standing as a value: a struct of that one parameter
            w.writeStartElement("Struct");
            writeParameterElement((Parameter) value, w);
            w.writeEndElement();
        } else if (value instanceof ListParamValue) {
            w.writeStartElement("List");
            for (ParamValue v : (ListParamValue) value) {
                if (v != null) {
                    writeValue(v, w);
                }
            }
            w.writeEndElement();
        } else if (value instanceof StructParamValue) {
            w.writeStartElement("Struct");
            for (Parameter p : (StructParamValue) value) {
                writeParameterElement(p, w);
            }
            w.writeEndElement();
        } else if (value instanceof IntParamValue) {
            writeText(w, "Int", String.valueOf(((IntParamValue) value).getValue()));
        } else if (value instanceof RealParamValue) {
            writeText(w, "Real", String.valueOf(((RealParamValue) value).getValue()));
        } else if (value instanceof BoolParamValue) {
            writeText(w, "Bool", String.valueOf(((BoolParamValue) value).getValue()));
        } else {
            Object raw = value.getRawValue();
            writeText(w, "String", raw == null ? "" : raw.toString());
        }
    }

    private static boolean wrapsNull(ParamValue value) {
        return !(value instanceof Parameter || value instanceof ListParamValue || value instanceof StructParamValue)
                && value.getRawValue() == null;
    }

    private static void writeText(XMLStreamWriter w, String element, String text) throws XMLStreamException {
        w.writeStartElement(element);
        w.writeCharacters(text);
        w.writeEndElement();
    }

    /**
     * Reads the Parameter element the reader stands on (written by writeParameterElement) and
     * leaves the reader on its end tag.
     */
    public static Parameter readParameterElement(XMLStreamReader xmlReader) throws XMLStreamException {
        String name = XMLHelper.getAttributeValue(xmlReader, "name");
        if (name == null) {
            throw new XMLStreamException("Parameter without a name", xmlReader.getLocation());
        }
        ParamValue value = null;
        while (XMLHelper.nextTag(xmlReader) == XMLStreamConstants.START_ELEMENT) {
            if (value != null) {
                throw new XMLStreamException("Parameter " + name + " has more than one value", xmlReader
                        .getLocation());
            }
            value = readValue(xmlReader);
        }
        return new Parameter(name, value);
    }

    private static ParamValue readValue(XMLStreamReader r) throws XMLStreamException {
        String kind = r.getLocalName().toLowerCase(Locale.ROOT);
        if (kind.equals("list")) {
            List<ParamValue> values = new ArrayList<ParamValue>();
            while (XMLHelper.nextTag(r) == XMLStreamConstants.START_ELEMENT) {
                values.add(readValue(r));
            }
            return new ListParamValue(values);
        }
        if (kind.equals("struct")) {
            List<Parameter> members = new ArrayList<Parameter>();
            while (XMLHelper.nextTag(r) == XMLStreamConstants.START_ELEMENT) {
                members.add(readParameterElement(r));
            }
            return new StructParamValue(members);
        }
        String text = r.getElementText();
        try {
            if (kind.equals("string")) {
                return new StringParamValue(text);
            }
            if (kind.equals("int") || kind.equals("integer")) {
                return new IntParamValue(Long.parseLong(text.trim()));
            }
            if (kind.equals("real")) {
                return new RealParamValue(Double.parseDouble(text.trim()));
            }
        } catch (NumberFormatException e) {
            throw new XMLStreamException("Bad " + kind + " value: " + text, r.getLocation());
        }
        if (kind.equals("bool") || kind.equals("boolean")) {
            String t = text.trim();
            if (!"true".equalsIgnoreCase(t) && !"false".equalsIgnoreCase(t)) {
                throw new XMLStreamException("Bad bool value: " + text, r.getLocation());
            }
            return new BoolParamValue(Boolean.parseBoolean(t));
        }
        throw new XMLStreamException("Unknown parameter value element <" + r.getLocalName() + ">", r.getLocation());
    }

    /**
     * Writes the data model element.
     */
    public static void writeDataModelElement(XMLStreamWriter xmlWriter, DataModel dataModel) {
        try {
            if (dataModel != null) {
                dataModel.write(xmlWriter);
            }
        } catch (XMLStreamException e) {
            throw new ACException(e, ACMessages.XML_EXPORT_ERROR);
        }
    }

    /**
     * Writes &lt;Statistic name=".." value=".."/&gt;; a missing value (NaN) leaves the value
     * attribute out.
     */
    public static void writeStatisticElement(XMLStreamWriter xmlWriter, String name, double value) {
        writeStatistic(xmlWriter, name, MissingValue.isMissing(value) ? null : XMLHelper.double2String(value));
    }

    public static void writeStatisticElement(XMLStreamWriter xmlWriter, String name, int value) {
        writeStatistic(xmlWriter, name, Integer.toString(value));
    }

    /**
     * A null value leaves the value attribute out.
     */
    public static void writeStatisticElement(XMLStreamWriter xmlWriter, String name, Integer value) {
        writeStatistic(xmlWriter, name, value == null ? null : value.toString());
    }

    /**
     * A null value leaves the value attribute out.
     */
    public static void writeStatisticElement(XMLStreamWriter xmlWriter, String name, String value) {
        writeStatistic(xmlWriter, name, value);
    }

    private static void writeStatistic(XMLStreamWriter xmlWriter, String name, String value) {
        try {
            xmlWriter.writeStartElement("Statistic");
            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "name", name);
            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "value", value);
            xmlWriter.writeEndElement();
        } catch (XMLStreamException e) {
            throw new ACException(e, ACMessages.XML_EXPORT_ERROR);
        }
    }

    /**
     * Writes a Coordinates element for the coordinates (nothing when it is null).
     */
    public static void writeCoordinatesElement(XMLStreamWriter xmlWriter, XMLCoordinates coordinates) {
        if (coordinates == null) {
            return;
        }
        Object[] values;
        if (coordinates.getType() == XMLCoordinates.TYPE_STRING) {
            values = coordinates.getStringVals() == null ? new Object[0] : coordinates.getStringVals().toArray();
        } else {
            values = coordinates.getDoubleVals() == null ? new Object[0] : coordinates.getDoubleVals().toArray();
        }
        writeCoordinatesElement(xmlWriter, coordinates.getFeature(), coordinates.getField(), coordinates
                .getStatistic(), values, coordinates.getType());
    }

    /**
     * Writes &lt;Coordinates feature field statistic&gt; with the values as one Array: type
     * {@link XMLCoordinates#TYPE_INTEGER} writes an int array (numbers rounded to whole numbers),
     * {@link XMLCoordinates#TYPE_REAL} a real array, {@link XMLCoordinates#TYPE_STRING} a string
     * array (values as text). Null and missing values are written as ".".
     */
    public static void writeCoordinatesElement(XMLStreamWriter xmlWriter, String feature, String field,
            String statistic, Object[] values, int type) {
        try {
            xmlWriter.writeStartElement("Coordinates");
            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "feature", feature);
            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "field", field);
            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "statistic", statistic);
            Object[] vals = values == null ? new Object[0] : values;
            if (type == XMLCoordinates.TYPE_STRING) {
                String[] strings = new String[vals.length];
                for (int i = 0; i < vals.length; i++) {
                    strings[i] = vals[i] == null ? null : vals[i].toString();
                }
                XMLHelper.writeArrayElement(xmlWriter, strings);
            } else {
                StringBuilder content = new StringBuilder();
                for (Object v : vals) {
                    double d = toDouble(v);
                    if (MissingValue.isMissing(d)) {
                        content.append(". ");
                    } else if (type == XMLCoordinates.TYPE_INTEGER) {
                        content.append(Long.toString(Math.round(d))).append(' ');
                    } else {
                        content.append(XMLHelper.double2String(d)).append(' ');
                    }
                }
                XMLHelper.writeArrayElement(xmlWriter, type == XMLCoordinates.TYPE_INTEGER ? "int" : "real",
                        vals.length, content.toString());
            }
            xmlWriter.writeEndElement();
        } catch (XMLStreamException e) {
            throw new ACException(e, ACMessages.XML_EXPORT_ERROR);
        }
    }

    private static double toDouble(Object v) {
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        if (v == null) {
            return MissingValue.getMissing();
        }
        try {
            return Double.parseDouble(v.toString());
        } catch (NumberFormatException e) {
            return MissingValue.getMissing();
        }
    }
}

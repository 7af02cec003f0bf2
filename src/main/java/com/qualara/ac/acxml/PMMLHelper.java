package com.qualara.ac.acxml;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.Interval;
import com.qualara.ac.acmetadata.MeasureLevel;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableRole;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.ac.acmetadata.encoder.ContinuousEncoder;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acmetadata.encoder.EncoderType;
import com.qualara.ac.acmetadata.score.DateTimeType;
import com.qualara.analyticframework.api.ApplicationInfo;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.StringVal;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes the common parts of PMML documents (root attributes, Header, DataDictionary, mining and
 * output fields, expressions) and reads a DataDictionary into a VarList. Write methods report
 * failures as ACException with PMML_EXPORT_ERROR; read methods throw XMLStreamException for
 * malformed XML and ACException for PMML content they cannot accept.
 * <p>
 * Variables map to DataFields as follows. optype: continuous for continuous variables, ordinal
 * for ordinal ones, categorical otherwise. dataType: from the date/time type when one is set,
 * otherwise integer, double, string, date, time or dateTime by storage. Categories of a
 * categorical encoder become Value elements (property valid, with their labels as displayValue),
 * user-missing values Value elements with property missing, and the valid range of a continuous
 * variable an Interval.
 */
public class PMMLHelper {

    /** PMML version written by this helper. */
    public static final String PMML_VERSION = "4.2";

    /** Namespace of the PMML version written. */
    public static final String PMML_NAMESPACE = "http://www.dmg.org/PMML-4_2";

    private PMMLHelper() {
    }

    // ------------------------------------------------------------------ writing: document parts

    /**
     * Writes the version and namespace attributes of the PMML root element; call it right after
     * writing the root's start tag.
     */
    public static void writePMMLElementAttributre(XMLStreamWriter xmlWriter) {
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "version", PMML_VERSION);
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "xmlns", PMML_NAMESPACE);
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
    }

    /**
     * Writes a Header with the description and the application (name and version from appInfo,
     * left out when appInfo is null).
     */
    public static void writeHeaderElement(XMLStreamWriter xmlWriter, ApplicationInfo appInfo, String description) {
        writeHeaderElement(xmlWriter, appInfo, description, null);
    }

    /**
     * Writes a Header with the description, the application and a Timestamp element holding the
     * given text (left out when null).
     */
    public static void writeHeaderElement(XMLStreamWriter xmlWriter, ApplicationInfo appInfo, String description,
            String timestamp) {
        try {
            xmlWriter.writeStartElement("Header");
            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "description", description);
            if (appInfo != null) {
                xmlWriter.writeStartElement("Application");
                XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "name", appInfo.getName(), "version", appInfo
                        .getVersion());
                xmlWriter.writeEndElement();
            }
            if (timestamp != null) {
                xmlWriter.writeStartElement("Timestamp");
                xmlWriter.writeCharacters(timestamp);
                xmlWriter.writeEndElement();
            }
            xmlWriter.writeEndElement();
        } catch (XMLStreamException e) {
            throw exportError(e);
        }
    }

    /**
     * Writes a DataDictionary with one DataField per variable.
     */
    public static void writeDataDictionaryElement(XMLStreamWriter xmlWriter, VarList varList) {
        writeDataDictionaryElement(xmlWriter, varList, null);
    }

    /**
     * Writes a DataDictionary with one DataField per variable. For the variables whose index is a
     * key of categoryCounts, each category Value carries its count (the array entry at the
     * category's code) in an Extension named "frequency".
     */
    public static void writeDataDictionaryElement(XMLStreamWriter xmlWriter, VarList varList,
            Map<Integer, double[]> categoryCounts) {
        try {
            xmlWriter.writeStartElement("DataDictionary");
            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "numberOfFields", Integer.toString(varList.size()));
            for (int i = 0; i < varList.size(); i++) {
                writeDataField(xmlWriter, varList.getVar(i), categoryCounts == null ? null : categoryCounts.get(i));
            }
            xmlWriter.writeEndElement();
        } catch (XMLStreamException e) {
            throw exportError(e);
        }
    }

    /**
     * Writes the DataField of a variable, with its values and valid interval.
     */
    public static void writeDataFieldElement(XMLStreamWriter xmlWriter, Variable var) {
        try {
            writeDataField(xmlWriter, var, null);
        } catch (XMLStreamException e) {
            throw exportError(e);
        }
    }

    private static void writeDataField(XMLStreamWriter w, Variable var, double[] counts) throws XMLStreamException {
        w.writeStartElement("DataField");
        XMLHelper.writeAttributeIfNotEmpty(w, "name", var.getName());
        if (var.getLabel() != null && var.getLabel().length() > 0) {
            XMLHelper.writeAttributeIfNotEmpty(w, "displayName", var.getLabel());
        }
        XMLHelper.writeAttributeIfNotEmpty(w, "optype", toFieldOptype(var));
        XMLHelper.writeAttributeIfNotEmpty(w, "dataType", toFieldDataType(var));
        Encoder encoder = var.getEncoder();
        if (encoder != null) {
            // PMML puts a DataField's Interval before its Value elements.
            Interval valid = encoder.getValidInterval();
            if (valid != null && var.isContinuous()) {
                writeIntervalElement(w, closure(valid.isLowEndIncluded(), valid.isHighEndIncluded()), valid.getMin(),
                        valid.getMax());
            }
            if (encoder.getEncoderType() == EncoderType.Categorical) {
                int n = encoder.getNumOfCategories();
                for (int code = 0; code < n; code++) {
                    DataVal val = encoder.decode(code);
                    if (val == null) {
                        continue;
                    }
                    w.writeStartElement("Value");
                    XMLHelper.writeAttributeIfNotEmpty(w, "value", valueText(val));
                    XMLHelper.writeAttributeIfNotEmpty(w, "displayValue", encoder.getLabelOfValue(code));
                    XMLHelper.writeAttributeIfNotEmpty(w, "property", "valid");
                    if (counts != null && code < counts.length) {
                        writeExtensionElement(w, "qualara.com", "frequency", XMLHelper.double2String(counts[code]));
                    }
                    w.writeEndElement();
                }
            }
            List<DataVal> missing = encoder.getMissingValues();
            List<String> missingLabels = encoder.getMissingValueLabels();
            if (missing != null) {
                for (int i = 0; i < missing.size(); i++) {
                    String label = missingLabels != null && i < missingLabels.size() ? missingLabels.get(i) : null;
                    writeValueElement(w, missing.get(i), label, "missing");
                }
            }
        }
        w.writeEndElement();
    }

    /**
     * Writes a Targets element for the target variable: a Target with the field and optype and,
     * for a categorical target, one TargetValue per category with its label.
     */
    public static void writeTargetsElement(XMLStreamWriter xmlWriter, Variable target) {
        if (target == null) {
            return;
        }
        try {
            xmlWriter.writeStartElement("Targets");
            xmlWriter.writeStartElement("Target");
            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "field", target.getName());
            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "optype", toFieldOptype(target));
            Encoder encoder = target.getEncoder();
            if (encoder != null && encoder.getEncoderType() == EncoderType.Categorical) {
                int n = encoder.getNumOfCategories();
                for (int code = 0; code < n; code++) {
                    DataVal val = encoder.decode(code);
                    if (val == null) {
                        continue;
                    }
                    xmlWriter.writeStartElement("TargetValue");
                    XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "value", valueText(val));
                    XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "displayValue", encoder.getLabelOfValue(code));
                    xmlWriter.writeEndElement();
                }
            }
            xmlWriter.writeEndElement();
            xmlWriter.writeEndElement();
        } catch (XMLStreamException e) {
            throw exportError(e);
        }
    }

    /**
     * Writes a MiningField with usageType "predicted" for a target, "active" otherwise.
     */
    public static void writeMiningFieldElement(XMLStreamWriter xmlWriter, String name, boolean isTarget) {
        try {
            xmlWriter.writeStartElement("MiningField");
            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "name", name);
            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "usageType", isTarget ? "predicted" : "active");
            xmlWriter.writeEndElement();
        } catch (XMLStreamException e) {
            throw exportError(e);
        }
    }

    /**
     * Writes an OutputField. With closeElement false the element is left open, so the caller can
     * add an expression or extensions and then end it.
     */
    public static void writeOutputFieldElement(XMLStreamWriter xmlWriter, String name, String optype,
            String dataType, String feature, String value, boolean closeElement) {
        try {
            xmlWriter.writeStartElement("OutputField");
            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "name", name);
            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "optype", optype);
            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "dataType", dataType);
            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "feature", feature);
            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "value", value);
            if (closeElement) {
                xmlWriter.writeEndElement();
            }
        } catch (XMLStreamException e) {
            throw exportError(e);
        }
    }

    /**
     * Writes a ParameterField (optype and dataType left out when null).
     */
    public static void writeParameterFieldElement(XMLStreamWriter xmlWriter, String name, String optype,
            String dataType) {
        try {
            xmlWriter.writeStartElement("ParameterField");
            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "name", name);
            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "optype", optype);
            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "dataType", dataType);
            xmlWriter.writeEndElement();
        } catch (XMLStreamException e) {
            throw exportError(e);
        }
    }

    /**
     * Writes &lt;Extension extender name value/&gt;.
     */
    public static void writeExtensionElement(XMLStreamWriter xmlWriter, String extender, String name, String value) {
        try {
            xmlWriter.writeStartElement("Extension");
            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "extender", extender);
            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "name", name);
            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "value", value);
            xmlWriter.writeEndElement();
        } catch (XMLStreamException e) {
            throw exportError(e);
        }
    }

    // ------------------------------------------------------------------ writing: expressions

    /**
     * Starts an Apply element for the function and leaves it open for its arguments.
     */
    public static void writeApplyElementOpen(XMLStreamWriter xmlWriter, String function) {
        try {
            xmlWriter.writeStartElement("Apply");
            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "function", function);
        } catch (XMLStreamException e) {
            throw exportError(e);
        }
    }

    /**
     * Writes &lt;FieldRef field mapMissingTo/&gt; (mapMissingTo left out when null).
     */
    public static void writeFieldRefElement(XMLStreamWriter xmlWriter, String field, String mapMissingTo) {
        try {
            xmlWriter.writeStartElement("FieldRef");
            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "field", field);
            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "mapMissingTo", mapMissingTo);
            xmlWriter.writeEndElement();
        } catch (XMLStreamException e) {
            throw exportError(e);
        }
    }

    /**
     * Writes &lt;Constant dataType&gt;value&lt;/Constant&gt; (dataType left out when null).
     */
    public static void writeConstantElement(XMLStreamWriter xmlWriter, String dataType, String value) {
        try {
            xmlWriter.writeStartElement("Constant");
            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "dataType", dataType);
            if (value != null) {
                xmlWriter.writeCharacters(value);
            }
            xmlWriter.writeEndElement();
        } catch (XMLStreamException e) {
            throw exportError(e);
        }
    }

    /**
     * Writes &lt;FieldColumnPair field column/&gt;.
     */
    public static void writeFieldColumnPairElement(XMLStreamWriter xmlWriter, String field, String column) {
        try {
            xmlWriter.writeStartElement("FieldColumnPair");
            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "field", field);
            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "column", column);
            xmlWriter.writeEndElement();
        } catch (XMLStreamException e) {
            throw exportError(e);
        }
    }

    /**
     * Writes an InlineTable with one row per map entry: the key in the input column, the value in
     * the output column.
     */
    public static void writeInlineTable(XMLStreamWriter xmlWriter, Map<DataVal, DataVal> table, String inputColumn,
            String outputColumn) {
        try {
            xmlWriter.writeStartElement("InlineTable");
            for (Map.Entry<DataVal, DataVal> e : table.entrySet()) {
                xmlWriter.writeStartElement("row");
                xmlWriter.writeStartElement(inputColumn);
                xmlWriter.writeCharacters(valueText(e.getKey()));
                xmlWriter.writeEndElement();
                xmlWriter.writeStartElement(outputColumn);
                xmlWriter.writeCharacters(valueText(e.getValue()));
                xmlWriter.writeEndElement();
                xmlWriter.writeEndElement();
            }
            xmlWriter.writeEndElement();
        } catch (XMLStreamException e) {
            throw exportError(e);
        }
    }

    /**
     * Writes a DerivedField that bins a numeric field by cut points as BinningEncoder does: bin 0
     * holds values up to and including the first cut point, bin i values above cut point i-1 up to
     * and including cut point i, and the last bin values above the last cut point.
     */
    public static void writeBinningRule(XMLStreamWriter xmlWriter, String name, String displayName, String field,
            double[] cutpoints) {
        try {
            xmlWriter.writeStartElement("DerivedField");
            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "name", name);
            if (displayName != null && displayName.length() > 0) {
                XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "displayName", displayName);
            }
            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "optype", "ordinal", "dataType", "integer");
            xmlWriter.writeStartElement("Discretize");
            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "field", field);
            int n = cutpoints == null ? 0 : cutpoints.length;
            for (int bin = 0; bin <= n; bin++) {
                xmlWriter.writeStartElement("DiscretizeBin");
                XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "binValue", Integer.toString(bin));
                Double left = bin == 0 ? null : cutpoints[bin - 1];
                Double right = bin == n ? null : cutpoints[bin];
                writeIntervalElement(xmlWriter, right == null ? "openOpen" : "openClosed", left, right);
                xmlWriter.writeEndElement();
            }
            xmlWriter.writeEndElement();
            xmlWriter.writeEndElement();
        } catch (XMLStreamException e) {
            throw exportError(e);
        }
    }

    /**
     * Writes &lt;Interval closure leftMargin rightMargin/&gt;; a null (or missing) margin is left
     * out, meaning no bound on that side.
     */
    public static void writeIntervalElement(XMLStreamWriter xmlWriter, String closure, Double leftMargin,
            Double rightMargin) {
        try {
            xmlWriter.writeStartElement("Interval");
            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "closure", closure);
            if (leftMargin != null && !MissingValue.isMissing(leftMargin) && !leftMargin.isInfinite()) {
                XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "leftMargin", XMLHelper.double2String(leftMargin));
            }
            if (rightMargin != null && !MissingValue.isMissing(rightMargin) && !rightMargin.isInfinite()) {
                XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "rightMargin", XMLHelper.double2String(rightMargin));
            }
            xmlWriter.writeEndElement();
        } catch (XMLStreamException e) {
            throw exportError(e);
        }
    }

    /**
     * Writes &lt;Value value displayValue property/&gt; for a data value (null attributes left
     * out).
     */
    public static void writeValueElement(XMLStreamWriter xmlWriter, DataVal value, String displayValue,
            String property) {
        writeValue(xmlWriter, valueText(value), displayValue, property);
    }

    /**
     * Writes &lt;Value value displayValue property/&gt; with the value's text (numbers as they
     * print).
     */
    public static void writeValueElement(XMLStreamWriter xmlWriter, Object value, String displayValue,
            String property) {
        writeValue(xmlWriter, value == null ? null : value.toString(), displayValue, property);
    }

    private static void writeValue(XMLStreamWriter xmlWriter, String value, String displayValue, String property) {
        try {
            xmlWriter.writeStartElement("Value");
            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "value", value);
            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "displayValue", displayValue);
            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "property", property);
            xmlWriter.writeEndElement();
        } catch (XMLStreamException e) {
            throw exportError(e);
        }
    }

    // ------------------------------------------------------------------ conversions

    /**
     * @return the PMML optype of the variable: continuous, ordinal or categorical
     */
    public static String toFieldOptype(Variable var) {
        MeasureLevel level = var.getMeasureLevel();
        if (level == MeasureLevel.Continuous) {
            return "continuous";
        }
        if (level == MeasureLevel.Ordinal) {
            return "ordinal";
        }
        return "categorical";
    }

    /**
     * @return the PMML dataType of the variable
     */
    public static String toFieldDataType(Variable var) {
        DateTimeType dtt = var.getDateTimeType();
        if (dtt != null && dtt != DateTimeType.Unknown) {
            return dtt.toPMML();
        }
        VariableStorage storage = var.getStorage();
        if (storage == null) {
            return "string";
        }
        switch (storage) {
        case Integer:
            return "integer";
        case Real:
            return "double";
        case Date:
            return "date";
        case Time:
            return "time";
        case Timestamp:
            return "dateTime";
        default:
            return "string";
        }
    }

    /**
     * @return the text without trailing white space (null stays null)
     */
    public static String trimEnd(String text) {
        if (text == null) {
            return null;
        }
        int end = text.length();
        while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.substring(0, end);
    }

    private static String valueText(DataVal val) {
        if (val == null || val.isNull()) {
            return null;
        }
        String s = VarListHelper.getDataVal(val);
        if (s == null) {
            Object raw = val.getUnderlyingValue();
            s = raw == null ? null : raw.toString();
        }
        return s;
    }

    private static String closure(boolean lowIncluded, boolean highIncluded) {
        return (lowIncluded ? "closed" : "open") + (highIncluded ? "Closed" : "Open");
    }

    private static ACException exportError(XMLStreamException e) {
        return new ACException(e, ACMessages.PMML_EXPORT_ERROR);
    }

    // ------------------------------------------------------------------ reading

    /**
     * If the reader stands on an Extension start tag, moves it to the Extension's end tag,
     * skipping everything inside; otherwise the reader stays where it is.
     */
    public static void skipExtension(XMLStreamReader xmlReader) throws XMLStreamException {
        XMLHelper.skipTag(xmlReader, "Extension");
    }

    /**
     * If the reader stands on a start tag (an Extension, or any element the caller does not read),
     * moves it to the matching end tag, skipping everything inside.
     */
    public static void skipExtensions(XMLStreamReader xmlReader) throws XMLStreamException {
        if (xmlReader.getEventType() == XMLStreamConstants.START_ELEMENT) {
            XMLHelper.skipTag(xmlReader);
        }
    }

    /**
     * Reads a DataDictionary into a VarList, one input variable per DataField, in order. The
     * reader stands on the DataDictionary start tag and is left on its end tag.
     * <p>
     * optype categorical gives a nominal variable, ordinal an ordinal one, continuous a
     * continuous one. dataType gives the storage (integer: integer; double, float: real; date
     * types: date, time or timestamp with the date/time type set; others: string); float also
     * sets the variable's float flag (Variable.isFloat). Valid Values
     * become the categories of a categorical encoder (in document order, labels from
     * displayValue); without them the encoder learns categories from the data. Values with
     * property missing become user-missing values, Intervals the valid range of a continuous
     * variable (several intervals: the range from the lowest to the highest margin). Extensions
     * and other elements are skipped.
     * 
     * @param version
     *            the PMML version of the document; before 3.0 a DataField may leave out its
     *            dataType, which is then taken from the optype (continuous: double, otherwise
     *            string)
     */
    public static VarList createVarList(XMLStreamReader xmlReader, String version) throws XMLStreamException {
        boolean dataTypeOptional = version != null && version.trim().length() > 0 && version.trim().charAt(0) < '3';
        VarList varList = new VarList();
        while (XMLHelper.nextTag(xmlReader) == XMLStreamConstants.START_ELEMENT) {
            if (xmlReader.getLocalName().equals("DataField")) {
                varList.addVar(readDataField(xmlReader, dataTypeOptional));
            } else {
                XMLHelper.skipTag(xmlReader);
            }
        }
        return varList;
    }

    private static Variable readDataField(XMLStreamReader r, boolean dataTypeOptional) throws XMLStreamException {
        String name = XMLHelper.getAttributeValue(r, "name");
        if (name == null || name.length() == 0) {
            throw new ACException(ACMessages.PMML_DATAFIELD_MISSED_NAME);
        }
        String optype = XMLHelper.getAttributeValue(r, "optype");
        if (optype == null) {
            throw new ACException(ACMessages.PMML_DATAFIELD_MISSED_OPTYPE, name);
        }
        MeasureLevel level;
        if (optype.equals("categorical")) {
            level = MeasureLevel.Nominal;
        } else if (optype.equals("ordinal")) {
            level = MeasureLevel.Ordinal;
        } else if (optype.equals("continuous")) {
            level = MeasureLevel.Continuous;
        } else {
            throw new ACException(ACMessages.PMML_DATAFIELD_INVALID_OPTYPE, name, optype);
        }
        String dataType = XMLHelper.getAttributeValue(r, "dataType");
        if (dataType == null) {
            if (!dataTypeOptional) {
                throw new ACException(ACMessages.PMML_DATAFIELD_MISSED_DATATYPE, name);
            }
            dataType = level == MeasureLevel.Continuous ? "double" : "string";
        }
        String label = XMLHelper.getAttributeValue(r, "displayName");

        Variable var = new Variable(name, label, level);
        var.setRole(VariableRole.Input);
        DateTimeType dtt = DateTimeType.fromPMML(dataType);
        var.setDateTimeType(dtt);
        var.setStorage(toStorage(dataType, dtt));
        // float fields are stored as real but compared in single precision by the predicates.
        var.setFloat("float".equals(dataType));

        List<DataVal> validValues = new ArrayList<DataVal>();
        List<String> validLabels = new ArrayList<String>();
        List<DataVal> missingValues = new ArrayList<DataVal>();
        List<String> missingLabels = new ArrayList<String>();
        double low = Double.NaN;
        double high = Double.NaN;
        boolean lowIncluded = true;
        boolean highIncluded = true;
        boolean hasInterval = false;

        while (XMLHelper.nextTag(r) == XMLStreamConstants.START_ELEMENT) {
            String tag = r.getLocalName();
            if (tag.equals("Value")) {
                String value = XMLHelper.getAttributeValue(r, "value");
                if (value == null) {
                    throw new ACException(ACMessages.PMML_VALUE_MISSED_VALUE, name);
                }
                String display = XMLHelper.getAttributeValue(r, "displayValue");
                String property = XMLHelper.getAttributeValue(r, "property");
                DataVal val = toDataVal(var, value);
                if ("missing".equals(property)) {
                    missingValues.add(val);
                    missingLabels.add(display);
                } else if (!"invalid".equals(property)) {
                    validValues.add(val);
                    validLabels.add(display);
                }
                XMLHelper.skipTag(r);
            } else if (tag.equals("Interval")) {
                String closure = XMLHelper.getAttributeValue(r, "closure");
                if (closure == null) {
                    throw new ACException(ACMessages.PMML_INTERVAL_MISSED_CLOSURE, name);
                }
                double left = parseMargin(XMLHelper.getAttributeValue(r, "leftMargin"), Double.NEGATIVE_INFINITY);
                double right = parseMargin(XMLHelper.getAttributeValue(r, "rightMargin"), Double.POSITIVE_INFINITY);
                boolean leftClosed = closure.startsWith("closed");
                boolean rightClosed = closure.endsWith("Closed");
                if (!hasInterval || left < low) {
                    low = left;
                    lowIncluded = leftClosed;
                }
                if (!hasInterval || right > high) {
                    high = right;
                    highIncluded = rightClosed;
                }
                hasInterval = true;
                XMLHelper.skipTag(r);
            } else {
                XMLHelper.skipTag(r);
            }
        }

        Encoder encoder;
        if (level == MeasureLevel.Continuous) {
            encoder = new ContinuousEncoder();
            if (hasInterval) {
                encoder.setValidInterval(new Interval(low, high, lowIncluded, highIncluded));
            }
        } else {
            CategoricalEncoder catEncoder = new CategoricalEncoder(validValues);
            if (!validValues.isEmpty()) {
                catEncoder.setHasValueListTag(true);
                boolean hasLabel = false;
                for (String l : validLabels) {
                    hasLabel |= l != null;
                }
                if (hasLabel) {
                    catEncoder.setValueLabels(validLabels);
                }
            }
            encoder = catEncoder;
        }
        for (int i = 0; i < missingValues.size(); i++) {
            encoder.addMissingValue(missingValues.get(i), missingLabels.get(i));
        }
        var.setEncoder(encoder);
        return var;
    }

    private static VariableStorage toStorage(String dataType, DateTimeType dtt) {
        switch (dtt) {
        case Date:
        case DateDaysSince_0:
        case DateDaysSince_1960:
        case DateDaysSince_1970:
        case DateDaysSince_1980:
            return VariableStorage.Date;
        case Time:
        case TimeSeconds:
            return VariableStorage.Time;
        case Datetime:
        case DateTimeSecondsSince_0:
        case DateTimeSecondsSince_1960:
        case DateTimeSecondsSince_1970:
        case DateTimeSecondsSince_1980:
            return VariableStorage.Timestamp;
        default:
            break;
        }
        if (dataType.equals("integer")) {
            return VariableStorage.Integer;
        }
        if (dataType.equals("double") || dataType.equals("float")) {
            return VariableStorage.Real;
        }
        return VariableStorage.String;
    }

    /**
     * The value as a DataVal of the variable's storage; text that does not fit the storage (e.g. a
     * date written as text) is kept as a string value.
     */
    private static DataVal toDataVal(Variable var, String value) {
        try {
            return var.toDataVal(value);
        } catch (NumberFormatException e) {
            return new StringVal(value);
        }
    }

    private static double parseMargin(String text, double unbounded) {
        if (text == null || text.trim().length() == 0) {
            return unbounded;
        }
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
        }
    }
}

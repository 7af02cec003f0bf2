package com.qualara.ac.acbase.parameter;

import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.BoolParamValue;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * The framework's changeable parameters (a parameter can be set, replacing one of the same name,
 * or removed), as the analytic components build them: also from a list or a copy of other
 * parameters, and read from XML. Directors use them to adjust their settings between iterations
 * and to hand changed parameters on to plans.
 */
public class MutableParameters extends com.qualara.analyticframework.api.parameters.MutableParameters {

    public MutableParameters(Parameter... parameters) {
        super(parameters);
    }

    public MutableParameters(List<Parameter> parameters) {
        super(parameters);
    }

    /**
     * A copy of parameters; later changes to either do not show in the other.
     */
    public MutableParameters(Parameters parameters) {
        super((Iterable<Parameter>) parameters);
    }

    /**
     * Reads parameters from XML and sets each of them. The reader must be on the start element
     * whose children are the parameters; it is left on the matching end element. Format:
     *
     * <pre>
     * &lt;parameters&gt;
     *   &lt;parameter name="target"&gt;&lt;string&gt;sales&lt;/string&gt;&lt;/parameter&gt;
     *   &lt;parameter name="maxIterations"&gt;&lt;int&gt;20&lt;/int&gt;&lt;/parameter&gt;
     *   &lt;parameter name="tolerance"&gt;&lt;real&gt;1e-6&lt;/real&gt;&lt;/parameter&gt;
     *   &lt;parameter name="intercept"&gt;&lt;bool&gt;true&lt;/bool&gt;&lt;/parameter&gt;
     *   &lt;parameter name="inputs"&gt;&lt;list&gt;&lt;string&gt;a&lt;/string&gt;&lt;string&gt;b&lt;/string&gt;&lt;/list&gt;&lt;/parameter&gt;
     *   &lt;parameter name="options"&gt;&lt;struct&gt;&lt;parameter name="x"&gt;...&lt;/parameter&gt;&lt;/struct&gt;&lt;/parameter&gt;
     * &lt;/parameters&gt;
     * </pre>
     *
     * A parameter without a value element has a null value.
     */
    public void read(XMLStreamReader reader) throws XMLStreamException {
        for (Parameter p : readParameters(reader)) {
            setParameter(p);
        }
    }

    /**
     * The parameter elements inside the current element; ends on its end element.
     */
    private static List<Parameter> readParameters(XMLStreamReader reader) throws XMLStreamException {
        List<Parameter> result = new ArrayList<Parameter>();
        while (nextTag(reader) == XMLStreamConstants.START_ELEMENT) {
            if (!"parameter".equals(reader.getLocalName())) {
                throw new XMLStreamException("Expected <parameter>, found <" + reader.getLocalName() + ">",
                        reader.getLocation());
            }
            String name = reader.getAttributeValue(null, "name");
            if (name == null) {
                throw new XMLStreamException("<parameter> without a name", reader.getLocation());
            }
            ParamValue value = null;
            if (nextTag(reader) == XMLStreamConstants.START_ELEMENT) {
                value = readValue(reader);
                if (nextTag(reader) != XMLStreamConstants.END_ELEMENT) {
                    throw new XMLStreamException("Parameter " + name + " has more than one value",
                            reader.getLocation());
                }
            }
            result.add(new Parameter(name, value));
        }
        return result;
    }

    /**
     * The value element the reader is on; ends on its end element.
     */
    private static ParamValue readValue(XMLStreamReader reader) throws XMLStreamException {
        String kind = reader.getLocalName();
        if ("list".equals(kind)) {
            List<ParamValue> values = new ArrayList<ParamValue>();
            while (nextTag(reader) == XMLStreamConstants.START_ELEMENT) {
                values.add(readValue(reader));
            }
            return new ListParamValue(values);
        }
        if ("struct".equals(kind)) {
            return new StructParamValue(readParameters(reader));
        }
        String text = reader.getElementText().trim();
        try {
            if ("string".equals(kind)) {
                return new StringParamValue(text);
            }
            if ("int".equals(kind)) {
                return new IntParamValue(Long.parseLong(text));
            }
            if ("real".equals(kind)) {
                return new RealParamValue(Double.parseDouble(text));
            }
        } catch (NumberFormatException e) {
            throw new XMLStreamException("Bad " + kind + " value: " + text, reader.getLocation());
        }
        if ("bool".equals(kind)) {
            if (!"true".equalsIgnoreCase(text) && !"false".equalsIgnoreCase(text)) {
                throw new XMLStreamException("Bad bool value: " + text, reader.getLocation());
            }
            return new BoolParamValue(Boolean.parseBoolean(text));
        }
        throw new XMLStreamException("Unknown value element <" + kind + ">", reader.getLocation());
    }

    /**
     * Moves to the next start or end element, skipping text, comments and processing
     * instructions.
     */
    private static int nextTag(XMLStreamReader reader) throws XMLStreamException {
        while (reader.hasNext()) {
            int event = reader.next();
            if (event == XMLStreamConstants.START_ELEMENT || event == XMLStreamConstants.END_ELEMENT) {
                return event;
            }
        }
        throw new XMLStreamException("Unexpected end of the parameters document");
    }
}

/*
 * Round-trips a set of build parameters through StatXML. StatXMLHelper writes them into an
 * in-memory document under a StatXML root. XmlUtils.extractElements then walks the Parameter
 * elements and hands each one to StatXMLHelper.readParameterElement. The test compares the result
 * with the original by string form, and checks where the reader is left afterwards.
 */
package com.qualara.ac.acxml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.xml.XmlUtils;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.junit.jupiter.api.Test;

/**
 * Build settings written into a StatXML must read back as the same parameters: the TCM and HTCM
 * jobs rebuild their parameters from the StatXML of an earlier build.
 */
class StatXMLHelperTest {

    @Test
    void buildSettingsReadBackAsWritten() throws Exception {
        // "a<b&c" holds characters XML must escape. The list mixes a string and an int, and the
        // struct nests a boolean, so escaping and nested values are both covered.
        Parameters params = new Parameters(Parameter.makeStringParam("target", "a<b&c"),
                Parameter.makeIntParam("maxLag", 3), Parameter.makeRealParam("tol", 1e-6),
                new Parameter("inputs", new ListParamValue(new StringParamValue("x"), new IntParamValue(2))),
                new Parameter("opt", new StructParamValue(Parameter.makeBoolParam("on", true))));

        StringWriter sw = new StringWriter();
        XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(sw);
        // The reader below looks for a BuildSettings element under this root.
        w.writeStartElement("StatXML");
        StatXMLHelper.writeBuildSettingsElement(w, params);
        w.writeEndElement();
        // The document must be complete before sw is read below.
        w.close();

        XMLStreamReader r = XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(sw.toString()));
        // Each Parameter element inside BuildSettings is passed to the builder, which turns it
        // back into a Parameter.
        List<Parameter> read = XmlUtils.extractElements(r, "BuildSettings", "Parameter",
                new XmlUtils.ElementBuilder<Parameter>() {
                    @Override
                    public Parameter build(XMLStreamReader xmlReader) throws XMLStreamException {
                        return StatXMLHelper.readParameterElement(xmlReader);
                    }
                });

        // The check passes only if the text forms of all names, values and their order match.
        assertEquals(params.toString(), new Parameters(read).toString());
        // Extraction leaves the reader on a BuildSettings event rather than moving past it.
        assertEquals("BuildSettings", r.getLocalName());
    }
}

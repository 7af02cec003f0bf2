/*
 * Checks what the public stats-JSON generator writes for a model type and an output setting. The
 * input helper parses the example PMML and StatXML documents, extracts a Notification from the
 * StatXML, and pushes all three into one InputContainer before wrapping it with the model type and
 * setting. The tests then check several things: the whole JSON, with a warnings string for outputs
 * that cannot be made; single outputs fetched by name; the factory's null for unsupported types or
 * non-JSON settings; and outputs read from an SPV converter instead of the XML documents.
 */
package com.qualara.ac.output;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.json.java.JSONObject;
import com.qualara.ac.output.base.InputContainer;
import com.qualara.ac.output.common.ModelType;
import com.qualara.ac.output.common.Notification;
import com.qualara.ac.output.publicapi.GeneratorFactory;
import com.qualara.ac.output.publicapi.StatsJsonGenerator;
import com.qualara.ac.output.publicapi.StatsJsonGeneratorInput;
import com.qualara.ac.output.xmldata.pmml.PMML;
import com.qualara.ac.output.xmldata.statxml.StatXML;
import com.qualara.ac.outputcommon.data.ContainerType;
import com.qualara.ac.outputcommon.util.SPVConverter;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

/**
 * The public API: the generator the factory picks for a model type writes the outputs requested.
 */
class StatsJsonGeneratorTest {

    /**
     * The StatXML is parsed once and the same object feeds both Notification.Extract and the
     * container, so the notification describes exactly the document pushed. Both files are looked
     * up as examples/output/<model>.statxml and .pmml.
     */
    static StatsJsonGeneratorInput input(ModelType type, String model, String setting) throws Exception {
        InputContainer container = new InputContainer();
        StatXML statXml = XmlReadingTest.read(text("examples/output/" + model + ".statxml"), StatXML.class);
        Notification notification = new Notification();
        notification.Extract(statXml);
        container.push(ContainerType.PMML, XmlReadingTest.read(text("examples/output/" + model + ".pmml"), PMML.class));
        container.push(ContainerType.STATXML, statXml);
        container.push(ContainerType.NOTIFICATION, notification);
        StatsJsonGeneratorInput input = new StatsJsonGeneratorInput();
        input.setModelType(type);
        input.setInputContainer(container);
        input.setOutputSetting(setting);
        return input;
    }

    /**
     * Reads the whole file and decodes it as UTF-8; a relative path resolves against the working
     * directory, so these tests depend on where they are started.
     */
    static String text(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    @Test
    void singleOutputAndUnknownOutputOfAGleModel() throws Exception {
        // The setting asks for one output that has a generator class and one that does not, and
        // asks for German labels.
        StatsJsonGenerator generator = new StatsJsonGenerator(input(ModelType.GLE, "gle",
                "{\"artifacts\":[{\"name\":\"table.ModelInformations\"},{\"name\":\"table.ParameterEstimates\"}],\"locale\":\"de\"}"));
        assertTrue(generator.isValid());
        JSONObject whole = JSONObject.parse(generator.getStatsJson());
        // an output without a generator class is left out with a warning, the others are written
        assertTrue(((String) whole.get("warnings")).contains("ParameterEstimates"), (String) whole.get("warnings"));
        JSONObject table = (JSONObject) ((JSONObject) whole.get("gle")).get("table");
        assertFalse(table.containsKey("ParameterEstimates"));
        assertTrue(table.containsKey("ModelInformations"));
        // RecordsSummary is not among the setting's artifacts, yet asking for it by name still
        // produces it, so a single-output call is not limited to the requested list.
        JSONObject single = JSONObject.parse(generator.getStatsJson("table.RecordsSummary"));
        assertEquals("pivotTable", ((JSONObject) single.get("RecordsSummary")).get("type"));
        // An unknown output name gives an empty string, not null and not an exception.
        assertEquals("", generator.getStatsJson("table.NoSuchOutput"));
    }

    @Test
    void modelTypesWithoutAGeneratorAreNotSupported() throws Exception {
        // the factory names a class no file holds for trees, and none at all for GSAR
        assertNull(GeneratorFactory.createStatJsonGenerator(input(ModelType.TREE, "svm", "{\"artifacts\":[]}")));
        assertNull(GeneratorFactory.createStatJsonGenerator(input(ModelType.GSAR, "svm", "{\"artifacts\":[]}")));
        // Building the generator directly for a tree model does not throw; it reports itself
        // invalid instead.
        assertFalse(new StatsJsonGenerator(input(ModelType.TREE, "svm", "{\"artifacts\":[]}")).isValid());
        // a setting that is not JSON is refused when the generator is made
        assertNull(GeneratorFactory.createStatJsonGenerator(input(ModelType.SVM, "svm", "{artifacts")));
    }

    /**
     * STP's outputs read the model's output document (SPV) the caller hands in: a table as it is,
     * a chart with its localized title; an item whose class no file holds gives a warning.
     */
    @Test
    void stpOutputsComeFromTheOutputDocumentHandedIn() throws Exception {
        InputContainer container = new InputContainer();
        // The SPV keys are AUTOREGRESSIVE_COEFFICIENTS and DistanceCovarianceCurve, not the output
        // names asked for below, so each STP output must map its own name to one of these keys.
        container.push(ContainerType.SPV, new SPVConverter(JSONObject.parse("{\"tables\":{\"AUTOREGRESSIVE_COEFFICIENTS\":"
                + "{\"rows\":[[1,0.486]]}},\"charts\":{\"DistanceCovarianceCurve\":{\"Distance\":[0,1],\"Covariance\":[2,0.74]}}}")));
        StatsJsonGeneratorInput input = new StatsJsonGeneratorInput();
        input.setModelType(ModelType.STP);
        input.setInputContainer(container);
        input.setOutputSetting("{\"artifacts\":[{\"name\":\"table.ModelSpecifications_spv\"}],\"locale\":\"en\"}");
        StatsJsonGenerator generator = new StatsJsonGenerator(input);
        // The table comes back with the same rows it was given, serialized unchanged.
        assertEquals("{\"rows\":[[1,0.486]]}", generator.getStatsJSONObject("table.AutoregressiveCoefficients_spv", 0).toString());
        JSONObject chart = generator.getStatsJSONObject("chart.ParametricSpatialCovarianceModel_spv", 0);
        assertEquals("Parametric Spatial Covariance Model", chart.get("title"));
        // yValues is the Covariance series [2,0.74], taken from the chart entry in the SPV.
        assertEquals("[2,0.74]", chart.get("yValues").toString());
        // The output named in the setting yields null here, because no class exists for it; the
        // same name then turns up in the warnings of the whole JSON.
        assertNull(generator.getStatsJSONObject("table.ModelSpecifications_spv", 0));
        JSONObject whole = JSONObject.parse(generator.getStatsJson());
        assertTrue(((String) whole.get("warnings")).contains("ModelSpecifications_spv"), (String) whole.get("warnings"));
    }
}

package com.qualara.ac.output;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.qualara.ac.descriptives.JobRun;
import com.qualara.ac.tree.TreeJobs;
import com.qualara.utilities.i18n.LocException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The output component (output/statsJson_) run from the start on the example GLE and SVM models:
 * the stats JSON carries the fit statistics and importances the models were given.
 */
class ModelOutputJobTest {

    static JSONObject statsJson(File dir, String model) throws Exception {
        File out = JobRun.run(dir, "output", "statsJson_", JobRun.example("output/" + model + ".json"),
                "--container", "examples/output/" + model + ".pmml", "--container", "examples/output/" + model + ".statxml");
        return JSONObject.parse(JobRun.entry(new File(out, "statsJson.zip"), "statJson.json"));
    }

    static JSONArray rows(JSONObject model, String section, String item) {
        return (JSONArray) ((JSONObject) ((JSONObject) ((JSONObject) model.get(section)).get(item)).get("table")).get("rows");
    }

    static Object cell(JSONArray rows, String label) {
        for (Object row : rows) {
            if (label.equals(((JSONObject) row).get("label")))
                return ((JSONArray) ((JSONObject) row).get("cells")).get(0);
        }
        throw new AssertionError("no row " + label);
    }

    @Test
    void gleModelGivesItsFitStatisticsAndRecordCounts(@TempDir Path dir) throws Exception {
        JSONObject gle = (JSONObject) statsJson(dir.toFile(), "gle").get("gle");
        JSONArray info = rows((JSONObject) gle, "table", "ModelInformations");
        // the statistics of gle.statxml, three decimals
        assertEquals(-11.978, ((Number) cell(info, "Log Likelihood")).doubleValue(), 1e-9);
        assertEquals(31.956, ((Number) cell(info, "Akaike Information Criterion (AIC)")).doubleValue(), 1e-9);
        assertEquals(35.517, ((Number) cell(info, "Bayesian Information Criterion (BIC)")).doubleValue(), 1e-9);
        assertEquals("Linear Regression", cell(info, "Model Type"));
        assertEquals("Sales", cell(info, "Target Field"));
        // 18 of 20 records used
        JSONArray summary = rows((JSONObject) gle, "table", "RecordsSummary");
        assertEquals(90.0, ((Number) ((JSONArray) ((JSONObject) summary.get(0)).get("cells")).get(1)).doubleValue(), 1e-9);
        JSONObject chart = (JSONObject) ((JSONObject) ((JSONObject) ((JSONObject) gle.get("chart")).get("PredictorImportance")).get("visualization"));
        assertEquals("advertising", ((JSONArray) chart.get("predictors")).get(0));
        assertEquals(0.892075, ((Number) ((JSONArray) chart.get("importances")).get(0)).doubleValue(), 1e-9);
    }

    @Test
    void svmModelGivesItsSettingsAndAccuracy(@TempDir Path dir) throws Exception {
        JSONObject svm = (JSONObject) statsJson(dir.toFile(), "svm").get("svm");
        JSONArray info = rows(svm, "table", "ModelInformation");
        assertEquals(0.5, ((Number) cell(info, "Lambda (regularization)")).doubleValue(), 1e-9);
        assertEquals(86.0, ((Number) cell(info, "Classification Accuracy")).doubleValue(), 1e-9);
        assertEquals(3L, ((Number) cell(info, "Number of Predictors in Final Model")).longValue());
        JSONObject chart = (JSONObject) ((JSONObject) ((JSONObject) svm.get("chart")).get("PredictorImportance")).get("visualization");
        assertEquals("[\"complaints\",\"tenure\",\"usage\"]", ((JSONArray) chart.get("predictors")).serialize());
    }

    /**
     * The models the GLE and SVM builds write: their build settings (typed elements) and fit
     * statistics reach the tables; no importance is computed for them, so the chart has none.
     */
    @Test
    void modelsTheProgramWroteGiveTheirSettingsAndFitStatistics(@TempDir Path dir) throws Exception {
        File gleModel = TreeJobs.run(dir.toFile(), "gle", "generalizedLinear", "generalizedLinear",
                "examples/gle/linear.csv", JobRun.example("gle/linear.json"));
        File out = JobRun.run(dir.toFile(), "output", "statsJson_", JobRun.example("output/gle.json"), "--container",
                new File(gleModel, "PMML.zip").getPath(), "--container", new File(gleModel, "StatXML.zip").getPath());
        JSONObject gle = (JSONObject) JSONObject.parse(JobRun.entry(new File(out, "statsJson.zip"), "statJson.json")).get("gle");
        JSONArray info = rows(gle, "table", "ModelInformations");
        assertEquals("Normal", cell(info, "Probability Distribution"));
        assertEquals("Forced Entry", cell(info, "Model Building Method"));
        assertEquals(-34.628, ((Number) cell(info, "Log Likelihood")).doubleValue(), 1e-9);
        assertEquals(75.255, ((Number) cell(info, "Akaike Information Criterion (AIC)")).doubleValue(), 1e-9);
        assertNull(((JSONObject) ((JSONObject) gle.get("chart")).get("PredictorImportance")).get("visualization"));

        File svmModel = TreeJobs.run(dir.toFile(), "svm", "svm", "svm", "examples/svm/svm.csv",
                JobRun.example("svm/svm.json"), "--datamodel", "examples/svm/svm.xml");
        out = JobRun.run(dir.toFile(), "output", "statsJson_", JobRun.example("output/svm.json"), "--container",
                new File(svmModel, "PMML.zip").getPath(), "--container", new File(svmModel, "StatXML.zip").getPath());
        JSONObject svm = (JSONObject) JSONObject.parse(JobRun.entry(new File(out, "statsJson.zip"), "statJson.json")).get("svm");
        info = rows(svm, "table", "ModelInformation");
        assertEquals(0.1, ((Number) cell(info, "Lambda (regularization)")).doubleValue(), 1e-9);
        assertEquals(2L, ((Number) cell(info, "Number of Predictors Input")).longValue());
        assertEquals(100.0, ((Number) cell(info, "Classification Accuracy")).doubleValue(), 1e-9);
        assertEquals(80L, ((Number) cell(rows(svm, "table", "RecordsSummary"), "Included")).longValue());
    }

    @Test
    void modelFileThatIsNotXmlEndsTheRunWithTheMessage(@TempDir Path dir) throws Exception {
        Path bad = dir.resolve("bad.statxml");
        Files.write(bad, "<StatXML><PMMLModel></StatXML>".getBytes(StandardCharsets.UTF_8));
        LocException e = assertThrows(LocException.class, () -> JobRun.run(dir.toFile(), "output", "statsJson_",
                JobRun.example("output/gle.json"), "--container", "examples/output/gle.pmml", "--container", bad.toString()));
        assertTrue(e.getMessage().startsWith("Output bad.statxml: a model file is not valid:"), e.getMessage());
    }

    @Test
    void modelTypeWithoutGeneratorIsRefused(@TempDir Path dir) {
        assertThrows(LocException.class, () -> JobRun.run(dir.toFile(), "output", "statsJson_",
                "{\"modelType\":\"TREE\",\"artifacts\":[{\"name\":\"table.ModelInformation\"}]}",
                "--container", "examples/output/svm.pmml", "--container", "examples/output/svm.statxml"));
    }
}

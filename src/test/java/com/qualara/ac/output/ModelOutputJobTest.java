/*
 * Runs the output module's statsJson_ job through JobRun with a PMML container and a StatXML
 * container, then reads statJson.json from statsJson.zip. Model files come from the examples or
 * from GLE, SVM and scoring runs made by TreeJobs in the same temporary folder. The results are
 * walked from model type to section, item and table: rows() reaches a table's rows and cell()
 * finds one cell by its localized label. Other tests check the warnings for charts that lack data
 * and the errors for a malformed model file or a model type with no generator.
 */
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
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The output component (output/statsJson_) run from the start on the example GLE and SVM models:
 * the stats JSON carries the fit statistics, importances, confusion matrices and residual charts
 * the models were given.
 */
class ModelOutputJobTest {

    /**
     * The parameters and both containers are the example files named by the model, and the whole
     * parsed JSON is returned, keyed by the lower-case model type ("gle", "svm").
     */
    static JSONObject statsJson(File dir, String model) throws Exception {
        File out = JobRun.run(dir, "output", "statsJson_", JobRun.example("output/" + model + ".json"),
                "--container", "examples/output/" + model + ".pmml", "--container", "examples/output/" + model + ".statxml");
        return JSONObject.parse(JobRun.entry(new File(out, "statsJson.zip"), "statJson.json"));
    }

    /**
     * Follows section, item, "table", "rows"; a missing key leads to a NullPointerException, not
     * to an assertion message.
     */
    static JSONArray rows(JSONObject model, String section, String item) {
        return (JSONArray) ((JSONObject) ((JSONObject) ((JSONObject) model.get(section)).get(item)).get("table")).get("rows");
    }

    /**
     * Returns the first cell of the first row whose label matches; the labels are the localized
     * ones, such as "Log Likelihood".
     */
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
        JSONArray info = rows(gle, "table", "ModelInformations");
        // the statistics of gle.statxml, three decimals
        assertEquals(-11.978, ((Number) cell(info, "Log Likelihood")).doubleValue(), 1e-9);
        assertEquals(31.956, ((Number) cell(info, "Akaike Information Criterion (AIC)")).doubleValue(), 1e-9);
        assertEquals(35.517, ((Number) cell(info, "Bayesian Information Criterion (BIC)")).doubleValue(), 1e-9);
        assertEquals("Linear Regression", cell(info, "Model Type"));
        assertEquals("Sales", cell(info, "Target Field"));
        // 18 of 20 records used
        JSONArray summary = rows(gle, "table", "RecordsSummary");
        // Cell 1 of the first summary row is the share in percent: 18 of 20 records is 90.0.
        assertEquals(90.0, ((Number) ((JSONArray) ((JSONObject) summary.get(0)).get("cells")).get(1)).doubleValue(), 1e-9);
        JSONObject chart = (JSONObject) ((JSONObject) ((JSONObject) gle.get("chart")).get("PredictorImportance")).get("visualization");
        assertEquals("advertising", ((JSONArray) chart.get("predictors")).get(0));
        assertEquals(0.892075, ((Number) ((JSONArray) chart.get("importances")).get(0)).doubleValue(), 1e-9);
    }

    @Test
    void svmModelGivesItsSettingsAndAccuracy(@TempDir Path dir) throws Exception {
        JSONObject svm = (JSONObject) statsJson(dir.toFile(), "svm").get("svm");
        JSONArray info = rows(svm, "table", "ModelInformation");
        assertEquals(0.5, ((Number) cell(info, "Lambda (regularization)")).doubleValue(), 1e-9);
        // The accuracy is a percentage: 86.0, not 0.86.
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
        // The GLE build writes PMML.zip and StatXML.zip into the folder returned here, and those
        // are passed as containers to the output run.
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
        // The chart item is present, but its visualization is null because the build computes no
        // importances.
        assertNull(((JSONObject) ((JSONObject) gle.get("chart")).get("PredictorImportance")).get("visualization"));

        // The SVM build is given the example data model through the --datamodel option.
        File svmModel = TreeJobs.run(dir.toFile(), "svm", "svm", "svm", "examples/svm/svm.csv",
                JobRun.example("svm/svm.json"), "--datamodel", "examples/svm/svm.xml");
        out = JobRun.run(dir.toFile(), "output", "statsJson_", JobRun.example("output/svm.json"), "--container",
                new File(svmModel, "PMML.zip").getPath(), "--container", new File(svmModel, "StatXML.zip").getPath());
        JSONObject svm = (JSONObject) JSONObject.parse(JobRun.entry(new File(out, "statsJson.zip"), "statJson.json")).get("svm");
        info = rows(svm, "table", "ModelInformation");
        assertEquals(0.1, ((Number) cell(info, "Lambda (regularization)")).doubleValue(), 1e-9);
        assertEquals(2L, ((Number) cell(info, "Number of Predictors Input")).longValue());
        assertEquals(100.0, ((Number) cell(info, "Classification Accuracy")).doubleValue(), 1e-9);
        // All 80 records of svm.csv are counted as included.
        assertEquals(80L, ((Number) cell(rows(svm, "table", "RecordsSummary"), "Included")).longValue());
    }

    /**
     * An SVM that misclassifies some of its 60 training records: its confusion matrix holds the
     * counts that scoring the training data with its PMML gives, with each row's, each column's
     * and the overall share correct.
     */
    @Test
    void svmConfusionMatrixCountsWhatItsPmmlScores(@TempDir Path dir) throws Exception {
        // The data has 60 rows. Odd ids are "yes" with mu = 1 and even ids are "no" with mu = -1;
        // x1 has spread 1.2 around mu and x2 spread 1 around mu/2. The seed 7 makes the data, and
        // so the counts, repeatable.
        StringBuilder csv = new StringBuilder("id,x1,x2,buy\n");
        Random random = new Random(7);
        for (int i = 0; i < 60; i++) {
            double mu = i % 2 == 1 ? 1 : -1;
            csv.append(i + 1).append(',').append(mu + 1.2 * random.nextGaussian()).append(',')
                    .append(mu / 2 + random.nextGaussian()).append(i % 2 == 1 ? ",yes\n" : ",no\n");
        }
        Path data = Files.write(dir.resolve("buy.csv"), csv.toString().getBytes(StandardCharsets.UTF_8));
        Path model = Files.write(dir.resolve("buy.xml"), ("<DataModel><Fields><Field name=\"id\" storage=\"integer\" "
                + "measure=\"continuous\"/><Field name=\"x1\" storage=\"real\" measure=\"continuous\"/><Field name=\"x2\" "
                + "storage=\"real\" measure=\"continuous\"/><Field name=\"buy\" storage=\"string\" measure=\"nominal\">"
                + "<Values><Value value=\"no\"/><Value value=\"yes\"/></Values></Field></Fields></DataModel>")
                .getBytes(StandardCharsets.UTF_8));
        File svm = TreeJobs.run(dir.toFile(), "svm", "svm", "svm", data.toString(),
                "{\"inputFieldList\": [\"x1\", \"x2\"], \"targetField\": \"buy\"}", "--datamodel", model.toString());
        // Scoring with the input data written out gives rows of id, x1, x2, buy and the
        // prediction, so f[3] is the actual value and f[4] is the predicted one.
        File scored = TreeJobs.run(dir.toFile(), "scored", "scoring", "scoring", data.toString(),
                "{\"isPrediction\": true, \"isOutputInputData\": true}", "--container", new File(svm, "PMML.zip").getPath());
        double[][] counts = new double[2][2];
        // subList(1, 61) skips the header and takes the 60 records.
        for (String row : TreeJobs.lines(new File(scored, "ScoringOutput.csv")).subList(1, 61)) {
            String[] f = row.split(",");
            // The counts are indexed [actual][predicted]: a "yes" record predicted "no" adds to
            // counts[1][0].
            counts[f[3].equals("yes") ? 1 : 0][f[4].equals("yes") ? 1 : 0]++;
        }
        // With no errors every share would be 1, and the checks below could not tell rows from
        // columns.
        assertTrue(counts[0][1] + counts[1][0] > 0, "no record misclassified");
        File out = JobRun.run(dir.toFile(), "output", "statsJson_", "{\"modelType\":\"SVM\",\"artifacts\":"
                + "[{\"name\":\"table.ConfusionMatrix\"}]}", "--container", new File(svm, "PMML.zip").getPath(),
                "--container", new File(svm, "StatXML.zip").getPath());
        JSONObject table = (JSONObject) ((JSONObject) ((JSONObject) ((JSONObject) JSONObject.parse(JobRun.entry(
                new File(out, "statsJson.zip"), "statJson.json")).get("svm")).get("table")).get("ConfusionMatrix")).get("table");
        assertEquals("[\"no\",\"yes\",\"Proportion Correct\"]", ((JSONArray) table.get("columns")).serialize());
        JSONArray rows = (JSONArray) table.get("rows");
        for (int i = 0; i < 2; i++) {
            JSONArray cells = (JSONArray) ((JSONObject) rows.get(i)).get("cells");
            assertEquals(counts[i][0], ((Number) cells.get(0)).doubleValue(), 0);
            assertEquals(counts[i][1], ((Number) cells.get(1)).doubleValue(), 0);
            // A row's share correct is its diagonal count over the row's total; for example, 27 of
            // 30 gives 0.9.
            assertEquals(counts[i][i] / (counts[i][0] + counts[i][1]), ((Number) cells.get(2)).doubleValue(), 1e-12);
        }
        JSONArray shares = (JSONArray) ((JSONObject) rows.get(2)).get("cells");
        // The third row holds the column shares: cell 1 is the correct "yes" predictions over
        // every "yes" prediction.
        assertEquals(counts[1][1] / (counts[0][1] + counts[1][1]), ((Number) shares.get(1)).doubleValue(), 1e-12);
        // The overall share is the diagonal sum over all 60 records.
        assertEquals((counts[0][0] + counts[1][1]) / 60, ((Number) shares.get(2)).doubleValue(), 1e-12);
    }

    /**
     * The residual charts of a GLE model from the StatXML data groups their code reads (written by
     * hand: the GLE build writes none), every value in the chart; without the data groups, as the
     * example and the program's models are, each is left out with a warning naming what is missing.
     */
    @Test
    void gleResidualChartsHoldTheirDataOrNameItWhenMissing(@TempDir Path dir) throws Exception {
        String params = "{\"modelType\":\"GLE\",\"artifacts\":[{\"name\":\"chart.ResidualByPredicted\"},"
                + "{\"name\":\"chart.ResidualsByPredictedJS\"},{\"name\":\"chart.ResidualHistogramJS\"}]}";
        // The slots are the statistic name, an optional extra attribute, the array type and the
        // values.
        String coordinates = "<Coordinates feature=\"statistic\" statistic=\"%s\"%s><Array n=\"4\" type=\"%s\">%s</Array></Coordinates>";
        String residuals = "-1.5 0.25 0.75 -0.5";
        String groups = "<DataGroup description=\"residuals\"><BivariateData description=\""
                + "standardizedDevianceResidualByPredictedLinearPredictor\"><Statistic name=\"t-Statistic\" value=\"0.42\"/>"
                + String.format(coordinates, "predictedLinearPredictor", " field=\"sales\"", "real", "10.5 12 13.25 15")
                + String.format(coordinates, "standardizedDevianceResidual", "", "real", residuals)
                + "<Coordinates feature=\"frequency\"><Array n=\"4\" type=\"int\">1 2 1 1</Array></Coordinates>"
                + "</BivariateData><MultivariateData description=\"InfluentalOutliers\">"
                + String.format(coordinates, "StandardizedDevianceResidual", "", "real", residuals)
                + "</MultivariateData></DataGroup></ModelDiagnostics>";
        Path statXml = Files.write(dir.resolve("residuals.statxml"), StatsJsonGeneratorTest.text("examples/output/gle.statxml")
                .replace("</ModelDiagnostics>", groups).getBytes(StandardCharsets.UTF_8));
        File out = JobRun.run(dir.toFile(), "output", "statsJson_", params, "--container", "examples/output/gle.pmml",
                "--container", statXml.toString());
        JSONObject charts = (JSONObject) ((JSONObject) JSONObject.parse(JobRun.entry(
                new File(out, "statsJson.zip"), "statJson.json")).get("gle")).get("chart");
        JSONObject scatter = (JSONObject) ((JSONObject) charts.get("ResidualByPredicted")).get("visualization");
        assertEquals("[10.5,12.0,13.25,15.0]", ((JSONArray) scatter.get("predictedValues")).serialize());
        assertEquals("[-1.5,0.25,0.75,-0.5]", ((JSONArray) scatter.get("residuals")).serialize());
        assertEquals("[1,2,1,1]", ((JSONArray) scatter.get("frequencies")).serialize());
        assertEquals(0.42, ((Number) scatter.get("tStatistic")).doubleValue(), 0);
        // Only a t-Statistic is given, so pValue is absent.
        assertNull(scatter.get("pValue"));
        JSONObject js = (JSONObject) ((JSONObject) charts.get("ResidualsByPredictedJS")).get("visualizationJS");
        assertEquals("sales", js.get("field"));
        assertEquals("[-1.5,0.25,0.75,-0.5]", ((JSONArray) js.get("residuals")).serialize());
        JSONObject histogram = (JSONObject) ((JSONObject) charts.get("ResidualHistogramJS")).get("visualizationJS");
        assertEquals("Residual Histogram", histogram.get("title"));
        assertEquals("[-1.5,0.25,0.75,-0.5]", ((JSONArray) histogram.get("values")).serialize());

        // The same request is made with the example as it is, which has no data groups.
        out = JobRun.run(dir.toFile(), "output", "statsJson_", params, "--container", "examples/output/gle.pmml",
                "--container", "examples/output/gle.statxml");
        JSONObject json = JSONObject.parse(JobRun.entry(new File(out, "statsJson.zip"), "statJson.json"));
        // All three charts are left out, which leaves the chart object empty.
        assertEquals("{}", ((JSONObject) ((JSONObject) json.get("gle")).get("chart")).serialize());
        // There is one warning per chart, in the order they were requested, joined by newlines;
        // each names the data group it lacks.
        assertEquals("Output chart.ResidualByPredicted: the model lacks an element: StatXML ModelDiagnostics/DataGroup with "
                + "BivariateData standardizedDevianceResidualByPredictedLinearPredictor\n"
                + "Output chart.ResidualsByPredictedJS: the model lacks an element: StatXML ModelDiagnostics/DataGroup with "
                + "BivariateData standardizedDevianceResidualByPredictedLinearPredictor\n"
                + "Output chart.ResidualHistogramJS: the model lacks an element: StatXML ModelDiagnostics/DataGroup with "
                + "MultivariateData InfluentalOutliers", json.get("warnings"));
    }

    @Test
    void modelFileThatIsNotXmlEndsTheRunWithTheMessage(@TempDir Path dir) throws Exception {
        Path bad = dir.resolve("bad.statxml");
        // The unclosed PMMLModel element makes the document malformed XML.
        Files.write(bad, "<StatXML><PMMLModel></StatXML>".getBytes(StandardCharsets.UTF_8));
        LocException e = assertThrows(LocException.class, () -> JobRun.run(dir.toFile(), "output", "statsJson_",
                JobRun.example("output/gle.json"), "--container", "examples/output/gle.pmml", "--container", bad.toString()));
        // The message starts with the file's name, then the localized text.
        assertTrue(e.getMessage().startsWith("Output bad.statxml: a model file is not valid:"), e.getMessage());
    }

    @Test
    void modelTypeWithoutGeneratorIsRefused(@TempDir Path dir) {
        // TREE has no generator, so the run ends with a LocException.
        assertThrows(LocException.class, () -> JobRun.run(dir.toFile(), "output", "statsJson_",
                "{\"modelType\":\"TREE\",\"artifacts\":[{\"name\":\"table.ModelInformation\"}]}",
                "--container", "examples/output/svm.pmml", "--container", "examples/output/svm.statxml"));
    }
}

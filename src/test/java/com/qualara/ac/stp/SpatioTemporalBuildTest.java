/*
 * Builds STP and PPM models from the example training data through DirectorRunnerMain, then opens
 * the zip containers the builds write and checks what is inside them. The coefficients must be
 * near the planted ones, the first training instance must hold the residual recomputed from its
 * own x and y, and the StatXML statistics must agree with the PMML estimates. A build must run
 * before scoring, because its PMML.zip is passed as the container of both the model's own score
 * director and scoring/scoring, whose outputs must match. entry reads one zip entry as text,
 * attribute pulls a numeric attribute out of XML with a regular expression, and firstRow and lines
 * read CSV text.
 */
package com.qualara.ac.stp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ac.output.stp.output.AutoregressiveCoefficients;
import com.qualara.ac.output.stp.output.MeanStructureModelCoefficients;
import com.qualara.ac.output.xmldata.statxml.PMMLModel;
import com.qualara.ac.output.xmldata.statxml.StatXML;
import com.qualara.ac.output.xmldata.statxml.common.ModelTestStats;
import com.qualara.ac.output.xmldata.statxml.common.ParameterStats;
import com.qualara.ac.output.xmlhelper.ParserFactory;
import com.qualara.ac.outputdeprecated.common.DataModel;
import com.qualara.ac.outputdeprecated.common.ParametersType;
import com.qualara.ac.outputdeprecated.common.ProcessStatus;
import com.qualara.analyticframework.directorrunner.DirectorRunnerMain;
import com.qualara.utilities.i18n.LocException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.math3.distribution.FDistribution;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * STP and PPM built from the start on examples/stp-train.csv and examples/ppm-train.csv (9
 * locations on a 3 x 3 grid, times 1..40; target 10 + 2x, and for PPM log(count/area) 0.5 + 0.2x,
 * plus AR(1) residuals with alpha 0.5 whose innovations are correlated as exp(-distance)), then
 * scored by their own score directors and by scoring/scoring from the container they wrote.
 */
class SpatioTemporalBuildTest {
    /**
     * A fresh directory for each test holds every output and written input.
     */
    @TempDir
    File dir;

    private File run(String module, String id, String data, String params, String... more) throws IOException {
        // Named from module, id and data file name, for example "stpstp-stp-train.csv", so a build
        // and the scorings of future.csv each get their own folder.
        File out = new File(dir, module + id + "-" + new File(data).getName());
        String[] args = new String[] { module, id, "--data", data, "--params", params, "--out", out.getPath() };
        // When a container is given, --container goes before --out. Only the first extra argument
        // is used.
        if (more.length > 0) {
            args = new String[] { module, id, "--data", data, "--params", params, "--container", more[0], "--out",
                    out.getPath() };
        }
        DirectorRunnerMain.run(args, new PrintStream(new ByteArrayOutputStream()));
        return out;
    }

    private File write(String name, String text) throws IOException {
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /**
     * Entries are scanned in zip order, and the first whose name matches exactly is read whole as
     * UTF-8. A missing entry ends in an IOException naming the entry and the zip.
     */
    private static String entry(File zip, String name) throws IOException {
        try (InputStream in = Files.newInputStream(zip.toPath()); ZipInputStream zis = new ZipInputStream(in)) {
            for (ZipEntry e = zis.getNextEntry(); e != null; e = zis.getNextEntry()) {
                if (e.getName().equals(name)) {
                    return new String(zis.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        throw new IOException("no " + name + " in " + zip);
    }

    private static double attribute(String xml, String element, String name, int occurrence) {
        // The attribute must appear inside the same start tag, since [^>]* stops at the tag's end.
        // The \b keeps a longer attribute name ending in the same letters from matching.
        Matcher m = Pattern.compile("<" + element + "[^>]*\\b" + name + "=\"([^\"]+)\"").matcher(xml);
        // find runs occurrence + 1 times, so occurrence 0 is the first match. If there are fewer
        // matches, group throws IllegalStateException.
        for (int i = 0; i <= occurrence; i++) {
            m.find();
        }
        return Double.parseDouble(m.group(1));
    }

    /** The value of the given column in the first data row of a CSV text. */
    private static double firstRow(String csv, int column) {
        return Double.parseDouble(csv.split("\n")[1].split(",")[column]);
    }

    private static List<String> lines(File f) throws IOException {
        return Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
    }

    @Test
    void stpRecoversThePlantedModelAndBothScorersForecastAlike() throws IOException {
        // The container written by the build is kept for both scorings below.
        File model = new File(run("stp", "stp", "examples/stp-train.csv", "examples/stp-train.json"), "PMML.zip");
        String xml = entry(model, "STPXML.xml");
        // beta occurrence 0 is the intercept and occurrence 1 the slope of x; alpha is the AR(1)
        // coefficient.
        double b0 = attribute(xml, "PCell", "beta", 0);
        double b1 = attribute(xml, "PCell", "beta", 1);
        double alpha = attribute(xml, "PCell", "alpha", 0);
        assertEquals(10, b0, 0.8);
        assertEquals(2, b1, 0.05);
        assertEquals(0.5, alpha, 0.08);
        // the first training instance is location (0,0) at the last time, 40: x 2.7959, y 16.9667
        String inst = entry(model, "TrainingInstances.csv");
        assertEquals("u,v,$_,x,Z", inst.split("\n")[0]);
        // The residual is the training target minus the fitted mean, using the x and y of location
        // (0,0) at time 40 given above.
        double residual = 16.9667 - (b0 + b1 * 2.7959);
        // Field 4 is Z in the header "u,v,$_,x,Z".
        assertEquals(residual, firstRow(inst, 4), 1e-9);
        // the empirical spatial covariance of the innovations is near the planted 2 exp(-h)
        String cov = entry(model, "SpatialCovarianceMatrix.csv");
        assertEquals(2.0, Double.parseDouble(cov.split("\n")[1]), 0.8);

        // Two future times at the training location (0,0), both with x = 2.
        File data = write("future.csv", "t,u,v,x\n41,0,0,2\n42,0,0,2\n");
        List<String> own = lines(new File(run("stp", "score", data.getPath(), write("p.json", "{}").getPath(),
                model.getPath()), "ScoringOutput.csv"));
        List<String> scoring = lines(new File(run("scoring", "scoring", data.getPath(), "examples/scoring.json",
                model.getPath()), "ScoringOutput.csv"));
        // Both scorers must give identical output lines, header included.
        assertEquals(scoring, own);
        // a training location goes on from its own last residual, halved (about) each step
        double forecast = Double.parseDouble(own.get(1).split(",")[4]);
        // One step past time 40, the forecast is the mean plus alpha times the last residual; at
        // the next step the residual is multiplied by alpha again. With alpha 0.5 and residual r,
        // that gives 0.5 r and then 0.25 r.
        assertEquals(b0 + b1 * 2 + alpha * residual, forecast, 1e-9);
        assertEquals(b0 + b1 * 2 + alpha * alpha * residual, Double.parseDouble(own.get(2).split(",")[4]), 1e-9);
    }

    /**
     * The StatXML of the STP build holds the statistics the controller computed, as the STP output
     * readers read them: the estimates of STPXML.xml with t = estimate / standard error, and x's
     * Type III F test (t squared, one effect of one parameter).
     */
    @Test
    void stpWritesTheCoefficientStatisticsTheOutputReadersRead() throws Exception {
        File out = run("stp", "stp", "examples/stp-train.csv", "examples/stp-train.json");
        String pmml = entry(new File(out, "PMML.zip"), "STPXML.xml");
        // StatXML.xml is parsed with the SAX parser into the StatXML object the output readers
        // use.
        StatXML statXml = ParserFactory.make().getSaxParser()
                .process(new StringReader(entry(new File(out, "StatXML.zip"), "StatXML.xml")), StatXML.class);
        Map<ParametersType, Object> params = new HashMap<ParametersType, Object>();
        params.put(ParametersType.STATXML, statXml);
        // The readers find their inputs in this map under the STATXML and DATAMODEL keys.
        params.put(ParametersType.DATAMODEL, new DataModel(statXml.getDataModel()));
        MeanStructureModelCoefficients mean = new MeanStructureModelCoefficients();
        mean.Extract(params);
        AutoregressiveCoefficients ar = new AutoregressiveCoefficients();
        ar.Extract(params);
        // Both readers must report success on this StatXML.
        assertEquals(ProcessStatus.process_status.success, mean.Status());
        assertEquals(ProcessStatus.process_status.success, ar.Status());
        PMMLModel model = statXml.getPMMLModelByID("0");
        // Parameter estimate group 0 holds the betas and group 1 holds alpha.
        List<ParameterStats> beta = model.getTrainingSummary().getParameterEstimates().get(0).getParameterStatsList();
        List<ParameterStats> alpha = model.getTrainingSummary().getParameterEstimates().get(1).getParameterStatsList();
        assertEquals(Arrays.asList("Intercept", "x"), Arrays.asList(beta.get(0).getParamLabel(), beta.get(1).getParamLabel()));
        for (int i = 0; i < 2; i++) {
            // The StatXML estimates must equal the PMML attributes exactly, so both come from the
            // same fitted values.
            assertEquals(attribute(pmml, "PCell", "beta", i), beta.get(i).getEstimate(), 0);
            assertEquals(beta.get(i).getEstimate() / beta.get(i).getStdError(), beta.get(i).getTTest(), 1e-9);
        }
        assertEquals(attribute(pmml, "PCell", "alpha", 0), alpha.get(0).getEstimate(), 0);
        assertEquals(alpha.get(0).getEstimate() / alpha.get(0).getStdError(), alpha.get(0).getTTest(), 1e-9);
        // Test 2 of the model diagnostics is x's test, as the next check confirms.
        ModelTestStats x = model.getModelDiagnostics().getModelTestStatsList().get(2);
        assertEquals("x", x.getTestID());
        // For an effect with one parameter, the F statistic is the square of its t value.
        assertEquals(beta.get(1).getTTest() * beta.get(1).getTTest(), x.getFTestFStatistic(), 1e-6);
    }

    @Test
    void ppmRecoversThePlantedLogRateAndForecastsCountsTimesTheArea() throws IOException {
        File model = new File(run("ppm", "ppm", "examples/ppm-train.csv", "examples/ppm-train.json"), "PMML.zip");
        String xml = entry(model, "PPMXML.xml");
        double b0 = attribute(xml, "PCell", "beta", 0);
        double b1 = attribute(xml, "PCell", "beta", 1);
        double alpha = attribute(xml, "PCell", "alpha", 0);
        assertEquals(0.5, b0, 0.1);
        assertEquals(0.2, b1, 0.02);
        assertEquals(0.5, alpha, 0.1);
        // location (0,0) at time 40: area 40, x 1.23, count 119
        double residual = Math.log(119 / 40.0) - (b0 + b1 * 1.23);
        assertEquals(residual, firstRow(entry(model, "TrainingInstances.csv"), 4), 1e-9);

        // One future record at the training location, with area 40 and x 2.
        File data = write("future.csv", "t,u,v,area,x\n41,0,0,40,2\n");
        List<String> own = lines(new File(run("ppm", "score", data.getPath(), write("p.json", "{}").getPath(),
                model.getPath()), "ScoringOutput.csv"));
        List<String> scoring = lines(new File(run("scoring", "scoring", data.getPath(), "examples/scoring.json",
                model.getPath()), "ScoringOutput.csv"));
        assertEquals(scoring, own);
        // Field 5 is the forecast count: the area times exp of the mean at x = 2 plus alpha times
        // the last residual.
        assertEquals(40 * Math.exp(b0 + b1 * 2 + alpha * residual), Double.parseDouble(own.get(1).split(",")[5]), 1e-7);
    }

    /**
     * PPM's StatXML holds a Type III test per effect, whether the tests run in the build or, past
     * modelEffectTestThreshold parameters, as the parallel job: the factor g (A, B, C at random,
     * no effect on the counts) gets the F test of its two estimates against their covariance.
     */
    @Test
    void ppmWritesTheTypeIIITestOfEachEffect() throws IOException {
        List<String> rows = lines(new File("examples/ppm-train.csv"));
        StringBuilder csv = new StringBuilder(rows.get(0)).append(",g\n");
        // A fixed seed makes g's random values, and so the expected F, the same on every run.
        Random random = new Random(3);
        for (String row : rows.subList(1, rows.size())) {
            csv.append(row).append(',').append("ABC".charAt(random.nextInt(3))).append('\n');
        }
        File data = write("ppmg.csv", csv.toString());
        // The data model declares g as a nominal string with the values A, B and C, so it enters
        // the model as a factor.
        File model = write("ppmg.xml", "<DataModel><Fields><Field name=\"t\" storage=\"integer\" measure=\"continuous\"/>"
                + "<Field name=\"u\" storage=\"real\" measure=\"continuous\"/><Field name=\"v\" storage=\"real\" "
                + "measure=\"continuous\"/><Field name=\"area\" storage=\"integer\" measure=\"continuous\"/><Field name=\"x\" "
                + "storage=\"real\" measure=\"continuous\"/><Field name=\"count\" storage=\"integer\" measure=\"continuous\"/>"
                + "<Field name=\"g\" storage=\"string\" measure=\"nominal\"><Values><Value value=\"A\"/><Value value=\"B\"/>"
                + "<Value value=\"C\"/></Values></Field></Fields></DataModel>");
        // The closing brace is left off here so the threshold option can be appended before it.
        String params = "{\"targetField\": \"count\", \"inputFieldList\": [\"x\", \"g\"], \"locationFieldList\": [\"u\", "
                + "\"v\"], \"areaSizeField\": \"area\", \"timeIndexField\": \"t\", \"arLag\": 1";
        List<String> tests = null;
        // The first pass uses the default threshold and the second sets it to 1, so each run takes
        // a different path to the tests.
        for (String threshold : new String[] { "", ", \"modelEffectTestThreshold\": 1" }) {
            // The folder is named from the option's length, so the two passes write to different
            // folders.
            File out = new File(dir, "ppmg" + threshold.length());
            DirectorRunnerMain.run(new String[] { "ppm", "ppm", "--data", data.getPath(), "--datamodel", model.getPath(),
                    "--params", write("ppmg.json", params + threshold + "}").getPath(), "--out", out.getPath() },
                    new PrintStream(new ByteArrayOutputStream()));
            Matcher m = Pattern.compile("<Test [^>]*>").matcher(entry(new File(out, "StatXML.zip"), "StatXML.xml"));
            List<String> found = new ArrayList<String>();
            while (m.find()) {
                found.add(m.group());
            }
            // Four tests: Corrected Model first, x third and g fourth.
            assertEquals(4, found.size());
            assertTrue(found.get(0).startsWith("<Test effect=\"Corrected Model\""), found.get(0));
            assertTrue(found.get(2).startsWith("<Test effect=\"x\""), found.get(2));
            // The second pass's test tags must equal the first's, character for character.
            if (tests != null) {
                assertEquals(tests, found);
            }
            tests = found;
            // (b' V^-1 b) / 2 of g's two estimates (parameters 2 and 3: A and B against C), V from
            // the lower triangle of the estimates' covariance matrix, on the coefficients' df
            String[] v = entry(new File(out, "PMML.zip"), "BetaCovarianceMatrix.csv").trim().split("\n");
            double v22 = Double.parseDouble(v[6]), v32 = Double.parseDouble(v[9]), v33 = Double.parseDouble(v[10]);
            String stats = entry(new File(out, "StatXML.zip"), "StatXML.xml");
            double b2 = attribute(stats, "Coefficient", "estimate", 2), b3 = attribute(stats, "Coefficient", "estimate", 3);
            // This is the 2 x 2 inverse of V written out, [[v33, -v32], [-v32, v22]] / (v22 v33 -
            // v32^2), applied as b' V^-1 b and divided by g's 2 degrees of freedom.
            double f = (b2 * b2 * v33 - 2 * b2 * b3 * v32 + b3 * b3 * v22) / (v22 * v33 - v32 * v32) / 2;
            // The denominator degrees of freedom are taken from the first coefficient's df.
            double df2 = attribute(stats, "Coefficient", "df", 0);
            assertEquals(f, attribute(found.get(3), "Test", "F", 0), 1e-9);
            assertEquals(2, attribute(found.get(3), "Test", "df", 0));
            assertEquals(df2, attribute(found.get(3), "Test", "df2", 0));
            // sig is the upper tail probability of F on 2 and df2 degrees of freedom.
            assertEquals(1 - new FDistribution(2, df2).cumulativeProbability(f), attribute(found.get(3), "Test", "sig", 0), 1e-9);
        }
    }

    @Test
    void aLocationFieldTheDataLacksIsRefused() throws IOException {
        // u is in the data but w is not.
        File params = write("bad.json",
                "{\"targetField\": \"y\", \"inputFieldList\": [\"x\"], \"locationFieldList\": [\"u\", \"w\"], \"timeIndexField\": \"t\"}");
        LocException e = assertThrows(LocException.class,
                () -> run("stp", "stp", "examples/stp-train.csv", params.getPath()));
        // The whole message is matched exactly.
        assertEquals("The field w is not in the data model.", e.getMessage());
    }
}

/*
 * Runs the generalized linear component from the program's start on the examples/gle files and on
 * small generated inputs. The tests compare the StatXML estimates and statistics with precomputed
 * values. Where the PMML is checked, it is fed back through the scoring component and the
 * predictions are compared. Three regex helpers pull single numbers out of the StatXML text.
 * TreeJobs.run and JobRun.entry come from other packages and handle the run and zip reading in
 * some tests.
 */
package com.qualara.ac.generalizedlinear;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ac.descriptives.JobRun;
import com.qualara.ac.tree.TreeJobs;
import com.qualara.analyticframework.directorrunner.DirectorRunnerMain;
import com.qualara.utilities.i18n.LocException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The generalized linear engine run from the program's start on the examples in examples/gle.
 * The expected numbers were computed from the CSV files on their own (numpy: least squares,
 * Newton-Raphson for the logistic model, coordinate descent for the LASSO).
 */
class GLEJobTest {

    /**
     * The fixed arguments come first and the extra ones are copied after them. The returned path
     * is the output folder, which holds StatXML.zip and PMML.zip.
     */
    static String run(File dir, String name, String data, String params, String... extra) throws Exception {
        File out = new File(dir, name);
        String[] base = { "generalizedLinear", "generalizedLinear", "--data", data, "--params", params, "--out", out.getPath() };
        String[] args = new String[base.length + extra.length];
        System.arraycopy(base, 0, args, 0, base.length);
        System.arraycopy(extra, 0, args, base.length, extra.length);
        DirectorRunnerMain.run(args, new PrintStream(new ByteArrayOutputStream()));
        return out.getPath();
    }

    static double estimate(String statXml, String label) {
        // Pattern.quote is needed because labels such as [group=a] contain regex brackets. The
        // estimate attribute must come directly after the label, and the first matching element
        // wins.
        Matcher m = Pattern.compile("label=\"" + Pattern.quote(label) + "\" estimate=\"([^\"]+)\"").matcher(statXml);
        assertTrue(m.find(), label);
        return Double.parseDouble(m.group(1));
    }

    static double attribute(String statXml, String label, String attribute) {
        // Unlike estimate, other attributes may sit between label and the requested one. [^>]*
        // keeps the match inside the same tag, and the space keeps stdError from matching the tail
        // of a longer attribute name.
        Matcher m = Pattern.compile("label=\"" + Pattern.quote(label) + "\"[^>]* " + attribute + "=\"([^\"]+)\"").matcher(statXml);
        assertTrue(m.find(), label + " " + attribute);
        return Double.parseDouble(m.group(1));
    }

    static double statistic(String statXml, String name) {
        // The statistic name is inserted unquoted, so it should hold no regex metacharacters.
        Matcher m = Pattern.compile("<Statistic name=\"" + name + "\" value=\"([^\"]+)\"").matcher(statXml);
        assertTrue(m.find(), name);
        return Double.parseDouble(m.group(1));
    }

    @Test
    void modelSelectionChoosesNormalIdentityAndTheLeastSquaresFitScoresAlike(@TempDir File dir) throws Exception {
        String out = run(dir, "linear", "examples/gle/linear.csv", "examples/gle/linear.json");
        String statXml = JobRun.entry(new File(out, "StatXML.zip"), "StatXML.xml");
        String pmml = JobRun.entry(new File(out, "PMML.zip"), "PMML.xml");
        // the normal model with the identity link predicts the test part best of the 4 candidates
        assertTrue(pmml.contains("distribution=\"normal\" linkFunction=\"identity\""), pmml);
        // GAMMA/LOG is listed among the evaluated combinations even though normal/identity is the
        // one written to the PMML.
        assertTrue(statXml.contains("<Combination distribution=\"GAMMA\" linkFunction=\"LOG\""), statXml);
        assertEquals(2.221010843976858, estimate(statXml, "Intercept"), 1e-10);
        assertEquals(2.919606413541513, estimate(statXml, "x"), 1e-10);
        // scale by maximum likelihood: RSS / n; the standard errors follow from it
        assertEquals(-34.62757099778274, statistic(statXml, "LogLikelihood"), 1e-9);
        assertEquals(25.173898411816424, statistic(statXml, "deviance"), 1e-9);
        assertEquals(0.08226784345677216, attribute(statXml, "x", "stdError"), 1e-9);

        // the PMML scores through the scoring component to the same predictions
        File scored = new File(dir, "scored");
        // The scoring component takes the fitted PMML.zip as its container and the shared
        // examples/scoring.json as params.
        DirectorRunnerMain.run(new String[] { "scoring", "scoring", "--data", "examples/gle/linear.csv", "--container",
                new File(out, "PMML.zip").getPath(), "--params", "examples/scoring.json", "--out", scored.getPath() },
                new PrintStream(new ByteArrayOutputStream()));
        List<String> predictions = Files.readAllLines(new File(scored, "ScoringOutput.csv").toPath());
        List<String> rows = Files.readAllLines(new File("examples/gle/linear.csv").toPath());
        // Index 0 is the header in both files, so row i of the data lines up with prediction i. x
        // is the data's first column, and each prediction line holds a single number.
        for (int i = 1; i < rows.size(); i++) {
            double x = Double.parseDouble(rows.get(i).split(",")[0]);
            assertEquals(2.221010843976858 + 2.919606413541513 * x, Double.parseDouble(predictions.get(i)), 1e-9);
        }
    }

    @Test
    void fitsTheLogisticModelByMaximumLikelihood(@TempDir File dir) throws Exception {
        String out = run(dir, "logistic", "examples/gle/logistic.csv", "examples/gle/logistic.json", "--datamodel",
                "examples/gle/logistic.xml");
        String statXml = JobRun.entry(new File(out, "StatXML.zip"), "StatXML.xml");
        assertEquals(-0.98126442, estimate(statXml, "Intercept"), 1e-6);
        assertEquals(1.43106949, estimate(statXml, "x"), 1e-6);
        assertEquals(0.79064907, estimate(statXml, "[group=a]"), 1e-6);
        assertEquals(0.87887818, estimate(statXml, "[group=b]"), 1e-6);
        // the last category of the factor is redundant with the intercept
        assertTrue(statXml.contains("label=\"[group=c]\" estimate=\"0.0\" redundant=\"true\""), statXml);
        assertEquals(0.33479166, attribute(statXml, "x", "stdError"), 1e-6);
        assertEquals(-24.25541980253758, statistic(statXml, "LogLikelihood"), 1e-8);
        assertEquals(52.08558154688628, statistic(statXml, "pearsonChiSquare"), 1e-6);
    }

    /**
     * The binomial model's PMML scored with and without the category probabilities: each asks
     * for the fields it gets, probabilities 1 / (1 + exp(-(b0 + b1 x + b_group))).
     */
    @Test
    void theLogisticModelScoresWithOrWithoutCategoryProbabilities(@TempDir File dir) throws Exception {
        String out = run(dir, "logistic", "examples/gle/logistic.csv", "examples/gle/logistic.json", "--datamodel",
                "examples/gle/logistic.xml");
        // Each entry pairs a scoring params JSON with the header it must produce. Asking for class
        // probabilities adds one $GP column per target category after the predicted value and its
        // confidence.
        String[][] asked = { { "{\"isPrediction\": true, \"isProbabilityCategory\": true}", "$G-bought,$GC-bought" },
                { "{\"isPrediction\": true, \"isProbability\": true}", "$G-bought,$GC-bought,$GP-0,$GP-1" } };
        for (int i = 0; i < asked.length; i++) {
            File scored = TreeJobs.run(dir, "scored" + i, "scoring", "scoring", "examples/gle/logistic.csv", asked[i][0],
                    "--datamodel", "examples/gle/logistic.xml", "--container", new File(out, "PMML.zip").getPath());
            List<String> rows = TreeJobs.lines(new File(scored, "ScoringOutput.csv"));
            assertEquals(asked[i][1], rows.get(0));
            // x -0.71 in group a, bought 0: p(1) 0.230290
            assertEquals(0.0, Double.parseDouble(rows.get(1).split(",")[0]), 0.0);
            // p(1) = 0.23029 is below 0.5, so the predicted class is 0 and its confidence $GC is 1
            // - 0.23029 = 0.76971.
            assertEquals(1 - 0.23028995651983367, Double.parseDouble(rows.get(1).split(",")[1]), 1e-9);
        }
    }

    @Test
    void theLassoEstimatesComeFromADMM(@TempDir File dir) throws Exception {
        File params = new File(dir, "lasso5.json");
        // The normal model with fixed scale, LASSO selection and a user-given penalty of 5.0.
        Files.write(params.toPath(), ("{\"targetField\": \"y\", \"inputFieldList\": [\"x1\", \"x2\", \"x3\", \"x4\"],"
                + " \"distribution\": \"NORMAL\", \"scaleParaEst\": \"FIXED\", \"useVariableSelection\": true,"
                + " \"variableSelectionMethod\": \"LASSO\", \"userSpecPenaltyParams\": true, \"lambda\": 5.0}").getBytes());
        String out = run(dir, "lasso", "examples/gle/lasso.csv", params.getPath());
        String statXml = JobRun.entry(new File(out, "StatXML.zip"), "StatXML.xml");
        // 1/2 ||y - Xb||^2 + 5 (|b1| + ... + |b4|), the intercept not penalized
        assertEquals(1.0505669, estimate(statXml, "Intercept"), 1e-6);
        assertEquals(1.89805757, estimate(statXml, "x1"), 1e-6);
        assertEquals(-1.50689479, estimate(statXml, "x2"), 1e-6);
        // A delta of 0.0 demands exact zeros: the penalty removes x3 and x4 outright.
        assertEquals(0.0, estimate(statXml, "x3"), 0.0);
        assertEquals(0.0, estimate(statXml, "x4"), 0.0);
    }

    /**
     * A normal model with the power link 3 on negative targets: two x values, so the fit is the
     * group means -2 and -3, eta = mu^3 = -8 and -27, and the linear predictor -8 - 19 x.
     */
    @Test
    void thePowerLinkThreeFitsAndPredictsNegativeMeans(@TempDir File dir) throws Exception {
        File data = new File(dir, "negative.csv");
        // x = 0 has targets -1.9, -2.1 and -2.0 with mean -2.0; x = 1 has mean -3.0. Cubing gives
        // -8 and -27, so the intercept is -8 and the slope is -27 - (-8) = -19.
        Files.write(data.toPath(), "x,y\n0,-1.9\n1,-2.9\n0,-2.1\n1,-3.1\n0,-2.0\n1,-3.0\n".getBytes());
        File out = TreeJobs.run(dir, "power", "generalizedLinear", "generalizedLinear", data.getPath(),
                "{\"targetField\": \"y\", \"inputFieldList\": [\"x\"], \"distribution\": \"NORMAL\","
                        + " \"linkFunction\": \"POWER\", \"linkParam\": 3.0}");
        String statXml = JobRun.entry(new File(out, "StatXML.zip"), "StatXML.xml");
        assertEquals(-8.0, estimate(statXml, "Intercept"), 1e-9);
        assertEquals(-19.0, estimate(statXml, "x"), 1e-9);
        File scored = TreeJobs.run(dir, "scored", "scoring", "scoring", data.getPath(), "{\"isPrediction\": true}",
                "--container", new File(out, "PMML.zip").getPath());
        List<String> rows = TreeJobs.lines(new File(scored, "ScoringOutput.csv"));
        // The first data rows have x = 0 and x = 1, so the scored means are the cube roots of -8
        // and -27.
        assertEquals(-2.0, Double.parseDouble(rows.get(1)), 1e-9);
        assertEquals(-3.0, Double.parseDouble(rows.get(2)), 1e-9);
    }

    @Test
    void aTargetTheDataLacksEndsWithTheCodesMessage(@TempDir File dir) throws Exception {
        File params = new File(dir, "bad.json");
        Files.write(params.toPath(), "{\"targetField\": \"z\", \"inputFieldList\": [\"x\"]}".getBytes());
        // linear.csv has no field z, so the run ends in a LocException whose message names the
        // code and the field.
        LocException e = assertThrows(LocException.class, () -> run(dir, "bad", "examples/gle/linear.csv", params.getPath()));
        assertTrue(e.getMessage().contains("METADATA_VAR_IS_MISSING: z"), e.getMessage());
    }
}

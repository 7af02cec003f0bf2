package com.qualara.ac.admm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ac.descriptives.JobRun;
import com.qualara.analyticframework.directorrunner.DirectorRunnerMain;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ADMM run from the program's start with the generalized linear engine's mapper as its client
 * (examples/admm). The expected numbers come from the CSV files on their own: coordinate descent for
 * the LASSO, proximal gradient for the L1-penalized logistic model (numpy).
 */
class ADMMJobTest {

    private static double[] globalVar(File dir, String name, String data, String params, String... extra)
            throws Exception {
        File out = new File(dir, name);
        String[] base = { "admm", "admm", "--data", data, "--params", params, "--out", out.getPath() };
        String[] args = new String[base.length + extra.length];
        System.arraycopy(base, 0, args, 0, base.length);
        System.arraycopy(extra, 0, args, base.length, extra.length);
        DirectorRunnerMain.run(args, new PrintStream(new ByteArrayOutputStream()));
        String json = JobRun.entry(new File(out, "admmOutput.json.zip"), "admmOutput.json");
        assertTrue(json.contains("\"isConverged\":true"), json);
        Matcher m = Pattern.compile("\"globalVar\":\\[([^\\]]*)\\]").matcher(json);
        assertTrue(m.find(), json);
        String[] parts = m.group(1).split(",");
        double[] values = new double[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = Double.parseDouble(parts[i]);
        }
        return values;
    }

    @Test
    void solvesTheLassoOfTheLinearModel(@TempDir File dir) throws Exception {
        // 1/2 ||y - Xb||^2 + 5 (|b1| + ... + |b4|), the intercept not penalized
        double[] b = globalVar(dir, "lasso", "examples/gle/lasso.csv", "examples/admm/lasso.json");
        double[] expected = { 1.0505669, 1.89805757, -1.50689479, 0, 0 };
        assertEquals(expected.length, b.length);
        for (int i = 0; i < b.length; i++) {
            assertEquals(expected[i], b[i], 1e-6, "parameter " + i);
        }
    }

    @Test
    void solvesTheL1PenalizedLogisticModel(@TempDir File dir) throws Exception {
        // minus the log-likelihood of y on x plus 3 |b_x|, the client mapping its input anew on each step
        double[] b = globalVar(dir, "logistic", "examples/gle/logistic.csv", "examples/admm/logistic.json",
                "--datamodel", "examples/gle/logistic.xml");
        assertEquals(2, b.length);
        assertEquals(-0.30913059, b[0], 1e-6);
        assertEquals(1.10598054, b[1], 1e-6);
    }
}

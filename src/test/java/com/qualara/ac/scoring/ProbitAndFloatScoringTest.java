/*
 * Scores three small hand-written PMML models through ScoringRun.score. Each test passes a model
 * string, CSV text and a JSON string of output switches, and gets back rows of string cells, with
 * the first input record at index 1. The first two tests check probit links against standard
 * normal cdf constants, for a generalized linear mean and for an ordinal cumulative model. The
 * third runs the same threshold tree twice, over a float input field and over a double one, so the
 * same input lands on different sides of 0.1.
 */
package com.qualara.ac.scoring;

import static com.qualara.ac.scoring.ScoringRun.number;
import static com.qualara.ac.scoring.ScoringRun.pmml;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * General regression models with a probit link (generalized linear and ordinal cumulative), and
 * a tree whose predictor is a PMML float field, so its predicates compare in single precision.
 * All scored through ScoringComponent from the program's start.
 */
class ProbitAndFloatScoringTest {
    /**
     * JUnit injects a fresh temporary directory for each test, and it is the first argument of
     * every ScoringRun.score call here.
     */
    @TempDir
    File dir;

    /**
     * The cdf constants are given to full double precision, so only rounding-level differences are
     * allowed.
     */
    private static final double EPS = 1e-12;

    /** standard normal cdf at -1, 0.5, 0.9 and 1 */
    private static final double PHI_M1 = 0.15865525393145707;
    private static final double PHI_05 = 0.6914624612740131;
    private static final double PHI_09 = 0.8159398746532405;
    private static final double PHI_1 = 0.8413447460685429;

    /**
     * The linear predictor is fixed at 0.5 + 0.2x: p0 has no PPCell and acts as the intercept, and
     * p1 takes x with value 1. Only linkFunction varies, so a test can change the link while the
     * coefficients stay the same.
     */
    private static String generalizedLinear(String link) {
        return pmml("<DataDictionary numberOfFields=\"2\">"
                + "<DataField name=\"x\" optype=\"continuous\" dataType=\"double\"/>"
                + "<DataField name=\"y\" optype=\"continuous\" dataType=\"double\"/></DataDictionary>"
                + "<GeneralRegressionModel modelType=\"generalizedLinear\" functionName=\"regression\" linkFunction=\""
                + link + "\" distribution=\"normal\">"
                + "<MiningSchema><MiningField name=\"x\"/><MiningField name=\"y\" usageType=\"predicted\"/>"
                + "</MiningSchema><ParameterList><Parameter name=\"p0\"/><Parameter name=\"p1\"/>"
                + "</ParameterList><CovariateList><Predictor name=\"x\"/></CovariateList><PPMatrix>"
                + "<PPCell value=\"1\" predictorName=\"x\" parameterName=\"p1\"/></PPMatrix><ParamMatrix>"
                + "<PCell parameterName=\"p0\" beta=\"0.5\"/><PCell parameterName=\"p1\" beta=\"0.2\"/>"
                + "</ParamMatrix></GeneralRegressionModel>");
    }

    /**
     * Cutpoint -1 for low and 1 for mid, with slope 0.5 on x shared by both. High, the last of the
     * three ordered values, has no PCell and takes what is left.
     */
    private static final String ORDINAL_PROBIT = pmml("<DataDictionary numberOfFields=\"2\">"
            + "<DataField name=\"x\" optype=\"continuous\" dataType=\"double\"/>"
            + "<DataField name=\"k\" optype=\"ordinal\" dataType=\"string\"><Value value=\"low\"/>"
            + "<Value value=\"mid\"/><Value value=\"high\"/></DataField></DataDictionary>"
            + "<GeneralRegressionModel modelType=\"ordinalMultinomial\" functionName=\"classification\" cumulativeLink=\"probit\">"
            + "<MiningSchema><MiningField name=\"x\"/><MiningField name=\"k\" usageType=\"predicted\"/>"
            + "</MiningSchema><ParameterList><Parameter name=\"p0\"/><Parameter name=\"p1\"/>"
            + "</ParameterList><CovariateList><Predictor name=\"x\"/></CovariateList><PPMatrix>"
            + "<PPCell value=\"1\" predictorName=\"x\" parameterName=\"p1\"/></PPMatrix><ParamMatrix>"
            + "<PCell targetCategory=\"low\" parameterName=\"p0\" beta=\"-1\"/>"
            + "<PCell targetCategory=\"mid\" parameterName=\"p0\" beta=\"1\"/>"
            + "<PCell parameterName=\"p1\" beta=\"0.5\"/></ParamMatrix></GeneralRegressionModel>");

    /** x &lt;= 0.1 gives "a", x &gt; 0.1 gives "b"; dataType is "float" or "double" */
    private static String tree(String dataType) {
        // Node 0 is an always-true root. Its children split at exactly 0.1, so a value equal to
        // the threshold in the field's precision goes to a.
        return pmml("<DataDictionary numberOfFields=\"2\">"
                + "<DataField name=\"x\" optype=\"continuous\" dataType=\"" + dataType + "\"/>"
                + "<DataField name=\"k\" optype=\"categorical\" dataType=\"string\"><Value value=\"a\"/>"
                + "<Value value=\"b\"/></DataField></DataDictionary>"
                + "<TreeModel functionName=\"classification\"><MiningSchema><MiningField name=\"x\"/>"
                + "<MiningField name=\"k\" usageType=\"predicted\"/></MiningSchema>"
                + "<Node id=\"0\" score=\"a\"><True/>"
                + "<Node id=\"1\" score=\"a\"><SimplePredicate field=\"x\" operator=\"lessOrEqual\" value=\"0.1\"/></Node>"
                + "<Node id=\"2\" score=\"b\"><SimplePredicate field=\"x\" operator=\"greaterThan\" value=\"0.1\"/></Node>"
                + "</Node></TreeModel>");
    }

    @Test
    void generalizedLinearWithProbitLinkGivesTheNormalCdf() throws IOException {
        // Inputs 0, 2 and -7.5 give linear predictors 0.5, 0.9 and 0.5 - 1.5 = -1, which are
        // Phi(0.5), Phi(0.9) and Phi(-1) under the probit link.
        List<String[]> rows = ScoringRun.score(dir, generalizedLinear("probit"), "x\n0\n2\n-7.5\n",
                "{\"isPrediction\": true}");
        // mean = Phi(0.5 + 0.2x)
        assertEquals(PHI_05, number(rows.get(1)[0]), EPS);
        assertEquals(PHI_09, number(rows.get(2)[0]), EPS);
        assertEquals(PHI_M1, number(rows.get(3)[0]), EPS);
    }

    @Test
    void ordinalCumulativeProbit() throws IOException {
        // At x = 0 the cumulative values are Phi(-1) ≈ 0.159 and Phi(1) ≈ 0.841. That gives low
        // 0.159, mid 0.683 and high 0.159, so mid is predicted; column 2 holds P(low) and column 3
        // P(mid).
        List<String[]> rows = ScoringRun.score(dir, ORDINAL_PROBIT, "x\n0\n2\n",
                "{\"isPrediction\": true, \"isProbabilityCategory\": true}");
        // P(k <= low) = Phi(-1 + 0.5x), P(k <= mid) = Phi(1 + 0.5x)
        assertEquals("mid", rows.get(1)[0]);
        assertEquals(PHI_M1, number(rows.get(1)[2]), EPS);
        assertEquals(PHI_1 - PHI_M1, number(rows.get(1)[3]), EPS);
        // x = 2: P(low) = Phi(0) = 0.5
        assertEquals("low", rows.get(2)[0]);
        // At x = 2, mid gets Phi(2) - 0.5 ≈ 0.477 and high ≈ 0.023, so low with 0.5 is predicted.
        assertEquals(0.5, number(rows.get(2)[2]), EPS);
    }

    @Test
    void aFloatFieldIsComparedInSinglePrecision() throws IOException {
        // (double) 0.1f is a little above the double 0.1, but equal to it as a float
        String csv = "x\n" + (double) 0.1f + "\n0.2\n";
        // With a float field, the first input rounds back to 0.1f, which equals the threshold
        // compared as a float, so lessOrEqual sends it to a; 0.2 goes to b.
        List<String[]> rows = ScoringRun.score(dir, tree("float"), csv, "{\"isPrediction\": true}");
        assertEquals("a", rows.get(1)[0]);
        assertEquals("b", rows.get(2)[0]);
        // The second run gets its own subdirectory of the temporary directory instead of reusing
        // dir.
        File other = new File(dir, "double");
        other.mkdirs();
        // Read as a double, the same input is about 0.1000000015, above 0.1, so greaterThan sends
        // it to b.
        rows = ScoringRun.score(other, tree("double"), csv, "{\"isPrediction\": true}");
        assertEquals("b", rows.get(1)[0]);
    }
}

/*
 * Scores small hand-built PMML documents through ScoringRun and checks each output cell against
 * values worked out by hand. Each test pairs a model constant with a parameter JSON and passes
 * them, with a CSV text, to ScoringRun.score. That method writes the three inputs into the test's
 * temporary directory, runs the scoring job and returns ScoringOutput.csv split into cells.
 * Several models are variants of a base constant, made by string replacement of its
 * multipleModelMethod or functionName, so an edit to a base constant also changes those tests. Row
 * 0 of every result is the header, so the data rows start at index 1.
 */
package com.qualara.ac.scoring;

import static com.qualara.ac.scoring.ScoringRun.number;
import static com.qualara.ac.scoring.ScoringRun.pmml;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * How a mining model combines its segments (majority vote, average, select first, weighted
 * average, median, weighted median, max, model chain), and derived fields (NormContinuous,
 * Discretize, MapValues, NormDiscrete) used by a model, scored through ScoringComponent.
 * <p>
 * The classification segments: tree 1 predicts yes (P 0.75) for age &gt;= 40, else no (P 0.75);
 * tree 2 yes (P 0.8) for income &gt; 50000, else no (P 0.8); tree 3, only for color red, yes
 * (P 0.5). The regression segments predict 10 or 2 instead of yes or no; tree 2 has weight 3.
 */
class SegmentationScoringTest {
    /**
     * JUnit injects a new temporary directory for each test method. Within one test, repeated
     * ScoringRun.score calls share it and rewrite model.xml, data.csv and params.json in place.
     */
    @TempDir
    File dir;

    /**
     * Absolute tolerance for double asserts. The model chain test uses far smaller tolerances
     * because its probabilities are themselves below this value.
     */
    private static final double EPS = 1e-9;

    /**
     * Three rows: (25, 30000, red), (60, 20000, red) and (35, missing, green). The empty income
     * cell in the third row is how a missing value reaches the trees. Tree 2 then gives no result
     * for it, and tree 3 skips it because the color is not red.
     */
    private static final String DATA = "age,income,color\n25,30000,red\n60,20000,red\n35,,green\n";

    /**
     * Asks for both prediction and confidence, so each classification row comes back as two cells:
     * cell 0 is the category and cell 1 the number.
     */
    private static final String CLASSIFICATION_PARAMS = "{\"isPrediction\": true, \"isConfidence\": true}";

    /**
     * Segment probabilities come from the leaf ScoreDistribution counts: age >= 40 gives 3 of 4
     * yes, so 0.75; income > 50000 gives 4 of 5 yes, so 0.8; tree 3 gives 1 of 2, so 0.5. The two
     * child predicates of each root cover both sides of the threshold, so a missing value matches
     * neither child. Segment 3 is guarded by color = red, while segments 1 and 2 use True.
     */
    private static final String MAJORITY_VOTE = pmml("<DataDictionary numberOfFields=\"4\">"
            + "<DataField name=\"age\" optype=\"continuous\" dataType=\"double\"/>"
            + "<DataField name=\"income\" optype=\"continuous\" dataType=\"double\"/>"
            + "<DataField name=\"color\" optype=\"categorical\" dataType=\"string\">"
            + "<Value value=\"red\"/><Value value=\"green\"/><Value value=\"blue\"/></DataField>"
            + "<DataField name=\"buy\" optype=\"categorical\" dataType=\"string\"><Value value=\"no\"/>"
            + "<Value value=\"yes\"/></DataField></DataDictionary>"
            + "<MiningModel functionName=\"classification\" modelName=\"vote\"><MiningSchema>"
            + "<MiningField name=\"age\"/><MiningField name=\"income\"/><MiningField name=\"color\"/>"
            + "<MiningField name=\"buy\" usageType=\"predicted\"/></MiningSchema>"
            + "<Segmentation multipleModelMethod=\"majorityVote\"><Segment id=\"1\"><True/>"
            + "<TreeModel functionName=\"classification\"><MiningSchema><MiningField name=\"age\"/>"
            + "<MiningField name=\"buy\" usageType=\"predicted\"/></MiningSchema>"
            + "<Node score=\"no\" recordCount=\"8\"><True/>"
            + "<ScoreDistribution value=\"no\" recordCount=\"4\"/>"
            + "<ScoreDistribution value=\"yes\" recordCount=\"4\"/><Node score=\"yes\" recordCount=\"4\">"
            + "<SimplePredicate field=\"age\" operator=\"greaterOrEqual\" value=\"40\"/>"
            + "<ScoreDistribution value=\"no\" recordCount=\"1\"/>"
            + "<ScoreDistribution value=\"yes\" recordCount=\"3\"/></Node>"
            + "<Node score=\"no\" recordCount=\"4\">"
            + "<SimplePredicate field=\"age\" operator=\"lessThan\" value=\"40\"/>"
            + "<ScoreDistribution value=\"no\" recordCount=\"3\"/>"
            + "<ScoreDistribution value=\"yes\" recordCount=\"1\"/></Node></Node></TreeModel></Segment>"
            + "<Segment id=\"2\"><True/><TreeModel functionName=\"classification\"><MiningSchema>"
            + "<MiningField name=\"income\"/><MiningField name=\"buy\" usageType=\"predicted\"/>"
            + "</MiningSchema><Node score=\"no\" recordCount=\"8\"><True/>"
            + "<ScoreDistribution value=\"no\" recordCount=\"4\"/>"
            + "<ScoreDistribution value=\"yes\" recordCount=\"4\"/><Node score=\"yes\" recordCount=\"5\">"
            + "<SimplePredicate field=\"income\" operator=\"greaterThan\" value=\"50000\"/>"
            + "<ScoreDistribution value=\"no\" recordCount=\"1\"/>"
            + "<ScoreDistribution value=\"yes\" recordCount=\"4\"/></Node>"
            + "<Node score=\"no\" recordCount=\"5\">"
            + "<SimplePredicate field=\"income\" operator=\"lessOrEqual\" value=\"50000\"/>"
            + "<ScoreDistribution value=\"no\" recordCount=\"4\"/>"
            + "<ScoreDistribution value=\"yes\" recordCount=\"1\"/></Node></Node></TreeModel></Segment>"
            + "<Segment id=\"3\"><SimplePredicate field=\"color\" operator=\"equal\" value=\"red\"/>"
            + "<TreeModel functionName=\"classification\"><MiningSchema><MiningField name=\"color\"/>"
            + "<MiningField name=\"buy\" usageType=\"predicted\"/></MiningSchema>"
            + "<Node score=\"yes\" recordCount=\"2\"><True/>"
            + "<ScoreDistribution value=\"no\" recordCount=\"1\"/>"
            + "<ScoreDistribution value=\"yes\" recordCount=\"1\"/></Node></TreeModel></Segment>"
            + "</Segmentation></MiningModel>");

    /**
     * Same trees and record counts as MAJORITY_VOTE, with only multipleModelMethod changed to
     * average, so the class Javadoc probabilities hold here too.
     */
    private static final String AVERAGE = pmml("<DataDictionary numberOfFields=\"4\">"
            + "<DataField name=\"age\" optype=\"continuous\" dataType=\"double\"/>"
            + "<DataField name=\"income\" optype=\"continuous\" dataType=\"double\"/>"
            + "<DataField name=\"color\" optype=\"categorical\" dataType=\"string\">"
            + "<Value value=\"red\"/><Value value=\"green\"/><Value value=\"blue\"/></DataField>"
            + "<DataField name=\"buy\" optype=\"categorical\" dataType=\"string\"><Value value=\"no\"/>"
            + "<Value value=\"yes\"/></DataField></DataDictionary>"
            + "<MiningModel functionName=\"classification\" modelName=\"vote\"><MiningSchema>"
            + "<MiningField name=\"age\"/><MiningField name=\"income\"/><MiningField name=\"color\"/>"
            + "<MiningField name=\"buy\" usageType=\"predicted\"/></MiningSchema>"
            + "<Segmentation multipleModelMethod=\"average\"><Segment id=\"1\"><True/>"
            + "<TreeModel functionName=\"classification\"><MiningSchema><MiningField name=\"age\"/>"
            + "<MiningField name=\"buy\" usageType=\"predicted\"/></MiningSchema>"
            + "<Node score=\"no\" recordCount=\"8\"><True/>"
            + "<ScoreDistribution value=\"no\" recordCount=\"4\"/>"
            + "<ScoreDistribution value=\"yes\" recordCount=\"4\"/><Node score=\"yes\" recordCount=\"4\">"
            + "<SimplePredicate field=\"age\" operator=\"greaterOrEqual\" value=\"40\"/>"
            + "<ScoreDistribution value=\"no\" recordCount=\"1\"/>"
            + "<ScoreDistribution value=\"yes\" recordCount=\"3\"/></Node>"
            + "<Node score=\"no\" recordCount=\"4\">"
            + "<SimplePredicate field=\"age\" operator=\"lessThan\" value=\"40\"/>"
            + "<ScoreDistribution value=\"no\" recordCount=\"3\"/>"
            + "<ScoreDistribution value=\"yes\" recordCount=\"1\"/></Node></Node></TreeModel></Segment>"
            + "<Segment id=\"2\"><True/><TreeModel functionName=\"classification\"><MiningSchema>"
            + "<MiningField name=\"income\"/><MiningField name=\"buy\" usageType=\"predicted\"/>"
            + "</MiningSchema><Node score=\"no\" recordCount=\"8\"><True/>"
            + "<ScoreDistribution value=\"no\" recordCount=\"4\"/>"
            + "<ScoreDistribution value=\"yes\" recordCount=\"4\"/><Node score=\"yes\" recordCount=\"5\">"
            + "<SimplePredicate field=\"income\" operator=\"greaterThan\" value=\"50000\"/>"
            + "<ScoreDistribution value=\"no\" recordCount=\"1\"/>"
            + "<ScoreDistribution value=\"yes\" recordCount=\"4\"/></Node>"
            + "<Node score=\"no\" recordCount=\"5\">"
            + "<SimplePredicate field=\"income\" operator=\"lessOrEqual\" value=\"50000\"/>"
            + "<ScoreDistribution value=\"no\" recordCount=\"4\"/>"
            + "<ScoreDistribution value=\"yes\" recordCount=\"1\"/></Node></Node></TreeModel></Segment>"
            + "<Segment id=\"3\"><SimplePredicate field=\"color\" operator=\"equal\" value=\"red\"/>"
            + "<TreeModel functionName=\"classification\"><MiningSchema><MiningField name=\"color\"/>"
            + "<MiningField name=\"buy\" usageType=\"predicted\"/></MiningSchema>"
            + "<Node score=\"yes\" recordCount=\"2\"><True/>"
            + "<ScoreDistribution value=\"no\" recordCount=\"1\"/>"
            + "<ScoreDistribution value=\"yes\" recordCount=\"1\"/></Node></TreeModel></Segment>"
            + "</Segmentation></MiningModel>");

    /**
     * The trees carry scores but no ScoreDistribution. Segment 1's predicate is True, so for every
     * row it is the first match, and segments 2 and 3 are not used.
     */
    private static final String SELECT_FIRST = pmml("<DataDictionary numberOfFields=\"4\">"
            + "<DataField name=\"age\" optype=\"continuous\" dataType=\"double\"/>"
            + "<DataField name=\"income\" optype=\"continuous\" dataType=\"double\"/>"
            + "<DataField name=\"color\" optype=\"categorical\" dataType=\"string\">"
            + "<Value value=\"red\"/><Value value=\"green\"/><Value value=\"blue\"/></DataField>"
            + "<DataField name=\"buy\" optype=\"categorical\" dataType=\"string\"><Value value=\"no\"/>"
            + "<Value value=\"yes\"/></DataField></DataDictionary>"
            + "<MiningModel functionName=\"classification\" modelName=\"vote\"><MiningSchema>"
            + "<MiningField name=\"age\"/><MiningField name=\"income\"/><MiningField name=\"color\"/>"
            + "<MiningField name=\"buy\" usageType=\"predicted\"/></MiningSchema>"
            + "<Segmentation multipleModelMethod=\"selectFirst\"><Segment id=\"1\"><True/>"
            + "<TreeModel functionName=\"classification\"><MiningSchema><MiningField name=\"age\"/>"
            + "<MiningField name=\"buy\" usageType=\"predicted\"/></MiningSchema><Node score=\"no\">"
            + "<True/><Node score=\"yes\">"
            + "<SimplePredicate field=\"age\" operator=\"greaterOrEqual\" value=\"40\"/></Node>"
            + "<Node score=\"no\"><SimplePredicate field=\"age\" operator=\"lessThan\" value=\"40\"/>"
            + "</Node></Node></TreeModel></Segment><Segment id=\"2\"><True/>"
            + "<TreeModel functionName=\"classification\"><MiningSchema><MiningField name=\"income\"/>"
            + "<MiningField name=\"buy\" usageType=\"predicted\"/></MiningSchema><Node score=\"no\">"
            + "<True/><Node score=\"yes\">"
            + "<SimplePredicate field=\"income\" operator=\"greaterThan\" value=\"50000\"/></Node>"
            + "<Node score=\"no\">"
            + "<SimplePredicate field=\"income\" operator=\"lessOrEqual\" value=\"50000\"/></Node></Node>"
            + "</TreeModel></Segment><Segment id=\"3\">"
            + "<SimplePredicate field=\"color\" operator=\"equal\" value=\"red\"/>"
            + "<TreeModel functionName=\"classification\"><MiningSchema><MiningField name=\"color\"/>"
            + "<MiningField name=\"buy\" usageType=\"predicted\"/></MiningSchema><Node score=\"yes\">"
            + "<True/></Node></TreeModel></Segment></Segmentation></MiningModel>");

    /**
     * Regression form of the three trees with a continuous target: leaves score 10 or 2. Only
     * segment 2 has a weight attribute (3). The divisor 5 in the test, 1 + 3 + 1, shows the other
     * two segments count with weight 1. The median and max tests reuse this constant by
     * replacement.
     */
    private static final String WEIGHTED_AVERAGE = pmml("<DataDictionary numberOfFields=\"4\">"
            + "<DataField name=\"age\" optype=\"continuous\" dataType=\"double\"/>"
            + "<DataField name=\"income\" optype=\"continuous\" dataType=\"double\"/>"
            + "<DataField name=\"color\" optype=\"categorical\" dataType=\"string\">"
            + "<Value value=\"red\"/><Value value=\"green\"/><Value value=\"blue\"/></DataField>"
            + "<DataField name=\"buy\" optype=\"continuous\" dataType=\"double\"/></DataDictionary>"
            + "<MiningModel functionName=\"regression\" modelName=\"vote\"><MiningSchema>"
            + "<MiningField name=\"age\"/><MiningField name=\"income\"/><MiningField name=\"color\"/>"
            + "<MiningField name=\"buy\" usageType=\"predicted\"/></MiningSchema>"
            + "<Segmentation multipleModelMethod=\"weightedAverage\"><Segment id=\"1\"><True/>"
            + "<TreeModel functionName=\"regression\"><MiningSchema><MiningField name=\"age\"/>"
            + "<MiningField name=\"buy\" usageType=\"predicted\"/></MiningSchema><Node score=\"2\">"
            + "<True/><Node score=\"10\">"
            + "<SimplePredicate field=\"age\" operator=\"greaterOrEqual\" value=\"40\"/></Node>"
            + "<Node score=\"2\"><SimplePredicate field=\"age\" operator=\"lessThan\" value=\"40\"/>"
            + "</Node></Node></TreeModel></Segment><Segment id=\"2\" weight=\"3\"><True/>"
            + "<TreeModel functionName=\"regression\"><MiningSchema><MiningField name=\"income\"/>"
            + "<MiningField name=\"buy\" usageType=\"predicted\"/></MiningSchema><Node score=\"2\">"
            + "<True/><Node score=\"10\">"
            + "<SimplePredicate field=\"income\" operator=\"greaterThan\" value=\"50000\"/></Node>"
            + "<Node score=\"2\">"
            + "<SimplePredicate field=\"income\" operator=\"lessOrEqual\" value=\"50000\"/></Node></Node>"
            + "</TreeModel></Segment><Segment id=\"3\">"
            + "<SimplePredicate field=\"color\" operator=\"equal\" value=\"red\"/>"
            + "<TreeModel functionName=\"regression\"><MiningSchema><MiningField name=\"color\"/>"
            + "<MiningField name=\"buy\" usageType=\"predicted\"/></MiningSchema><Node score=\"10\">"
            + "<True/></Node></TreeModel></Segment></Segmentation></MiningModel>");

    /**
     * Segment 1 emits s1 = age + 0.001 * income as an OutputField. Segment 2 reads s1 in its
     * MiningSchema even though s1 is not in the DataDictionary; the chain supplies it. With logit
     * normalization, P(yes) = 1 / (1 + exp(-(s1 - 100))), so yes is favoured only when s1 exceeds
     * 100.
     */
    private static final String MODEL_CHAIN = pmml("<DataDictionary numberOfFields=\"3\">"
            + "<DataField name=\"age\" optype=\"continuous\" dataType=\"double\"/>"
            + "<DataField name=\"income\" optype=\"continuous\" dataType=\"double\"/>"
            + "<DataField name=\"buy\" optype=\"categorical\" dataType=\"string\"><Value value=\"no\"/>"
            + "<Value value=\"yes\"/></DataField></DataDictionary>"
            + "<MiningModel functionName=\"classification\"><MiningSchema><MiningField name=\"age\"/>"
            + "<MiningField name=\"income\"/><MiningField name=\"buy\" usageType=\"predicted\"/>"
            + "</MiningSchema><Segmentation multipleModelMethod=\"modelChain\"><Segment id=\"1\"><True/>"
            + "<RegressionModel functionName=\"regression\"><MiningSchema><MiningField name=\"age\"/>"
            + "<MiningField name=\"income\"/></MiningSchema><Output>"
            + "<OutputField name=\"s1\" optype=\"continuous\" dataType=\"double\" feature=\"predictedValue\"/>"
            + "</Output><RegressionTable intercept=\"0\">"
            + "<NumericPredictor name=\"age\" coefficient=\"1\"/>"
            + "<NumericPredictor name=\"income\" coefficient=\"0.001\"/></RegressionTable>"
            + "</RegressionModel></Segment><Segment id=\"2\"><True/>"
            + "<RegressionModel functionName=\"classification\" normalizationMethod=\"logit\">"
            + "<MiningSchema><MiningField name=\"s1\"/>"
            + "<MiningField name=\"buy\" usageType=\"predicted\"/></MiningSchema><Output>"
            + "<OutputField name=\"pred\" optype=\"categorical\" dataType=\"string\" feature=\"predictedValue\"/>"
            + "<OutputField name=\"pyes\" optype=\"continuous\" dataType=\"double\" feature=\"probability\" value=\"yes\"/>"
            + "</Output><RegressionTable intercept=\"-100\" targetCategory=\"yes\">"
            + "<NumericPredictor name=\"s1\" coefficient=\"1\"/></RegressionTable>"
            + "<RegressionTable intercept=\"0\" targetCategory=\"no\"/></RegressionModel></Segment>"
            + "</Segmentation></MiningModel>");

    /**
     * Segment 1 runs only for age >= 40 and emits s1 = age. Segment 2 always runs and emits s2 =
     * 0.001 * income. The test expects exactly these two OutputField columns in the rows, with s1
     * first.
     */
    private static final String CHAIN_WITH_A_CONDITIONAL_SEGMENT = pmml("<DataDictionary numberOfFields=\"3\">"
            + "<DataField name=\"age\" optype=\"continuous\" dataType=\"double\"/>"
            + "<DataField name=\"income\" optype=\"continuous\" dataType=\"double\"/>"
            + "<DataField name=\"y\" optype=\"continuous\" dataType=\"double\"/></DataDictionary>"
            + "<MiningModel functionName=\"regression\"><MiningSchema><MiningField name=\"age\"/>"
            + "<MiningField name=\"income\"/><MiningField name=\"y\" usageType=\"predicted\"/>"
            + "</MiningSchema><Segmentation multipleModelMethod=\"modelChain\"><Segment id=\"1\">"
            + "<SimplePredicate field=\"age\" operator=\"greaterOrEqual\" value=\"40\"/>"
            + "<RegressionModel functionName=\"regression\"><MiningSchema><MiningField name=\"age\"/>"
            + "</MiningSchema><Output>"
            + "<OutputField name=\"s1\" optype=\"continuous\" dataType=\"double\" feature=\"predictedValue\"/>"
            + "</Output><RegressionTable intercept=\"0\"><NumericPredictor name=\"age\" coefficient=\"1\"/>"
            + "</RegressionTable></RegressionModel></Segment><Segment id=\"2\"><True/>"
            + "<RegressionModel functionName=\"regression\"><MiningSchema><MiningField name=\"income\"/>"
            + "</MiningSchema><Output>"
            + "<OutputField name=\"s2\" optype=\"continuous\" dataType=\"double\" feature=\"predictedValue\"/>"
            + "</Output><RegressionTable intercept=\"0\">"
            + "<NumericPredictor name=\"income\" coefficient=\"0.001\"/></RegressionTable>"
            + "</RegressionModel></Segment></Segmentation></MiningModel>");

    /**
     * n is piecewise linear over the points (0, 0), (50, 1) and (100, 3). The bins are openOpen up
     * to 40 and closedOpen from 40, so age exactly 40 falls in old. m maps red to 5 and blue to 7
     * through the inline table. r is 1 when color is red and 0 otherwise. Only age and color are
     * in the MiningSchema; the regression reads the four derived fields.
     */
    private static final String TRANSFORMATIONS = pmml("<DataDictionary numberOfFields=\"3\">"
            + "<DataField name=\"age\" optype=\"continuous\" dataType=\"double\"/>"
            + "<DataField name=\"color\" optype=\"categorical\" dataType=\"string\">"
            + "<Value value=\"red\"/><Value value=\"blue\"/></DataField>"
            + "<DataField name=\"y\" optype=\"continuous\" dataType=\"double\"/></DataDictionary>"
            + "<TransformationDictionary>"
            + "<DerivedField name=\"n\" optype=\"continuous\" dataType=\"double\">"
            + "<NormContinuous field=\"age\"><LinearNorm orig=\"0\" norm=\"0\"/>"
            + "<LinearNorm orig=\"50\" norm=\"1\"/><LinearNorm orig=\"100\" norm=\"3\"/></NormContinuous>"
            + "</DerivedField><DerivedField name=\"d\" optype=\"categorical\" dataType=\"string\">"
            + "<Discretize field=\"age\"><DiscretizeBin binValue=\"young\">"
            + "<Interval closure=\"openOpen\" rightMargin=\"40\"/></DiscretizeBin>"
            + "<DiscretizeBin binValue=\"old\"><Interval closure=\"closedOpen\" leftMargin=\"40\"/>"
            + "</DiscretizeBin></Discretize></DerivedField>"
            + "<DerivedField name=\"m\" optype=\"continuous\" dataType=\"double\">"
            + "<MapValues outputColumn=\"out\" dataType=\"double\">"
            + "<FieldColumnPair field=\"color\" column=\"in\"/><InlineTable><row><in>red</in><out>5</out>"
            + "</row><row><in>blue</in><out>7</out></row></InlineTable></MapValues></DerivedField>"
            + "<DerivedField name=\"r\" optype=\"continuous\" dataType=\"double\">"
            + "<NormDiscrete field=\"color\" value=\"red\"/></DerivedField></TransformationDictionary>"
            + "<RegressionModel functionName=\"regression\"><MiningSchema><MiningField name=\"age\"/>"
            + "<MiningField name=\"color\"/><MiningField name=\"y\" usageType=\"predicted\"/>"
            + "</MiningSchema><RegressionTable intercept=\"0\">"
            + "<NumericPredictor name=\"n\" coefficient=\"1\"/>"
            + "<NumericPredictor name=\"m\" coefficient=\"10\"/>"
            + "<NumericPredictor name=\"r\" coefficient=\"100\"/>"
            + "<CategoricalPredictor name=\"d\" value=\"old\" coefficient=\"1000\"/></RegressionTable>"
            + "</RegressionModel>");

    /**
     * Shorthand for the tests that score the shared DATA rows in the test's own temporary
     * directory.
     */
    private List<String[]> score(String pmml, String params) throws IOException {
        return ScoringRun.score(dir, pmml, DATA, params);
    }

    @Test
    void majorityVoteTakesTheMostVotedCategoryAndAveragesTheVotersProbabilities() throws IOException {
        // no wins row 1 two votes to one, and its cell 1 averages only the probabilities of the
        // trees that voted no, not all three.
        List<String[]> rows = score(MAJORITY_VOTE, CLASSIFICATION_PARAMS);
        // no (0.75), no (0.8), yes (0.5): no wins, confidence (0.75 + 0.8) / 2
        assertEquals("no", rows.get(1)[0]);
        assertEquals(0.775, number(rows.get(1)[1]), EPS);
        // yes (0.75), no (0.8), yes (0.5): yes wins, confidence (0.75 + 0.5) / 2
        assertEquals("yes", rows.get(2)[0]);
        assertEquals(0.625, number(rows.get(2)[1]), EPS);
        // income missing: tree 2 has no vote, tree 3 does not apply
        assertEquals("no", rows.get(3)[0]);
        // Tree 1 is the only voter here, so the confidence is its own leaf probability for age 35
        // < 40, that is 3 of 4.
        assertEquals(0.75, number(rows.get(3)[1]), EPS);
    }

    @Test
    void averageTakesTheCategoryWithTheHighestMeanProbability() throws IOException {
        // Each category's probability is averaged over the segments that scored. Every segment
        // returns probabilities for both categories, and the larger mean wins.
        List<String[]> rows = score(AVERAGE, CLASSIFICATION_PARAMS);
        assertEquals("no", rows.get(1)[0]);
        // Cell 1 is the mean probability of the winning category: 2.05 / 3, about 0.683, against
        // 0.95 / 3 for yes.
        assertEquals((0.75 + 0.8 + 0.5) / 3, number(rows.get(1)[1]), EPS);
        // P(no) = (0.25 + 0.8 + 0.5) / 3 beats P(yes) = (0.75 + 0.2 + 0.5) / 3
        assertEquals("no", rows.get(2)[0]);
        // Row 2 is where average and majority vote disagree: two of three trees vote yes, but the
        // means are about 0.517 for no against 0.483 for yes.
        assertEquals((0.25 + 0.8 + 0.5) / 3, number(rows.get(2)[1]), EPS);
    }

    @Test
    void selectFirstUsesTheFirstSegmentWhosePredicateIsTrue() throws IOException {
        // Only the prediction is requested, so each row holds a single cell.
        List<String[]> rows = score(SELECT_FIRST, "{\"isPrediction\": true}");
        // tree 1 alone decides
        assertEquals("no", rows.get(1)[0]);
        // Age 60 makes tree 1 say yes; tree 2 would have said no here, which shows it is not
        // consulted.
        assertEquals("yes", rows.get(2)[0]);
        // Row 3's missing income does not matter, because tree 2 is never reached.
        assertEquals("no", rows.get(3)[0]);
    }

    @Test
    void weightedAverageWeighsTheSegmentPredictions() throws IOException {
        // The target is continuous, so the prediction cell is parsed as a number.
        List<String[]> rows = score(WEIGHTED_AVERAGE, "{\"isPrediction\": true}");
        // (2 + 3*2 + 10) / 5
        assertEquals(3.6, number(rows.get(1)[0]), EPS);
        // (10 + 3*2 + 10) / 5
        assertEquals(5.2, number(rows.get(2)[0]), EPS);
        // tree 2 has no prediction (income missing), tree 3 does not apply
        assertEquals(2.0, number(rows.get(3)[0]), EPS);
    }

    @Test
    void medianTakesTheMiddlePrediction() throws IOException {
        // Row 2 shows the weight is not used: with segment 2 counting 3 of 5, a weighted median of
        // 2, 10 and 10 would be 2, but the expected result is 10.
        List<String[]> rows = score(WEIGHTED_AVERAGE.replace("weightedAverage", "median"), "{\"isPrediction\": true}");
        // 2, 2, 10
        assertEquals(2.0, number(rows.get(1)[0]), EPS);
        // 10, 2, 10
        assertEquals(10.0, number(rows.get(2)[0]), EPS);
    }

    @Test
    void weightedMedianTakesTheMiddleProbabilityOfEachCategory() throws IOException {
        // Only the top-level MiningModel becomes regression; the three segment trees stay
        // classification and still return per-category probabilities.
        String weightedMedian = MAJORITY_VOTE.replace("majorityVote", "weightedMedian").replace(
                "<MiningModel functionName=\"classification\"", "<MiningModel functionName=\"regression\"");
        // Row 1: P(no) is 0.75, 0.8 and 0.5, and P(yes) is 0.25, 0.2 and 0.5. The medians are 0.75
        // and 0.25, so no wins with 0.75.
        List<String[]> rows = score(weightedMedian, CLASSIFICATION_PARAMS);
        // P(no) 0.5, 0.75, 0.8 (not their mean 0.683)
        assertEquals("no", rows.get(1)[0]);
        assertEquals(0.75, number(rows.get(1)[1]), EPS);
        // income missing: tree 2 gives no probability and its weight is left out
        assertEquals("no", rows.get(3)[0]);
        // With tree 2 absent and tree 3 not applying, tree 1's 0.75 is the only value left for the
        // median.
        assertEquals(0.75, number(rows.get(3)[1]), EPS);
    }

    @Test
    void maxWithAContinuousTargetTakesTheLargestPrediction() throws IOException {
        // The opposite switch to the weighted median test: the top-level model becomes
        // classification while the target and segments stay continuous. The test checks that max
        // still takes the largest number.
        String max = WEIGHTED_AVERAGE.replace("weightedAverage", "max").replace(
                "<MiningModel functionName=\"regression\"", "<MiningModel functionName=\"classification\"");
        // Row 1's segments give 2, 2 and 10, with weight 3 on one of the 2s; max takes 10 whatever
        // the weights.
        List<String[]> rows = score(max, "{\"isPrediction\": true}");
        // 2, 2, 10 (not their sum 14)
        assertEquals(10.0, number(rows.get(1)[0]), EPS);
        // tree 2 has no prediction, tree 3 does not apply
        assertEquals(2.0, number(rows.get(3)[0]), EPS);
    }

    @Test
    void modelChainPassesTheOutputOfOneSegmentToTheNext() throws IOException {
        // Cells are s1, pred and pyes, in that order, because only isPrediction is requested and
        // the chain's OutputFields supply the columns.
        List<String[]> rows = score(MODEL_CHAIN, "{\"isPrediction\": true}");
        // s1 = age + 0.001 income = 55, then P(yes) = logistic(s1 - 100)
        assertEquals(55.0, number(rows.get(1)[0]), EPS);
        // s1 = 55 puts the yes score at 55 - 100 = -45, far below the no table's 0, so no wins.
        assertEquals("no", rows.get(1)[1]);
        // exp(45) is about 3.5e19, so P(yes) is about 2.9e-20. Against EPS any value near 0 would
        // pass, so the tolerance of 1e-30 checks the actual magnitude.
        assertEquals(1 / (1 + Math.exp(45)), number(rows.get(1)[2]), 1e-30);
        // Row 2: 60 + 0.001 * 20000 = 80.
        assertEquals(80.0, number(rows.get(2)[0]), EPS);
        // exp(20) is about 4.85e8, so P(yes) is about 2.1e-9. That is of the same order as EPS, so
        // 1e-20 is used instead.
        assertEquals(1 / (1 + Math.exp(20)), number(rows.get(2)[2]), 1e-20);
    }

    @Test
    void aRowThatNoSegmentAppliesToScoresAsANullPrediction() throws IOException {
        // age and income missing give trees 1 and 2 no result, and tree 3 is only for red
        String data = "age,income,color\n25,30000,red\n,,green\n";
        // Custom data replaces DATA. Row 1 is a normal red row whose trees all score; row 2 is the
        // all-missing green row.
        List<String[]> rows = ScoringRun.score(dir, MAJORITY_VOTE, data, CLASSIFICATION_PARAMS);
        // With no applying segment, the prediction cell is empty and the confidence cell is
        // written as 0.0 rather than left empty.
        assertArrayEquals(new String[] { "", "0.0" }, rows.get(2));
        // Same directory and data; only the method is switched to median with the classification
        // target.
        rows = ScoringRun.score(dir, MAJORITY_VOTE.replace("majorityVote", "median"), data, CLASSIFICATION_PARAMS);
        assertArrayEquals(new String[] { "", "0.0" }, rows.get(2));
        // not the median 2 of the row before
        rows = ScoringRun.score(dir, WEIGHTED_AVERAGE.replace("weightedAverage", "median"), data,
                "{\"isPrediction\": true}");
        // Only the prediction cell is checked for the regression median.
        assertEquals("", rows.get(2)[0]);
    }

    @Test
    void aChainWhoseFirstSegmentIsSkippedKeepsTheLaterOutputInItsOwnColumn() throws IOException {
        // Row 1 (60, 20000) passes segment 1's age test; row 2 (25, 30000) does not.
        List<String[]> rows = ScoringRun.score(dir, CHAIN_WITH_A_CONDITIONAL_SEGMENT,
                "age,income\n60,20000\n25,30000\n", "{\"isPrediction\": true}");
        // s1 = age for age >= 40 only, s2 = 0.001 income
        assertArrayEquals(new String[] { "60.0", "20.0" }, rows.get(1));
        // Skipping segment 1 leaves its cell empty, and 0.001 * 30000 = 30 still lands in the
        // second column.
        assertArrayEquals(new String[] { "", "30.0" }, rows.get(2));
    }

    @Test
    void derivedFieldsOfTheTransformationDictionary() throws IOException {
        // Row 1 is age 25, red; row 2 is age 75, blue.
        List<String[]> rows = ScoringRun.score(dir, TRANSFORMATIONS, "age,color\n25,red\n75,blue\n",
                "{\"isPrediction\": true}");
        // n = NormContinuous(age: 0->0, 50->1, 100->3), d = Discretize(age: <40 young, else old),
        // m = MapValues(color: red->5, blue->7), r = NormDiscrete(color = red);
        // y = n + 10m + 100r + 1000[d = old]
        assertEquals(0.5 + 50 + 100, number(rows.get(1)[0]), EPS);
        // Row 2: 75 lies between 50 and 100, so n = 1 + 25 / 50 * 2 = 2. The bin is old (75 >=
        // 40), which adds 1000, and blue maps to 7, times 10 gives 70. r is 0 because the color is
        // not red.
        assertEquals(2 + 70 + 1000, number(rows.get(2)[0]), EPS);
    }
}

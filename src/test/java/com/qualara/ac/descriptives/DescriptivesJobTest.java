/*
 * Runs the descriptives job on the example data and on small CSVs written for one test, parses
 * StatXML.xml or PMML.xml from the output zip into a DOM, and checks attributes through JobRun's
 * child, children, field, pair and num helpers. The example is checked against precomputed counts,
 * moments, percentiles, outlier fences and pairwise tests. Other tests check that two map tasks in
 * approximate mode match one task, that the boxplot factor moves the fences, supervised merging of
 * categories, the order of a DataField's children in the PMML, and that an unknown field is
 * refused. The dir field is new for each test.
 */
package com.qualara.ac.descriptives;

import static com.qualara.ac.descriptives.JobRun.child;
import static com.qualara.ac.descriptives.JobRun.children;
import static com.qualara.ac.descriptives.JobRun.field;
import static com.qualara.ac.descriptives.JobRun.num;
import static com.qualara.ac.descriptives.JobRun.pair;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ac.accode.ACException;
import com.qualara.analyticframework.directorrunner.DirectorRunnerMain;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * descriptives/descriptives (director with descriptives_mapper and descriptives_reducer) on
 * examples/customers.csv. The expected numbers were computed apart with numpy/scipy: sample
 * variance, inverted-CDF percentiles, Pearson r with its t test, the pooled two-sample t test,
 * one-way ANOVA and Pearson's chi-square, each over the records where the fields are valid.
 */
class DescriptivesJobTest {

    @TempDir
    File dir;

    /**
     * Extra arguments are passed on to JobRun.run; the two-mapper test uses them to give its
     * second run its own --out directory.
     */
    private Element statXml(String params, String... extra) throws Exception {
        File out = JobRun.run(dir, "descriptives", "descriptives", params, extra);
        return JobRun.xml(JobRun.entry(new File(out, "StatXML.zip"), "StatXML.xml"));
    }

    /**
     * Finds the Percentile whose percentage attribute equals the given text, so "50" does not
     * match "50.0", and fails with an AssertionError when there is none.
     */
    private static double percentile(Element field, String percentage) {
        for (Element p : children(child(field, "OrderStatistics"), "Percentile"))
            if (p.getAttribute("percentage").equals(percentage))
                return num(p, "value");
        throw new AssertionError("no percentile " + percentage);
    }

    @Test
    void exactStatisticsOfTheExample() throws Exception {
        Element x = statXml(JobRun.example("descriptives.json"));

        Element age = field(x, "age");
        // 37 valid plus 3 missing makes 40 records.
        assertEquals(37, num(child(age, "Counts"), "valid"));
        assertEquals(3, num(child(age, "Counts"), "missing"));
        Element ageSum = child(age, "SummaryStatistics");
        assertEquals(38.67567567567568, num(ageSum, "mean"), 1e-9);
        assertEquals(12.57213420858044, num(ageSum, "stdDev"), 1e-9);
        assertEquals(0.40962915170996544, num(ageSum, "skewness"), 1e-9);
        assertEquals(-0.9278505366834571, num(ageSum, "kurtosis"), 1e-9);
        assertEquals("true", child(age, "OrderStatistics").getAttribute("exact"));
        // An int expected value against a double widens to assertEquals(double, double) with no
        // tolerance, so these percentiles must be exact.
        assertEquals(29, percentile(age, "25"));
        assertEquals(35, percentile(age, "50"));
        assertEquals(47, percentile(age, "75"));

        // income: the approximate pass merges close values, the exact pass gives the data's values
        Element income = field(x, "income");
        assertEquals("true", child(income, "OrderStatistics").getAttribute("exact"));
        assertEquals(25478.01, percentile(income, "25"), 1e-9);
        assertEquals(29548.02, percentile(income, "50"), 1e-9);
        assertEquals(38129.93, percentile(income, "75"), 1e-9);
        // boxplot rule: Q1 - 1.5 IQR and Q3 + 1.5 IQR; four incomes lie above
        Element incomeSum = child(income, "SummaryStatistics");
        // Q1 25478.01 and Q3 38129.93 give an IQR of 12651.92, and 1.5 × IQR is 18977.88; the
        // fences are 25478.01 − 18977.88 = 6500.13 and 38129.93 + 18977.88 = 57107.81.
        assertEquals(6500.13, num(child(incomeSum, "LowerOutliers"), "boundary"), 1e-6);
        assertEquals(57107.81, num(child(incomeSum, "UpperOutliers"), "boundary"), 1e-6);
        assertEquals(0, num(child(incomeSum, "LowerOutliers"), "count"));
        assertEquals(4, num(child(incomeSum, "UpperOutliers"), "count"));
        // Takes the first ExtremeOutlier; its strength works out to 192892.19 / 50607.68 ≈ 3.81.
        Element extreme = child(child(income, "ExtremeOutliers"), "ExtremeOutlier");
        assertEquals(250000, num(extreme, "value"));
        // strength: distance beyond the nearer fence over the distance between the fences
        assertEquals((250000 - 57107.81) / (57107.81 - 6500.13), num(extreme, "strength"), 1e-9);

        // A LinkedHashMap keeps the categories in the order the XML lists them; weight is the case
        // count of each category.
        Map<String, Double> regions = new LinkedHashMap<String, Double>();
        for (Element c : children(child(field(x, "region"), "CategoricalStatistics"), "Category"))
            regions.put(c.getAttribute("value"), num(c, "weight"));
        // The four region weights sum to 38.
        assertEquals(8, regions.get("North"));
        assertEquals(9, regions.get("South"));
        assertEquals(8, regions.get("West"));
        assertEquals(13, regions.get("East"));

        Element incomeAge = pair(x, "income", "age");
        // Weight 35 is the number of records on which income and age are both valid.
        assertEquals(35, num(incomeAge, "weight"));
        assertEquals(0.1833994379025833, num(incomeAge, "pearsonR"), 1e-9);
        assertEquals(0.2916180078149747, num(child(incomeAge, "CorrelationTTest"), "sig"), 1e-9);

        Element incomeChurn = pair(x, "income", "churn");
        assertEquals(-1.3507687348992732, num(child(incomeChurn, "IndependentSamplesTTest"), "t"), 1e-9);
        assertEquals(0.1851993227581011, num(child(incomeChurn, "IndependentSamplesTTest"), "sig"), 1e-9);

        Element incomeRegion = pair(x, "income", "region");
        assertEquals(1.8466722442634989, num(child(incomeRegion, "OneWayANOVA"), "F"), 1e-9);
        assertEquals(0.15858875708524284, num(child(incomeRegion, "OneWayANOVA"), "sig"), 1e-9);

        Element genderRegion = pair(x, "gender", "region");
        // df 3 is consistent with two gender categories by four regions, and Cramér's V √(7.6274 /
        // (38 × 1)) ≈ 0.448 matches the asserted value.
        assertEquals(7.627403846153846, num(child(genderRegion, "PearsonChiSquare"), "chiSquare"), 1e-9);
        assertEquals(3, num(child(genderRegion, "PearsonChiSquare"), "df"));
        assertEquals(0.05437370060923737, num(child(genderRegion, "PearsonChiSquare"), "sig"), 1e-9);
        assertEquals(0.4480191445085286, num(genderRegion, "cramerV"), 1e-9);
    }

    @Test
    void twoMappersGiveWhatOneGives() throws Exception {
        // Switches to approximate order statistics by replacing the "exact" token in the example
        // JSON, so this test depends on that token appearing there.
        String params = JobRun.example("descriptives.json").replace("\"exact\"", "\"approximate\"");
        Element one = statXml(params);
        Element two;
        // The property is cleared in finally so later tests run with the default number of map
        // tasks.
        System.setProperty("af.map.tasks", "2");
        try {
            two = statXml(params, "--out", new File(dir, "two").getPath());
        } finally {
            System.clearProperty("af.map.tasks");
        }
        for (String name : new String[] { "age", "income", "signup", "visits", "score" }) {
            for (String part : new String[] { "Counts", "SummaryStatistics", "OrderStatistics" }) {
                Element a = child(field(one, name), part), b = child(field(two, name), part);
                assertNotNull(b, name + " " + part);
                // Compares every attribute of the one-mapper element, except exact, with the
                // two-mapper one, within a relative 1e-9 × max(1, |value|); a value of 38000
                // allows 3.8e-5. Attributes found only in the two-mapper output are not checked.
                for (int i = 0; i < a.getAttributes().getLength(); i++) {
                    String attr = a.getAttributes().item(i).getNodeName();
                    if (attr.equals("exact"))
                        continue;
                    assertEquals(num(a, attr), num(b, attr), 1e-9 * Math.max(1, Math.abs(num(a, attr))),
                            name + " " + part + " " + attr);
                }
            }
            // Even in approximate mode the medians of both runs must agree.
            assertEquals(percentile(field(one, name), "50"), percentile(field(two, name), "50"), 1e-9);
        }
        Element p1 = pair(one, "income", "churn"), p2 = pair(two, "income", "churn");
        // Income against churn must give the same eta whether computed with one mapper or two.
        assertEquals(num(p1, "eta"), num(p2, "eta"), 1e-12);
    }

    @Test
    void boxplotRangeFactorMovesTheFences() throws Exception {
        // Inserts the new key right after the JSON's first brace, ahead of the existing keys.
        Element x = statXml(JobRun.example("descriptives.json").replace("{", "{\"kToControlBoxplotRange\": 3.0,"));
        Element upper = child(child(field(x, "income"), "SummaryStatistics"), "UpperOutliers");
        // 38129.93 + 3 * 12651.92: only 250000 lies above
        assertEquals(76085.69, num(upper, "boundary"), 1e-6);
        // With the wider fence only one income lies above it.
        assertEquals(1, num(upper, "count"));
    }

    @Test
    void supervisedMergingJoinsCategoriesThatHoldOneAndTheSameTargetCategory() throws Exception {
        // a and b hold only yes, two records each, c only no
        File data = new File(dir, "merge.csv");
        Files.write(data.toPath(),
                "id,cat,t\n1,a,yes\n2,a,yes\n3,b,yes\n4,b,yes\n5,c,no\n6,c,no\n".getBytes(StandardCharsets.UTF_8));
        File params = new File(dir, "merge.json");
        // Threshold 2 lets each of a, b and c qualify for merging, since each has two records;
        // feature selection is turned off so cat stays in.
        Files.write(params.toPath(), ("{\"inputFieldList\": [\"cat\"], \"targetField\": \"t\","
                + " \"supervisedMergingThreshold\": 2, \"useFeatureSelection\": \"none\"}")
                .getBytes(StandardCharsets.UTF_8));
        File out = new File(dir, "merge-out");
        DirectorRunnerMain.run(new String[] { "descriptives", "descriptives", "--data", data.getPath(), "--params",
                params.getPath(), "--out", out.getPath() }, new PrintStream(new ByteArrayOutputStream()));
        Map<String, String> merged = new LinkedHashMap<String, String>();
        // Each row element of the PMML maps an input category to an output value.
        NodeList rows = JobRun.xml(JobRun.entry(new File(out, "PMML.zip"), "PMML.xml")).getElementsByTagName("row");
        for (int i = 0; i < rows.getLength(); i++) {
            Element row = (Element) rows.item(i);
            merged.put(child(row, "input").getTextContent(), child(row, "output").getTextContent());
        }
        // a and b share output 0 and c gets 1; because the map keeps row order, the string also
        // checks that c's row comes first.
        assertEquals("{c=1, a=0, b=0}", merged.toString());
    }

    @Test
    void theValidIntervalOfAFieldWithMissingValuesComesBeforeItsValuesInThePmml() throws Exception {
        File data = new File(dir, "ranged.csv");
        // −1 is declared as a missing value in the data model below, and the valid range is 0 to
        // 10.
        Files.write(data.toPath(), "x,t\n1.5,a\n-1,b\n2.5,a\n".getBytes(StandardCharsets.UTF_8));
        File model = new File(dir, "ranged.xml");
        Files.write(model.toPath(), ("<DataModel><Fields><Field name=\"x\" storage=\"real\" measure=\"continuous\">"
                + "<Range minValue=\"0\" maxValue=\"10\"/><MissingValues><Values><Value value=\"-1\"/></Values>"
                + "</MissingValues></Field><Field name=\"t\" storage=\"string\" measure=\"nominal\"/></Fields></DataModel>")
                .getBytes(StandardCharsets.UTF_8));
        File params = new File(dir, "ranged.json");
        Files.write(params.toPath(), "{\"inputFieldList\": [\"x\"]}".getBytes(StandardCharsets.UTF_8));
        File out = new File(dir, "ranged-out");
        DirectorRunnerMain.run(new String[] { "descriptives", "descriptives", "--data", data.getPath(), "--datamodel",
                model.getPath(), "--params", params.getPath(), "--out", out.getPath() },
                new PrintStream(new ByteArrayOutputStream()));
        Element x = (Element) JobRun.xml(JobRun.entry(new File(out, "PMML.zip"), "PMML.xml"))
                .getElementsByTagName("DataField").item(0);
        // getChildNodes also returns text nodes, so the index checks below rely on the DataField
        // being written with no whitespace between its children.
        NodeList parts = x.getChildNodes();
        assertEquals("Interval", parts.item(0).getNodeName());
        assertEquals("Value", parts.item(1).getNodeName());
    }

    @Test
    void unknownFieldIsRefused() {
        ACException e = assertThrows(ACException.class,
                () -> statXml(JobRun.example("descriptives.json").replace("\"age\"", "\"agee\"")));
        // The message must carry both the error code and the unknown field name.
        assertTrue(e.getMessage().contains("METADATA_VAR_IS_MISSING") && e.getMessage().contains("agee"), e.getMessage());
    }
}

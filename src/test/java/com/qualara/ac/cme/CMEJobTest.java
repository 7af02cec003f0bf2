/*
 * Tests the cluster model evaluation job and the pieces it uses. Two tests run the cme job on
 * examples/cme with a PMML cluster model, one of them with the model cut down to a single cluster;
 * they read StatXML.xml out of the output zip and pull statistics from it by string and regex
 * matching. The remaining tests check that MeanVariance merges like a single pass, that
 * CMEUtils.getCatFrequency cuts a value array into pieces, and which distance
 * Settings.createDistance builds from its field indexes: Euclidean, or log-likelihood over
 * continuous and categorical fields.
 */
package com.qualara.ac.cme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ac.acmetadata.MeasureLevel;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.ac.cluster.twostep.model.CFEntry;
import com.qualara.ac.cme.base.CMEUtils;
import com.qualara.ac.cme.settings.DistMeasure;
import com.qualara.ac.cme.settings.OneModelFieldIndex;
import com.qualara.ac.cme.settings.Settings;
import com.qualara.ac.cme.stats.MeanVariance;
import com.qualara.ac.descriptives.JobRun;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.StringVal;
import com.qualara.analyticframework.directorrunner.DirectorRunnerMain;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The model evaluation of a 3-cluster k-means model (examples/cme) on 36 cases: its two passes
 * score the data with the model, summarize each cluster and compare the clusters with the
 * evaluation field region. The expected numbers were computed from the CSV on their own.
 */
class CMEJobTest {

    /**
     * Splitting at "<ModelDiagnostics" leaves the preamble at index 0, so index diagnostics + 1 is
     * the text starting at that diagnostics block; the regex then takes the first Statistic with
     * the given name in that text and parses its value attribute.
     */
    private static double statistic(String xml, int diagnostics, String name) {
        String part = xml.split("<ModelDiagnostics")[diagnostics + 1];
        Matcher m = Pattern.compile("<Statistic name=\"" + name + "\" value=\"([^\"]+)\"").matcher(part);
        // The statistic's name is the failure message, so a missing statistic shows which one it
        // was.
        assertTrue(m.find(), name);
        return Double.parseDouble(m.group(1));
    }

    @Test
    void evaluatesTheClustersAgainstTheEvaluationField(@TempDir File dir) throws Exception {
        File out = new File(dir, "out");
        DirectorRunnerMain.run(new String[] { "cme", "cme", "--data", "examples/cme/cme.csv", "--datamodel",
                "examples/cme/cme-datamodel.xml", "--container", "examples/cme/clusters.xml", "--params",
                "examples/cme/cme.json", "--out", out.getPath() }, new PrintStream(new ByteArrayOutputStream()));
        String xml = JobRun.entry(new File(out, "StatXML.zip"), "StatXML.xml");
        // whole model: purity (8 + 8 + 4) / 36, Rand index and NMI (arithmetic normalization)
        assertEquals(20.0 / 36, statistic(xml, 0, "Purity"), 1e-12);
        // The Rand index and NMI are compared as full double literals within 1e-12.
        assertEquals(0.7206349206349206, statistic(xml, 0, "RI"), 1e-12);
        assertEquals(0.46878813701197014, statistic(xml, 0, "NMI"), 1e-12);
        // cluster c1: 12 cases, x mean and variance, region counts east 4, north 8
        String c1 = xml.split("targetField=\"c1\"")[1].split("</ModelDiagnostics>")[0];
        // These are prefix matches, so digits beyond the ones written are not checked.
        assertTrue(c1.contains("<MultivariateData description=\"x\"><Statistic name=\"mean\" value=\"2.048333333333333"), c1);
        assertTrue(c1.contains("<Statistic name=\"variance\" value=\"0.48648787878787"), c1);
        // Region counts for c1 come as an array of four in category order: 4, 8, 0, 0, which sum
        // to the cluster's 12 cases.
        assertTrue(c1.contains("<Array n=\"4\" type=\"int\">4 8 0 0</Array>"), c1);
    }

    @Test
    void aOneClusterModelIsEvaluatedWithNoOtherCluster(@TempDir File dir) throws Exception {
        // examples/cme/clusters.xml cut to its cluster c1: all 36 cases fall in it
        File model = new File(dir, "one.xml");
        // The regex's . does not match line breaks, so each removal runs from the leading
        // whitespace to the end of one line; this works only while each c2 and c3 Cluster element
        // sits on a single line.
        Files.write(model.toPath(), JobRun.example("cme/clusters.xml")
                .replace("numberOfClusters=\"3\"", "numberOfClusters=\"1\"")
                .replaceAll("\\s*<Cluster name=\"c[23]\".*", "").getBytes());
        File out = new File(dir, "out");
        DirectorRunnerMain.run(new String[] { "cme", "cme", "--data", "examples/cme/cme.csv", "--datamodel",
                "examples/cme/cme-datamodel.xml", "--container", model.getPath(), "--params",
                "examples/cme/cme.json", "--out", out.getPath() }, new PrintStream(new ByteArrayOutputStream()));
        String xml = JobRun.entry(new File(out, "StatXML.zip"), "StatXML.xml");
        // the largest region (north, 12 cases) in the one cluster; pairs in one region 150 of 630
        for (int diagnostics = 0; diagnostics < 2; diagnostics++) {
            assertEquals(12.0 / 36, statistic(xml, diagnostics, "Purity"), 1e-12);
            assertEquals(150.0 / 630, statistic(xml, diagnostics, "RI"), 1e-12);
            assertEquals(0.0, statistic(xml, diagnostics, "NMI"), 1e-12);
        }
    }

    @Test
    void summariesMergeAsIfComputedInOnePass() {
        // Mean is 11.75 / 5 = 2.35; the squared deviations 0.7225, 0.1225, 24.01, 28.6225 and
        // 2.7225 sum to 56.2, and 56.2 / 4 = 14.05, so getfVariance is the sample variance with n
        // − 1.
        double[] values = { 1.5, 2.0, 7.25, -3.0, 4.0 };
        MeanVariance all = new MeanVariance();
        MeanVariance a = new MeanVariance();
        MeanVariance b = new MeanVariance();
        // The first two values go into a and the other three into b, while all five go into all.
        for (int i = 0; i < values.length; i++) {
            all.update(values[i]);
            (i < 2 ? a : b).update(values[i]);
        }
        // Merging b into a must reproduce the one-pass mean and variance.
        a.merge(b);
        assertEquals(all.getfMean(), a.getfMean(), 1e-12);
        assertEquals(all.getfVariance(), a.getfVariance(), 1e-12);
        assertEquals(14.05, all.getfVariance(), 1e-12);

        // The asserts show the value array being cut at end positions 3 and 5: entries 0 to 2 form
        // the first list and entries 3 to 4 the second.
        List<int[]> freq = CMEUtils.getCatFrequency(new int[] { 3, 5 }, new double[] { 1, 0, 2, 4, 5 });
        assertEquals("[1, 0, 2]", Arrays.toString(freq.get(0)));
        assertEquals("[4, 5]", Arrays.toString(freq.get(1)));
    }

    @Test
    void theEuclideanDistanceComparesTheClusterCenters() {
        Settings settings = new Settings();
        OneModelFieldIndex model = new OneModelFieldIndex();
        // One continuous field at index 0 and no categorical fields; createAllFields gets null
        // because no variable list is needed here.
        model.setModelContIndex(new int[] { 0 });
        settings.getModelSetting().add(model);
        settings.createAllFields(null);
        settings.setDistMeasure(DistMeasure.EUCLIDEAN);
        int[] none = new int[0];
        CFEntry a = new CFEntry(new int[] { 0 }, none, none);
        a.setValue(new double[] { 1.0 }, new int[] { 0 }, none, none);
        CFEntry b = new CFEntry(new int[] { 0 }, none, none);
        b.setValue(new double[] { 4.0 }, new int[] { 0 }, none, none);
        // Two one-value centers at 1 and 4 are |4 − 1| = 3 apart.
        assertEquals(3.0, settings.createDistance().getDistance(a, b), 1e-12);
    }

    @Test
    void theLogLikelihoodDistanceAddsTheSpreadAndTheMixedCategories() {
        VarList varList = new VarList();
        varList.addVar(new Variable("x", "x", MeasureLevel.Continuous));
        Variable color = new Variable("color", "color", MeasureLevel.Nominal);
        color.setEncoder(new CategoricalEncoder(Arrays.<DataVal>asList(new StringVal("red"), new StringVal("blue"))));
        varList.addVar(color);
        Settings settings = new Settings();
        OneModelFieldIndex model = new OneModelFieldIndex();
        model.setModelContIndex(new int[] { 0 });
        model.setModelCatIndex(new int[] { 1 });
        settings.getModelSetting().add(model);
        settings.createAllFields(varList);
        // The count index comes from the model after createAllFields, which is where it gets
        // filled in.
        int[] cont = { 0 }, cat = { 1 }, cnt = model.getCatVarCntIndex();
        CFEntry a = new CFEntry(cont, cat, cnt);
        a.setValue(new double[] { 1.0, 0 }, cont, cat, cnt);
        CFEntry b = new CFEntry(cont, cat, cnt);
        // Merged, the x values 1 and 4 have mean 2.5 and variance (1.5² + 1.5²) / 2 = 2.25, while
        // each single point has variance 0.
        b.setValue(new double[] { 4.0, 1 }, cont, cat, cnt);
        // x: log(deltaK + 2.25) - log(deltaK) with deltaK 0.01; red and blue: 2 ln 2
        assertEquals(Math.log(226) + 2 * Math.log(2), settings.createDistance().getDistance(a, b), 1e-12);
    }
}

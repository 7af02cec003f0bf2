/*
 * Builds small PMML tree models and StatXML diagnostics as text, packs each into a zip container
 * with a MAIN entry, runs the ensembler with the first model as reference and the rest as numbered
 * base models, and parses the MAIN entry of the output containers. The tests check which base
 * models become segments and in what order, where the reference model ends up, how target
 * categories are merged, and which multipleModelMethod each parameter setting selects. A higher
 * modelAccuracy ranks a classifier first, a lower RMSE a regression model.
 */
package com.qualara.ac.ensembler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.zip.ZipReadContainer;
import com.qualara.analyticframework.api.container.zip.ZipWriteContainer;
import com.qualara.analyticframework.directorrunner.DirectorRunnerMain;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.xml.XmlElem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The ensembler component run through the program's start: input containers named REFPMML,
 * REFSTATXML, BASEPMML* and BASESTATXML*, output containers OutputPMML and OutputStatXML.
 */
class EnsemblerJobTest {
    @TempDir
    File dir;

    private static String tree(String name, String function, String target, String optype, String threshold,
            String low, String high) {
        // One split on age: the root scores low, age < threshold scores low and age >= threshold
        // scores high; a categorical target also lists low and high as its DataField values, which
        // is what the merged DataDictionary is built from.
        return "<PMML version=\"4.2\" xmlns=\"http://www.dmg.org/PMML-4_2\"><Header description=\"" + name + "\"/>"
                + "<DataDictionary numberOfFields=\"2\"><DataField name=\"age\" optype=\"continuous\" dataType=\"double\"/>"
                + "<DataField name=\"" + target + "\" optype=\"" + optype + "\" dataType=\"string\">"
                + ("categorical".equals(optype) ? "<Value value=\"" + low + "\"/><Value value=\"" + high + "\"/>" : "")
                + "</DataField></DataDictionary><TreeModel modelName=\"" + name + "\" functionName=\"" + function
                + "\"><MiningSchema><MiningField name=\"age\"/><MiningField name=\"" + target
                + "\" usageType=\"predicted\"/></MiningSchema><Node score=\"" + low + "\"><True/><Node score=\"" + low
                + "\"><SimplePredicate field=\"age\" operator=\"lessThan\" value=\"" + threshold + "\"/></Node>"
                + "<Node score=\"" + high + "\"><SimplePredicate field=\"age\" operator=\"greaterOrEqual\" value=\""
                + threshold + "\"/></Node></Node></TreeModel></PMML>";
    }

    private static String stat(String name, String statistic, String value) {
        // A single Statistic under the model's ModelDiagnostics, carrying the score the base
        // models are ranked by: modelAccuracy or RMSE in these tests.
        return "<StatXML xmlns=\"http://www.ibm.com/software/analytics/spss/xml/extension\"><PMMLModel modelID=\""
                + name + "\"><ModelDiagnostics dataUsage=\"test\"><Statistic name=\"" + statistic + "\" value=\""
                + value + "\"/></ModelDiagnostics></PMMLModel></StatXML>";
    }

    private String container(String aeName, String xml, String mimeType) throws IOException {
        File file = new File(dir, aeName + ".zip");
        // The container carries its aeName in metadata, and its one MAIN entry carries the mime
        // type that marks it as PMML or StatXML.
        ZipWriteContainer c = new ZipWriteContainer(aeName, file.getPath(),
                new MetaData(new Tuple2<String, Object>("aeName", aeName)));
        c.open();
        OutputStream os = c.createEntry(new ContainerEntry("MAIN",
                new MetaData(new Tuple2<String, String>("mime-type", mimeType))));
        os.write(xml.getBytes(StandardCharsets.UTF_8));
        os.close();
        c.close();
        return file.getPath();
    }

    private static final String PMML = "application/vnd.spss.pmml+xml";
    private static final String STAT = "application/vnd.spss.stat+xml";

    /**
     * Runs the ensembler on the models (name, PMML, StatXML; the first is the reference) and
     * returns the root of OutputPMML (and of OutputStatXML when stats is not null).
     */
    private XmlElem run(String params, String[][] models, XmlElem[] stats) throws IOException {
        List<String> args = new ArrayList<String>(Arrays.asList("ensembler", "ensembler"));
        // Model 0 becomes REFPMML/REFSTATXML and model i the pair BASEPMMLi/BASESTATXMLi, so base
        // numbering starts at 1 and follows array order; the name in models[i][0] is not passed
        // on.
        for (int i = 0; i < models.length; i++) {
            args.add("--container");
            args.add(container(i == 0 ? "REFPMML" : "BASEPMML" + i, models[i][1], PMML));
            args.add("--container");
            args.add(container(i == 0 ? "REFSTATXML" : "BASESTATXML" + i, models[i][2], STAT));
        }
        File json = new File(dir, "params.json");
        java.nio.file.Files.write(json.toPath(), params.getBytes(StandardCharsets.UTF_8));
        File out = new File(dir, "out");
        args.addAll(Arrays.asList("--params", json.getPath(), "--out", out.getPath()));
        DirectorRunnerMain.run(args.toArray(new String[0]), new PrintStream(new ByteArrayOutputStream()));
        // stats is an out-parameter: a one-element array the caller reads after the call.
        if (stats != null) {
            stats[0] = read(new File(out, "OutputStatXML.zip"));
        }
        return read(new File(out, "OutputPMML.zip"));
    }

    private static XmlElem read(File file) {
        ReadableContainer c = new ZipReadContainer(file);
        c.open();
        // The container is closed in finally, whether or not parsing succeeds.
        try {
            return XmlElem.fromReader(new InputStreamReader(c.getEntry("MAIN").getData(), StandardCharsets.UTF_8));
        } finally {
            c.close();
        }
    }

    /**
     * b2 scores maybe instead of yes, so it adds a third category; accuracies 0.7, 0.8, 0.9 and
     * 0.6 set the ranking.
     */
    private static final String[][] CLASSIFIERS = {
            { "ref", tree("ref", "classification", "buys", "categorical", "40", "no", "yes"), stat("ref", "modelAccuracy", "0.7") },
            { "b1", tree("b1", "classification", "buys", "categorical", "30", "no", "yes"), stat("b1", "modelAccuracy", "0.8") },
            { "b2", tree("b2", "classification", "buys", "categorical", "50", "no", "maybe"), stat("b2", "modelAccuracy", "0.9") },
            { "b3", tree("b3", "classification", "buys", "categorical", "35", "no", "yes"), stat("b3", "modelAccuracy", "0.6") } };

    private static List<String> segmentModels(XmlElem pmml) {
        // Collects the modelName of the TreeModel in each Segment of the MiningModel's
        // Segmentation, in document order.
        List<String> names = new ArrayList<String>();
        for (XmlElem segment : pmml.getFirstChild("MiningModel").getFirstChild("Segmentation").getChilds("Segment"))
            names.add(segment.getFirstChild("TreeModel").getAttr("modelName"));
        return names;
    }

    private static String method(XmlElem pmml) {
        return pmml.getFirstChild("MiningModel").getFirstChild("Segmentation").getAttr("multipleModelMethod");
    }

    @Test
    void keepsTheBestBaseModelsAsSegmentsAndTheReferenceAfterTheMiningModel() throws IOException {
        XmlElem[] stats = new XmlElem[1];
        // With MaxBaseModelNum 2, accuracies 0.8, 0.9 and 0.6 leave b2 and b1, best first, and
        // drop b3.
        XmlElem pmml = run("{\"MaxBaseModelNum\": 2}", CLASSIFIERS, stats);
        assertEquals(Arrays.asList("b2", "b1"), segmentModels(pmml));
        List<XmlElem> children = pmml.getChilds();
        // The ensemble MiningModel is second to last among the PMML root's children, with the
        // reference TreeModel after it.
        assertEquals("MiningModel", children.get(children.size() - 2).getName());
        assertEquals("ref", children.get(children.size() - 1).getAttr("modelName"));
        // the categories of all models are merged into one DataDictionary
        List<String> values = new ArrayList<String>();
        for (XmlElem v : pmml.getFirstChild("DataDictionary").getChilds("DataField").get(1).getChilds("Value"))
            values.add(v.getAttr("value"));
        // no and yes come from the reference and maybe only from b2, listed in the order they
        // first appear.
        assertEquals(Arrays.asList("no", "yes", "maybe"), values);
        XmlElem names = stats[0].getFirstChild("PMMLModel").getFirstChild("ModelDiagnostics")
                .getFirstChild("MultivariateData").getFirstChild("Coordinates").getFirstChild("Array");
        // The output StatXML names the kept models by their container names, in the same order as
        // the segments.
        assertEquals("\"BASEPMML2\" \"BASEPMML1\"", names.getText());
    }

    @Test
    void categoricalCombiningRules() throws IOException {
        // No parameters give majorityVote; the third call shows that EnsembleConMethod does not
        // change the rule for a categorical target.
        assertEquals("majorityVote", method(run("{}", CLASSIFIERS, null)));
        assertEquals("max", method(run("{\"EnsembleCatMethod\": \"highestProbability\"}", CLASSIFIERS, null)));
        assertEquals("average", method(run("{\"EnsembleCatMethod\": \"HighestMeanProbability\", "
                + "\"EnsembleConMethod\": \"median\"}", CLASSIFIERS, null)));
    }

    @Test
    void continuousCombiningRules() throws IOException {
        String[][] regressions = {
                { "ref", tree("ref", "regression", "spend", "continuous", "40", "10", "20"), stat("ref", "RMSE", "3") },
                { "r1", tree("r1", "regression", "spend", "continuous", "30", "12", "22"), stat("r1", "RMSE", "2") },
                { "r2", tree("r2", "regression", "spend", "continuous", "50", "8", "18"), stat("r2", "RMSE", "1") } };
        // highestProbability does not apply to this continuous target, which still gets average;
        // no MaxBaseModelNum keeps both base models, r2 (RMSE 1) before r1 (RMSE 2).
        XmlElem pmml = run("{\"EnsembleCatMethod\": \"highestProbability\"}", regressions, null);
        assertEquals("average", method(pmml));
        // a smaller RMSE is better
        assertEquals(Arrays.asList("r2", "r1"), segmentModels(pmml));
        // Setting EnsembleConMethod to median does switch the rule for the continuous target.
        assertEquals("median", method(run("{\"EnsembleConMethod\": \"median\"}", regressions, null)));
    }
}

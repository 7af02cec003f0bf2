package com.qualara.ac.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ac.descriptives.JobRun;
import com.qualara.utilities.i18n.LocException;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * The CHAID build through the start: on examples/trees the first split is on region, the field
 * that drives buy, with the chi-square test scipy gives for the region by buy table (A 6 no / 24
 * yes, B 14/16, C 25/5): chi-square 24.2667, df 2, p 5.3773e-6 (no categories merge, so no
 * Bonferroni adjustment). Its PMML scores the training rows through scoring/scoring as its
 * leaves say.
 */
public class ChaidJobTest {

    @TempDir
    File dir;

    @Test
    void chaidSplitsOnRegionAndItsPmmlScores() throws Exception {
        File model = TreeJobs.summarizedDataModel(dir);
        File out = TreeJobs.run(dir, "chaid", "tree", "chaid", TreeJobs.TREES + "trees.csv",
                JobRun.example("trees/chaid.json"), "--datamodel", model.getPath());

        Element split = JobRun.child(JobRun.xml(JobRun.entry(new File(out, "StatXML.zip"), "StatXML.xml")), "Split");
        assertEquals("region", split.getAttribute("field"));
        assertEquals("3", split.getAttribute("children"));
        assertEquals(24.266666666666667, statistic(split, "chiSquare"), 1e-9);
        assertEquals(2, statistic(split, "df"), 0);
        assertEquals(5.377250718166926e-6, statistic(split, "pValue"), 1e-15);

        String pmml = JobRun.entry(new File(out, "PMML.zip"), "PMML.xml");
        assertTrue(pmml.contains("<TreeModel algorithmName=\"CHAID\""));
        File scored = TreeJobs.run(dir, "scored", "scoring", "scoring", TreeJobs.TREES + "trees.csv",
                "{\"isPrediction\": true, \"isOutputInputData\": true}", "--container",
                new File(out, "PMML.zip").getPath());
        List<String> rows = TreeJobs.lines(new File(scored, "ScoringOutput.csv"));
        assertEquals(91, rows.size());
        for (String row : rows.subList(1, rows.size())) {
            String[] f = row.split(",");
            // The leaves: A 24 of 30 yes, B 16 of 30 yes, C 25 of 30 no.
            assertEquals(f[1].equals("C") ? "no" : "yes", f[5], row);
        }
    }

    private static double statistic(Element e, String name) {
        for (Element s : JobRun.children(e, "Statistic"))
            if (s.getAttribute("name").equals(name))
                return Double.parseDouble(s.getAttribute("value"));
        throw new AssertionError("no statistic " + name);
    }

    @Test
    void aTargetTheDataLacksOrATooDeepTreeEndWithTheirMessages() throws Exception {
        String data = TreeJobs.TREES + "trees.csv";
        LocException missing = assertThrows(LocException.class, () -> TreeJobs.run(dir, "m", "tree", "chaid", data,
                "{\"inputFieldList\": [\"region\"], \"targetField\": \"bought\"}", "--datamodel",
                TreeJobs.TREES + "trees.xml"));
        assertTrue(missing.getMessage().contains("METADATA_VAR_IS_MISSING: bought"), missing.getMessage());
        LocException deep = assertThrows(LocException.class, () -> TreeJobs.run(dir, "d", "tree", "chaid", data,
                "{\"inputFieldList\": [\"region\"], \"targetField\": \"buy\", \"maxTreeDepth\": 50}", "--datamodel",
                TreeJobs.TREES + "trees.xml"));
        assertTrue(deep.getMessage().contains("maxTreeDepth"), deep.getMessage());
    }
}

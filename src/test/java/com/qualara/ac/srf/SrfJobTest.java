/*
 * Runs the random-forest job on the tree example, reads its trees from the PMML it writes, and
 * checks two scoring paths against a vote worked out in the test. Each MiningModel Segment yields
 * the root Node of its TreeModel. vote, leaf and holds score an input row against those roots, and
 * every row's first output column from both scorings must equal that vote. A second test scores a
 * file that holds only the header line.
 */
package com.qualara.ac.srf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ac.descriptives.JobRun;
import com.qualara.ac.tree.TreeJobs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * The random forest through the start on examples/trees: it gets its statistics from a
 * descriptives run, grows eleven trees, and scores the same way through its own parallel scoring
 * (srf/srf_score) and through scoring/scoring; both give the majority vote of the trees of its
 * PMML, evaluated here by walking them.
 */
public class SrfJobTest {

    @TempDir
    File dir;

    @Test
    void theForestBuildsAndScoresAlikeThroughBothScorings() throws Exception {
        String data = TreeJobs.TREES + "trees.csv";
        File out = TreeJobs.run(dir, "srf", "srf", "srf", data, JobRun.example("trees/srf.json"), "--datamodel",
                TreeJobs.TREES + "trees.xml");
        File pmml = new File(out, "PMML.zip");
        Element model = JobRun.xml(JobRun.entry(pmml, "PMML.xml"));
        // Only each segment's root Node is kept; leaf walks down from it.
        List<Element> trees = new ArrayList<Element>();
        for (Element seg : JobRun.children(JobRun.child(JobRun.child(model, "MiningModel"), "Segmentation"), "Segment"))
            trees.add(JobRun.child(JobRun.child(seg, "TreeModel"), "Node"));
        assertEquals(11, trees.size());

        String statXml = JobRun.entry(new File(out, "StatXML.zip"), "StatXML.xml");
        // The model size in StatXML must agree with the 11 segments counted in the PMML.
        assertTrue(statXml.contains("<Statistic name=\"modelSize\" value=\"11\">"), statXml);

        String params = "{\"isPrediction\": true}";
        // Both scorings read the same data and take the PMML.zip of the forest run as their
        // container.
        List<String> own = TreeJobs.lines(new File(TreeJobs.run(dir, "own", "srf", "srf_score", data, params,
                "--container", pmml.getPath()), "ScoringOutput.csv"));
        List<String> std = TreeJobs.lines(new File(TreeJobs.run(dir, "std", "scoring", "scoring", data, params,
                "--container", pmml.getPath()), "ScoringOutput.csv"));
        List<String> input = TreeJobs.lines(new File(data));
        // 91 lines are the header plus the 90 rows the final message counts.
        assertEquals(91, own.size());
        int right = 0;
        // Starting at 1 skips the header, and input line i is matched with output line i of each
        // scoring, so both outputs must keep input order.
        for (int i = 1; i < input.size(); i++) {
            // Columns 1 to 3 are the predictors and column 4 is the actual class that the vote is
            // checked against; column 0 is not read.
            String[] f = input.get(i).split(",");
            Map<String, String> row = new HashMap<String, String>();
            row.put("region", f[1]);
            row.put("age", f[2]);
            row.put("channel", f[3]);
            String vote = vote(trees, row);
            assertEquals(vote, own.get(i).split(",")[0], input.get(i));
            assertEquals(vote, std.get(i).split(",")[0], input.get(i));
            if (vote.equals(f[4]))
                right++;
        }
        // 80 of 90 is a floor of about 89% agreement with the actual class.
        assertTrue(right >= 80, right + " of 90 right");
    }

    @Test
    void scoringNoRecordsWritesNoScores() throws Exception {
        File out = TreeJobs.run(dir, "srf", "srf", "srf", TreeJobs.TREES + "trees.csv", JobRun.example("trees/srf.json"),
                "--datamodel", TreeJobs.TREES + "trees.xml");
        File empty = new File(dir, "empty.csv");
        // subList(0, 1) keeps only the header, so the scoring has no records to read.
        Files.write(empty.toPath(), TreeJobs.lines(new File(TreeJobs.TREES + "trees.csv")).subList(0, 1));
        List<String> own = TreeJobs.lines(new File(TreeJobs.run(dir, "own", "srf", "srf_score", empty.getPath(),
                "{\"isPrediction\": true}", "--datamodel", TreeJobs.TREES + "trees.xml", "--container",
                new File(out, "PMML.zip").getPath()), "ScoringOutput.csv"));
        // The single line left is the header.
        assertEquals(1, own.size());
    }

    /** The most frequent leaf score of the trees (the first met on a tie). */
    private static String vote(List<Element> trees, Map<String, String> row) {
        // The first loop counts each leaf score. The second walks the trees again in the same
        // order and replaces best only on a strictly larger count. For example, leaves yes, no,
        // yes, no end with 2 each and best stays yes.
        Map<String, Integer> votes = new HashMap<String, Integer>();
        String best = null;
        for (Element root : trees) {
            String s = leaf(root, row);
            votes.put(s, votes.containsKey(s) ? votes.get(s) + 1 : 1);
        }
        for (Element root : trees) {
            String s = leaf(root, row);
            if (best == null || votes.get(s) > votes.get(best))
                best = s;
        }
        return best;
    }

    /** Descends by the first child whose predicate holds, as PMML's first-hit rule says. */
    private static String leaf(Element node, Map<String, String> row) {
        // A node whose children all fail, or that has no Node child, is a leaf and gives its own
        // score.
        for (Element child : JobRun.children(node, "Node"))
            if (holds(child, row))
                return leaf(child, row);
        return node.getAttribute("score");
    }

    private static boolean holds(Element node, Map<String, String> row) {
        // The operator attribute is not read: a SimplePredicate is evaluated as the row's value
        // being at most the predicate value, both parsed as doubles.
        Element simple = JobRun.child(node, "SimplePredicate");
        if (simple != null)
            return Double.parseDouble(row.get(simple.getAttribute("field"))) <= Double.parseDouble(simple
                    .getAttribute("value"));
        Element set = JobRun.child(node, "SimpleSetPredicate");
        if (set != null)
            return (" " + JobRun.child(set, "Array").getTextContent() + " ").contains(" \"" + row.get(set
                    .getAttribute("field")) + "\" ");
        // A node with neither predicate element is taken to hold.
        return true;
    }
}

package com.qualara.ac.ebtspe;

import static com.qualara.ac.descriptives.JobRun.children;
import static com.qualara.ac.descriptives.JobRun.entry;
import static com.qualara.ac.descriptives.JobRun.xml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.ebtspe.algorithm.DiscreteRule;
import com.qualara.analyticframework.directorrunner.DirectorRunnerMain;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * ebtspe/ebtspe on examples/events.csv: 10 machines, 48 events; M01-M08 run check, warn (20 days
 * on), overheat (2 days), fail (1 day), check; M10 the same but a check instead of the failure;
 * M09 check, warn, check. Intervals are cut at 5 days (state 0 up to 5 days). Counted by hand:
 * fail alone shows on 8 of 10 machines, 8 of the 48 events (confidence 1/6); each longer pattern
 * before it shows on 8 machines and its earlier events 9 times (confidence 8/9).
 */
class EbtspeJobTest {

    @TempDir
    File dir;

    private static void run(String... args) {
        DirectorRunnerMain.run(args, new PrintStream(new ByteArrayOutputStream()));
    }

    @Test
    void patternsOfTheEventsAndTheirScores() throws Exception {
        File out = new File(dir, "model");
        run("ebtspe", "ebtspe", "--data", "examples/events.csv", "--params", "examples/ebtspe.json", "--out",
                out.getPath());
        Element root = xml(entry(new File(out, "PatternXML.zip"), "PatternXML.xml"));
        // event types in category order: check 0, fail 1, overheat 2, warn 3
        List<String> patterns = new ArrayList<String>();
        for (Element p : children(children(root, "Patterns").get(0), "Pattern")) {
            patterns.add(p.getAttribute("id") + ": " + children(p, "Array").get(0).getTextContent() + " vs "
                    + p.getAttribute("vsupport") + " c " + p.getAttribute("confidence"));
        }
        double c = 8.0 / 9;
        assertEquals(Arrays.asList("1: 1 vs 0.8 c " + 1.0 / 6, "2: 1 0 2 vs 0.8 c " + c, "3: 1 0 2 0 3 vs 0.8 c " + c,
                "4: 1 0 2 0 3 1 0 vs 0.8 c " + c), patterns);

        File scored = new File(dir, "scored");
        run("ebtspe", "score", "--data", "examples/events-score.csv", "--container",
                new File(out, "PatternXML.zip").getPath(), "--params", "examples/ebtspe-score.json", "--out",
                scored.getPath());
        // N01 ends check, warn, overheat: patterns 2-4 expect the failure next; N03's warn came
        // too long before its overheat for pattern 3; N02 has shown no overheat
        assertEquals(Arrays.asList("machine,patternID,confidence", "N01,2," + c, "N01,3," + c, "N01,4," + c,
                "N03,2," + c), Files.readAllLines(new File(scored, "redResultsChannel.csv").toPath()));
    }

    @Test
    void aFieldTheDataLacksEndsWithTheMessage() throws Exception {
        File params = new File(dir, "bad.json");
        Files.write(params.toPath(),
                "{\"entityIDField\": \"unit\", \"eventTimeField\": \"date\", \"eventTypeField\": \"event\"}".getBytes());
        ACException e = assertThrows(ACException.class, () -> run("ebtspe", "ebtspe", "--data", "examples/events.csv",
                "--params", params.getPath(), "--out", new File(dir, "o").getPath()));
        assertTrue(e.getMessage().contains("METADATA_VAR_IS_MISSING: unit"), e.getMessage());
    }

    @Test
    void persistCutsBetweenStatesThatLast() {
        // long runs of low and of high values: cutting between them makes both states persist
        double[] run = { 1, 1.2, 0.9, 1.1, 1, 9, 10, 11, 10, 9.5 };
        List<double[]> sequences = Arrays.asList(run, run, run);
        DiscreteRule rule = DiscreteRule.persist(sequences, 10, 1, 3, -1);
        assertEquals(2, rule.getNumberOfCats());
        assertEquals(0, rule.getState(0.9));
        assertEquals(0, rule.getState(1.2));
        assertEquals(1, rule.getState(9.5));
        assertEquals(1, rule.getState(11));
        // values alternating at random between the regimes do not persist: one state
        double[] noise = { 1, 10, 1, 1, 10, 10, 1, 10, 1, 10 };
        assertEquals(1, DiscreteRule.persist(Arrays.asList(noise, noise), 10, 1, 3, -1).getNumberOfCats());
    }
}

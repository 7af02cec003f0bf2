package com.qualara.ac.descriptives;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * descriptives/selectionStrategy and the local selectionStrategy_ component on
 * examples/customers.csv: every input-target pair, then the input pairs by interest (significant
 * associations first: income-score with r^2 0.70, age-score with r^2 0.30; the rest are not
 * significant at 0.05), up to selectionStrategyThreshold pairs.
 */
class SelectionStrategyJobTest {

    @TempDir
    File dir;

    private String pairs(String id) throws Exception {
        File out = JobRun.run(dir, "descriptives", id, JobRun.example("selectionStrategy.json"));
        return JobRun.entry(new File(out, "FIELD_PAIR.zip"), "FIELD_PAIR.txt");
    }

    @Test
    void directorAndComponentPickTheSamePairs() throws Exception {
        String pairs = pairs("selectionStrategy");
        assertTrue(pairs.startsWith("{\"selectedFieldPairs\":[{\"0\":\"age\",\"1\":\"churn\"},"), pairs);
        for (String input : new String[] { "age", "income", "region", "gender", "signup", "visits", "score" })
            assertTrue(pairs.contains("{\"0\":\"" + input + "\",\"1\":\"churn\"}"), input);
        int targets = pairs.indexOf("{\"0\":\"score\",\"1\":\"churn\"}");
        assertTrue(pairs.indexOf("{\"0\":\"score\",\"1\":\"income\"}") > targets);
        assertTrue(pairs.indexOf("{\"0\":\"score\",\"1\":\"age\"}") > pairs.indexOf("{\"0\":\"score\",\"1\":\"income\"}"));
        assertEquals(10, pairs.split("\\{\"0\"").length - 1);
        assertEquals(pairs, pairs("selectionStrategy_"));
    }
}

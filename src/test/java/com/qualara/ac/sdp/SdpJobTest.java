package com.qualara.ac.sdp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.descriptives.JobRun;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * sdp/sdp, sdp/ra (and their local components sdp_ and ra_, with ra_mapper, ra_reducer, ff_mapper,
 * ff_reducer) and sdp/rra (ra_mapper, rra_reducer) on examples/customers.csv, each given the StatXML
 * of a descriptives run. With at most 4 fields, relevance analysis keeps the 2 continuous fields
 * with the largest eta with churn (visits 0.272, income 0.220) and the 2 categorical fields by
 * Cramer's V (gender 0.234, region 0.148), and the field filter writes those and the target. RRA
 * bins the continuous fields at mean +/- sd and ranks all fields by Cramer's V with churn (visits
 * 0.307, age 0.278, income 0.242, gender 0.234, region 0.148, score 0.120, signup 0.114), computed
 * apart with scipy.
 */
class SdpJobTest {

    @TempDir
    static File shared;
    static File statXml;

    @TempDir
    File dir;

    @BeforeAll
    static void describe() throws Exception {
        statXml = new File(JobRun.run(shared, "descriptives", "descriptives", JobRun.example("descriptives.json")),
                "StatXML.zip");
    }

    private File run(String id, String params) throws Exception {
        return JobRun.run(dir, "sdp", id, params, "--container", statXml.getPath());
    }

    private String json(File out) throws Exception {
        return JobRun.entry(new File(out, "JSON.zip"), ".json").replaceAll("\\s", "");
    }

    @Test
    void relevanceAnalysisAndFieldFilter() throws Exception {
        for (String id : new String[] { "sdp", "ra", "sdp_", "ra_" }) {
            File out = run(id, JobRun.example("sdp.json"));
            assertTrue(json(out).contains(
                    "\"RA\":[{\"targetName\":\"churn\",\"relevantFields\":[\"visits\",\"income\",\"gender\",\"region\"]}]"),
                    id + ": " + json(out));
            List<String> lines = Files.readAllLines(new File(out, "fieldFilterOutput.csv").toPath());
            assertEquals(41, lines.size(), id);
            assertEquals("income,region,gender,visits,churn", lines.get(0), id);
            assertEquals("52644.4,North,F,17,N", lines.get(1), id);
            // customer 5 has no income, customer 8 no region
            assertEquals(",West,M,10,N", lines.get(5), id);
            assertEquals("47971.17,,M,11,N", lines.get(8), id);
        }
    }

    @Test
    void oneFieldForTwoTargetsWithOnlyContinuousInputs() throws Exception {
        // 1 field over 2 targets is a share of 1; at a ratio of 0.3 that rounds to no continuous
        // and one categorical field, and no target has a categorical input
        String params = "{\"inputFieldList\": [\"age\", \"income\", \"visits\"], \"targetFieldList\": [\"churn\", \"gender\"],"
                + " \"maxNumOfSelectedFields\": 1, \"conCatRatio\": 0.3}";
        String json = assertTimeoutPreemptively(Duration.ofSeconds(60), () -> json(run("sdp", params)));
        assertTrue(json.contains("\"RA\":[{\"targetName\":\"churn\",\"relevantFields\":[\"visits\"]},"
                + "{\"targetName\":\"gender\",\"relevantFields\":[\"income\"]}]"), json);
    }

    @Test
    void redundancyAnalysis() throws Exception {
        // RRA looks at every field: it refuses more fields than maxNumOfSelectedFields
        ACException e = assertThrows(ACException.class, () -> run("rra", JobRun.example("sdp.json")));
        assertTrue(e.getMessage().contains("INVALID_ANALYSIS_METHOD"), e.getMessage());
        String json = json(run("rra", JobRun.example("rra.json")));
        assertTrue(json.contains("\"modelingFields\":[\"visits\"]"), json);
        assertTrue(json.contains(
                "\"exploreFields\":[\"visits\",\"age\",\"income\",\"gender\",\"region\",\"score\",\"signup\"]"), json);
    }

    @Test
    void unknownFieldAndMissingStatXmlAreRefused() {
        ACException e = assertThrows(ACException.class,
                () -> run("sdp", JobRun.example("sdp.json").replace("\"age\"", "\"agee\"")));
        assertTrue(e.getMessage().contains("METADATA_VAR_IS_MISSING") && e.getMessage().contains("agee"), e.getMessage());
        e = assertThrows(ACException.class, () -> JobRun.run(dir, "sdp", "rra", "{}"));
        assertTrue(e.getMessage().contains("NULL_CONTAINER"), e.getMessage());
    }
}

package com.qualara.ac.svm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ac.descriptives.JobRun;
import com.qualara.ac.tree.TreeJobs;
import com.qualara.utilities.i18n.LocException;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The linear SVM through the start on examples/svm: 80 points, class pos where x1 + x2 &gt; 10,
 * neg where it is below, none within 1 of the line. Its estimation is delegated to the ADMM
 * director of the regression part; until that part is in the build this test is skipped.
 */
public class SvmJobTest {

    private static final String DATA = "examples/svm/svm.csv";

    @TempDir
    File dir;

    @Test
    void theSvmSeparatesTheClassesAndItsPmmlScoresThem() throws Exception {
        File out = TreeJobs.run(dir, "svm", "svm", "svm", DATA, JobRun.example("svm/svm.json"), "--datamodel",
                "examples/svm/svm.xml");
        String statXml = JobRun.entry(new File(out, "StatXML.zip"), "StatXML.xml");
        assertTrue(statXml.contains("<Statistic name=\"accuracy\" value=\"1.0\">"), statXml);
        File scored = TreeJobs.run(dir, "scored", "scoring", "scoring", DATA,
                "{\"isPrediction\": true, \"isOutputInputData\": true}", "--container",
                new File(out, "PMML.zip").getPath());
        List<String> rows = TreeJobs.lines(new File(scored, "ScoringOutput.csv"));
        assertEquals(81, rows.size());
        for (String row : rows.subList(1, rows.size())) {
            String[] f = row.split(",");
            assertEquals(f[3], f[4], row);
        }
    }

    @Test
    void aTargetTheDataLacksEndsWithItsMessage() {
        LocException e = assertThrows(LocException.class, () -> TreeJobs.run(dir, "m", "svm", "svm", DATA,
                "{\"inputFieldList\": [\"x1\", \"x2\"], \"targetField\": \"klass\"}", "--datamodel",
                "examples/svm/svm.xml"));
        assertTrue(e.getMessage().contains("METADATA_VAR_IS_MISSING: klass"), e.getMessage());
    }
}

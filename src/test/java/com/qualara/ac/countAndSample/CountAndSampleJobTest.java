/*
 * Each test writes a 200-record CSV and a params JSON into the temp directory, runs the
 * count-and-sample director through DirectorRunnerMain, and returns the rows of data.csv.csv
 * without the header. The tests check that every record is kept when samplingCount equals the
 * record count, that a seed gives a repeatable sample of about the expected size while another
 * seed gives a different one, and that a samplingCount of 0 is refused with a
 * ParamValidationException carrying code AEQAF0004E.
 */
package com.qualara.ac.countAndSample;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.analyticframework.api.exceptions.ParamValidationException;
import com.qualara.analyticframework.directorrunner.DirectorRunnerMain;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The count-and-sample director (countAndSample/director) run through the program's start: it
 * counts the records with the aggregate director, then samples them with the sampling component.
 */
class CountAndSampleJobTest {
    @TempDir
    File dir;

    /**
     * Ids run from 1 to 200, even ids in group A and odd ids in group B; the data is the same on
     * every call, so any difference between runs comes from the params, and repeated calls in one
     * test reuse the same file names and output directory.
     */
    private List<String> run(String params) throws IOException {
        StringBuilder csv = new StringBuilder("id,group\n");
        for (int i = 1; i <= 200; i++)
            csv.append(i).append(',').append(i % 2 == 0 ? "A" : "B").append('\n');
        File data = write("data.csv", csv.toString());
        File json = write("params.json", params);
        File out = new File(dir, "out");
        DirectorRunnerMain.run(new String[] { "countAndSample", "director", "--data", data.getPath(), "--params",
                json.getPath(), "--out", out.getPath() }, new PrintStream(new ByteArrayOutputStream()));
        // The output file is named after the input file with .csv appended.
        List<String> lines = Files.readAllLines(new File(out, "data.csv.csv").toPath());
        return lines.subList(1, lines.size());
    }

    private File write(String name, String text) throws IOException {
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    @Test
    void keepsEveryRecordWhenThereAreNoMoreThanTheSamplingCount() throws IOException {
        // A samplingCount equal to the 200 records keeps all of them.
        assertEquals(200, run("{\"samplingCount\": 200, \"randomSeed\": 7}").size());
    }

    @Test
    void samplesAboutTheSamplingCountTheSameWayForTheSameSeed() throws IOException {
        List<String> sample = run("{\"samplingCount\": 50, \"randomSeed\": 7}");
        // Each record is kept with probability 50 / 200.
        assertTrue(sample.size() > 25 && sample.size() < 75, "sample of " + sample.size());
        // The same seed must give the same rows in the same order, and seed 8 must give a
        // different list.
        assertEquals(sample, run("{\"samplingCount\": 50, \"randomSeed\": 7}"));
        assertNotEquals(sample, run("{\"samplingCount\": 50, \"randomSeed\": 8}"));
    }

    @Test
    void samplingCountMustBePositive() {
        ParamValidationException e = assertThrows(ParamValidationException.class,
                () -> run("{\"samplingCount\": 0, \"randomSeed\": 7}"));
        // The check is on the localized message code, not on the message text.
        assertEquals("AEQAF0004E", e.getLocMsg().getCode());
    }
}

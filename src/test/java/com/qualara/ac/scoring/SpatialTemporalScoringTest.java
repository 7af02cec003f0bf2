/*
 * Builds a model container zip from files under examples/stp in a temporary directory, writes the
 * rows to score as data.csv, runs DirectorRunnerMain's scoring command with its console output
 * discarded, and reads back ScoringOutput.csv for the assertions. Every call to score reuses the
 * same file names in the shared directory, so a second call in one test replaces the first call's
 * inputs. The example paths are relative, so the tests need the project root as the working
 * directory.
 */
package com.qualara.ac.scoring;

import static com.qualara.ac.scoring.ScoringRun.number;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.analyticframework.directorrunner.DirectorRunnerMain;
import com.qualara.utilities.i18n.LocException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * STP and PPM models (examples/stp: intercept 10, x 2, g=A -1; AR(1) alpha 0.5; residuals 1,
 * -0.5, 0.2 at (0,0), (1,0), (0,1); covariance 2 exp(-h)) scored through ScoringComponent from
 * a container zip, as README's run command does.
 */
class SpatialTemporalScoringTest {
    @TempDir
    File dir;

    /**
     * The companions count takes a prefix of this array, so the order matters: a count of 3 leaves
     * out BetaCovarianceMatrix, and the last test expects that container to be refused.
     */
    private static final String[] COMPANIONS = { "TrainingInstances", "SpatialCovarianceMatrix",
            "InverseOfSpatialCovarianceMatrix", "BetaCovarianceMatrix" };

    private List<String> score(String model, int companions, String csv) throws IOException {
        return score(model, companions, csv, "examples/scoring.json");
    }

    private List<String> score(String model, int companions, String csv, String params) throws IOException {
        File zip = new File(dir, "model.zip");
        // Each matrix goes in as both a .csv and an .xml entry, next to the model XML.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            add(out, model);
            for (int i = 0; i < companions; i++) {
                add(out, COMPANIONS[i] + ".csv");
                add(out, COMPANIONS[i] + ".xml");
            }
        }
        File data = new File(dir, "data.csv");
        Files.write(data.toPath(), csv.getBytes(StandardCharsets.UTF_8));
        File outDir = new File(dir, "out");
        DirectorRunnerMain.run(new String[] { "scoring", "scoring", "--data", data.getPath(), "--container",
                zip.getPath(), "--params", params, "--out", outDir.getPath() },
                new PrintStream(new ByteArrayOutputStream()));
        // Output columns copy the input columns, then append the scores, so the scores start at
        // index 5 for STP and index 6 for PPM, which has the extra area column.
        return Files.readAllLines(new File(outDir, "ScoringOutput.csv").toPath(), StandardCharsets.UTF_8);
    }

    private static void add(ZipOutputStream out, String name) throws IOException {
        out.putNextEntry(new ZipEntry(name));
        out.write(Files.readAllBytes(new File("examples/stp", name).toPath()));
        out.closeEntry();
    }

    private static double cell(List<String> lines, int row, int column) {
        // The plain comma split holds only because the test data has no quoted fields.
        return number(lines.get(row).split(",")[column]);
    }

    @Test
    void stpForecastsStepByStepAndRestartsAtANewLocation() throws IOException {
        // Rows 1 and 2 share one location at t=6 and t=7, row 3 sits on the training location
        // (1,0), and row 4 leaves x empty.
        List<String> out = score("STPXML.xml", 4,
                "t,u,v,x,g\n6,0.5,0.5,2,A\n7,0.5,0.5,2,B\n6,1,0,3,B\n6,0,1,,A\n5,0,1,1,A\n");
        assertEquals("t,u,v,x,g,$STP-y,$STPVAR-y,$STPLCI-y,$STPUCI-y", out.get(0));
        // (0.5,0.5) lies 0.7071 from each training location: c0 = 2 exp(-0.7071) each, the kriged
        // residual k = 0.16110 (Sigma^-1 c0 . r), kriging variance 0.44076.
        // t=6: 10 + 2*2 - 1 + 0.5 k; variance 2 + 0.25*0.44076 + x'Cov(beta)x (0.1 + 4*0.01 + 0.05)
        assertEquals(13.080549, cell(out, 1, 5), 1e-6);
        assertEquals(2.468545, cell(out, 1, 6), 1e-6);
        // The constant 1.959964 is the two-sided 95% normal quantile, so column 7 holds the mean
        // minus that quantile times the standard deviation.
        assertEquals(13.080549 - 1.959964 * Math.sqrt(2.468545), cell(out, 1, 7), 1e-5);
        // t=7 continues the forecast: 10 + 4 + 0.25 k; variance 2 (1 + 0.25) + 0.0625*0.44076 + 0.14
        assertEquals(14.040274, cell(out, 2, 5), 1e-6);
        assertEquals(2.709636, cell(out, 2, 6), 1e-6);
        // a training location restarts from its own residual: 10 + 6 + 0.5 * -0.5; 2 + 0.19
        assertEquals(15.75, cell(out, 3, 5), 1e-9);
        assertEquals(2.19, cell(out, 3, 6), 1e-9);
        // a missing predictor, and a time inside the training times, give no forecast
        assertTrue(Double.isNaN(cell(out, 4, 5)));
        // t=5 falls inside the training times.
        assertTrue(Double.isNaN(cell(out, 5, 5)));
    }

    @Test
    void ppmForecastsCountsOnTheLogScaleTimesTheArea() throws IOException {
        List<String> out = score("PPMXML.xml", 4, "t,u,v,x,g,area\n6,0.5,0.5,2,A,2\n6,1,0,3,B,1\n4,1,0,3,B,1\n");
        assertEquals("t,u,v,x,g,area,$PPM-y,$PPMLCI-y,$PPMUCI-y", out.get(0));
        // 2 * exp(0.5 + 0.2*2 - 0.3 + 0.5 k); half interval 1.96 * forecast * sqrt(2.468545)
        double forecast = 2 * Math.exp(0.6 + 0.080549);
        assertEquals(forecast, cell(out, 1, 6), 1e-5);
        // Column 8 is the upper bound, and its half width scales with the forecast itself.
        assertEquals(forecast + 1.959964 * forecast * Math.sqrt(2.468545), cell(out, 1, 8), 1e-4);
        // The second row, with g=B, x=3 and area 1, starts from the residual -0.5: 0.5 + 0.6 +
        // 0.5*(-0.5).
        assertEquals(Math.exp(0.5 + 0.6 - 0.25), cell(out, 2, 6), 1e-9);
        assertTrue(Double.isNaN(cell(out, 3, 6)));
    }

    @Test
    void aForecastRestartsAtTheFirstFutureTimeAfterTheStepLimit() throws IOException {
        File params = new File(dir, "params.json");
        // This params file replaces examples/scoring.json and sets futureTimeSteps to 1.
        Files.write(params.toPath(), "{\"isPrediction\": true, \"futureTimeSteps\": 1}".getBytes(StandardCharsets.UTF_8));
        // one step per forecast: t=7 is past the limit, t=6 at the same location starts again
        List<String> out = score("STPXML.xml", 4, "t,u,v,x,g\n6,0.5,0.5,2,A\n7,0.5,0.5,2,A\n6,0.5,0.5,2,A\n",
                params.getPath());
        assertEquals(13.080549, cell(out, 1, 5), 1e-6);
        assertTrue(Double.isNaN(cell(out, 2, 5)));
        // The third row matching the first shows that the forecast starts afresh rather than going
        // on from t=7.
        assertEquals(13.080549, cell(out, 3, 5), 1e-6);
        out = score("PPMXML.xml", 4, "t,u,v,x,g,area\n6,0.5,0.5,2,A,2\n7,0.5,0.5,2,A,2\n6,0.5,0.5,2,A,2\n",
                params.getPath());
        double forecast = 2 * Math.exp(0.6 + 0.080549);
        assertEquals(forecast, cell(out, 1, 6), 1e-5);
        assertTrue(Double.isNaN(cell(out, 2, 6)));
        assertEquals(forecast, cell(out, 3, 6), 1e-5);
    }

    @Test
    void aContainerWithoutEveryMatrixIsRefused() {
        // The refusal is raised inside run and passes out of score unchanged.
        LocException e = assertThrows(LocException.class, () -> score("STPXML.xml", 3, "t,u,v,x,g\n6,0,0,1,A\n"));
        assertEquals("The spatio-temporal model is not valid: STP.", e.getMessage());
    }
}

/*
 * Runs R scripts through the cf_rstats component via DirectorRunnerMain.run and returns the lines
 * of the rstats.csv it writes. The run helper writes a fixed five-record CSV, in which record 2
 * has no income. It also writes a params.json whose single key, syntax, holds the script escaped
 * as a JSON string, and passes at most one input container. A BeforeEach assumption skips each
 * test when neither the Debian R binary nor R_HOME is present.
 */
package com.qualara.ac.legacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.qualara.analyticframework.directorrunner.DirectorRunnerMain;
import com.qualara.utilities.i18n.LocException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The R components run an R script on the input records through the program's start and return
 * R's result as records. Skipped, saying so, where R (Debian's r-base-core) is not installed.
 */
class RStatsJobTest {
    @TempDir
    File dir;

    @BeforeEach
    void needsR() {
        // Either condition is enough: the Debian install path or an R_HOME environment variable.
        assumeTrue(new File("/usr/lib/R/bin/exec/R").exists() || System.getenv("R_HOME") != null,
                "R is not installed (Debian's r-base-core): the R component tests are skipped");
    }

    private List<String> run(String id, String syntax, String... container) throws IOException {
        File data = write("data.csv", "id,age,income\n1,34,52000.5\n2,45,\n3,29,43000\n4,52,75000.75\n5,38,58000\n");
        // Backslashes are escaped first so that the backslashes added for quotes and newlines are
        // not doubled a second time.
        File json = write("params.json", "{\"syntax\": \"" + syntax.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n") + "\"}");
        File out = new File(dir, "out");
        String[] args = { "cf_rstats", id, "--data", data.getPath(), "--params", json.getPath(), "--out", out.getPath() };
        // Only the first container path is passed; any further ones are ignored.
        if (container.length > 0) {
            // copyOf lengthens the array by two, and the two new slots are filled below.
            args = Arrays.copyOf(args, args.length + 2);
            args[args.length - 2] = "--container";
            args[args.length - 1] = container[0];
        }
        DirectorRunnerMain.run(args, new PrintStream(new ByteArrayOutputStream()));
        return Files.readAllLines(new File(out, "rstats.csv").toPath());
    }

    private File write(String name, String text) throws IOException {
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    void rProcessReturnsTheMeanAndALinearModelCoefficient() throws IOException {
        // The script sees the records as the data frame data and must assign its output to result,
        // whose columns become the CSV header.
        List<String> rows = run("rprocess", "fit <- lm(income ~ age, data = data)\n"
                + "result <- data.frame(name = c(\"mean\", \"age\"), value = c(mean(data$income, na.rm = TRUE), coef(fit)[[\"age\"]]))");
        assertEquals("name,value", rows.get(0));
        // Mean of 52000.5, 43000, 75000.75, 58000; least-squares slope of income on age over the
        // four complete rows, worked out by hand: Sxy / Sxx = 398008.1875 / 292.75.
        assertEquals(57000.3125, Double.parseDouble(rows.get(1).split(",")[1]), 1e-9);
        // The slope is compared with a looser tolerance than the mean, 1e-6 against 1e-9.
        assertEquals(398008.1875 / 292.75, Double.parseDouble(rows.get(2).split(",")[1]), 1e-6);
    }

    @Test
    void aFailingScriptEndsWithRsMessage() {
        // R's own error text follows the prefix verbatim, including its newline and indentation.
        LocException e = assertThrows(LocException.class, () -> run("rprocess", "result <- data.frame(x = no_such_column)"));
        assertEquals("The R script failed: Error in data.frame(x = no_such_column) : \n  object 'no_such_column' not found",
                e.getMessage());
        // A script that runs cleanly but never sets result fails with a message of its own.
        e = assertThrows(LocException.class, () -> run("rprocess", "x <- 1"));
        assertEquals("The R script gives no result: it must set \"result\" to a data frame.", e.getMessage());
    }

    @Test
    void rApplierReadsThePmmlOfItsInputContainer() throws IOException {
        File model = write("model.xml", "<PMML version=\"4.2\"><RegressionModel><RegressionTable intercept=\"10\">"
                + "<NumericPredictor name=\"age\" coefficient=\"2\"/></RegressionTable></RegressionModel></PMML>");
        // modelFile holds the path of the input container. The Java text \\\\1 becomes \\1 in the
        // script, is doubled again by the JSON escaping, and reaches R as the backreference \1,
        // which extracts the coefficient 2.
        List<String> rows = run("rapplier", "pmml <- paste(readLines(modelFile), collapse = \" \")\n"
                + "b <- as.numeric(sub('.*coefficient=\"([0-9.]+)\".*', '\\\\1', pmml))\n"
                + "result <- data.frame(id = data$id, score = 10L + as.integer(b) * data$age)", model.getPath());
        // score = 10 + 2 × age, for example 10 + 2 × 34 = 78 and 10 + 2 × 52 = 114. Record 2 is
        // still scored because its missing income is not used.
        assertEquals(Arrays.asList("id,score", "1,78", "2,100", "3,68", "4,114", "5,86"), rows);
    }
}

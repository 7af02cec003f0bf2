/*
 * Feeds a seven-row sales CSV through the distinct director, grouped by region and product and
 * sorted by day, and compares the lines of DMRecordChannel.csv, header first. run writes the data
 * and the params into the temporary folder, launches the job and reads the output file; params
 * varies only the sort direction and the mode.
 */
package com.qualara.ac.distinct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.qualara.analyticframework.directorrunner.DirectorRunnerMain;
import com.qualara.utilities.i18n.LocException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The distinct job (distinct/director) run through the program's start: one record per group-by
 * key, the first or the last by the sort fields, or every record but the first.
 */
class DistinctJobTest {
    @TempDir
    File dir;

    /**
     * North/apples has days 3 and 1, South/apples days 5 and 2, and the other three groups one
     * record each, which is why discardFirst keeps just two rows.
     */
    private static final String SALES = "region,product,sales,day\n" + "North,apples,120.5,3\n"
            + "South,apples,200,5\n" + "North,pears,80,2\n" + "South,plums,50.5,1\n" + "North,apples,99,1\n"
            + "South,pears,149.5,4\n" + "South,apples,20,2\n";

    private List<String> run(String params) throws IOException {
        File data = write("sales.csv", SALES);
        File json = write("params.json", params);
        File out = new File(dir, "out");
        DirectorRunnerMain.run(new String[] { "distinct", "director", "--data", data.getPath(), "--params",
                json.getPath(), "--out", out.getPath() }, new PrintStream(new ByteArrayOutputStream()));
        return Files.readAllLines(new File(out, "DMRecordChannel.csv").toPath());
    }

    private File write(String name, String text) throws IOException {
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    private static String params(String direction, String mode) {
        return "{\"groupBy\": [{\"name\": \"region\"}, {\"name\": \"product\"}], \"sortBy\": [{\"name\": \"day\", "
                + "\"direction\": \"" + direction + "\"}], \"mode\": \"" + mode + "\"}";
    }

    @Test
    void keepsTheFirstRecordOfEachGroup() throws IOException {
        // Ascending by day keeps North/apples' day-1 record (99); sales come back as doubles, so
        // 99 prints as 99.0, and groups appear ordered by region, then product.
        assertEquals(Arrays.asList("region,product,sales,day", "North,apples,99.0,1", "North,pears,80.0,2",
                "South,apples,20.0,2", "South,pears,149.5,4", "South,plums,50.5,1"),
                run(params("ascending", "includeFirst")));
    }

    @Test
    void descendingSortKeepsTheLastRecordOfEachGroup() throws IOException {
        // Descending by day keeps the latest record of each group: day 3 for North/apples and day
        // 5 for South/apples.
        assertEquals(Arrays.asList("region,product,sales,day", "North,apples,120.5,3", "North,pears,80.0,2",
                "South,apples,200.0,5", "South,pears,149.5,4", "South,plums,50.5,1"),
                run(params("descending", "includeFirst")));
    }

    @Test
    void discardFirstKeepsTheOtherRecordsOfEachGroup() throws IOException {
        assertEquals(Arrays.asList("region,product,sales,day", "North,apples,120.5,3", "South,apples,200.0,5"),
                run(params("ascending", "discardFirst")));
    }

    @Test
    void unknownGroupByFieldIsRefused() {
        // Only the groupBy entry contains the quoted "region", so the replace breaks just that
        // field name, and the job must fail with this message code.
        LocException e = assertThrows(LocException.class,
                () -> run(params("ascending", "includeFirst").replace("\"region\"", "\"regio\"")));
        assertEquals("AEQFC3701E", e.getLocMsg().getCode());
    }
}

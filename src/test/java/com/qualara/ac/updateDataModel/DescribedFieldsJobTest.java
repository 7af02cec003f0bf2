/*
 * Runs distinct/director on a headerless CSV whose fields are named and typed only by the
 * parameters' "fields" list. Each run writes the data and params into the temporary directory,
 * runs the job with header=false and returns the lines of DMRecordChannel.csv. FIELDS is a JSON
 * fragment without braces, which each test splices into its own object alongside groupBy and
 * sortBy members.
 */
package com.qualara.ac.updateDataModel;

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
 * Parameters whose "fields" list describes the input fields: the framework builds the data model
 * with ParametersDataModelBuilder, reads the records with it and hands it to the director (here
 * distinct/director over a file without a header line).
 */
class DescribedFieldsJobTest {
    @TempDir
    File dir;

    /**
     * The four descriptions follow the column order of the CSV written in run: region, product,
     * sales, day.
     */
    private static final String FIELDS = "\"fields\": [{\"name\": \"region\", \"storage\": \"string\", \"measure\": \"nominal\"},"
            + "{\"name\": \"product\", \"storage\": \"string\"}, {\"name\": \"sales\", \"storage\": \"real\"},"
            + "{\"name\": \"day\", \"storage\": \"integer\"}]";

    private List<String> run(String params) throws IOException {
        File data = write("sales.csv", "North,apples,120.5,3\nSouth,apples,200,5\nNorth,pears,80,2\nSouth,plums,50.5,1\n");
        File json = write("params.json", params);
        File out = new File(dir, "out");
        // --set header=false makes the first CSV line a record rather than names.
        DirectorRunnerMain.run(new String[] { "distinct", "director", "--data", data.getPath(), "--set", "header=false",
                "--params", json.getPath(), "--out", out.getPath() }, new PrintStream(new ByteArrayOutputStream()));
        return Files.readAllLines(new File(out, "DMRecordChannel.csv").toPath());
    }

    private File write(String name, String text) throws IOException {
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    @Test
    void theDescribedFieldsNameAndTypeTheInput() throws IOException {
        // Grouping on region with sales descending keeps one record per region: North 120.5 over
        // 80, South 200 over 50.5. sales is real, so 200 is written as 200.0.
        assertEquals(Arrays.asList("region,product,sales,day", "North,apples,120.5,3", "South,apples,200.0,5"),
                run("{" + FIELDS + ", \"groupBy\": [{\"name\": \"region\"}], "
                        + "\"sortBy\": [{\"name\": \"sales\", \"direction\": \"descending\"}]}"));
    }

    @Test
    void aGeoDescriptionWithoutCoordinatesIsTaken() throws IOException {
        // A Geo member holding only a wkid still yields the same two records.
        assertEquals(Arrays.asList("region,product,sales,day", "North,apples,120.5,3", "South,apples,200.0,5"),
                run("{" + FIELDS.replace("\"nominal\"", "\"nominal\", \"Geo\": {\"wkid\": \"4326\"}")
                        + ", \"groupBy\": [{\"name\": \"region\"}]}"));
    }

    @Test
    void aFieldDescriptionWithoutValueIsRefused() {
        // Replacing "real" with null leaves sales with a null storage, and the run must fail with
        // code AEQFC3710E.
        LocException e = assertThrows(LocException.class,
                () -> run("{" + FIELDS.replace("\"real\"", "null") + ", \"groupBy\": [{\"name\": \"region\"}]}"));
        assertEquals("AEQFC3710E", e.getLocMsg().getCode());
    }
}

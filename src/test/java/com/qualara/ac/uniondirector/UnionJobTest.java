package com.qualara.ac.uniondirector;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.qualara.analyticframework.directorrunner.DirectorRunnerMain;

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
 * The union director (union/director) run through the program's start over two inputs whose data
 * models differ in field order, name case, storage and fields.
 */
class UnionJobTest {
    @TempDir
    File dir;

    private static final String NORTH = "region,product,sales,day\n" + "North,apples,120.5,3\n" + "North,pears,80,2\n";
    private static final String SOUTH = "Region,Sales,units,product\n" + "South,200,5,apples\n" + "South,50,1,plums\n";

    private List<String> run(String params) throws IOException {
        File north = write("north.csv", NORTH);
        File south = write("south.csv", SOUTH);
        File json = write("params.json", params);
        File out = new File(dir, "out");
        DirectorRunnerMain.run(new String[] { "union", "director", "--data", north.getPath(), "--data",
                south.getPath(), "--params", json.getPath(), "--out", out.getPath() },
                new PrintStream(new ByteArrayOutputStream()));
        return Files.readAllLines(new File(out, "union.csv").toPath());
    }

    private File write(String name, String text) throws IOException {
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    @Test
    void matchesFieldsByNameIgnoringCase() throws IOException {
        // sales is real in the first input and integer in the second: the union holds reals.
        assertEquals(Arrays.asList("region,product,sales,day,units", "North,apples,120.5,3,", "North,pears,80.0,2,",
                "South,apples,200.0,,5", "South,plums,50.0,,1"), run("{}"));
    }

    @Test
    void matchCaseKeepsFieldsWhoseNamesDifferInCaseApart() throws IOException {
        assertEquals(Arrays.asList("region,product,sales,day,Region,Sales,units", "North,apples,120.5,3,,,",
                "North,pears,80.0,2,,,", ",apples,,,South,200,5", ",plums,,,South,50,1"),
                run("{\"matchCase\": true}"));
    }

    @Test
    void matchesFieldsByPositionWithTheFirstInputsNames() throws IOException {
        // product (string) meets Sales (integer) and day (integer) meets product (string): strings.
        assertEquals(Arrays.asList("region,product,sales,day", "North,apples,120.5,3", "North,pears,80.0,2",
                "South,200,5.0,apples", "South,50,1.0,plums"), run("{\"matchByPosition\": true}"));
    }
}

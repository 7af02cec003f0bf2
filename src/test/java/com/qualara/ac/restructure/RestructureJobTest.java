/*
 * Runs the restructure component end to end on a three-row sales CSV. For each listed value of the
 * key field region, it checks one new column: either a flag, or a copy of a value field. Flags
 * take the true and false values given in outValues, checked against its storage type, and a
 * mismatch raises a LocException. The output is read from the CSV the run writes into the out
 * directory.
 */
package com.qualara.ac.restructure;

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
 * The restructure component (restructure/restructure) run through the program's start: one flag or
 * value column per key value.
 */
class RestructureJobTest {
    @TempDir
    File dir;

    /**
     * 200 and 80 come back as 200.0 and 80.0 in every expected output, so sales is written back as
     * a real number.
     */
    private static final String SALES = "region,product,sales\n" + "North,apples,120.5\n" + "South,apples,200\n"
            + "North,pears,80\n";

    /**
     * Each key value names its own output column: North gives isNorth and South gives isSouth.
     */
    private static final String KEYS = "\"keyFields\": [{\"name\": \"region\", \"values\": ["
            + "{\"value\": \"North\", \"outName\": \"isNorth\"}, {\"value\": \"South\", \"outName\": \"isSouth\"}]}]";

    private List<String> run(String params) throws IOException {
        File data = write("sales.csv", SALES);
        File json = write("params.json", params);
        File out = new File(dir, "out");
        DirectorRunnerMain.run(new String[] { "restructure", "restructure", "--data", data.getPath(), "--params",
                json.getPath(), "--out", out.getPath() }, new PrintStream(new ByteArrayOutputStream()));
        // The output file is named after the input file with .csv appended.
        return Files.readAllLines(new File(out, "sales.csv.csv").toPath());
    }

    private File write(String name, String text) throws IOException {
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    @Test
    void integerFlagsOneColumnPerKeyValue() throws IOException {
        // Integer storage: 1 where region equals the column's key value, 0 elsewhere.
        assertEquals(Arrays.asList("region,product,sales,isNorth,isSouth", "North,apples,120.5,1,0",
                "South,apples,200.0,0,1", "North,pears,80.0,1,0"),
                run("{" + KEYS + ", \"outValues\": {\"true\": 1, \"false\": 0, \"storage\": \"integer\"}}"));
    }

    @Test
    void stringFlagsTakeTheGivenValues() throws IOException {
        assertEquals(Arrays.asList("region,product,sales,isNorth,isSouth", "North,apples,120.5,T,F",
                "South,apples,200.0,F,T", "North,pears,80.0,T,F"),
                run("{" + KEYS + ", \"outValues\": {\"true\": \"T\", \"false\": \"F\", \"storage\": \"string\"}}"));
    }

    @Test
    void flagValueOfAnotherTypeThanTheStorageIsRefused() {
        // The true value yes is a string while the storage is integer, so the run fails with code
        // AEQFC4023E.
        LocException e = assertThrows(LocException.class,
                () -> run("{" + KEYS + ", \"outValues\": {\"true\": \"yes\", \"false\": 0, \"storage\": \"integer\"}}"));
        assertEquals("AEQFC4023E", e.getLocMsg().getCode());
    }

    @Test
    void valueFieldsCopyTheValueWhereTheKeyMatches() throws IOException {
        // Value columns are named outName_field and hold the sales value only where the key
        // matches; other cells are left empty.
        assertEquals(Arrays.asList("region,product,sales,isNorth_sales,isSouth_sales", "North,apples,120.5,120.5,",
                "South,apples,200.0,,200.0", "North,pears,80.0,80.0,"),
                run("{" + KEYS + ", \"valueFields\": [\"sales\"]}"));
    }
}

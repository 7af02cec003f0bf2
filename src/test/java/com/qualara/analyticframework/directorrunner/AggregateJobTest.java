/*
 * Runs the aggregate director from end to end through DirectorRunnerMain.run, the same entry the
 * command line uses. Each test writes CSV data and JSON parameters into a temporary folder, then
 * builds the command arguments with any extra options added. It reads back the lines of the
 * ARRecordChannel.csv file that the run writes into the out folder. The results cover grouped
 * aggregates, an input with no rows, a headerless input, and the refusal of an unknown function.
 */
package com.qualara.analyticframework.directorrunner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.qualara.analyticframework.api.exceptions.ParamValidationException;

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
 * The aggregate job run through the program's start.
 */
class AggregateJobTest {
    /**
     * JUnit supplies a fresh temporary folder for each test, so the files each run writes never
     * meet another test's files.
     */
    @TempDir
    File dir;

    /**
     * The fixed arguments come first and the extra options after them. The runner's printed output
     * goes into a discarded in-memory stream, and the result is every line of the output CSV,
     * header included.
     */
    private List<String> run(String csv, String params, String... extra) throws IOException {
        File data = write("sales.csv", csv);
        File json = write("params.json", params);
        File out = new File(dir, "out");
        String[] args = { "aggregate", "director", "--data", data.getPath(), "--params", json.getPath(), "--out",
                out.getPath() };
        List<String> all = new java.util.ArrayList<String>(Arrays.asList(args));
        all.addAll(Arrays.asList(extra));
        DirectorRunnerMain.run(all.toArray(new String[0]), new PrintStream(new ByteArrayOutputStream()));
        return Files.readAllLines(new File(out, "ARRecordChannel.csv").toPath());
    }

    /**
     * Writes the text as UTF-8 into the temporary folder, replacing any file of that name.
     */
    private File write(String name, String text) throws IOException {
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    /**
     * The data has two North rows and three South rows, so grouping by region gives two groups.
     */
    private static final String SALES = "region,product,sales,units\n" + "North,apples,120.5,3\n"
            + "South,apples,200,5\n" + "North,pears,80,2\n" + "South,plums,50.5,1\n" + "South,pears,149.5,4\n";

    /**
     * region is the group key, and each other entry names an aggregate of one input column; count
     * has no input.
     */
    private static final String PARAMS = "{\"output\": [{\"input\": \"region\", \"function\": \"key\"},"
            + "{\"function\": \"count\"}, {\"input\": \"sales\", \"function\": \"sum\"},"
            + "{\"input\": \"sales\", \"function\": \"mean\"}, {\"input\": \"units\", \"function\": \"min\"},"
            + "{\"input\": \"units\", \"function\": \"max\"},"
            + "{\"input\": \"sales\", \"function\": \"percentile\", \"centile\": 50}]}";

    @Test
    void aggregatesOneRowPerGroup() throws IOException {
        // The key column keeps its input name, count becomes Record_Count, and the others become
        // input_Function. North has sales 120.5 and 80, giving a sum of 200.5 and a mean of
        // 100.25; its units 3 and 2 give a min of 2 and a max of 3, and its 50th percentile is
        // 100.25. South has sales 200, 50.5 and 149.5, giving a sum of 400.0, a mean of 133.333…,
        // and a median of 149.5.
        assertEquals(Arrays.asList("region,Record_Count,sales_Sum,sales_Mean,units_Min,units_Max,sales_Percentile",
                "North,2,200.5,100.25,2,3,100.25", "South,3,400.0,133.33333333333334,1,5,149.5"), run(SALES, PARAMS));
    }

    @Test
    void emptyInputGivesNoRows() throws IOException {
        // With no data rows, the field storages are given through an XML data model passed with
        // --datamodel.
        File model = write("sales.xml", "<DataModel><Fields><Field name=\"region\" storage=\"string\"/>"
                + "<Field name=\"product\" storage=\"string\"/><Field name=\"sales\" storage=\"real\"/>"
                + "<Field name=\"units\" storage=\"integer\"/></Fields></DataModel>");
        // Only the header line is written: no group exists, so no row follows it.
        assertEquals(1, run("region,product,sales,units\n", PARAMS, "--datamodel", model.getPath()).size());
    }

    @Test
    void aHeaderlessInputMayStartWithABlankLine() throws IOException {
        // Without a header, columns are named Field_0, Field_1 and so on, and the leading blank
        // line is not counted as a record. North still counts 2 and South counts 3.
        assertEquals(Arrays.asList("Field_0,Record_Count", "North,2", "South,3"),
                run("\n" + SALES.substring(SALES.indexOf('\n') + 1),
                        "{\"output\": [{\"input\": \"Field_0\", \"function\": \"key\"}, {\"function\": \"count\"}]}",
                        "--set", "header=false"));
    }

    @Test
    void unknownFunctionIsRefused() {
        // The parameter refusal is not caught by the runner; it reaches the caller of run.
        ParamValidationException e = assertThrows(ParamValidationException.class,
                () -> run(SALES, PARAMS.replace("\"sum\"", "\"total\"")));
        // This is the same code ExpectStructParamTest expects for an unknown function value.
        assertEquals("AEQAF0008E", e.getLocMsg().getCode());
    }
}

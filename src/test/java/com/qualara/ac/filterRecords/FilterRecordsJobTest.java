/*
 * Runs the filterRecords component end to end through DirectorRunnerMain. Each test writes a
 * five-row sales CSV and a params JSON holding a lambda program into a temporary folder. It then
 * runs the component with command-line style arguments and reads back the CSV written to the
 * output folder. The tests check which rows a named lambda keeps, that a data model's user-missing
 * values reach isUserMissing, and that an unknown field or a string compared with a number throws.
 */
package com.qualara.ac.filterRecords;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.qualara.ae.asl.AslCompilerMessages;
import com.qualara.ae.asl.exception.CompilerException;
import com.qualara.ae.asl.exception.TypeMismatch;
import com.qualara.analyticframework.directorrunner.DirectorRunnerMain;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The filterRecords component run through the program's start.
 */
class FilterRecordsJobTest {
    /**
     * JUnit gives each test a fresh folder, so the input, params and out paths built by run and
     * write never collide between tests.
     */
    @TempDir
    File dir;

    /**
     * The figs row carries sales -1, which the data model test declares user-missing; sales values
     * come back as reals, so 150 is written as 150.0.
     */
    private static final String SALES = "region,product,sales,day\n" + "North,apples,120.5,2024-01-05\n"
            + "South,apples,200,2024-01-06\n" + "North,pears,80,2024-02-01\n" + "North,plums,150,2024-02-03\n"
            + "North,figs,-1,2024-03-01\n";

    /**
     * The returned lines include the header; extra is appended after the fixed arguments, for
     * options such as --datamodel, and console output goes to a discarded buffer.
     */
    private List<String> run(String lambdaId, String program, String... extra) throws IOException {
        File data = write("sales.csv", SALES);
        // Double quotes and newlines are escaped so the program survives as one JSON string value;
        // a raw newline would make the JSON invalid.
        File params = write("params.json", "{\"lambdaId\": \"" + lambdaId + "\", \"lambdaExpression\": \""
                + program.replace("\"", "\\\"").replace("\n", "\\n") + "\"}");
        File out = new File(dir, "out");
        List<String> args = new ArrayList<String>(Arrays.asList("filterRecords", "filterRecords", "--data",
                data.getPath(), "--params", params.getPath(), "--out", out.getPath()));
        args.addAll(Arrays.asList(extra));
        DirectorRunnerMain.run(args.toArray(new String[0]), new PrintStream(new ByteArrayOutputStream()));
        // The component's only checked output is this channel file inside the out folder.
        return Files.readAllLines(new File(out, "filterRecordsImmutableRecordChannel.csv").toPath());
    }

    private File write(String name, String text) throws IOException {
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    @Test
    void keepsOnlyTheRecordsTheNamedLambdaSelects() throws IOException {
        // bigNorth keeps apples 120.5 North and plums 150 North; it drops South, pears at 80 and
        // figs at -1. recent keeps the three rows from 2024-02-01 on, which with the header makes
        // 4 lines.
        String program = "val recent = fn r -> r.day >= date '2024-02-01';\n"
                + "val bigNorth = fn r -> r.sales > 100 and r.region == 'North';";
        assertEquals(Arrays.asList("region,product,sales,day", "North,apples,120.5,2024-01-05",
                "North,plums,150.0,2024-02-03"), run("bigNorth", program));
        assertEquals(4, run("recent", program).size());
    }

    @Test
    void userMissingValuesComeFromTheDataModel() throws IOException {
        File model = write("sales.xml", "<DataModel><Fields><Field name=\"region\" storage=\"string\"/>"
                + "<Field name=\"product\" storage=\"string\"/><Field name=\"sales\" storage=\"real\">"
                + "<MissingValues><Values><Value value=\"-1\"/></Values></MissingValues></Field>"
                + "<Field name=\"day\" storage=\"date\"/></Fields></DataModel>");
        // Without the model both pears (80) and figs (-1) pass sales < 100; with -1 declared
        // missing for sales, isUserMissing drops figs.
        List<String> kept = run("f", "val f = fn r -> r.sales < 100 and not isUserMissing('sales');", "--datamodel",
                model.getPath());
        assertEquals(Arrays.asList("region,product,sales,day", "North,pears,80.0,2024-02-01"), kept);
    }

    @Test
    void unknownFieldsAndStringsComparedWithNumbersAreRefused() {
        // The message lists the input fields in CSV order.
        CompilerException unknown = assertThrows(CompilerException.class,
                () -> run("f", "val f = fn r -> r.salez > 100;"));
        assertEquals(AslCompilerMessages.INPUT_FIELD_UNKNOWN.getCode(), unknown.getLocMsg().getCode());
        assertEquals("The expression uses field \"salez\", which the input does not have; the input fields are: "
                + "region, product, sales, day.", unknown.getMessage());
        TypeMismatch mismatch = assertThrows(TypeMismatch.class, () -> run("f", "val f = fn r -> r.region > 100;"));
        assertEquals("Field \"region\" of the input is string, but the expression uses it as number.",
                mismatch.getMessage());
        // A string literal compared with a number is refused as well, not only a field of the
        // wrong type.
        assertThrows(TypeMismatch.class, () -> run("f", "val f = fn r -> 'North' > 100;"));
    }
}

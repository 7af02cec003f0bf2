/*
 * Runs the tascoringv2 scoring component on a four-review CSV, with an XML text model passed as
 * the input container, and reads the TAScoringOutput file it writes. The model sorts terms into
 * three categories. The JSON parameters choose the shape of the output: either one row per
 * document and matched category with a count, or one 0/1 column per named category. A third test
 * writes JSON output to its own folder to check how counts are typed.
 */
package com.qualara.ac.legacy.tascoringv2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.qualara.analyticframework.directorrunner.DirectorRunnerMain;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Text-analytics scoring of a CSV text column run through the program's start, with a text model
 * given as an input container.
 */
class TAScoringJobTest {
    @TempDir
    File dir;

    /**
     * Reviews 2 and 4 are quoted because their text contains commas.
     */
    private static final String REVIEWS = "id,review\n" + "1,The food was cheap and the waiter was friendly\n"
            + "2,\"Too expensive, and the staff ignored us\"\n" + "3,Lovely view\n"
            + "4,\"Cheap, cheap! The waiter was rude\"\n";

    /**
     * too expensive is a two-word term, so matching must cover phrases as well as single words.
     */
    private static final String MODEL = "<TextModel language=\"English\">"
            + "<Category name=\"Price\"><Term>cheap</Term><Term>too expensive</Term></Category>"
            + "<Category name=\"Staff\"><Term>waiter</Term><Term>staff</Term></Category>"
            + "<Category name=\"Food\"><Term>food</Term></Category></TextModel>";

    private List<String> run(String params) throws IOException {
        File data = write("reviews.csv", REVIEWS);
        File model = write("model.xml", MODEL);
        File json = write("params.json", params);
        File out = new File(dir, "out");
        DirectorRunnerMain.run(new String[] { "tascoringv2", "scoring", "--data", data.getPath(), "--container",
                model.getPath(), "--params", json.getPath(), "--out", out.getPath() },
                new PrintStream(new ByteArrayOutputStream()));
        return Files.readAllLines(new File(out, "TAScoringOutput.csv").toPath());
    }

    private File write(String name, String text) throws IOException {
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    void oneRecordPerCategoryOfEachDocument() throws IOException {
        // Review 3 matches no term and gives no row. Review 4 counts Price as 2 from Cheap and
        // cheap, so matching ignores case. Rows of a document follow the category order of the
        // model.
        assertEquals(Arrays.asList("id,review,Category,Count",
                "1,The food was cheap and the waiter was friendly,Price,1",
                "1,The food was cheap and the waiter was friendly,Staff,1",
                "1,The food was cheap and the waiter was friendly,Food,1",
                "2,\"Too expensive, and the staff ignored us\",Price,1",
                "2,\"Too expensive, and the staff ignored us\",Staff,1",
                "4,\"Cheap, cheap! The waiter was rude\",Price,2",
                "4,\"Cheap, cheap! The waiter was rude\",Staff,1"), run("{\"text\": \"review\", \"id\": \"id\"}"));
    }

    @Test
    void oneFlagFieldPerNamedCategory() throws IOException {
        // In fields mode only the named categories become columns, so Price is dropped, and review
        // 3 is kept with zeros. No id field is given in this run.
        assertEquals(Arrays.asList("id,review,Staff,Food",
                "1,The food was cheap and the waiter was friendly,1,1",
                "2,\"Too expensive, and the staff ignored us\",1,0", "3,Lovely view,0,0",
                "4,\"Cheap, cheap! The waiter was rude\",1,0"),
                run("{\"text\": \"review\", \"scoreMode\": \"fields\", \"categories\": [\"Staff\", \"Food\"]}"));
    }

    @Test
    void countsAreWrittenAsTheIntegersTheDataModelDeclares() throws IOException {
        // A separate output folder keeps this JSON run apart from the CSV runs.
        File out = new File(dir, "json");
        DirectorRunnerMain.run(new String[] { "tascoringv2", "scoring", "--data", write("reviews.csv", REVIEWS).getPath(),
                "--container", write("model.xml", MODEL).getPath(), "--params",
                write("params.json", "{\"text\": \"review\", \"id\": \"id\"}").getPath(), "--out", out.getPath(),
                "--output-format", "json" }, new PrintStream(new ByteArrayOutputStream()));
        List<String> lines = Files.readAllLines(new File(out, "TAScoringOutput.json").toPath());
        // The checked line is record 4's Price row, with id and Count as unquoted numbers and a
        // trailing comma; two more lines follow it, the first of them record 4's Staff row.
        assertEquals("{\"id\":4,\"review\":\"Cheap, cheap! The waiter was rude\",\"Category\":\"Price\",\"Count\":2},",
                lines.get(lines.size() - 3));
    }
}

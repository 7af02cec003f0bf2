/*
 * Runs the reencode field component end to end, calling DirectorRunnerMain with files written to a
 * temporary directory. The run helper writes the encoded CSV, its encoded data model, a second
 * data model holding the nominal categories, and a parameter JSON. It then reads back the record
 * channel CSV the run produces. Nominal codes follow the category order of that second container,
 * while ordinal and flag codes follow the value order lists in the parameters. Unlisted fields
 * pass through unchanged, and an unknown field name raises a LocException with its message code.
 */
package com.qualara.ac.reencodefield;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.qualara.analyticframework.directorrunner.DirectorRunnerMain;
import com.qualara.utilities.i18n.LocException;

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
 * The reencode field component (ref/ref_) run through the program's start over encoded data: the
 * codes of a nominal field follow the categories of the data model container it reads, those of
 * ordinal and flag fields the value order given.
 */
class ReencodeFieldJobTest {
    /**
     * JUnit gives each test its own directory. Within one test, each call to run overwrites the
     * same input files and the same out directory.
     */
    @TempDir
    File dir;

    /** color: 0 red, 1 green, 2 blue; size: 0 S, 1 M, 2 L; member: 0 N, 1 Y (true). */
    private static final String ENCODED_MODEL = "<DataModel><Fields>"
            + "<Field name=\"color\" storage=\"integer\" measure=\"nominal\" role=\"input\"><Values>"
            + "<Value value=\"0\" displayLabel=\"red\"/><Value value=\"1\" displayLabel=\"green\"/>"
            + "<Value value=\"2\" displayLabel=\"blue\"/></Values>"
            + "<BaseField name=\"color\" storage=\"string\" measure=\"nominal\" role=\"input\"/></Field>"
            + "<Field name=\"size\" storage=\"integer\" measure=\"ordinal\" role=\"input\"><Values>"
            + "<Value value=\"0\" displayLabel=\"S\"/><Value value=\"1\" displayLabel=\"M\"/>"
            + "<Value value=\"2\" displayLabel=\"L\"/></Values>"
            + "<BaseField name=\"size\" storage=\"string\" measure=\"ordinal\" role=\"input\"/></Field>"
            + "<Field name=\"member\" storage=\"integer\" measure=\"flag\" role=\"input\"><Values>"
            + "<Value value=\"0\" displayLabel=\"N\" flagValue=\"false\"/>"
            + "<Value value=\"1\" displayLabel=\"Y\" flagValue=\"true\"/></Values>"
            + "<BaseField name=\"member\" storage=\"string\" measure=\"flag\" role=\"input\"/></Field>"
            + "<Field name=\"amount\" storage=\"real\" measure=\"continuous\" role=\"input\"/>"
            + "</Fields></DataModel>";

    /** The categories of color elsewhere: blue, red, purple, green. */
    private static final String OTHER_MODEL = "<DataModel><Fields>"
            + "<Field name=\"color\" storage=\"string\" measure=\"nominal\" role=\"input\"><Values>"
            + "<Value value=\"blue\"/><Value value=\"red\"/><Value value=\"purple\"/><Value value=\"green\"/>"
            + "</Values></Field></Fields></DataModel>";

    /**
     * Worked example: color follows blue, red, purple, green, so red (code 0) becomes 1, green
     * becomes 3 and blue becomes 0. Size follows L, M, S, so S becomes 2, L becomes 0 and M
     * becomes 1. Member follows Y, N, so Y becomes 0 and N becomes 1.
     */
    private static final String DATA = "color,size,member,amount\n" + "0,0,1,10.5\n" + "1,2,0,20\n" + "2,1,1,7.25\n";

    /**
     * Default run: the container file is DataModel.xml, given by its bare path, and the parameters
     * name it DataModel.
     */
    private List<String> run(String fields) throws IOException {
        return run(fields, "DataModel.xml", "", "DataModel");
    }

    /**
     * Runs with the data model container written to file and given as prefix + its path (no
     * --container when prefix is null); the parameters name it containerName.
     */
    private List<String> run(String fields, String file, String prefix, String containerName) throws IOException {
        File data = write("encoded.csv", DATA);
        File model = write("encoded.xml", ENCODED_MODEL);
        File container = write(file, OTHER_MODEL);
        // The field list is spliced in as raw JSON array text, so callers must pass valid JSON.
        File json = write("params.json", "{\"reencodeFieldSetting\": {\"reencodeFieldNameList\": " + fields + ","
                + "\"nominalFieldSetting\": {\"containerNameList\": [\"" + containerName + "\"]},"
                + "\"ordinalFieldSetting\": [{\"fieldName\": \"size\", \"valueOrderList\": [\"L\", \"M\", \"S\"]}],"
                + "\"flagFieldSetting\": [{\"fieldName\": \"member\", \"valueOrderList\": [\"Y\", \"N\"]}]}}");
        File out = new File(dir, "out");
        // ref and ref_ pick the component to run; the run's console output is discarded below.
        List<String> args = new ArrayList<String>(Arrays.asList("ref", "ref_", "--data", data.getPath(), "--datamodel",
                model.getPath(), "--params", json.getPath(), "--out", out.getPath()));
        if (prefix != null) {
            args.addAll(Arrays.asList("--container", prefix + container.getPath()));
        }
        DirectorRunnerMain.run(args.toArray(new String[0]), new PrintStream(new ByteArrayOutputStream()));
        // The reencoded records are read from Reencode_record_channel.csv inside the out
        // directory.
        return Files.readAllLines(new File(out, "Reencode_record_channel.csv").toPath());
    }

    private File write(String name, String text) throws IOException {
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    @Test
    void reencodesNominalOrdinalAndFlagCodes() throws IOException {
        // Every row follows the traced mapping; amount is written back as a real, so 20 comes out
        // as 20.0.
        assertEquals(Arrays.asList("color,size,member,amount", "1,2,0,10.5", "3,0,1,20.0", "0,1,0,7.25"),
                run("[\"color\", \"size\", \"member\"]"));
    }

    @Test
    void dataModelFileUnderAnotherName() throws IOException {
        List<String> expected = Arrays.asList("color,size,member,amount", "1,2,0,10.5", "3,0,1,20.0", "0,1,0,7.25");
        // With no prefix, the container named cats is matched to cats.xml. With the prefix
        // DataModel=, the same file is bound to the name DataModel.
        assertEquals(expected, run("[\"color\", \"size\", \"member\"]", "cats.xml", "", "cats"));
        assertEquals(expected, run("[\"color\", \"size\", \"member\"]", "cats.xml", "DataModel=", "DataModel"));
    }

    @Test
    void fieldsNotListedKeepTheirCodes() throws IOException {
        // Only size is reencoded; the color and member codes keep their original values.
        assertEquals(Arrays.asList("color,size,member,amount", "0,2,1,10.5", "1,0,0,20.0", "2,1,1,7.25"),
                run("[\"size\"]"));
    }

    @Test
    void ordinalFieldAloneNeedsNoContainer() throws IOException {
        // Without --container the run still succeeds, because no nominal field is listed.
        assertEquals(Arrays.asList("color,size,member,amount", "0,2,1,10.5", "1,0,0,20.0", "2,1,1,7.25"),
                run("[\"size\"]", "DataModel.xml", null, "DataModel"));
    }

    @Test
    void unknownFieldIsRefused() {
        // colour is not a field of the data model; the run fails with code AEQAC0071E.
        LocException e = assertThrows(LocException.class, () -> run("[\"colour\"]"));
        assertEquals("AEQAC0071E", e.getLocMsg().getCode());
    }
}

/*
 * Runs upds/upds_ through DirectorRunnerMain on a three-record CSV and checks two things: the
 * records are written back unchanged, and the DataModel.xml inside DataModel.zip holds the record
 * counts and field summaries. The summaries come from a --container file, either the hand-written
 * STATXML or the StatXML.zip of a descriptives run. The two run overloads differ only in how the
 * container is given; passing null leaves --container off, which the last test expects to fail.
 */
package com.qualara.ac.upds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.qualara.analyticframework.directorrunner.DirectorRunnerMain;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.i18n.LocException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The dataset summaries update (upds/upds_) run through the program's start: the summaries and
 * record counts of the StatXML container go into the data model of the records.
 */
class UpdateDatasetSummariesJobTest {
    @TempDir
    File dir;

    /**
     * It has three records, unweighted and weighted, and one field summary, for sales; there is
     * none for region.
     */
    private static final String STATXML = "<StatXML>"
            + "<RecordCounts weightedCount=\"3\" unweightedCount=\"3\" droppedCount=\"0\"/>"
            + "<DatasetSummaries><FieldSummaries count=\"1\">"
            + "<FieldSummary fieldName=\"sales\" validCount=\"3\" missingCount=\"0\">"
            + "<ContinuousStatisticsExt minimum=\"80\" maximum=\"200\" mean=\"133.5\" stdDev=\"61.3\"/>"
            + "</FieldSummary></FieldSummaries></DatasetSummaries></StatXML>";

    private DataModel run(String params, boolean withContainer) throws IOException {
        // If withContainer is false, null reaches the other overload and the command gets no
        // --container.
        return run(params, withContainer ? write("summaries.xml", STATXML) : null);
    }

    private DataModel run(String params, File container) throws IOException {
        File data = write("sales.csv", "region,sales\nNorth,120.5\nSouth,200\nNorth,80\n");
        File json = write("params.json", params);
        File out = new File(dir, "out");
        String[] args = container != null
                ? new String[] { "upds", "upds_", "--data", data.getPath(), "--container", container.getPath(),
                        "--params", json.getPath(), "--out", out.getPath() }
                : new String[] { "upds", "upds_", "--data", data.getPath(), "--params", json.getPath(), "--out",
                        out.getPath() };
        DirectorRunnerMain.run(args, new PrintStream(new ByteArrayOutputStream()));
        // Every run checks that the records pass through; the only change is that real values are
        // normalized, so 200 becomes 200.0.
        assertEquals(Arrays.asList("region,sales", "North,120.5", "South,200.0", "North,80.0"),
                Files.readAllLines(new File(out, "sales.csv.csv").toPath()));
        ZipFile zip = new ZipFile(new File(out, "DataModel.zip"));
        try {
            ZipEntry entry = zip.getEntry("DataModel.xml");
            InputStream in = zip.getInputStream(entry);
            DataModel model = new DataModel();
            model.fromXMLString(new String(in.readAllBytes(), "UTF-8"));
            return model;
        } finally {
            // The finally block closes the zip even when the entry is missing or the XML does not
            // parse.
            zip.close();
        }
    }

    private File write(String name, String text) throws IOException {
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    @Test
    void summariesAndCountsComeFromTheContainer() throws IOException {
        DataModel model = run("{}", true);
        assertEquals(3.0, model.getRecordCounts().getUnweightedCounts(), 0.0);
        assertEquals("sales", model.getDataSummaries().getFieldSummaries().iterator().next().getFieldName());
        // The summaries leave the fields alone: region and sales stay.
        assertEquals(2, model.getFields().getNumberOfFields());
    }

    @Test
    void summariesAndCountsOfTheDescriptivesOutput() throws IOException {
        File params = write("de.json", "{\"inputFieldList\": [\"region\", \"sales\"]}");
        File de = new File(dir, "de");
        // The descriptives job writes StatXML.zip into dir/de. Writing sales.csv here and again
        // inside run gives the same file both times.
        DirectorRunnerMain.run(new String[] { "descriptives", "descriptives", "--data",
                write("sales.csv", "region,sales\nNorth,120.5\nSouth,200\nNorth,80\n").getPath(), "--params",
                params.getPath(), "--out", de.getPath() }, new PrintStream(new ByteArrayOutputStream()));
        DataModel model = run("{}", new File(de, "StatXML.zip"));
        assertEquals(3.0, model.getRecordCounts().getUnweightedCounts(), 0.0);
        // 200 is the largest of 120.5, 200 and 80.
        assertEquals(200.0, model.getDataSummaries().getFieldSummaries().getFieldSummary("sales")
                .getContinuousStatisticsExt().getMaximum(), 0.0);
    }

    @Test
    void withoutUpdateTheDataModelStaysAsItIs() throws IOException {
        // With IfUpdateAllSummaries false, neither counts nor summaries are set, even though a
        // container is given.
        DataModel model = run("{\"IfUpdateAllSummaries\": false}", true);
        assertNull(model.getRecordCounts());
        assertNull(model.getDataSummaries());
    }

    @Test
    void missingSummariesContainerIsReported() {
        // Without a container the run fails with code AEQFC3721E.
        LocException e = assertThrows(LocException.class, () -> run("{}", false));
        assertEquals("AEQFC3721E", e.getLocMsg().getCode());
    }
}

package com.qualara.ac.scoring;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.qualara.analyticframework.directorrunner.DirectorRunnerMain;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A TCM model (examples/tcm: target North/Sales predicted by North/Ads and itself; Price is in
 * the data but no series of the graph uses it) through ScoringComponent, which runs the TCM
 * pre-score and the reverse TSDP pre-score and reports the score data models.
 */
class TemporalCausalScoringTest {
    @TempDir
    File dir;

    private List<String> fields(File capabilities, String entry) throws IOException {
        List<String> names = new ArrayList<String>();
        try (ZipFile zip = new ZipFile(capabilities)) {
            String xml = new String(zip.getInputStream(zip.getEntry(entry)).readAllBytes(), StandardCharsets.UTF_8);
            // top-level fields only (a BaseField describes the codes of the field before it)
            Matcher m = Pattern.compile("<Field name=\"([^\"]+)\"").matcher(xml);
            while (m.find()) {
                names.add(m.group(1));
            }
        }
        return names;
    }

    @Test
    void capabilitiesGiveTheFlatInputAndOutputOfTheScoredTargets() throws IOException {
        File zip = new File(dir, "tcm.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // the header is read from the first entry after the three fixed ones
            for (String name : new String[] { ".meta", "StatXML.xml", "TCMGraph.json", "TSDPOutput.json", "0-2.xml",
                    "0-0.xml" }) {
                out.putNextEntry(new ZipEntry(name));
                out.write(Files.readAllBytes(new File("examples/tcm", name).toPath()));
                out.closeEntry();
            }
        }
        File data = new File(dir, "data.csv");
        Files.write(data.toPath(), "date,region,metric\n".getBytes(StandardCharsets.UTF_8));
        File params = new File(dir, "p.json");
        Files.write(params.toPath(), ("{\"isModelCapabilities\": true, \"TimeSeriesSettings\": {\"forecast\": "
                + "{\"doForecast\": true, \"forecastSpan\": 2, \"forecastInterval\": true}}}").getBytes(StandardCharsets.UTF_8));
        File outDir = new File(dir, "out");
        DirectorRunnerMain.run(new String[] { "scoring", "scoring", "--data", data.getPath(), "--container", zip.getPath(),
                "--params", params.getPath(), "--out", outDir.getPath() }, new PrintStream(new ByteArrayOutputStream()));

        File capabilities = new File(outDir, "ModelCapabilities.zip");
        assertEquals(List.of("date", "region", "Ads", "Sales"), fields(capabilities, "ScoreInputDataModel.xml"));
        assertEquals(List.of("date", "region", "Sales_predicted", "Sales_LCI", "Sales_UCI"),
                fields(capabilities, "ScoreOutputDataModel.xml"));
    }
}

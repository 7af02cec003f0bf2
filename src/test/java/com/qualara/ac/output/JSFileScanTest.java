package com.qualara.ac.output;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.qualara.ac.output.util.file.JSFileScan;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * JSFileScan fills a build profile with the module names of the .js files of two folders.
 */
class JSFileScanTest {

    @Test
    void profileListsTheScriptsOfBothFolders(@TempDir Path dir) throws Exception {
        Path app = Files.createDirectories(dir.resolve("app/views"));
        Files.write(app.resolve("table.js"), new byte[0]);
        Files.write(app.resolve("style.css"), new byte[0]);
        Path ca = Files.createDirectories(dir.resolve("ca"));
        Files.write(ca.resolve("charts.js"), new byte[0]);
        Path profile = dir.resolve("build.profile.js");
        Files.write(profile, "layers: [\n/* all catalyst js files */\n]".getBytes(StandardCharsets.UTF_8));
        JSFileScan.main(new String[] { dir.resolve("app").toString(), "/app", ca.toString(), "/ca", profile.toString() });
        // each name is the path from the filter on, without ".js", with dots for slashes
        assertEquals("layers: [\n\"app.views.table\",\n\"ca.charts\",\n\n]",
                new String(Files.readAllBytes(profile), StandardCharsets.UTF_8));
    }
}

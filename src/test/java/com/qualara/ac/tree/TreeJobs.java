package com.qualara.ac.tree;

import com.qualara.ac.descriptives.JobRun;
import com.qualara.analyticframework.directorrunner.DirectorRunnerMain;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the jobs of the trees, forests and SVM part through the program's start on the files of
 * examples/trees (90 customers: region and channel categorical, age continuous, the target buy
 * driven by region and age) and examples/svm.
 */
public final class TreeJobs {

    public static final String TREES = "examples/trees/";

    private TreeJobs() {
    }

    /**
     * Runs module/id on data with the parameters (JSON text) into dir/name and returns that
     * folder.
     */
    public static File run(File dir, String name, String module, String id, String data, String params,
            String... extra) throws IOException {
        File json = new File(dir, name + ".json");
        Files.write(json.toPath(), params.getBytes(StandardCharsets.UTF_8));
        File out = new File(dir, name);
        List<String> args = new ArrayList<String>(Arrays.asList(module, id, "--data", data, "--params",
                json.getPath(), "--out", out.getPath()));
        args.addAll(Arrays.asList(extra));
        DirectorRunnerMain.run(args.toArray(new String[0]), new PrintStream(new ByteArrayOutputStream()));
        return out;
    }

    /**
     * The lines of a CSV the start wrote, header first.
     */
    public static List<String> lines(File csv) throws IOException {
        return Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
    }

    /**
     * The data model of examples/trees with the dataset summaries CHAID needs: descriptives, then
     * upds_, as README shows.
     */
    public static File summarizedDataModel(File dir) throws IOException {
        File de = run(dir, "de", "descriptives", "descriptives", TREES + "trees.csv",
                JobRun.example("trees/descriptives.json"), "--datamodel", TREES + "trees.xml");
        File up = run(dir, "up", "upds", "upds_", TREES + "trees.csv", "{}", "--datamodel", TREES + "trees.xml",
                "--container", new File(de, "StatXML.zip").getPath());
        File model = new File(dir, "trees-summaries.xml");
        Files.write(model.toPath(), JobRun.entry(new File(up, "DataModel.zip"), "DataModel.xml")
                .getBytes(StandardCharsets.UTF_8));
        return model;
    }
}

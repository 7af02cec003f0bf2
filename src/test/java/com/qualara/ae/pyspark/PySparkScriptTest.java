/*
 * Runs inline Python scripts through ShellUtils.getOutputDataModel, using one shell runner built
 * once for the class and terminated after all tests. Each script receives an input model with a
 * single real field x. The output model is whatever the script returns as a DATAMODEL passage. A
 * script that raises must end in a PySparkException whose trace holds the Python error.
 */
package com.qualara.ae.pyspark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ae.executionshelldef.ShellDirectorRunner;
import com.qualara.ae.pyspark.submit.PySparkException;
import com.qualara.ae.pyspark.submit.ShellUtils;
import com.qualara.analyticframework.api.ContextProperties;
import com.qualara.analyticframework.directorrunner.RegistryPluginProvider;
import com.qualara.analyticframework.directorrunner.RunExecutionContext;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.config.Config;
import com.qualara.utilities.path.Path;

import java.io.File;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A Python script run by the engine's PySparkExecutor (through the Python stand-in of
 * stubs/src/main/python) gives the output data model of a PySpark job.
 */
class PySparkScriptTest {

    /**
     * Static so that the BeforeAll and AfterAll methods share one runner across both tests.
     */
    private static ShellDirectorRunner engine;

    @TempDir
    File dir;

    @BeforeAll
    static void engine() {
        Properties settings = new Properties();
        // The Python path is resolved against the working directory. Config is loaded before the
        // runner is built.
        settings.setProperty("spark.python.path", new File("stubs/src/main/python").getAbsolutePath());
        settings.setProperty("spark.driver.python", "python3");
        Config.load(settings);
        // local[1] is a local master with one worker thread.
        engine = new ShellDirectorRunner(RegistryPluginProvider.get(), new RunExecutionContext(), "local[1]");
    }

    @AfterAll
    static void stop() {
        engine.terminate();
    }

    /**
     * Passes the script text inline, since isFile is false. The test's temp directory is the
     * working path, and the job name is py- plus that directory's name.
     */
    private DataModel outputModel(String script) {
        DataModel in = new DataModel();
        in.fromXMLString("<DataModel><Fields><Field name=\"x\" storage=\"real\"/></Fields></DataModel>");
        ContextProperties props = new ContextProperties();
        props.put("script", script);
        props.put("isFile", Boolean.FALSE);
        return ShellUtils.getOutputDataModel(in, new Path(dir.getAbsolutePath()), "py-" + dir.getName(), props);
    }

    @Test
    void theScriptsDataModelIsTheOutputDataModel() {
        // The script takes the first DATAMODEL passage and inserts an integer field y before
        // </Fields>. It sends that model back as the output and also prints the execution id.
        DataModel out = outputModel("import qualara_pyspark\n"
                + "ctx = qualara_pyspark.context()\n"
                + "name, model, kind = [p for p in ctx.passages() if p[2] == 'DATAMODEL'][0]\n"
                + "print('execution', ctx.execution_id())\n"
                + "ctx.output('out', model.replace('</Fields>', '<Field name=\"y\" storage=\"integer\"/></Fields>'), 'DATAMODEL')\n");
        // x plus the added y gives 2 fields, with y at index 1.
        assertEquals(2, out.getFields().getNumberOfFields());
        assertEquals("y", out.getFields().getField(1).getName());
    }

    @Test
    void aScriptThatFailsEndsWithTheShellsMessageAndItsTrace() {
        // The trace must contain Python's final error line. It is also the assertion's message, so
        // a failure shows it.
        PySparkException e = assertThrows(PySparkException.class, () -> outputModel("raise ValueError('no model here')\n"));
        assertTrue(e.getTrace().contains("ValueError: no model here"), e.getTrace());
    }
}

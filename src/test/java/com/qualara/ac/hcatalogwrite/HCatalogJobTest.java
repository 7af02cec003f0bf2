/*
 * Runs the HCatalog write and read components against Hive's embedded Derby metastore, whose
 * database and warehouse live in a class-wide temporary folder. The write director loads
 * examples/hcatalog/accounts.csv into a table. The read component is driven both through
 * DirectorRunner.runComponent and through the program's start. Checks read the warehouse text
 * files directly, the written data model XML, the read CSV and the schema in the output container.
 * The metastore system properties must be set in @BeforeAll before any client or job starts, and
 * the tables persist across tests, so each test uses its own table name.
 */
package com.qualara.ac.hcatalogwrite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorrunner.DirectorRunner;
import com.qualara.analyticframework.directorrunner.DirectorRunnerMain;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.i18n.LocException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The HCatalog jobs through the program's start, on Hive's embedded metastore (Derby) with its
 * tables in a temporary folder: the write director writes examples/hcatalog/accounts.csv to a
 * table, the read component reads it back. Skipped, saying so, where the metastore cannot start.
 */
class HCatalogJobTest {
    @TempDir
    static File store;

    /**
     * Per-test folder for params.json, model.xml and the out folder.
     */
    @TempDir
    File dir;

    @BeforeAll
    static void metastore() {
        // Properties are set before HiveConf is built so the client and later jobs pick them up;
        // create=true makes Derby create the database on first use.
        System.setProperty("javax.jdo.option.ConnectionURL", "jdbc:derby:;databaseName=" + store + "/metastore_db;create=true");
        // tableRows reads the table files from this warehouse folder.
        System.setProperty("hive.metastore.warehouse.dir", new File(store, "warehouse").toURI().toString());
        // The schema is created in the empty Derby database instead of being checked against an
        // existing one.
        System.setProperty("datanucleus.schema.autoCreateAll", "true");
        System.setProperty("hive.metastore.schema.verification", "false");
        System.setProperty("derby.stream.error.file", new File(store, "derby.log").getPath());
        String failure = null;
        // A round trip through the client proves the metastore works; any exception is kept as
        // text for the skip message.
        try {
            HiveMetaStoreClient client = new HiveMetaStoreClient(new HiveConf());
            client.getAllDatabases();
            client.close();
        } catch (Exception e) {
            failure = e.toString();
        }
        // An assumption failing in @BeforeAll skips every test in the class and reports the
        // message.
        assumeTrue(failure == null, "Hive's embedded metastore cannot start, the HCatalog tests are skipped: " + failure);
    }

    /**
     * params.json and out are reused on every call, so a later run in the same test replaces the
     * earlier params. Each data path gets its own --data pair, and none is passed for a read.
     */
    private File run(String module, String params, String... data) throws IOException {
        File json = new File(dir, "params.json");
        Files.write(json.toPath(), params.getBytes(StandardCharsets.UTF_8));
        File out = new File(dir, "out");
        List<String> args = new ArrayList<String>(Arrays.asList(module, module, "--params", json.getPath(), "--out", out.getPath()));
        for (String d : data) {
            args.addAll(Arrays.asList("--data", d));
        }
        DirectorRunnerMain.run(args.toArray(new String[0]), new PrintStream(new ByteArrayOutputStream()));
        return out;
    }

    private File write(String table, boolean overwrite, String extra) throws IOException {
        // The JSON is concatenated, so extra must be empty or begin with a comma.
        return run("hcatalogwrite", "{\"databaseName\": \"default\", \"tableName\": \"" + table + "\", \"overwrite\": " + overwrite
                + extra + "}", "examples/hcatalog/accounts.csv");
    }

    /**
     * The rows of the table's data files, as Hive's text format holds them (fields split by \001,
     * \N for a missing value).
     */
    private static List<String> tableRows(String table) throws IOException {
        List<String> rows = new ArrayList<String>();
        // Only the part- files hold rows.
        File[] files = new File(store, "warehouse/" + table).listFiles((d, name) -> name.startsWith("part-"));
        for (File f : files) {
            for (String line : Files.readAllLines(f.toPath())) {
                // \001 becomes a comma and \N becomes empty, so a missing value shows as an empty
                // field as in the CSV.
                rows.add(line.replace('\001', ',').replace("\\N", ""));
            }
        }
        // Sorted because the order of files and rows is not fixed; single-digit ids make the
        // sorted order the id order.
        rows.sort(null);
        return rows;
    }

    @Test
    void writeCreatesTheTableFromTheDataModelAndWritesTheRecords() throws IOException {
        File model = new File(dir, "model.xml");
        write("accounts", true, ", \"dataModelDestination\": \"" + model + "\"");
        assertEquals(Arrays.asList("1,Ann,1520.5,North,2020-01-15", "2,Ben,,South,2019-06-01", "3,Cleo,-310.25,North,2021-03-20",
                "4,Dev,980.0,,2018-11-11", "5,Eli,12000.75,East,"), tableRows("accounts"));
        assertEquals("<DataModel><Fields count=\"5\"><Field name=\"id\" storage=\"integer\" measure=\"continuous\" role=\"input\"></Field>"
                + "<Field name=\"owner\" storage=\"string\" measure=\"nominal\" role=\"input\"></Field>"
                + "<Field name=\"balance\" storage=\"real\" measure=\"continuous\" role=\"input\"></Field>"
                + "<Field name=\"branch\" storage=\"string\" measure=\"nominal\" role=\"input\"></Field>"
                + "<Field name=\"opened\" storage=\"date\" measure=\"continuous\" role=\"input\"></Field></Fields></DataModel>",
                new String(Files.readAllBytes(model.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    void aKeptTableGainsTheRecordsAndAnOverwrittenOneHoldsOnlyThem() throws IOException {
        // The first write with overwrite true clears rows from any earlier state. The second, with
        // false, appends the same 5 rows for 10; the third replaces them all, leaving 5.
        write("kept", true, "");
        write("kept", false, "");
        assertEquals(10, tableRows("kept").size());
        write("kept", true, "");
        assertEquals(5, tableRows("kept").size());
    }

    @Test
    void readGivesBackTheWrittenRecordsDataModelAndTableSchema() throws IOException {
        File model = new File(dir, "model.xml");
        write("readback", true, ", \"dataModelDestination\": \"" + model + "\"");
        String readModel = null;
        // Runs the read directly to get its record channel's data model, which the CSV output does
        // not carry.
        for (DirectorExecutionResults.Result r : new DirectorRunner().runComponent("hcatalogread", "hcatalogread",
                new Parameters(Parameter.makeStringParam("com.ibm.spss.ae.hcatalog.tablename", "readback")), (RecordChannel) null, null)) {
            if (r.asRecordChannel() != null) {
                readModel = r.asRecordChannel().getDataModel().toXmlString();
            }
        }
        // The written model is parsed and serialized again, so both sides use the same toXmlString
        // form.
        DataModel written = new DataModel();
        written.fromXMLString(new String(Files.readAllBytes(model.toPath()), StandardCharsets.UTF_8));
        assertEquals(written.toXmlString(), readModel);
        File out = run("hcatalogread", "{\"com.ibm.spss.ae.hcatalog.tablename\": \"readback\"}");
        assertEquals(Arrays.asList("id,owner,balance,branch,opened", "1,Ann,1520.5,North,2020-01-15", "2,Ben,,South,2019-06-01",
                "3,Cleo,-310.25,North,2021-03-20", "4,Dev,980.0,,2018-11-11", "5,Eli,12000.75,East,"),
                Files.readAllLines(new File(out, "HCatalogRead.csv").toPath()));
        // Hive column types in the schema: integer storage becomes bigint, real becomes double,
        // and date stays date.
        assertEquals("{\"fields\":[{\"name\":\"id\",\"type\":\"bigint\"},{\"name\":\"owner\",\"type\":\"string\"},"
                + "{\"name\":\"balance\",\"type\":\"double\"},{\"name\":\"branch\",\"type\":\"string\"},"
                + "{\"name\":\"opened\",\"type\":\"date\"}]}",
                com.qualara.ac.descriptives.JobRun.entry(new File(out, "DataReadOutputContainer.zip"), "SCHEMA"));
    }

    @Test
    void readingATableThatDoesNotExistEndsWithTheComponentsMessage() {
        // A table missing from the default database ends the run with the component's message.
        LocException e = assertThrows(LocException.class,
                () -> run("hcatalogread", "{\"com.ibm.spss.ae.hcatalog.tablename\": \"nosuch\"}"));
        assertEquals("The HCatalog table default.nosuch does not exist.", e.getMessage());
    }
}

/*
 * Exercises the database read provider against a live PostgreSQL table. The module registers the
 * provider under "sql" in a DataReadProviderService. Reads are driven either by source properties
 * naming a table, optional where.<column> filters and a column list, or by a given SQL query. The
 * test builds the table itself, checks field storages, values and error codes through the
 * provider, and releases the module in a finally block; connectOrSkip turns a missing driver or an
 * unreachable server into a skipped test rather than a failure.
 */
package com.qualara.ae.dbdatareadprovider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.qualara.ae.orchestrator.reader.DataReadProvider;
import com.qualara.ae.orchestrator.reader.DataReadProviderService;
import com.qualara.ae.orchestrator.reader.DataReader;
import com.qualara.ae.orchestrator.reader.impl.DataReadProviderServiceImpl;
import com.qualara.ae.transform.sql.SqlMessages;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.Record;
import com.qualara.utilities.i18n.LocException;
import com.qualara.utilities.services.ServiceRegistrar;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The database read provider registered by its module as "sql" and read from PostgreSQL. Needs a
 * PostgreSQL server (QUALARA_PG_URL, QUALARA_PG_USER, QUALARA_PG_PASSWORD; default
 * jdbc:postgresql://127.0.0.1:5432/qualara as qualara/qualara); skipped when none is reachable.
 */
class DBReadProviderModuleTest {

    @Test
    void tablesFiltersAndGivenSqlAreReadThroughTheRegisteredProvider() throws Exception {
        // The whole test is skipped here when no database is reachable.
        Properties source = connectOrSkip();
        try (Connection c = DriverManager.getConnection(source.getProperty("url"), source.getProperty("user"),
                source.getProperty("password")); Statement s = c.createStatement()) {
            // The table is dropped and recreated, so each run starts from the same three rows.
            s.execute("DROP TABLE IF EXISTS qualara_read_test");
            s.execute("CREATE TABLE qualara_read_test (id int, name varchar(40), score double precision, "
                    + "born date, seen timestamp)");
            // The second row has an apostrophe in its name, doubled for the SQL literal, and NULL
            // in its last three columns.
            s.execute("INSERT INTO qualara_read_test VALUES (1,'ann',1.5,'1970-01-02','1970-01-01 00:01:00'),"
                    + "(2,'o''hara',NULL,NULL,NULL),(3,'cid',3.25,'2000-01-01','2000-01-01 12:00:00')");
        }
        DataReadProviderService service = new DataReadProviderServiceImpl();
        DBReadProviderModule module = new DBReadProviderModule();
        module.boot();
        // The service is registered after the module boots, and the lookup below still finds the
        // provider under sql.
        ServiceRegistrar.get().registerService(DataReadProviderService.class, service);
        try {
            DataReadProvider provider = service.getProvider("sql");

            source.setProperty("table", "qualara_read_test");
            // A where.<column> property filters rows by that column; a value with an apostrophe
            // must still match its row.
            source.setProperty("where.name", "o'hara");
            DataReader reader = provider.read(source);
            // Each SQL column type maps to a storage: int to INT, double precision to REAL, date
            // to DATE and timestamp to TIMESTAMP.
            assertEquals(Storage.INT, reader.getDataModel().getFields().getField("id").getStorage());
            assertEquals(Storage.REAL, reader.getDataModel().getFields().getField("score").getStorage());
            assertEquals(Storage.DATE, reader.getDataModel().getFields().getField("born").getStorage());
            assertEquals(Storage.TIMESTAMP, reader.getDataModel().getFields().getField("seen").getStorage());
            Record hara = reader.next();
            // The int id comes back as a Long.
            assertEquals(2L, hara.getField(0).getUnderlyingValue());
            assertEquals("o'hara", hara.getField(1).getUnderlyingValue());
            assertTrue(hara.getField(2).isNull());
            assertTrue(hara.getField(3).isNull());
            // Only one row matches the filter.
            assertFalse(reader.hasNext());
            reader.close();

            source.remove("where.name");
            source.setProperty("where.id", "1");
            // columns limits each record to the named columns, in that order.
            source.setProperty("columns", "born,seen");
            reader = provider.read(source);
            Record ann = reader.next();
            assertEquals(2, ann.getNumFields());
            // A date is read as a count of days since the epoch and a timestamp as seconds since
            // it, so one day later gives 1.0 and one minute later gives 60.0.
            assertEquals(1.0, ann.getField(0).getUnderlyingValue(), "1970-01-02 is day 1");
            assertEquals(60.0, ann.getField(1).getUnderlyingValue(), "one minute after 1970");
            reader.close();

            Properties given = new Properties();
            given.setProperty("url", source.getProperty("url"));
            given.setProperty("user", source.getProperty("user"));
            given.setProperty("password", source.getProperty("password"));
            // With an sql property the query runs as given, without a table. The scores 1.5 and
            // 3.25 pass score > 1 and the NULL score does not, so n is 2 and top is 3.25.
            given.setProperty("sql", "SELECT count(*) AS n, max(score) AS top FROM qualara_read_test WHERE score > 1");
            reader = provider.read(given);
            Record counts = reader.next();
            assertEquals(2L, counts.getField(0).getUnderlyingValue());
            assertEquals(3.25, counts.getField(1).getUnderlyingValue());
            reader.close();

            // id is an int column, so a filter value that is not a number is refused with
            // BAD_VALUE.
            source.setProperty("where.id", "one");
            LocException bad = assertThrows(LocException.class, () -> provider.read(source));
            assertEquals(SqlMessages.BAD_VALUE.getCode(), bad.getLocMsg().getCode());
            // A filter on a column the table lacks gives UNKNOWN_COLUMN; where.id is removed next
            // so that only this filter remains.
            source.setProperty("where.nope", "1");
            source.remove("where.id");
            bad = assertThrows(LocException.class, () -> provider.read(source));
            assertEquals(SqlMessages.UNKNOWN_COLUMN.getCode(), bad.getLocMsg().getCode());
            source.remove("where.nope");
            // An error raised by the database itself, here a missing table, is reported as
            // DATABASE_ERROR.
            source.setProperty("table", "qualara_no_such_table");
            bad = assertThrows(LocException.class, () -> provider.read(source));
            assertEquals(SqlMessages.DATABASE_ERROR.getCode(), bad.getLocMsg().getCode());
        } finally {
            module.release();
            ServiceRegistrar.get().removeService(DataReadProviderService.class);
        }
        // After release the service returns no provider for sql.
        assertNull(service.getProvider("sql"));
    }

    @Test
    void aSourceWithoutUrlEndsWithTheProvidersMessage() {
        LocException e = assertThrows(LocException.class,
                () -> new com.qualara.ae.transform.sql.reader.DatabaseDataReadProvider().read(new Properties()));
        assertEquals(SqlMessages.MISSING_PROPERTY.getCode(), e.getLocMsg().getCode());
    }

    /**
     * @return the source properties of the test database, or skips the test when there is none
     */
    static Properties connectOrSkip() {
        // Each setting comes from a system property, then an environment variable of the same
        // name, then a default.
        Properties source = new Properties();
        source.setProperty("url", setting("QUALARA_PG_URL", "jdbc:postgresql://127.0.0.1:5432/qualara"));
        source.setProperty("user", setting("QUALARA_PG_USER", "qualara"));
        source.setProperty("password", setting("QUALARA_PG_PASSWORD", "qualara"));
        boolean driver;
        try {
            // Loading the driver class checks that it is on the class path before any connection
            // is tried.
            Class.forName("org.postgresql.Driver");
            driver = true;
        } catch (ClassNotFoundException e) {
            driver = false;
        }
        assumeTrue(driver, "PostgreSQL JDBC driver (org.postgresql:postgresql) not on the class path: test skipped");
        String problem = null;
        try (Connection c = DriverManager.getConnection(source.getProperty("url"), source.getProperty("user"),
                source.getProperty("password"))) {
            // The validity check waits at most five seconds.
            c.isValid(5);
        } catch (SQLException e) {
            // Any SQL error, from connecting or from the check, becomes the reason shown in the
            // skip message.
            problem = e.getMessage();
        }
        assumeTrue(problem == null, "No PostgreSQL server reachable at " + source.getProperty("url") + " (" + problem
                + "): test skipped; .ci/run starts one");
        return source;
    }

    private static String setting(String name, String defaultValue) {
        // The environment value is passed as getProperty's default, so a system property wins over
        // the environment.
        String value = System.getProperty(name, System.getenv(name));
        // An empty value counts as unset and falls back to the default.
        return value == null || value.isEmpty() ? defaultValue : value;
    }
}

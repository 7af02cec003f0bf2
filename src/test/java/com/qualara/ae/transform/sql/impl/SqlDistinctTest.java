/*
 * Checks the SQL that SqlDistinct wraps around a push-back query and, where a PostgreSQL server is
 * reachable, the rows that SQL returns. people builds the input query, distinct builds the step
 * with its keys and order, and each test renders the result with toSql and compares text and
 * parameters. The database test creates and fills its own table, reads it through
 * DatabaseDataReadProvider, and compares the rows that rows() joins and sorts.
 * SqlReclassifyFieldTest also calls connectOrSkip and rows.
 */
package com.qualara.ae.transform.sql.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.qualara.ae.orchestrator.reader.DataReader;
import com.qualara.ae.sql.Matchable;
import com.qualara.ae.sql.api.Column;
import com.qualara.ae.sql.api.SqlFunction;
import com.qualara.ae.sql.api.SqlQuery;
import com.qualara.ae.sql.api.Table;
import com.qualara.ae.sql.condition.ValueCondition;
import com.qualara.ae.sql.context.SqlRenderContext;
import com.qualara.ae.transform.sql.DatabaseInfo;
import com.qualara.ae.transform.sql.SqlPushBack;
import com.qualara.ae.transform.sql.reader.DatabaseDataReadProvider;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;
import com.qualara.pushback.exceptions.PushBackGenerationException;
import com.qualara.pushback.generators.Distinct;
import com.qualara.utilities.functional.Tuple2;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * SqlDistinct: the SQL it generates (values as parameters) and, against PostgreSQL, the rows that
 * SQL returns. The database tests need a PostgreSQL server (QUALARA_PG_URL, QUALARA_PG_USER,
 * QUALARA_PG_PASSWORD; default jdbc:postgresql://127.0.0.1:5432/qualara as qualara/qualara) and
 * are skipped when none is reachable.
 */
class SqlDistinctTest {

    /**
     * Builds the input push-back: name, city and age of table people, filtered by age >=
     * minimumAge. The database type goes into the JDBC URL and decides how names are quoted.
     * minimumAge goes into a ValueCondition, so the tests can check that it comes back as a
     * parameter and not as SQL text.
     */
    private static SqlPushBack people(String dbType, Object minimumAge) {
        SqlQuery query = new SqlQuery();
        Table table = query.addTable(Table.named("people"));
        Column age = new Column(table, "age", "age");
        query.addSelection(new Column(table, "name", "name"));
        query.addSelection(new Column(table, "city", "city"));
        query.addSelection(age);
        query.addCondition(new ValueCondition(age, ">=", minimumAge));
        // The credentials are null because the rendering tests never connect; one empty DataModel
        // stands for the input's fields.
        return new SqlPushBack("source", new DatabaseInfo(dbType, "jdbc:" + dbType + "://localhost/db", null, null), query,
                Collections.singletonList(new DataModel()));
    }

    /**
     * Keys the step on city and orders each key's rows by age (TRUE, rendered DESC) and then name
     * (FALSE, rendered ASC), as the expected SQL of the first test shows; mode picks which
     * numbered rows are kept.
     */
    private static SqlDistinct distinct(String mode) {
        SqlDistinct distinct = new SqlDistinct();
        distinct.init(new Distinct.DistinctFieldsConf(Arrays.asList("city"),
                Arrays.asList(new Tuple2<String, Boolean>("age", Boolean.TRUE), new Tuple2<String, Boolean>("name", Boolean.FALSE))),
                mode);
        return distinct;
    }

    @Test
    void generatedSqlNumbersRowsPerKeyAndTakesValuesAsParameters() {
        // includeFirst renders three nested selects. The innermost adds ROW_NUMBER() per city
        // partition, the middle keeps rows numbered 1, and the outer lists only the three original
        // fields, which drops the ROW_NUMBER column.
        SqlRenderContext sql = distinct("includeFirst").generate(people("postgresql", Integer.valueOf(18))).toSql();
        assertEquals("SELECT T0.name AS name, T0.city AS city, T0.age AS age FROM ("
                + "SELECT T0.name AS name, T0.city AS city, T0.age AS age, T0.ROW_NUMBER AS ROW_NUMBER FROM ("
                + "SELECT T0.name AS name, T0.city AS city, T0.age AS age, "
                + " ROW_NUMBER() OVER ( PARTITION BY T0.city ORDER BY T0.age DESC, T0.name ASC ) AS ROW_NUMBER "
                + "FROM people T0 WHERE (T0.age >= ?)) T0 WHERE  (T0.ROW_NUMBER=1) ) T0", sql.getSql());
        // The age 18 is the only parameter; it is bound, never rendered into the text.
        assertEquals(Arrays.asList((Object) Integer.valueOf(18)), sql.getParameters());

        // discardFirst keeps rows numbered above 1, which is every row but the first of each key.
        // A filter value full of quote characters must still appear only among the parameters.
        String discard = distinct("discardFirst").generate(people("postgresql", "x' OR '1'='1")).toSql().getSql();
        assertEquals(true, discard.contains("(T0.ROW_NUMBER>1)"));
        assertEquals(false, discard.contains("OR '1'='1"), "a value never becomes SQL text");
    }

    @Test
    void namesAreQuotedAsTheDatabaseNeeds() {
        // On db2 both the field names and the ROW_NUMBER alias are double-quoted, and on mysql the
        // alias takes backticks; postgresql, in the first test, leaves them bare.
        String db2 = distinct("includeFirst").generate(people("db2", Integer.valueOf(1))).toSql().getSql();
        assertEquals(true, db2.contains("PARTITION BY T0.\"city\" ORDER BY T0.\"age\" DESC"), db2);
        assertEquals(true, db2.contains("AS \"ROW_NUMBER\""), db2);
        String mysql = distinct("includeFirst").generate(people("mysql", Integer.valueOf(1))).toSql().getSql();
        assertEquals(true, mysql.contains("AS `ROW_NUMBER`"), mysql);
    }

    @Test
    void withoutKeyFieldsTheRowsAreNumberedAsOneGroup() {
        // With an empty key list the window has no PARTITION BY, so the whole filtered table is
        // one group and includeFirst keeps only its top row by age.
        SqlDistinct distinct = new SqlDistinct();
        distinct.init(new Distinct.DistinctFieldsConf(Collections.<String>emptyList(),
                Arrays.asList(new Tuple2<String, Boolean>("age", Boolean.TRUE))), "includeFirst");
        String sql = distinct.generate(people("postgresql", Integer.valueOf(18))).toSql().getSql();
        assertEquals(false, sql.contains("PARTITION BY"), sql);
        assertEquals(true, sql.contains("ORDER BY T0.age DESC ) AS ROW_NUMBER"), sql);
    }

    @Test
    void aCallSelectedInASubQueryIsPartitionedByItsResultColumn() {
        // Here the key city is the output of UPPER(city) in a subquery, and the outer query
        // selects the inner query's selections. The partition must name the subquery's result
        // column, T0.city, rather than repeat the call.
        SqlQuery inner = new SqlQuery();
        Table table = inner.addTable(Table.named("people"));
        SqlFunction upper = new SqlFunction("UPPER", "city", new Matchable[] { new Column(table, "city", "city") });
        inner.addSelection(new Column(table, "name", "name"));
        inner.addSelection(upper);
        inner.addSelection(new Column(table, "age", "age"));
        SqlQuery query = new SqlQuery();
        query.addTableLike(inner);
        query.addSelections(inner.getSelection());
        String sql = distinct("includeFirst").generate(new SqlPushBack("source", new DatabaseInfo("postgresql",
                "jdbc:postgresql://localhost/db", null, null), query, Collections.singletonList(new DataModel())))
                .toSql().getSql();
        assertEquals(true, sql.contains("PARTITION BY T0.city ORDER BY T0.age DESC"), sql);
    }

    @Test
    void anUnknownModeCannotBePushedBack() {
        // An unknown mode does not fail in generate; the PushBackGenerationException comes only
        // when toSql renders the query.
        SqlPushBack result = distinct("keepLast").generate(people("postgresql", Integer.valueOf(1)));
        assertThrows(PushBackGenerationException.class, () -> result.toSql());
    }

    @Test
    void distinctRunsInPostgreSqlAndReturnsTheFirstOrTheOtherRowsOfEachKey() throws Exception {
        // The test is skipped, not failed, when there is no driver or no server.
        Properties source = connectOrSkip();
        try (Connection c = DriverManager.getConnection(source.getProperty("url"), source.getProperty("user"),
                source.getProperty("password")); Statement s = c.createStatement()) {
            // The table is dropped first so that rows left by an earlier run cannot change the
            // results.
            s.execute("DROP TABLE IF EXISTS qualara_distinct_test");
            s.execute("CREATE TABLE qualara_distinct_test (name varchar(20), city varchar(20), age int)");
            // There are two people per city, so each key has one row to keep and one to drop: kyiv
            // 50 and 12, oslo 35 and 25, rome 40 and 30.
            s.execute("INSERT INTO qualara_distinct_test VALUES ('ann','rome',30),('bob','rome',40),('cid','oslo',25),"
                    + "('dan','oslo',35),('eve','kyiv',50),('fay','kyiv',12)");
        }
        source.setProperty("table", "qualara_distinct_test");
        DatabaseDataReadProvider provider = new DatabaseDataReadProvider();
        // createPushBack builds the input query from the table property, and the same input feeds
        // both modes.
        SqlPushBack input = provider.createPushBack(source);

        // Because age is ordered descending, includeFirst keeps the oldest person of each city: 50
        // in kyiv, 35 in oslo and 40 in rome. The list is in the city order that rows() sorts by.
        assertEquals(Arrays.asList("eve,kyiv,50", "dan,oslo,35", "bob,rome,40"),
                rows(provider.read(distinct("includeFirst").generate(input))));
        // discardFirst returns the complement, the younger person of each city.
        assertEquals(Arrays.asList("fay,kyiv,12", "cid,oslo,25", "ann,rome,30"),
                rows(provider.read(distinct("discardFirst").generate(input))));

        // With a filter value, passed as a parameter.
        source.setProperty("where.age", "30");
        // where.age filters on age equal to 30, not at least 30, since only the rome row aged 30
        // comes back. As the only row of its key it is the first row and is kept.
        assertEquals(Arrays.asList("ann,rome,30"), rows(provider.read(distinct("includeFirst").generate(provider.createPushBack(source)))));
    }

    /**
     * @return the rows as "a,b,c", sorted
     */
    static List<String> rows(DataReader reader) {
        // Reads the reader to its end and joins each record's underlying field values with commas,
        // so "ann,rome,30" is one row.
        List<String> rows = new ArrayList<String>();
        while (reader.hasNext()) {
            Record r = reader.next();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < r.getNumFields(); i++) {
                sb.append(i == 0 ? "" : ",").append(r.getField(i).getUnderlyingValue());
            }
            rows.add(sb.toString());
        }
        reader.close();
        // Sorts by the second field (city in these tests) and then by the whole line, so
        // "eve,kyiv,50" comes before "dan,oslo,35" because kyiv < oslo. Each row needs at least
        // two comma-separated fields, or split(",")[1] throws.
        Collections.sort(rows, (a, b) -> a.split(",")[1].compareTo(b.split(",")[1]) != 0
                ? a.split(",")[1].compareTo(b.split(",")[1]) : a.compareTo(b));
        return rows;
    }

    /**
     * @return the source properties of the test database, or skips the test when there is none
     */
    static Properties connectOrSkip() {
        // Each setting comes from a system property if set, else from the environment, else from
        // the default.
        Properties source = new Properties();
        source.setProperty("url", setting("QUALARA_PG_URL", "jdbc:postgresql://127.0.0.1:5432/qualara"));
        source.setProperty("user", setting("QUALARA_PG_USER", "qualara"));
        source.setProperty("password", setting("QUALARA_PG_PASSWORD", "qualara"));
        boolean driver;
        try {
            // Loading the driver class by name tests whether it is on the class path before any
            // connection is tried.
            Class.forName("org.postgresql.Driver");
            driver = true;
        } catch (ClassNotFoundException e) {
            driver = false;
        }
        // assumeTrue aborts the test as skipped, not failed, when its condition is false.
        assumeTrue(driver, "PostgreSQL JDBC driver (org.postgresql:postgresql) not on the class path: test skipped");
        String problem = null;
        try (Connection c = DriverManager.getConnection(source.getProperty("url"), source.getProperty("user"),
                source.getProperty("password"))) {
            // The boolean that isValid returns is not checked; only an SQLException marks the
            // server as unreachable.
            c.isValid(5);
        } catch (SQLException e) {
            problem = e.getMessage();
        }
        // The skip message names the URL and the driver's error message.
        assumeTrue(problem == null, "No PostgreSQL server reachable at " + source.getProperty("url") + " (" + problem
                + "): test skipped; .ci/run starts one");
        return source;
    }

    private static String setting(String name, String defaultValue) {
        // getenv returns null for an unset variable, and the system property then falls back to
        // it. A value that is null or empty in both places gives the default.
        String value = System.getProperty(name, System.getenv(name));
        return value == null || value.isEmpty() ? defaultValue : value;
    }
}

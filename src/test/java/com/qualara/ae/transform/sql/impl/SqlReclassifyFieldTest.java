/*
 * Checks that SqlReclassifyField turns type-checked ASL expressions into SQL CASE and operator
 * expressions whose literals are bound parameters, and that PostgreSQL returns the reclassified
 * values. compiled parses a definition and type-checks it as a function of the runtime record.
 * reclassify wraps one such definition in a step for one field, and assimilate merges a second
 * step into the first so that one generate call produces both fields. shops supplies the input
 * query and data model; the database test reuses SqlDistinctTest's connection check and row
 * formatter.
 */
package com.qualara.ae.transform.sql.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.qualara.ae.asl.compiler.FunctionHolder;
import com.qualara.ae.asl.compiler.Parser;
import com.qualara.ae.asl.compiler.Scope;
import com.qualara.ae.asl.compiler.terms.Lambda;
import com.qualara.ae.asl.compiler.terms.Term;
import com.qualara.ae.asl.compiler.terms.ValueDecl;
import com.qualara.ae.asl.compiler.types.OpenRecordType;
import com.qualara.ae.asl.compiler.types.RecordType;
import com.qualara.ae.asl.compiler.types.StringType;
import com.qualara.ae.asl.compiler.types.Type;
import com.qualara.ae.sql.api.Column;
import com.qualara.ae.sql.api.SqlQuery;
import com.qualara.ae.sql.api.Table;
import com.qualara.ae.sql.context.SqlRenderContext;
import com.qualara.ae.transform.sql.DatabaseInfo;
import com.qualara.ae.transform.sql.SqlMessages;
import com.qualara.ae.transform.sql.SqlPushBack;
import com.qualara.ae.transform.sql.reader.DatabaseDataReadProvider;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.pushback.exceptions.PushBackGenerationException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * SqlReclassifyField: the SQL it generates from ASL expressions (values as parameters) and,
 * against PostgreSQL, the rows that SQL returns. The database test needs a PostgreSQL server (see
 * SqlDistinctTest) and is skipped when none is reachable.
 */
class SqlReclassifyFieldTest {

    /**
     * @return the definition "val name = expression" compiled as AslCompiler compiles it:
     *         fn $runtime -&gt; expression, type checked
     */
    static Set<Term> compiled(String definition) {
        // Only the first definition of the parsed program is used.
        ValueDecl d = new Parser(definition).parseProgram(false).getDefinitions().get(0);
        OpenRecordType runtime = new OpenRecordType();
        // Wraps the parsed expression in a lambda over the runtime parameter, typed as an open
        // record, and keeps the original line and column.
        ValueDecl c = new ValueDecl(d.getLine(), d.getColumn(), d.getName(),
                new Lambda(d.getLine(), d.getColumn(), Scope.RUNTIME_PARAMETER, runtime, d.getExpression()));
        // check runs in a new scope with a fresh function holder and no bindings, and resolveTypes
        // follows it; the returned set holds the single compiled declaration.
        c.check(Scope.newScope(new FunctionHolder(), new HashMap<String, Scope.Binding>(), runtime));
        c.resolveTypes();
        return Collections.singleton((Term) c);
    }

    static SqlReclassifyField reclassify(String field, Type type, String expression) {
        SqlReclassifyField step = new SqlReclassifyField();
        // The definition is a lambda r -> (r.field, expression), a pair of the field and its new
        // value, so "region" with "'SW'" compiles "val region = fn r -> (r.region, 'SW')".
        step.init(new RecordType.FieldType(field, type), Integer.valueOf(0),
                compiled("val " + field + " = fn r -> (r." + field + ", " + expression + ")"));
        return step;
    }

    private static SqlPushBack shops() {
        SqlQuery query = new SqlQuery();
        Table table = query.addTable(Table.named("shops"));
        for (String c : new String[] { "name", "region", "sales" }) {
            query.addSelection(new Column(table, c, c));
        }
        // The data model matches the three selected columns: name and region as nominal strings
        // and sales as a continuous int.
        DataModel dm = new DataModel(new Fields.Builder().addField(new Field("name", Measure.NOMINAL, Storage.STRING, Role.INPUT))
                .addField(new Field("region", Measure.NOMINAL, Storage.STRING, Role.INPUT))
                .addField(new Field("sales", Measure.CONTINUOUS, Storage.INT, Role.INPUT)).build());
        return new SqlPushBack("source", new DatabaseInfo("postgresql", "jdbc:postgresql://localhost/db", null, null), query,
                Collections.singletonList(dm));
    }

    @Test
    void expressionsBecomeSqlWithTheirValuesAsParameters() {
        // region is replaced in place; the new field "label" reads the replaced region
        SqlReclassifyField step = reclassify("region", StringType.get(),
                "if r.region == 'north' or r.region == 'east' then 'NE' else if isNull(r.region) then \"x' OR '1'='1\" else 'SW'");
        // label is merged after region, so its r.region means the reclassified region. The SQL
        // therefore repeats region's whole CASE inside label instead of reading T0.region.
        step.assimilate(reclassify("label", StringType.get(), "r.region + ':' + (if r.sales / 2 >= 100 then 'big' else 'small')"));
        SqlPushBack result = step.generate(shops());
        SqlRenderContext sql = result.toSql();
        // Each literal of the region expression becomes a ?, giving five parameters: north, east,
        // NE, the quoted string and SW.
        String region = "(CASE WHEN ((T0.region = ?) OR (T0.region = ?)) THEN ? ELSE (CASE WHEN (T0.region IS NULL) THEN ? ELSE ? END) END)";
        // String + renders as ||, and division renders as 1.0 * T0.sales / NULLIF(?, 0), which
        // yields a decimal and gives null instead of an error when the divisor is zero.
        assertEquals("SELECT T0.name AS name, " + region + " AS region, T0.sales AS sales, "
                + "(((" + region + ") || ?) || (CASE WHEN ((1.0 * T0.sales / NULLIF(?, 0)) >= ?) THEN ? ELSE ? END)) AS label "
                + "FROM shops T0", sql.getSql());
        // Parameters follow the text order: ten for the two copies of region's CASE, then ':',
        // then the integer literals 2 and 100 as Long, then 'big' and 'small'.
        assertEquals(Arrays.<Object>asList("north", "east", "NE", "x' OR '1'='1", "SW", "north", "east", "NE", "x' OR '1'='1", "SW",
                ":", 2L, 100L, "big", "small"), sql.getParameters());
        DataModel dm = result.getDataModel().iterator().next();
        assertEquals(Storage.STRING, dm.getFields().getField("label").getStorage());
        // The four fields are name, region, sales and label; region is replaced, not added again.
        assertEquals(4, dm.getFields().getNumberOfFields(), "label is added, region replaced");

        // a runtime function cannot be computed by the database
        PushBackGenerationException e = assertThrows(PushBackGenerationException.class,
                () -> reclassify("draw", StringType.get(), "if random(1) > 0.5 then 'a' else 'b'").generate(shops()));
        // A runtime function such as random has no SQL form, so generate itself throws, unlike the
        // unknown distinct mode, which fails only in toSql.
        assertEquals(SqlMessages.CONVVERT_FAILURE.getCode(), e.getLocMsg().getCode());
    }

    @Test
    void reclassifiedValuesComeBackFromPostgreSql() throws Exception {
        Properties source = SqlDistinctTest.connectOrSkip();
        try (Connection c = DriverManager.getConnection(source.getProperty("url"), source.getProperty("user"),
                source.getProperty("password")); Statement s = c.createStatement()) {
            s.execute("DROP TABLE IF EXISTS qualara_reclassify_test");
            s.execute("CREATE TABLE qualara_reclassify_test (name varchar(20), region varchar(20), sales int)");
            // The NULL region of eve reaches the isNull branch and becomes 'unknown'.
            s.execute("INSERT INTO qualara_reclassify_test VALUES ('ann','north',300),('bob','south',50),('cid','east',120),"
                    + "('dan','west',80),('eve',NULL,10)");
        }
        source.setProperty("table", "qualara_reclassify_test");
        DatabaseDataReadProvider provider = new DatabaseDataReadProvider();
        SqlReclassifyField step = reclassify("region", StringType.get(),
                "if r.region == 'north' or r.region == 'east' then 'NE' else if isNull(r.region) then 'unknown' else 'SW'");
        // sales % 100 >= 20 picks 'odd': 300 gives 0 (even), 120 gives 20 (odd), 50 and 80 are
        // odd, and 10 is even.
        step.assimilate(reclassify("band", StringType.get(), "r.region + '/' + (if r.sales % 100 >= 20 then 'odd' else 'even')"));

        // Rows are sorted by their second field, the reclassified region, so NE rows come first,
        // then SW, then unknown.
        assertEquals(Arrays.asList("ann,NE,300,NE/even", "cid,NE,120,NE/odd", "bob,SW,50,SW/odd", "dan,SW,80,SW/odd",
                "eve,unknown,10,unknown/even"), SqlDistinctTest.rows(provider.read(step.generate(provider.createPushBack(source)))));
    }
}

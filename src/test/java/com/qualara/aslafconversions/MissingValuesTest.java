/*
 * Compiles small ASL programs and runs one named record function on a single hand-made row, as
 * FilterRecordIterator runs it. The row is typed by an XML data model whose sales field declares
 * -1 as a user-missing value. The tests show that a null field makes comparisons and arithmetic
 * null, while or and and can still decide. They also show that isUserMissing answers from the data
 * model's declared values, not from nulls.
 */
package com.qualara.aslafconversions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.qualara.ae.asl.compiler.AslCompiler;
import com.qualara.ae.asl.compiler.AslRuntime;
import com.qualara.ae.asl.compiler.FunctionDef;
import com.qualara.ae.asl.values.FieldData;
import com.qualara.ae.asl.values.FieldDataImpl;
import com.qualara.ae.asl.values.RecordDataImpl;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;

import java.util.Random;

import org.junit.jupiter.api.Test;

/**
 * Missing values in ASL programs over framework records: null field values and user-missing
 * values declared by the data model.
 */
class MissingValuesTest {
    /**
     * Field 0 is region, a string; field 1 is sales, a real whose value -1 is declared missing.
     */
    private static final String MODEL = "<DataModel><Fields>"
            + "<Field name=\"region\" storage=\"string\"/>"
            + "<Field name=\"sales\" storage=\"real\"><MissingValues><Values><Value value=\"-1\"/></Values>"
            + "</MissingValues></Field></Fields></DataModel>";

    private final DataModelRecordType type = type();
    /**
     * The isUserMissing function is built from the record type's fields; it is told the current
     * record in run before each call.
     */
    private final IsUserMissing isUserMissing = new IsUserMissing(type.getFields());

    private static DataModelRecordType type() {
        DataModel model = new DataModel();
        model.fromXMLString(MODEL);
        return new DataModelRecordType(model);
    }

    /**
     * A read-only Record over the values in field order: region, then sales.
     */
    private static Record row(final DataVal... values) {
        return new Record() {
            public DataVal getField(int index) {
                return values[index];
            }

            public int getNumFields() {
                return values.length;
            }
        };
    }

    /**
     * The definition's record function, run on a row as FilterRecordIterator runs it.
     */
    private Object run(String program, String name, Record row) {
        // The compiled program is called with the bindings isUserMissing and random, the latter
        // seeded with 1 so any random draw repeats. The result of that call is the named function.
        AslRuntime runtime = new AslCompiler(null).compile(program);
        FunctionDef f = (FunctionDef) runtime.getFunction(name).apply(new RecordDataImpl(new FieldData[] {
                new FieldDataImpl("isUserMissing", IsUserMissing.umType, isUserMissing),
                new FieldDataImpl("random", RandomFunction.rndType, new RandomFunction(new Random(1))) }));
        AslRecord record = new AslRecord(type, row);
        // The record must be set before the function runs, since isUserMissing('sales') reads the
        // field from this record.
        isUserMissing.setRecordData(record);
        return f.apply(record);
    }

    @Test
    void aNullFieldGivesMissingResultsButLogicStillDecides() {
        Record north = row(new StringVal("North"), RealVal.makeNull());
        Record south = row(new StringVal("South"), RealVal.makeNull());
        String p = "val big = fn r -> r.sales > 100;"
                + "val bigOrNorth = fn r -> r.sales > 100 or r.region == 'North';"
                + "val bigAndNorth = fn r -> r.sales > 100 and r.region == 'North';"
                + "val half = fn r -> r.sales / 2;"
                + "val noSales = fn r -> isNull(r.sales);";
        // Comparing a null sales with 100 gives null, not false.
        assertNull(run(p, "big", north));
        // Dividing a null by 2 is null as well.
        assertNull(run(p, "half", north));
        // For North the right side of or is true, which decides the result despite the null left
        // side.
        assertEquals(Boolean.TRUE, run(p, "bigOrNorth", north));
        // For South the right side is false, so null or false stays null.
        assertNull(run(p, "bigOrNorth", south));
        // null and true is undecided, giving null.
        assertNull(run(p, "bigAndNorth", north));
        // null and false is false whatever the null would be.
        assertEquals(Boolean.FALSE, run(p, "bigAndNorth", south));
        // isNull tests for the null value itself and gives a plain boolean.
        assertEquals(Boolean.TRUE, run(p, "noSales", south));
        assertEquals(Boolean.FALSE, run(p, "noSales", row(new StringVal("South"), new RealVal(3))));
    }

    @Test
    void isUserMissingAnswersFromTheDataModel() {
        String p = "val missing = fn r -> isUserMissing('sales'); val big = fn r -> r.sales > 100;";
        // -1 is the declared missing value, so it counts as user-missing.
        assertEquals(Boolean.TRUE, run(p, "missing", row(new StringVal("North"), new RealVal(-1))));
        // 5 is not declared, so it is not missing.
        assertEquals(Boolean.FALSE, run(p, "missing", row(new StringVal("North"), new RealVal(5))));
        // A null is not a declared value, so isUserMissing gives false for it.
        assertEquals(Boolean.FALSE, run(p, "missing", row(new StringVal("North"), RealVal.makeNull())));
        // a user-missing value is still a value for the other operators
        assertEquals(Boolean.FALSE, run(p, "big", row(new StringVal("North"), new RealVal(-1))));
    }
}

/*
 * Tests the two converters between HCatalog records and the program's Records.
 * HCatalogRecordConverter reads: it builds a data model with one field per table column, storage
 * chosen by Hive type. A field of the given model whose name matches a column ignoring case keeps
 * its own name and role. Each read value becomes a value of its field's storage, and a null
 * becomes that storage's shared null instance. HCatRecordConverter writes: it takes the schema
 * serialized in the configuration under HCAT_SCHEMA, matches model fields to columns by name
 * ignoring case, and converts each value to its column's Hive type. Columns with no matching
 * field, or with a null value, are left null.
 */
package com.qualara.ae.hcatalogrecord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.qualara.ae.hcatalogcommon.HCatalogRecord;
import com.qualara.ae.hcatalogcommon.HCatalogSchema;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.DateVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.datarecord.TimestampVal;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.hadoop.hive.common.type.HiveDecimal;
import org.apache.hadoop.hive.common.type.HiveVarchar;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hive.hcatalog.common.HCatUtil;
import org.apache.hive.hcatalog.data.DefaultHCatRecord;
import org.apache.hive.hcatalog.data.HCatRecord;
import org.apache.hive.hcatalog.data.schema.HCatSchema;
import org.apache.hive.hcatalog.data.schema.HCatSchemaUtils;
import org.junit.jupiter.api.Test;

/**
 * The translation between HCatalog tables and the program's records: a table schema to a data
 * model, the values of each Hive type to each storage and back, missing values both ways.
 */
class HCatalogRecordConvertersTest {

    /**
     * Takes alternating column names and Hive type strings and builds the schema from them, with
     * no column comments.
     */
    private static HCatSchema schema(String... nameAndType) throws Exception {
        List<FieldSchema> columns = new ArrayList<FieldSchema>();
        for (int i = 0; i < nameAndType.length; i += 2) {
            columns.add(new FieldSchema(nameAndType[i], nameAndType[i + 1], null));
        }
        return HCatSchemaUtils.getHCatSchema(columns);
    }

    /**
     * Builds a read converter whose context returns the wrapped schema, the given model (which may
     * be null) and no properties.
     */
    private static HCatalogRecordConverter reader(final HCatSchema schema, final DataModel given) {
        return new HCatalogRecordConverter(new HCatalogRecordContext() {
            @Override
            public HCatalogSchema getHCatSchema() {
                return new HCatalogSchema(schema);
            }

            @Override
            public DataModel getDataModel() {
                return given;
            }

            @Override
            public Properties getProperties() {
                return null;
            }
        });
    }

    /**
     * Twelve name and type pairs, so COLUMNS.length / 2 is the column count, 12.
     */
    private static final String[] COLUMNS = { "t", "tinyint", "i", "int", "b", "bigint", "flag", "boolean", "f", "float", "d",
            "double", "amount", "decimal(10,2)", "s", "string", "v", "varchar(5)", "day", "date", "at", "timestamp", "l",
            "array<int>" };

    @Test
    void aTableSchemaGivesOneFieldPerColumnWithTheStorageOfItsType() throws Exception {
        DataModel given = new DataModel(new Fields(new Field("AMOUNT", Measure.ORDINAL, Storage.REAL, Role.TARGET),
                new Field("s", Measure.NOMINAL, Storage.INT, Role.INPUT)));
        Fields fields = reader(schema(COLUMNS), given).getDataModel().getFields();
        List<Storage> storages = new ArrayList<Storage>();
        for (Field f : fields) {
            storages.add(f.getStorage());
        }
        // tinyint, int, bigint and boolean become INT; float, double and decimal become REAL;
        // string and varchar become STRING; date and timestamp keep their kind; and array<int>
        // becomes STRING.
        assertEquals(Arrays.asList(Storage.INT, Storage.INT, Storage.INT, Storage.INT, Storage.REAL, Storage.REAL, Storage.REAL,
                Storage.STRING, Storage.STRING, Storage.DATE, Storage.TIMESTAMP, Storage.STRING), storages);
        // a given field of the column's name and storage is kept with its measure and role; one
        // of another storage is not
        assertEquals("AMOUNT", fields.getField(6).getName());
        assertEquals(Role.TARGET, fields.getField(6).getRole());
        assertEquals(Measure.NOMINAL, fields.getField("s").getMeasure());
        assertEquals(Role.INPUT, fields.getField("i").getRole());
    }

    @Test
    void readValuesBecomeValuesOfTheFieldStorageAndNullsTypedMissingValues() throws Exception {
        // No given model, so every field comes from the schema alone.
        HCatalogRecordConverter converter = reader(schema(COLUMNS), null);
        Record r = converter.createRecord(new HCatalogRecord(new DefaultHCatRecord(Arrays.<Object>asList((byte) 3, 7, 9000000000L,
                true, 1.5f, 2.25, HiveDecimal.create("12.34"), "x", new HiveVarchar("abc", 5), Date.valueOf("2020-01-15"),
                new Timestamp(1600000000500L), Arrays.asList(1, 2)))));
        // The tinyint byte 3 widens to the INT value 3L.
        assertEquals(3L, ((IntVal) r.getField(0)).getVal());
        assertEquals(7L, ((IntVal) r.getField(1)).getVal());
        assertEquals(9000000000L, ((IntVal) r.getField(2)).getVal());
        // Boolean true is read as 1.
        assertEquals(1L, ((IntVal) r.getField(3)).getVal());
        assertEquals(1.5, ((RealVal) r.getField(4)).getVal());
        assertEquals(12.34, ((RealVal) r.getField(6)).getVal());
        // A HiveVarchar is read as its text.
        assertEquals("abc", ((StringVal) r.getField(8)).getVal());
        assertEquals(DataVal.DataType.DATE, r.getField(9).getDataType());
        assertEquals(18276.0, ((DateVal) r.getField(9)).getVal()); // days from 1970-01-01 to 2020-01-15
        // 1600000000500 milliseconds become 1600000000.5 seconds.
        assertEquals(1600000000.5, ((TimestampVal) r.getField(10)).getVal());
        // The array is stored as its list text, "[1, 2]".
        assertEquals("[1, 2]", ((StringVal) r.getField(11)).getVal());

        // A row of 12 nulls; assertSame checks that each null is the storage's shared null
        // instance, not merely an equal value.
        Record missing = converter.createRecord(new HCatalogRecord(new DefaultHCatRecord(Arrays.asList(new Object[COLUMNS.length / 2]))));
        assertSame(IntVal.makeNull(), missing.getField(0));
        assertSame(RealVal.makeNull(), missing.getField(6));
        assertSame(StringVal.makeNull(), missing.getField(7));
        assertSame(DateVal.makeNull(), missing.getField(9));
        assertSame(TimestampVal.makeNull(), missing.getField(10));
    }

    @Test
    void writtenValuesTakeTheColumnTypeAndColumnsWithoutAFieldOrValueAreNull() throws Exception {
        // Field order differs from column order and names differ in case ("Opened" and opened,
        // "ID" and id), so columns are matched by name ignoring case.
        final DataModel model = new DataModel(new Fields(new Field("Opened", null, Storage.DATE, Role.INPUT),
                new Field("ID", null, Storage.INT, Role.INPUT), new Field("balance", null, Storage.REAL, Role.INPUT),
                new Field("at", null, Storage.TIMESTAMP, Role.INPUT), new Field("name", null, Storage.STRING, Role.INPUT)));
        // The write converter finds the table schema as an HCatUtil-serialized string under
        // HCAT_SCHEMA in its configuration.
        final Map<String, String> settings = Collections.singletonMap(HCatRecordConverter.HCAT_SCHEMA,
                HCatUtil.serialize(schema("id", "int", "balance", "decimal(10,2)", "opened", "date", "at", "timestamp", "note",
                        "string", "day", "string", "name", "varchar(3)")));
        HCatRecordConverter converter = new HCatRecordConverter(new HCatRecordContext() {
            @Override
            public Map<String, String> getConfiguration() {
                return settings;
            }

            @Override
            public DataModel getDataModel() {
                return model;
            }
        });
        // Values in model field order: 18276 days is 2020-01-15, and the name value is null.
        final DataVal[] values = { new DateVal(18276), new IntVal(42), new RealVal(1520.5), new TimestampVal(1600000000.5),
                StringVal.makeNull() };
        // A minimal Record serving the values above by index.
        HCatRecord r = converter.createRecord(new Record() {
            @Override
            public DataVal getField(int index) {
                return values[index];
            }

            @Override
            public int getNumFields() {
                return values.length;
            }
        }).getHCatRecord();
        assertEquals(Integer.valueOf(42), r.get(0));
        // The REAL 1520.5 is converted for the decimal column into a HiveDecimal.
        assertEquals(HiveDecimal.create("1520.5"), r.get(1));
        assertEquals(Date.valueOf("2020-01-15"), r.get(2));
        assertEquals(new Timestamp(1600000000500L), r.get(3));
        assertNull(r.get(4)); // no field named note
        assertNull(r.get(6)); // a missing value
        // The written record has one slot per schema column (7), not one per model field (5).
        assertEquals(7, r.size());
    }
}

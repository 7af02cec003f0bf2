/*
 * Checks the bridge between analytic-framework records and component-framework records.
 * AFRecordToCFRecord turns an analytic record into a component record, and CFRecordToAFRecord
 * rebuilds it from one storage per field. The tests compare values, nulls and data types across
 * that round trip, and check that mismatched getters or storage arrays throw TranslationException.
 * A third test sends a list field through RecordChannelCacheTranslator, which makes it a string
 * field, and through RecordChannelCacheReverter. The reverter uses the same TranslationCache to
 * restore the list on an output channel. Two helpers build records and channels over fixed arrays.
 */
package com.qualara.ac.afcfbridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ac.afcfbridge.exception.TranslationException;
import com.qualara.ac.afcfbridge.translators.records.AFRecordToCFRecord;
import com.qualara.ac.afcfbridge.translators.records.CFRecordToAFRecord;
import com.qualara.ac.afcfbridge.translators.records.RecordChannelCacheReverter;
import com.qualara.ac.afcfbridge.translators.records.RecordChannelCacheTranslator;
import com.qualara.ac.afcfbridge.translators.records.cache.TranslationCache;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datamodel.Structure;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.DateVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.ListVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.datarecord.TimeVal;
import com.qualara.datarecord.TimestampVal;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Records translated from the analytic framework to the component framework and back, for each
 * storage and for missing values, and list fields translated for the framework and restored.
 */
class RecordTranslationTest {

    /**
     * getField indexes the array directly, so a position outside it throws
     * ArrayIndexOutOfBoundsException rather than returning null.
     */
    private static Record record(final DataVal... values) {
        return new Record() {
            @Override
            public DataVal getField(int pos) {
                return values[pos];
            }

            @Override
            public int getNumFields() {
                return values.length;
            }
        };
    }

    @Test
    void eachStorageAndMissingValueGoesThereAndBack() {
        // One storage per field of the record below, in the same order. The reverse translation
        // takes these to choose which value type to rebuild.
        Storage[] storages = { Storage.INT, Storage.REAL, Storage.STRING, Storage.DATE, Storage.TIME, Storage.TIMESTAMP };
        Record in = record(new IntVal(7), new RealVal(2.5), new StringVal("a"), new DateVal(18000), new TimeVal(3600),
                new TimestampVal(1.5e9));
        com.qualara.ae.componentframework.analytic.Record cf = new AFRecordToCFRecord().translate(in);
        assertEquals(6, cf.getFieldsNumber());
        assertEquals(7L, cf.getLongValue(0));
        assertEquals(2.5, cf.getDoubleValue(1));
        assertEquals("a", cf.getStringValue(2));
        // The date 18000 is read back from the component record as the double 18000.0.
        assertEquals(18000.0, cf.getDoubleValue(3));
        Record back = new CFRecordToAFRecord().translate(cf, storages);
        for (int i = 0; i < storages.length; i++) {
            // DataVal equality, so both the value and its type must survive the round trip.
            assertEquals(in.getField(i), back.getField(i), "field " + i);
        }

        // A null value of each of the six types.
        Record missing = record(IntVal.makeNull(), RealVal.makeNull(), StringVal.makeNull(), DateVal.makeNull(),
                TimeVal.makeNull(), TimestampVal.makeNull());
        cf = new AFRecordToCFRecord().translate(missing);
        // A missing value comes out of the getters as Java null instead of throwing.
        assertNull(cf.getLongValue(0));
        assertNull(cf.getDoubleValue(1));
        assertNull(cf.getStringValue(2));
        // The date column is checked through asString, which also gives null for a missing value.
        assertNull(cf.asString(3));
        back = new CFRecordToAFRecord().translate(cf, storages);
        for (int i = 0; i < storages.length; i++) {
            assertTrue(back.getField(i).isNull(), "field " + i);
            // A null keeps its data type, so a null int comes back as a null int.
            assertEquals(missing.getField(i).getDataType(), back.getField(i).getDataType(), "field " + i);
        }
    }

    @Test
    void aValueOfAnotherTypeOrStoragesOfAnotherCountAreRefused() {
        com.qualara.ae.componentframework.analytic.Record cf = new AFRecordToCFRecord()
                .translate(record(new StringVal("x"), new IntVal(1)));
        // No conversion: asking for a long from a string field throws.
        assertThrows(TranslationException.class, () -> cf.getLongValue(0));
        // No widening either: asking for a double from an int field throws.
        assertThrows(TranslationException.class, () -> cf.getDoubleValue(1));
        // asString works on any type; the int 1 gives "1".
        assertEquals("1", cf.asString(1));
        // One storage for a record of two fields is refused.
        assertThrows(TranslationException.class, () -> new CFRecordToAFRecord().translate(cf, new Storage[] { Storage.STRING }));
        // The right count is still refused when a storage is UNKNOWN.
        assertThrows(TranslationException.class,
                () -> new CFRecordToAFRecord().translate(cf, new Storage[] { Storage.STRING, Storage.UNKNOWN }));
    }

    @Test
    void aListFieldIsTextForTheFrameworkAndRestoredOnItsOutput() {
        // A list of strings with depth 1, the structure the cache translates to text.
        Field tags = new Field.Builder().setName("tags").setMeasure(Measure.NOMINAL).setStorage(Storage.STRING)
                .setRole(Role.INPUT).setStructure(Structure.LIST).setDepth(1).build();
        Field id = new Field("id", Measure.CONTINUOUS, Storage.INT, Role.INPUT);
        final DataModel model = new DataModel(new Fields(id, tags));
        final ListVal list = new ListVal(DataVal.DataType.STRING, Arrays.<DataVal>asList(new StringVal("a"), new StringVal("b")));
        // The second row holds a null list, checked at the end.
        final Record[] rows = { record(new IntVal(1), list), record(new IntVal(2), ListVal.makeNull()) };
        RecordChannel input = channel(model, rows);

        // The translator and the reverter share this cache, so the reverter restores lists from
        // what the translator recorded.
        TranslationCache cache = new TranslationCache(BridgeHelpers.getListPrimitiveFieldTranslator(),
                BridgeHelpers.getListFieldFilter(), BridgeHelpers.getListPrimitiveValTranslator(), 2, true);
        RecordChannel translated = new RecordChannelCacheTranslator().translate(input, cache);
        Field text = translated.getDataModel().getFields().getField(1);
        assertEquals(Structure.PRIMITIVE, text.getStructure());
        assertEquals(Storage.STRING, text.getStorage());
        RecordIterator it = translated.getRecordIterator();
        // The list ["a", "b"] is rendered as the single string "[a, b]".
        assertEquals(new StringVal("[a, b]"), it.next().getField(1));

        // An output of the framework that holds a field of the same name, at another position.
        DataModel outModel = new DataModel(new Fields(new Field("score", Measure.CONTINUOUS, Storage.REAL, Role.INPUT), text));
        // The output channel has a score field before tags. The reverter must pass score through
        // unchanged and turn the text in tags back into a list.
        RecordChannel restored = new RecordChannelCacheReverter().translate(
                channel(outModel, record(new RealVal(0.5), new StringVal("[a, b]"))), cache);
        assertEquals(Structure.LIST, restored.getDataModel().getFields().getField(1).getStructure());
        Record out = restored.getRecordIterator().next();
        assertEquals(new RealVal(0.5), out.getField(0));
        // The restored value equals the original ListVal, so element type and order come back from
        // the text.
        assertEquals(list, out.getField(1));

        // The translated iterator is still readable after the reverter ran, and a null list
        // translates to a null value.
        assertTrue(it.next().getField(1).isNull());
    }

    /**
     * Each getRecordIterator call starts a new iterator at row 0, so a channel can be read more
     * than once. Progress is always reported as 0.
     */
    private static RecordChannel channel(final DataModel model, final Record... rows) {
        return new RecordChannel() {
            @Override
            public String getName() {
                return "in";
            }

            @Override
            public DataModel getDataModel() {
                return model;
            }

            @Override
            public RecordIterator getRecordIterator() {
                return new RecordIterator() {
                    int next = 0;

                    @Override
                    public boolean hasNext() {
                        return next < rows.length;
                    }

                    @Override
                    public Record next() {
                        // There is no bounds check: calling next past the last row throws
                        // ArrayIndexOutOfBoundsException.
                        return rows[next++];
                    }

                    @Override
                    public float getProgress() {
                        return 0;
                    }
                };
            }
        };
    }
}

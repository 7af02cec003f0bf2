/*
 * Stand-in for the text-analytics engine (com.ibm.spss.textanalytics), which no public registry
 * serves. Written from what this program calls.
 */
package com.ibm.spss.textanalytics.scoring;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The score records of one document.
 */
public class ModelerScoreResult {
    /** Name of the category field in "records" mode. */
    public static final String CATEGORY_FIELD = "Category";
    /** Name of the count field in "records" mode. */
    public static final String COUNT_FIELD = "Count";

    private final List<ModelerScoreRecord> records;

    ModelerScoreResult(List<ModelerScoreRecord> records) {
        this.records = Collections.unmodifiableList(new ArrayList<ModelerScoreRecord>(records));
    }

    /**
     * The fields of the score records the settings ask for: Category (string) and Count (integer)
     * in "records" mode; in "fields" mode one flag field (BOOL) per category named in
     * "categories".
     */
    public static List<ModelerScoreField> getDataModel(SPSSScoringParameter parameter) {
        List<ModelerScoreField> fields = new ArrayList<ModelerScoreField>();
        if (parameter != null && parameter.isFieldsMode()) {
            for (String category : parameter.getCategories()) {
                fields.add(new ModelerScoreField(category, ModelerScoreField.Storage.BOOL));
            }
        } else {
            fields.add(new ModelerScoreField(CATEGORY_FIELD, ModelerScoreField.Storage.STRING));
            fields.add(new ModelerScoreField(COUNT_FIELD, ModelerScoreField.Storage.INT));
        }
        return fields;
    }

    public Iterator<ModelerScoreRecord> getModelerScoreRecords() {
        return records.iterator();
    }

    @Override
    public String toString() {
        return "ModelerScoreResult" + records;
    }
}

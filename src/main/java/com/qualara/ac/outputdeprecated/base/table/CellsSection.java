/*
 * Collects lists of values, each tagged with a Cells_Type, and writes them all into one flat
 * bracketed list, quoting only the string types; the boundaries between added lists are not kept
 * in the output.
 */
package com.qualara.ac.outputdeprecated.base.table;

import com.qualara.ac.outputdeprecated.common.LocalizationProcessorBase;

import java.util.ArrayList;
import java.util.List;

public class CellsSection implements TableSectionBase {

    public enum Cells_Type {
        multiple_string, string_value, integer_value, double_value,
    }

    /**
     * Parallel to types: the list at index i is formatted by the type at index i, and add keeps
     * both lists the same length.
     */
    List<List<?>> cells = new ArrayList<>();
    List<Cells_Type> types = new ArrayList<>();

    /**
     * Returns this so calls can be chained.
     */
    public CellsSection add(List<?> objectList, Cells_Type type) {
        cells.add(objectList);
        types.add(type);
        return this;
    }

    @Override
    public void append(final StringBuilder builder, LocalizationProcessorBase LocalizationProcessor) {
        // Writes all cell values as one bracketed, comma-separated list; multiple_string and
        // string_value values are quoted
        builder.append("[");
        // add(["a","b"], multiple_string) then add([3], integer_value) writes ["a","b",3].
        for (int i = 0; i < cells.size(); i++) {
            if (types.get(i).equals(Cells_Type.multiple_string) || types.get(i).equals(Cells_Type.string_value)) {
                for (Object object : cells.get(i)) {
                    builder.append("\"").append(object.toString()).append("\"");
                    builder.append(",");
                }
            } else {
                for (Object object : cells.get(i)) {
                    builder.append(object.toString());
                    builder.append(",");
                }
            }
        }
        // Drops the comma after the last value; with no values the last character is the opening
        // bracket, so the result is [].
        if (builder.charAt(builder.length() - 1) == ',') {
            builder.setLength(builder.length() - 1);
        }
        builder.append("]");
    }

}

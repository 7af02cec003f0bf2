/*
 * Holds values in order, copied from the given array or iterable when built, so later changes to
 * the source do not reach it; null elements are kept.
 */
package com.qualara.analyticframework.api.parameters.values;

import com.qualara.analyticframework.api.parameters.ParamType;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.values.types.ListParamType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * An ordered list of values.
 */
public class ListParamValue extends ParamValue implements Iterable<ParamValue> {
    private final List<ParamValue> values = new ArrayList<ParamValue>();

    public ListParamValue(ParamValue... values) {
        this(Arrays.asList(values));
    }

    public ListParamValue(Iterable<ParamValue> values) {
        if (values != null)
            for (ParamValue v : values)
                this.values.add(v);
    }

    public int size() {
        return values.size();
    }

    public ParamValue get(int index) {
        // An index outside 0 to size-1 throws IndexOutOfBoundsException.
        return values.get(index);
    }

    @Override
    public Iterator<ParamValue> iterator() {
        // Read-only: remove on this iterator throws UnsupportedOperationException.
        return Collections.unmodifiableList(values).iterator();
    }

    /**
     * The raw values of the elements.
     */
    @Override
    public Object getRawValue() {
        // Builds a new list on each call with the elements' raw values in order and null for null
        // elements, so an int 1 and a string "a" give [1, "a"]. The list is never null, so
        // hasValue is true even for an empty list.
        List<Object> raw = new ArrayList<Object>(values.size());
        for (ParamValue v : values)
            raw.add(v == null ? null : v.getRawValue());
        return raw;
    }

    @Override
    public ParamType getType() {
        return new ListParamType();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}

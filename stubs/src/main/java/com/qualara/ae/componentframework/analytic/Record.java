/*
 * Stand-in for the native component-framework engine (com.qualara.ae.componentframework) behind
 * the legacy components, which is not part of this code base and no registry serves. Written
 * from what this program calls.
 */
package com.qualara.ae.componentframework.analytic;

/**
 * A record as the engine reads it: typed values by position, null for a missing value.
 */
public interface Record {
    Double getDoubleValue(int position);

    Long getLongValue(int position);

    String getStringValue(int position);

    /** The value as text, whatever its type. */
    String asString(int position);

    int getFieldsNumber();
}

package com.qualara.ae.asl.values;

import com.qualara.ae.asl.compiler.types.Type;

/**
 * One named, typed value of a record handed to an ASL program.
 */
public interface FieldData {
    String getName();

    Type getType();

    /**
     * The ASL value (Long, Double, String, Boolean, LocalDate, a function ...), null when missing.
     */
    Object getValue();
}

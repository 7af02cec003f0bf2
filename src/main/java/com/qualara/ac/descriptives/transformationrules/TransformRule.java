package com.qualara.ac.descriptives.transformationrules;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.datarecord.DataVal;

/**
 * A transformation of one field into a derived field: its kind, the original and the new field
 * name, and how it maps a value of the original field.
 */
public interface TransformRule extends ACSerializable {

    TransformType getType();

    /**
     * The derived field's value for a value of the original field.
     */
    DataVal apply(DataVal dataVal);

    String getOriginalName();

    void setOriginalName(String originalName);

    String getNewName();

    void setNewName(String newName);
}

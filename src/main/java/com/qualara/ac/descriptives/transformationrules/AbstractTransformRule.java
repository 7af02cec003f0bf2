/*
 * Keeps the two field names that every transformation rule shares and gives them a default
 * serialization, equality and hash. Subclasses with more state override writeObject and
 * readObject, and extend equals and hashCode on top of these.
 */
package com.qualara.ac.descriptives.transformationrules;

import com.qualara.ac.acbase.ACSerializationUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The names every transformation rule carries: the field it reads (originalName) and the field it
 * makes (newName). Rules without further state are written and read as their two names.
 */
public abstract class AbstractTransformRule implements TransformRule {

    private static final long serialVersionUID = -2811402283958123571L;

    /**
     * Both names start as empty strings, not null. The setters accept any value, so hashCode and
     * equals check for null.
     */
    protected String originalName = "";
    protected String newName = "";

    @Override
    public String getOriginalName() {
        return originalName;
    }

    @Override
    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    @Override
    public String getNewName() {
        return newName;
    }

    @Override
    public void setNewName(String newName) {
        this.newName = newName;
    }

    /**
     * The original name is written before the new name, and readObject reads them back in that
     * order.
     */
    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        ACSerializationUtils.writeString(originalName, dataOutput);
        ACSerializationUtils.writeString(newName, dataOutput);
    }

    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        originalName = ACSerializationUtils.readString(dataInput);
        newName = ACSerializationUtils.readString(dataInput);
        return this;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((newName == null) ? 0 : newName.hashCode());
        result = prime * result + ((originalName == null) ? 0 : originalName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // getClass is compared rather than using instanceof. Rules of different types with the
        // same two names are therefore never equal, and a subclass can cast the argument safely
        // after super.equals returns true.
        if (obj == null || getClass() != obj.getClass())
            return false;
        AbstractTransformRule other = (AbstractTransformRule) obj;
        if (newName == null ? other.newName != null : !newName.equals(other.newName))
            return false;
        return originalName == null ? other.originalName == null : originalName.equals(other.originalName);
    }
}

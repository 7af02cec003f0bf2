/*
 * Keeps an ordered set of numeric codes with their parameters, so equal codes are stored only
 * once. Two entries are equal when their code and the contents of their parameter arrays match.
 * merge takes the union of two sets, keeping first-seen order. The binary form is a count followed
 * by each ACCode, whose parameters are written by TSUtils.
 */
package com.qualara.ac.tsc.base;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmapreduce.Mergeable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class ACCodes implements ACSerializable, Mergeable<ACCodes> {
    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }

    /**
     * A LinkedHashSet keeps insertion order and drops an entry equal to one already held.
     */
    protected LinkedHashSet<ACCode> codes = new LinkedHashSet<ACCode>();

    public void add(ACCode code) {
        codes.add(code);
    }

    public void add(int code, Object... params) {
        codes.add(new ACCode(code, params));
    }

    // -------------- Mergable -----------------

    public int getNMerged() {
        // Always 0; merging does not keep a count.
        return 0;
    }

    public void merge(ACCodes result) {
        codes.addAll(result.getAll());
    }

    public Set<ACCode> getAll() {
        // Returns the live set itself, so changes made by the caller change this object.
        return codes;
    }

    // ----------------- ACSerializable ------------------

    public Object readObject(DataInput dataInput) throws IOException {
        // Entries are added to whatever the set already holds. A duplicate in the stream collapses
        // into a single entry.
        int n = dataInput.readInt();
        for (int i = 0; i < n; i++) {
            codes.add(ACSerializationUtils.readObject(ACCode.class, dataInput));
        }
        return this;
    }

    public void writeObject(DataOutput dataOutput) throws IOException {
        dataOutput.writeInt(codes.size());
        for (ACCode msg : codes) {
            ACSerializationUtils.writeObject(ACCode.class, msg, dataOutput);
        }
    }

    // -------------- Inner Classes -----------------

    public static class ACCode implements ACSerializable {
        public String copyright() {
            return "Copyright IBM Corp. 2011";
        }

        protected int code;
        /**
         * The varargs array passed to the constructor is stored as given, not copied.
         */
        protected Object[] params;

        public ACCode() {
        }

        public ACCode(int code, Object... params) {
            this.code = code;
            this.params = params;
        }

        public int getCode() {
            return code;
        }

        public Object[] getParams() {
            return params;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + code;
            // Arrays.hashCode hashes by element contents, which matches the Arrays.equals check in
            // equals. For example, two codes built with (5, "a") are equal and hash alike.
            result = prime * result + Arrays.hashCode(params);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;
            final ACCode other = (ACCode) obj;
            if (code != other.code) return false;
            if (!Arrays.equals(params, other.params)) return false;
            return true;
        }

        // ----------------- ACSerializable ------------------

        @Override
        public Object readObject(DataInput dataInput) throws IOException {
            code = dataInput.readInt();
            params = TSUtils.readObjectArray(dataInput);
            return this;
        }

        @Override
        public void writeObject(DataOutput dataOutput) throws IOException {
            dataOutput.writeInt(getCode());
            TSUtils.writeObjectArray(getParams(), dataOutput);
        }
    }// ACCode
}

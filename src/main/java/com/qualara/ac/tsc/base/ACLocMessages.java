/*
 * Collects localized messages, each paired with extra parameters, and removes duplicates by
 * message identity. When a duplicate arrives, its extra parameters are appended to the stored
 * message instead of adding a second entry. Sets of these collections merge the same way. Messages
 * can be sent to an ACMessageService at warning, info or trace level, and each send passes the
 * message's own parameters followed by one comma-joined string of the extra parameters.
 * Serialization writes a count followed by each message.
 */
package com.qualara.ac.tsc.base;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.acmapreduce.Mergeable;
import com.qualara.utilities.i18n.LocMsg;
import com.qualara.utilities.i18n.LocMsgId;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

public class ACLocMessages implements ACSerializable, Mergeable<ACLocMessages>,
        Iterable<ACLocMessages.ACLocMsg> {

    /**
     * Each key maps to itself, so a lookup with an equal message returns the stored instance,
     * which add then updates in place.
     */
    protected LinkedHashMap<ACLocMsg, ACLocMsg> messages = new LinkedHashMap<ACLocMsg, ACLocMsg>();

    public void add(LocMsg msg, Object... extParams) {
        add(new ACLocMsg(msg, extParams));
    }

    public void add(ACLocMsg locMsg) {
        // Equality ignores extParams, so a message with the same bundle, code, subcode and params
        // counts as a duplicate even when its extra parameters differ.
        ACLocMsg duplicate = messages.get(locMsg);
        if (duplicate != null) {
            duplicate.merge(locMsg);
        } else {
            messages.put(locMsg, locMsg);
        }
    }

    public void add(Set<LocMsg> locMsgs) {
        if (locMsgs != null) {
            for (LocMsg msg : locMsgs) {
                // Each message is added with an empty extParams array, not null.
                add(msg);
            }
        }
    }

    // -------------- Mergeable --------------------
    public void merge(ACLocMessages rhs) {
        for (ACLocMsg element : rhs) {
            add(element);
        }
    }

    // -------------- Iterable ---------------------

    public Iterator<ACLocMsg> iterator() {
        return messages.keySet().iterator();
    }

    // ------------------ Mergable ---------------------

    public int getNMerged() {
        return 0;
    }

    // ----------------- Method for clients ------------
    
    public Set<ACLocMsg> getACLocMsg() {
        return messages.keySet();
    }
    
    public Set<LocMsg> getLocMsg() {
        // With no messages, an immutable empty set is returned; otherwise a new ordered set is
        // returned.
        Set<LocMsg> result = Collections.emptySet();
        Set<ACLocMsg> msgs = getACLocMsg();
        if (msgs.size() > 0) {
            result = new LinkedHashSet<LocMsg>(msgs.size());
            for (ACLocMsg msg : msgs) {
                // toLocMsg keeps only params, so the extra parameters are lost in this set.
                result.add(msg.toLocMsg());
            }
        }
        return result;
    }
    
    public void sendWarningMessages(ACMessageService service) {
        Collection<ACLocMsg> cMessages = messages.keySet();
        for (ACLocMsg locMsg : cMessages) {
            service.sendWarningMessage(locMsg, locMsg.getAllParams());
        }
    }

    public void sendInfoMessages(ACMessageService service) {
        Collection<ACLocMsg> cMessages = messages.keySet();
        for (ACLocMsg locMsg : cMessages) {
            service.sendInfoMessage(locMsg, locMsg.getAllParams());
        }
    }

    public void sendTraceMessages(ACMessageService service) {
        Collection<ACLocMsg> cMessages = messages.keySet();
        for (ACLocMsg locMsg : cMessages) {
            service.sendTraceMessage(locMsg, locMsg.getAllParams());
        }
    }

    // ----------------- ACSerializable ------------------

    public Object readObject(DataInput dataInput) throws IOException {
        int n = dataInput.readInt();
        for (int i = 0; i < n; i++) {
            ACLocMsg element = ACSerializationUtils.readObject(ACLocMsg.class,
                    dataInput);
            // Unlike add, put does no merging. For two equal elements in the stream, the map keeps
            // the first key, and iteration uses keys, so the second element's extParams are not
            // seen.
            messages.put(element, element);
        }
        return this;
    }

    public void writeObject(DataOutput dataOutput) throws IOException {
        dataOutput.writeInt(messages.size());

        for (ACLocMsg msg : messages.keySet()) {
            ACSerializationUtils.writeObject(ACLocMsg.class, msg, dataOutput);
        }
    }

    // --------------- Inner types --------------------

    public static class ACLocMsg implements LocMsgId, ACSerializable,
            Mergeable<ACLocMsg> {
        /**
         * These fields, and params, are the message's identity for equals and hashCode; extParams
         * is not part of it.
         */
        protected String code;
        protected String subCode;
        protected String bundleName;
        protected Object[] params;
        protected Object[] extParams;

        public ACLocMsg() {
        }

        public ACLocMsg(LocMsg locMsg, Object... extParams) {
            code = locMsg.getCode();
            subCode = locMsg.getSubCode();
            bundleName = locMsg.getBundleName();
            params = locMsg.getParams();
            this.extParams = extParams;
        }

        public String getBundleName() {
            return bundleName;
        }

        public String getCode() {
            return code;
        }

        public String getSubCode() {
            return subCode;
        }

        public Object[] getParams() {
            return params;
        }

        public Object[] getExtParams() {
            return extParams;
        }

        public LocMsg toLocMsg() {
            // Uses this object as the message id, carrying params but not extParams.
            return new LocMsg(this, params);
        }

        /**
         * When extParams is present, the result is params plus one extra slot holding all
         * extParams joined by commas. For example, params ["a"] with extParams [1, 2] gives ["a",
         * "1,2"]. With params null, only the joined string is returned. With both null, null is
         * returned.
         */
        public Object[] getAllParams() {
            Object[] result = null;
            if (params != null) {
                result = params;
                if (extParams != null) {
                    // An empty extParams array still adds the slot, and since concateExtParams
                    // returns null for it, params ["a"] gives ["a", null].
                    result = new Object[params.length + 1];
                    System.arraycopy(params, 0, result, 0, params.length);
                    result[params.length] = concateExtParams();
                }
            } else if (extParams != null) {
                result = new Object[] { concateExtParams() };
            }

            return result;
        }
        
        private String concateExtParams() {
            String result = null;
            if (extParams != null && extParams.length > 0) {
                StringBuilder builder = new StringBuilder();
                boolean isComma = false;
                for (Object obj : extParams) {
                    if (isComma) {
                        builder.append(",");
                    } else {
                        isComma = true;
                    }
                    // The comma goes before every element except the first, so [1, 2, 3] becomes
                    // "1,2,3".
                    builder.append(obj.toString());
                }
                result = builder.toString();
            }
            
            return result;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result
                    + ((bundleName == null) ? 0 : bundleName.hashCode());
            result = prime * result + ((code == null) ? 0 : code.hashCode());
            result = prime * result + Arrays.hashCode(params);
            result = prime * result
                    + ((subCode == null) ? 0 : subCode.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;
            final ACLocMsg other = (ACLocMsg) obj;
            if (bundleName == null) {
                if (other.bundleName != null) return false;
            } else if (!bundleName.equals(other.bundleName)) return false;
            if (code == null) {
                if (other.code != null) return false;
            } else if (!code.equals(other.code)) return false;
            if (!Arrays.equals(params, other.params)) return false;
            if (subCode == null) {
                if (other.subCode != null) return false;
            } else if (!subCode.equals(other.subCode)) return false;
            return true;
        }

        // -------------- ACSerializable ------------------

        public Object readObject(DataInput dataInput) throws IOException {
            code = ACSerializationUtils.readString(dataInput);
            subCode = ACSerializationUtils.readString(dataInput);
            bundleName = ACSerializationUtils.readString(dataInput);

            params = TSUtils.readObjectArray(dataInput);
            extParams = TSUtils.readObjectArray(dataInput);

            return this;
        }

        public void writeObject(DataOutput dataOutput) throws IOException {
            ACSerializationUtils.writeString(getCode(), dataOutput);
            ACSerializationUtils.writeString(getSubCode(), dataOutput);
            ACSerializationUtils.writeString(getBundleName(), dataOutput);

            TSUtils.writeObjectArray(getParams(), dataOutput);
            TSUtils.writeObjectArray(getExtParams(), dataOutput);
        }

        // ------------- Mergable --------------------

        public int getNMerged() {
            return 0;
        }

        /**
         * Appends rhs's extra parameters after this message's own. For example, ["x"] merged with
         * ["y", "z"] becomes ["x", "y", "z"].
         */
        public void merge(ACLocMsg rhs) {
            if (rhs != null && rhs.extParams != null) {
                if (extParams != null) {
                    Object[] newParams = new Object[extParams.length
                            + rhs.extParams.length];
                    System.arraycopy(extParams, 0, newParams, 0,
                            extParams.length);
                    System.arraycopy(rhs.extParams, 0, newParams,
                            extParams.length, rhs.extParams.length);
                    extParams = newParams;
                } else {
                    // This message then holds the same array object as rhs rather than a copy.
                    extParams = rhs.extParams;
                }
            }
        }
    } // ACLocMsg
}

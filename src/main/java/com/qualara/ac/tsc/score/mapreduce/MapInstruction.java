/*
 * Carries an entry list type and an ordered list of entry names, and serializes them through the
 * ACSerializable write/read pair. The wire form is the type name as UTF, then the name count as an
 * int, then each name as UTF, and readObject expects exactly that order.
 */
package com.qualara.ac.tsc.score.mapreduce;

import com.qualara.ac.acbase.serialization.ACSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class MapInstruction implements ACSerializable {
    public String copyright() {
        return "Copyright Example Corp. 2011";
    }

    private static final long serialVersionUID = 8880749580974591698L;
    private static final Logger log = Logger.getLogger(MapInstruction.class);
    private List<String> entriesName = null;
    /**
     * Package-visible field. It is NONE unless set by the constructor or by readObject.
     */
    EntryListType entryListType = EntryListType.NONE;

    public MapInstruction() {
        entriesName = new ArrayList<String>();
    }

    public MapInstruction(EntryListType entryListType) {
        this.entryListType = entryListType;
        entriesName = new ArrayList<String>();
    }

    public void addEntryName(String entryName) {
        entriesName.add(entryName);
    }

    public List<String> getEntryList() {
        // Returns the live list, so any changes the caller makes appear in later writes.
        return entriesName;
    }

    public EntryListType getEntryListType() {
        return entryListType;
    }

    @SuppressWarnings("boxing")
    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        dataOutput.writeUTF(entryListType.toString());
        dataOutput.writeInt(entriesName.size());
        for (String name : entriesName)
            dataOutput.writeUTF(name);
    }

    @SuppressWarnings({ "boxing", "cast" })
    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        // Overwrites this object's state in place and returns it. An unknown type name makes
        // fromString throw ACException before any names are read.
        entryListType = EntryListType.fromString(dataInput.readUTF());
        entriesName = new ArrayList<String>((int) 0);
        int size = dataInput.readInt();
        for (int i = 0; i < size; i++)
            entriesName.add(dataInput.readUTF());
        return this;
    }

}

/*
 * Holds an ordered list of entry-name strings and moves it through a binary stream as an int count
 * followed by one modified-UTF string per name. Reading discards the current list and returns this
 * same instance.
 */
package com.qualara.ac.tsc.analysis.mapreduce;

import com.qualara.ac.acbase.serialization.ACSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Class <code>MapInstruction</code>
 * 
 */
public class MapInstruction implements ACSerializable {
  private static final long serialVersionUID = 4625054271791689336L;

  public String copyright() {
    return "Copyright Example Corp. 2011";
  }

  private static final Logger log = Logger.getLogger(MapInstruction.class);

  private List<String> entriesName = null;

  public MapInstruction() {
    entriesName = new ArrayList<String>();
  }

  public void addEntryName(String entryName) {
    entriesName.add(entryName);
  }

  /**
   * Returns the live list, not a copy, so changes made through it show up in a later writeObject.
   */
  public List<String> getEntryList() {
    return entriesName;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void writeObject(DataOutput dataOutput) throws IOException {
    // The count prefix tells readObject how many strings follow; an empty list writes just 0.
    dataOutput.writeInt(entriesName.size());
    for (String name : entriesName)
      dataOutput.writeUTF(name);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object readObject(DataInput dataInput) throws IOException {
    // Starts a fresh list, so entries added before the read are dropped rather than merged.
    entriesName = new ArrayList<String>(0);
    int size = dataInput.readInt();;
    for (int i = 0; i < size; i++)
      entriesName.add(dataInput.readUTF());
    return this;
  }

}

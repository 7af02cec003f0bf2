package com.qualara.ac.cluster.twostep.model;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.acbase.ACUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * CF node class.
 */
public class CFNode implements ACSerializable, Comparable<CFNode> {
	/**
	 * Node identifier. It is serialized, while the transient links below are not.
	 */
	private int id;
	/**
	 * Not serialized. readObject restores the parent link for each child node, but not for the
	 * root.
	 */
	private transient CFNode parent;
	/**
	 * Sibling links are transient. readObject never restores them, so after deserialization they
	 * are null.
	 */
	private transient CFNode nextNode;
	private transient CFNode prevNode;
	private boolean isLeaf = true;
	
	/**
	 * Each entry may point to a child node through getChild. An entry's statistics summarise that
	 * child.
	 */
	private ArrayList<CFEntry> entries; //contains pointer to its children
	
	//index position points to the insertion entry.
	//entries that are after this position need to be shifted away.
	private transient int insertIndex = -1;

	public CFNode() { }
	
	/**
	 * CFNode constructor. A leaf node is created.
	 * 
	 * @param id the node id.
	 * @param maxBranch the number of entries allowed in each node.
	 */
	public CFNode(int id, int maxBranch) {
		this(null, id, maxBranch);
	}
	
	/**
	 * CFNode constructor.
	 * 
	 * @param id the node id.
	 * @param maxBranch the number of entries allowed in each node.
	 * @param isLeaf <code>true</code> if the node is leaf, <code>false</code> non-leaf.
	 */
	public CFNode(int id, int maxBranch, boolean isLeaf) {
		this(null, id, maxBranch, isLeaf);
	}
	
	/**
	 * CFLeaf node constructor.
	 * 
	 * @param parent the parent node.
	 * @param id the node id.
	 * @param maxBranch the number of entries allowed in each node.
	 */
	public CFNode(CFNode parent, int id, int maxBranch) {
		this(parent, id, maxBranch, true);
	}
	
	/**
	 * CFNode constructor.
	 * 
	 * @param parent the parent node.
	 * @param id the node id.
	 * @param maxBranch the number of entries allowed in each node.
	 * @param isLeaf <code>true</code> if the node is leaf, <code>false</code> otherwise.
	 */
	public CFNode(CFNode parent, int id, int maxBranch, boolean isLeaf) {
		this.parent = parent;
		this.id = id;
		// maxBranch only sets the initial capacity. Nothing here stops more entries from being
		// added.
		entries = new ArrayList<CFEntry>(maxBranch);
		this.isLeaf = isLeaf;
	}
	
	/**
	 * Returns the node id.
	 * 
	 * @return the node id.
	 */
	public int getId() {
		return id;
	}
	
	/**
	 * Sets the node id.
	 * 
	 * @param id the node id to be set.
	 */
	public void setId(int id) {
		this.id = id;
	}
	
	/**
	 * Returns the parent node, null if the node is the root node.
	 * 
	 * @return the parent node, null if root node.
	 */
	public CFNode getParent() {
		return parent;
	}
	
	/**
	 * Sets the parent node.
	 *  
	 * @param parent the parent node to be set.
	 */
	public void setParent(CFNode parent) {
		this.parent = parent;
	}
	
	/**
	 * Sets the size of entries in the node.
	 * 
	 * @param nEntries the size of entries to be set.
	 */
	public void setNumEntries(int nEntries) {
		ACUtils.resize(entries, nEntries);
	}
	
	/**
	 * Returns the size of entries in the node.
	 * 
	 * @return the size of entries in the node.
	 */
	public int getNumEntries() {
		return entries.size();
	}
	
	/**
	 * Sets the CF entry value.
	 * 
	 * @param index the index of the entry to be set.
	 * @param entry the entry to be set.
	 */
	public void setEntry(int index, CFEntry entry) {
		// Copies values into the existing entry instead of replacing it. The passed entry stays a
		// separate object, but the child reference is shared.
		entries.get(index).setValue(entry);
	}
	
	/**
	 * Adds a CF entry.
	 * 
	 * @param entry the entry to be added.
	 */
	public void addEntry(CFEntry entry) {
		entries.add(entry);
	}
	
	/**
	 * Inserts an entry to the position.
	 * 
	 * @param index the index of the CF entry.
	 * @param entry the entry to be inserted.
	 */
	public void insertEntry(int index, CFEntry entry) {
		// Entries at index and after shift one place right.
		entries.add(index, entry);
	}
	
	/**
	 * Updates the CF entry based on another entry.
	 * 
	 * @param index the index of the entry to be updated.
	 * @param entry the entry to be updated.
	 */
	public void updateEntry(int index, CFEntry entry) {
		// Adds the other entry's statistics into the stored entry and clears its zta.
		entries.get(index).merge(entry);
	}
	
	/**
	 * Extracts a CF entry.
	 * 
	 * @param index the index of the entry to be extracted.
	 * @param entry the entry to be extracted.
	 */
	public void extractEntry(int index, CFEntry entry) {
		entries.get(index).extract(entry);
	}
	
	/**
	 * Removes an entry from the node.
	 * 
	 * @param index the index of the CF entry.
	 * @return the removed CF entry.
	 */
	public CFEntry removeEntry(int index) {
		return entries.remove(index);
	}
	
	/**
	 * Removes an entry from the node.
	 * 
	 * @param entry the CF entry to be removed.
	 * @return <code>true</code> if the entry is removed, 
	 * 		   <code>false</code> otherwise.
	 */
	public boolean removeEntry(CFEntry entry) {
		// CFEntry does not override equals, so only the same object is removed.
		return entries.remove(entry);
	}
	
	/**
	 * Tests if the node is empty.
	 * 
	 * @return <code>true</code> if the node is empty, <code>false</code> otherwise.
	 */
	public boolean isEmpty() {
		return entries.isEmpty();
	}
	
	/**
	 * Sets the next CF node.
	 * 
	 * @param nextNode the next CF node.
	 */
	public void setNextNode(CFNode nextNode) {
		this.nextNode = nextNode;
	}
	
	/**
	 * Returns the next CF node.
	 * 
	 * @return the next CF node.
	 */
	public CFNode getNextNode() {
		return nextNode;
	}
	
	/**
	 * Sets the previous CF node.
	 *  
	 * @param prevNode the previous CF node.
	 */
	public void setPrevNode(CFNode prevNode) {
		this.prevNode = prevNode;
	}
	
	/**
	 * Returns the previous CF node.
	 * 
	 * @return the previous node.
	 */
	public CFNode getPrevNode() {
		return prevNode;
	}
	
	/**
	 * Sets this node as a leaf node.
	 * 
	 * @param isLeaf if <code>true</code>, a leaf node,
	 * 				 <code>false</code> otherwise.
	 */
	public void setLeaf(boolean isLeaf) {
		this.isLeaf = isLeaf;
	}
	

	/**
	 * Tests if this node is a leaf node.
	 * 
	 * @return <code>true</code> if this node is a leaf node, 
	 * 		   <code>false</code> otherwise.
	 */
	public boolean isLeaf() {
		return isLeaf;
	}

	/**
	 * Returns the CF entry at the index.
	 * 
	 * @param index the entry index.
	 * @return the CF entry at the index.
	 */
	public CFEntry getEntry(int index) {
		return entries.get(index);
	}
	
	/**
	 * Returns the CF entry that contains a child node.
	 * 
	 * @param child the child node.
	 * @return the CF entry that contains the child node.
	 */
	public CFEntry getEntry(CFNode child) {
		CFEntry result = null;
		for (CFEntry entry: entries) {
			// Compares by identity. It returns the first match, or null when no entry holds the
			// child.
			if (entry.getChild() == child) {
				result = entry;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Returns all CF entries.
	 * 
	 * @return the CF entries.
	 */
	public List<CFEntry> getEntries() {
		// Returns the live list, so changes made through it change the node.
		return entries;
	}
	
	/**
	 * Returns the CF entry array.
	 * 
	 * @return the CF entry array.
	 */
	public CFEntry[] getEntriesArray() {
		// Gives a new array, but the entries in it are the node's own objects.
		return entries.toArray(new CFEntry[entries.size()]);
	}
	
	/**
	 * Clears the entries in the node.
	 */
	public void clear() {
		// Removes the entries. reset instead keeps them and zeroes their statistics.
		entries.clear();
	}
	
	/**
	 * Returns the child node at the index of the node's CF entry.
	 * 
	 * @param index the entry index.
	 * @return the child node at the index of the node's CF entry.
	 */
	public CFNode getChild(int index) {
		return entries.get(index).getChild();
	}
	
	/**
	 * Returns the index of the child node.
	 * 
	 * @param child the child node.
	 * @return the index of the child node.
	 */
	public int indexOf(CFNode child) {
		int result = -1;
		for (int i = 0; i < entries.size(); i++) {
			// Compares by identity. It returns -1 when no entry holds the child.
			if (entries.get(i).getChild() == child) {
				result = i;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Returns the index of the CF entry.
	 * 
	 * @param entry the CF entry.
	 * @return the index of the CF entry.
	 */
	public int indexOf(CFEntry entry) {
		// Uses identity because CFEntry does not override equals.
		return entries.indexOf(entry);
	}
	
	/**
	 * Sets the child node.
	 * 
	 * @param index the entry index.
	 * @param child the child node.
	 */
	public void setChild(int index, CFNode child) {
		entries.get(index).setChild(child);
	}

	/**
	 * Returns the number of cases for the current node.
	 * 
	 * @return the number of cases for the node.
	 */
	public long getNumCases() {
		// Sum of the entries' case counts. An empty node gives 0.
		long result = 0;
		for (CFEntry entry: entries) {
			result += entry.getN();
		}
		return result;
	}
	
	/**
	 * Resets all CF entries' states.
	 */
	public void reset() {
		// Keeps the entries and only zeroes their statistics.
		for (CFEntry entry: entries) {
			entry.reset();
		}
	}

	/**
	 * Returns the inserted index.
	 * This is pointing to the position that need
	 * to shift right when an entry needs to be
	 * inserted into the node.
	 * 
	 * @return the inserted index.
	 */
	public int getInsertIndex() {
		// -1 until set. The field is transient, so it is -1 again after deserialization.
		return insertIndex;
	}

	/**
	 * Sets the insertion index.
	 * 
	 * @param insertIndex the insertion index.
	 */
	public void setInsertIndex(int insertIndex) {
		this.insertIndex = insertIndex;
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		// The read order must match writeObject: id, isLeaf, then entries.
		id = dataInput.readInt();
		isLeaf = dataInput.readBoolean();
		entries = ACSerializationUtils.readObjectArrayList(CFEntry.class, dataInput);
		// Reconnects each child to this node, because parent is not serialized.
		for (CFEntry entry: entries) {
			if (entry.getChild() != null) {
				entry.getChild().setParent(this);
			}
		}
		return this;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		dataOutput.writeInt(id);
		dataOutput.writeBoolean(isLeaf);
		ACSerializationUtils.writeObjectList(CFEntry.class, entries, dataOutput);
	}
	
	public String copyright() {
		return "Copyright Example Corp. 2011";
	}
	
	@Override
	public String toString() {
		return "CFNode [id=" + id + ", isLeaf=" + isLeaf + ", entries="
				+ entries + "]";
	}
	
	@Override
	public int compareTo(CFNode o) {
		// Orders by number of entries, then by number of cases. Distinct nodes with equal counts
		// compare as 0, which disagrees with identity-based equals.
		int n1 = getNumEntries();
		int n2 = o.getNumEntries();
		if (n1 > n2) {
			return 1;
		} else if (n1 < n2) {
			return -1;
		}
		
		long nc1 = getNumCases();
		long nc2 = o.getNumCases();
		if (nc1 > nc2) {
			return 1;
		} else if (nc1 < nc2) {
			return -1;
		}
		return 0;
	}
}

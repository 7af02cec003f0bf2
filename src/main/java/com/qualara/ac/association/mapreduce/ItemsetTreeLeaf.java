/*
 * Stores the last item of frequent itemsets under a tree node, with a weighted count for each such
 * item plus the leaf's own count. Candidate items are registered at zero by addItemset, counted by
 * update4Transaction, and filtered by pruneSmall. getItemsets then emits them, prefixed with the
 * items its caller passes down. Leaves from different runs can be combined with merge or carried
 * through writeObject and readObject.
 */
package com.qualara.ac.association.mapreduce;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.association.datasources.Transaction;
import com.qualara.ac.association.dictionary.ItemSet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Leaf node in the frequent item set tree.
 *
 */
public class ItemsetTreeLeaf implements TreeNode, ACSerializable {
   public String copyright() { return "Copyright Example Vendor 2011";}
   private static final long serialVersionUID = 1L;
   /**
    * Keys are items in the last position of a stored itemset; values are their weighted counts.
    */
   private Map<Integer,  Long> theCounts = new HashMap<Integer,  Long>();
   /**
    * update4Transaction adds every visiting transaction's frequency; addItemsetAndCount only
    * raises it to the largest item total; merge adds the other leaf's count.
    */
   private long count = 0;
   private ItemsetTreeNode parent = null;
   private int itemInParent = 0;
   
   @Override
   public int getNChildren() {
      return 0; //a leaf node has no children
   }

   @Override
   public TreeNode getChildByItem(int item) {
      return null;  // a leaf has no children
   }

   public ItemsetTreeLeaf(ItemsetTreeNode aParent, int theItem){
      count =0;
      parent = aParent;
      itemInParent = theItem;
   }
   
   @Override
   public TreeNode getParent() {
      return parent;
   }

   @Override
   public long getCount() {
      return count;
   }

   /**
    * An item that is not stored yields 0, not null.
    */
   @Override
   public long getCountOfChild(int item) {
      long result = 0;
      Long value = theCounts.get(item);
      if(value != null){
         result = value;
      }
      return result;
   }

   @Override
   public int getNLeaves() {
      return 1;
   }

   @Override
   public int getNSets() {
      return theCounts.size();
   }

   @Override
   public int getItemInParent() {

      return itemInParent;
   }

   @Override
   public void setItemInParent(int theItem) {
      itemInParent = theItem;
   }

   @Override
   public Set<Integer> getAllChildItems() {
      return theCounts.keySet();
   }

   @Override
   public boolean addItemset(ItemSet itemset, int start) {
      boolean result = true;
      // Accepted only when start is the last index; a 3-item set needs start 2. A new item starts
      // at 0, and an existing count is left as is.
      if(start!= itemset.length()-1){
         result = false; // leaf only represents last element
      }
      else {
         int item = itemset.getItemAt(start);
         Long value = theCounts.get(item);
         if(value == null){
            value = new Long(0); 
            theCounts.put(new Integer(item),  value);
         }
      }
      return result;
   }

   @Override
   public boolean update4Transaction(Transaction trans, int start) {
      boolean result = false;
      // The leaf count grows by the frequency even when no item matches. Example: counts {5:2,
      // 7:0}, items [3,5,9], freq 4, start 1: item 5 becomes 6, count grows by 4, and the call
      // returns true.
      count += trans.getFreq();
      for(int i = start;i<trans.size(); i++){
         int item = trans.getItemAt(i);
         Long value = theCounts.get(item);
         if(value != null){ // we have an item in the trans that matches
            result = true;
            Long newValue = new Long(value+trans.getFreq());
            theCounts.put(item,  newValue);
         }
         
      }
      return result;
   }

   @Override
   public String toString(){
      String result;
      result = "Leaf node: itemInParent = " + itemInParent + ", count = " + count + ".\n";

      for(Map.Entry<Integer,  Long>entry : theCounts.entrySet()){
         result+="item=" + entry.getKey() + " count=" + entry.getValue() + ", ";
      }
      return result;
   }

   @Override
   public int pruneSmall(long minCount) {
      // Below the threshold, every item is dropped. Otherwise only items under minCount go.
      // Example: minCount 3, count 5, {1:4, 2:2} keeps {1:4} and returns 1.
      if(count >=minCount) { // if my sum is not above threshold, no longer worry about value of items
         // Keys are collected first and removed afterwards, so the key set is not changed while it
         // is being iterated.
         Set<Integer> keysToRemove = new HashSet<Integer>();
         Set<Integer> keys = theCounts.keySet();
         for(Integer key : keys){
            Long value = theCounts.get(key);
            if(value==null || value < minCount){
               keysToRemove.add(key);
            }
         }
         for(Integer key : keysToRemove){
            theCounts.remove(key);
         }
      }
      else{
         theCounts.clear();
      }
      return theCounts.size();
   }

   @Override
   public boolean addItemsetAndCount(ItemSet set, int count, int start) {

      int item = -1;
      
      if(start!=set.length()-1)
         return false;
      
      item = set.getItemAt(start);
      
      Long value = theCounts.get(item);
      if(value == null){
         value = new Long(count); 
         theCounts.put(new Integer(item),  value);
      }
      else{
         // The new total is the stored count plus the given one; existing 3 plus 2 stores 5, and
         // the leaf count rises to 5 if it was lower.
         count = value.intValue() + count;
         value = new Long(count);
         theCounts.put(new Integer(item),  value);
      }
      
      if(this.count < count)
         this.count = count;
      
      return true;
   }

   @Override
   public int getItemsets(int[] prefix, int minCount, List<ItemSet> theSets,
         List<Long> counts) {
      
      int result = 0;
      
      // Nothing is emitted when the leaf count is under minCount, whatever the item counts.
      if(!(theCounts.isEmpty())  && count >= minCount){
         // A null prefix yields 1-item sets. Example: prefix [2,4], item 9 with count 6 and
         // minCount 5 adds [2,4,9] with count 6, and the method returns the number of sets added.
         int length = (prefix == null)?1:(prefix.length+1); // current length of itemset to be added;
         int[] tmp = new int[length];
         if(length>1){
            System.arraycopy(prefix, 0, tmp, 0, length-1);
         }
         for(Map.Entry<Integer, Long>item : theCounts.entrySet()){
            if(item.getValue() >= minCount){
               tmp[length-1] = item.getKey().intValue();
               ItemSet aSet = new ItemSet(tmp);
               theSets.add(aSet);
               counts.add(item.getValue());
               result++;
            }
         }
      }
      return result;
   }

   @Override
   public boolean merge(TreeNode other) {
      boolean result = true;
      // Only another leaf can be merged. Per-item counts are added, and the other leaf's own count
      // is added to this leaf's count.
      if(!(other instanceof ItemsetTreeLeaf))
         return (result = false);
      
      ItemsetTreeLeaf leaf = (ItemsetTreeLeaf) other;
      count += leaf.getCount();
      Set<Integer> children = leaf.getAllChildItems();
      
      // Items missing from this leaf count as 0 through getCountOfChild, so they are added with
      // the other leaf's count.
      for(Integer key : children){
         long otherCount = leaf.getCountOfChild(key);
         long thisCount = getCountOfChild(key);
         theCounts.put(key, new Long(thisCount+otherCount));
      }
      
      return result;
   }

   @Override
   public TreeNode[] getResults(int nResults) {
     
      return null;
   }

   /**
    * Mirrors writeObject: per-item counts are present only when the leaf count is positive;
    * otherwise every item is restored with count 0.
    */
   @Override   public Object readObject(DataInput dataInput) throws IOException {
      itemInParent = dataInput.readInt();
      count = dataInput.readLong();
      int nItems = dataInput.readInt();
      theCounts.clear();
      for(int i = 0; i<nItems; i++){
         int item = dataInput.readInt();
         long cnt = 0;
         if(count > 0){
            cnt = dataInput.readLong();
         }
         theCounts.put(new Integer(item),  new Long(cnt));
      }
      return this;
   }

   @Override
   public void writeObject(DataOutput dataOutput) throws IOException {
      dataOutput.writeInt(itemInParent);
      dataOutput.writeLong(count);
      dataOutput.writeInt(theCounts.size());
      for(Map.Entry<Integer, Long> pair : theCounts.entrySet()){
         dataOutput.writeInt(pair.getKey().intValue());
         // Per-item counts are written only when the leaf count is positive, so readObject must
         // use the same test to stay aligned with the stream.
         if(count > 0)
            dataOutput.writeLong(pair.getValue().longValue());
      }
      
   }   
   
   
}

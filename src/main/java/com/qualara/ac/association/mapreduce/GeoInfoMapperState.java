/*
 * Carries the rule list handed to the geographic mappers through shared data. writeObject writes
 * an int count and then each rule's own encoding, and readObject reads the same layout back into
 * new AssociationRule objects.
 */
package com.qualara.ac.association.mapreduce;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.association.dictionary.AssociationRule;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Class to describe the session state to be serialized in the Shared area of
 * Map/reduce.
 */
public class GeoInfoMapperState implements ACSerializable {
   public String copyright() { return "Copyright Example Vendor 2011";}
   private static final long serialVersionUID = 1L;
   private List<AssociationRule> rules = null;
   
   /**
    * @return the rules
    */
   public List<AssociationRule> getRules() {
      return rules;
   }

   /**
    * @param rules
    *            the rules to set
    */
   public void setRules(List<AssociationRule> rules) {
      this.rules = rules;
   }

   @Override
   public void writeObject(DataOutput dataOutput) throws IOException {
      // A null list is written as count 0, the same as an empty list.
      if(rules == null)
         dataOutput.writeInt(0);
      else{
         dataOutput.writeInt(rules.size());
         for(AssociationRule rule : rules)
            rule.writeObject(dataOutput);
      }
   }

   @Override
   public Object readObject(DataInput dataInput) throws IOException {
      int len = dataInput.readInt();
      // A count of 0 or less reads no rules and leaves the field unchanged, which is null on a new
      // instance; GeoInfoMapper rejects that case.
      if(len > 0){
         rules = new ArrayList<AssociationRule> (len);
         for(int i = 0; i < len; i++){
            AssociationRule rule = new AssociationRule ();
            rule.readObject(dataInput);
            rules.add(rule);
         }
      }
      return this;
   }
   
}

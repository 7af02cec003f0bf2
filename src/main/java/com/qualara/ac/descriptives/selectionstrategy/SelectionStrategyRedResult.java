/*
 * Holds a collection of entries, each a double score with a pair of string names, and writes it to
 * or reads it from a binary stream. writeObject emits a presence marker, then an entry count, then
 * one double and two UTF strings per entry. readObject consumes the same layout in the same order,
 * rebuilds the keeper through DEUtility.createTopNKeeper and feeds each entry back through update.
 */
package com.qualara.ac.descriptives.selectionstrategy;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.acbase.Tuple2;
import com.qualara.ac.acmath.TopNKeeper;
import com.qualara.ac.descriptives.base.DEUtility;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class SelectionStrategyRedResult implements ACSerializable {

    public String copyright() {
        return "Copyright Example Vendor 2011";
    }

    private static final long serialVersionUID = 8965528708178242202L;
    /**
     * Null means no keeper, and both serialization methods branch on it, so a null keeper
     * round-trips as null rather than as an empty keeper.
     */
    TopNKeeper<Tuple2<Double, Tuple2<String, String>>> topNPairKeeper = null;
    
    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {

        // The marker name must match the one readObject passes to readObjectExistFlag, since the
        // reader checks it before anything else.
        ACSerializationUtils.writeObjectExistFlag("topNPairKeeper", 
                (null != topNPairKeeper), dataOutput);
        
        if (null != topNPairKeeper) {
            // The reader loops exactly this many times, so this count must equal the number of
            // entries getAll yields; writeUTF throws on a null name or on one whose encoded form
            // exceeds 65535 bytes.
            dataOutput.writeInt(topNPairKeeper.size());
            for (Tuple2<Double, Tuple2<String, String>> topNPair : 
                        topNPairKeeper.getAll()) {
               dataOutput.writeDouble(topNPair.first);
               dataOutput.writeUTF(topNPair.second.first);
               dataOutput.writeUTF(topNPair.second.second);
            }
        }
    }

    @Override
    public SelectionStrategyRedResult readObject(DataInput dataInput) throws IOException {
        if(ACSerializationUtils.readObjectExistFlag("topNPairKeeper", dataInput)){
            final int maxSize = dataInput.readInt();
            // The stored count serves both as the size passed to createTopNKeeper and as the
            // number of triples to read; a stored 3 builds a keeper sized 3 and reads three
            // double-string-string triples.
            topNPairKeeper = DEUtility.createTopNKeeper(maxSize);
            for(int i = 0; i < maxSize; ++i) {
                double value = dataInput.readDouble();
                String firstVar = dataInput.readUTF();
                String secondVar = dataInput.readUTF();
                Tuple2<String, String> varPair = 
                        new Tuple2<String, String>(firstVar, secondVar);
                Tuple2<Double, Tuple2<String, String>> topPair = 
                        new Tuple2<Double, Tuple2<String, String>>
                            (value, varPair);
                // Entries go back in through update rather than being placed directly, so the
                // keeper applies its own rules to each one.
                topNPairKeeper.update(topPair);
            }
        } else {
            topNPairKeeper = null;
        }
        // Returns the receiver itself, filled in place.
        return this;
    }

    public TopNKeeper<Tuple2<Double, Tuple2<String, String>>> getTopNPairKeeper() {
        return topNPairKeeper;
    }
}

/*
 * Collects every joined RDD to the driver and indexes it as branch name, then key string, then
 * list of values, so that a branch's values for a key can be looked up in memory. The key string
 * is the key's toString, so keys that print the same are grouped together. The Externalizable
 * layout is a short branch count, then for each branch its name and group count, and for each
 * group its key, record count and records. readExternal reads them back in the same order. Only
 * JoinBinRecord values survive this round trip.
 */
package com.qualara.ae.spark.jobs.join;

import com.qualara.ae.mapreduce.common.join.JoinBinRecord;
import com.qualara.mapreduce.Binary;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.spark.api.java.JavaPairRDD;

import scala.Tuple2;

/**
 * Holds in a Map for each joined RDD, list of values for each key.
 *
 */
public class KeyedBranch implements Externalizable {

    private static final Logger log = Logger.getLogger(KeyedBranch.class);

    /**
     * Outer key is the branch name, inner key the toString of each record's key.
     */
    protected Map<String/*Branch name*/, Map<String/*Key from JoinBinRecord*/, List<Binary>>> blobs = new HashMap<String, Map<String, List<Binary>>>();

    public KeyedBranch(Map<String, JavaPairRDD<Binary, Binary>> rdds) {
        makeBlobs(rdds);
    }

    /**
     * Required by {@link Externalizable}.
     */
    public KeyedBranch() {
    }

    public Set<String> branches() {
        return blobs.keySet();
    }

    /**
     * Builds a fresh map for one key, holding only the branches that have values for it; the lists
     * themselves are shared with blobs, not copied.
     */
    public Map<String/*branch*/, List<Binary>> keySet(String key) {
        Map<String, List<Binary>> items = new HashMap<String, List<Binary>>();
        for (Map.Entry<String, Map<String, List<Binary>>> blob : blobs.entrySet()) {
            List<Binary> records = blob.getValue().get(key);
            if (records != null) {
                items.put(blob.getKey(), records);
            }
        }
        return items;
    }

    private void makeBlobs(Map<String, JavaPairRDD<Binary, Binary>> rdds) {
        long now = System.currentTimeMillis();
        for (Map.Entry<String, JavaPairRDD<Binary, Binary>> rdd : rdds.entrySet()) {
            makeBlob(rdd.getKey(), rdd.getValue());
        }
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("MSJ blobs computed in " + (System.currentTimeMillis() - now) + " ms");
        }
    }

    private void makeBlob(String branch, JavaPairRDD<Binary, Binary> rdd) {
        long now = System.currentTimeMillis();
        JavaPairRDD<Binary, Binary> inputRDD = rdd;
        // collect pulls the whole RDD into driver memory, so each branch must fit there.
        List<Tuple2<Binary, Binary>> items = inputRDD.collect();
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("MSJ Spark rdd(" + branch + "); items=" + items.size() + " computed in " + (System.currentTimeMillis() - now) + " ms");
        }
        now = System.currentTimeMillis();
        Map<String, List<Binary>> blob = blobs.containsKey(branch) ? blobs.get(branch) : new HashMap<String, List<Binary>>();
        for (Tuple2<Binary, Binary> item : items) {
            String key = item._1.toString();
            // Values are appended in collect order; for example, pairs (a,1), (b,2), (a,3) give a
            // mapped to [1,3] and b to [2].
            List<Binary> keyList = blob.containsKey(key) ? blob.get(key) : new ArrayList<Binary>();
            keyList.add(item._2);
            blob.put(item._1.toString(), keyList);
        }
        blobs.put(branch, blob);
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("MSJ broadcast blob computed in " + (System.currentTimeMillis() - now) + " ms");
        }
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        long now = System.currentTimeMillis();
        // The branch count is a short, matching writeShort, so the number of branches must fit in
        // a short to round-trip.
        short branchesNo = in.readShort();
        for (short i = 0; i < branchesNo; i++) {
            String branchName = in.readUTF();
            int branchGroups = in.readInt();
            Map<String, List<Binary>> branchItems = new HashMap<String, List<Binary>>(branchGroups);
            for (int j = 0; j < branchGroups; j++) {
                String groupKey = in.readUTF();
                int groupSize = in.readInt();
                List<Binary> records = new ArrayList<Binary>(groupSize);
                for (int k = 0; k < groupSize; k++) {
                    // Every value is read back as a JoinBinRecord, whatever type it had before
                    // writing.
                    JoinBinRecord record = new JoinBinRecord();
                    record.readExternal(in);
                    records.add(record);
                }
                branchItems.put(groupKey, records);
            }
            blobs.put(branchName, branchItems);
        }
        if (log.isEnabledFor(Level.INFO)) {
            log.info("KeyedBranch deserialized in " + (System.currentTimeMillis() - now) + " ms");
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        long now = System.currentTimeMillis();
        out.writeShort(blobs.size());
        for (Map.Entry<String, Map<String, List<Binary>>> blob : blobs.entrySet()) {
            out.writeUTF(blob.getKey());
            Map<String, List<Binary>> records = blob.getValue();
            out.writeInt(records.size()); //group number
            for (Map.Entry<String, List<Binary>> group : records.entrySet()) {
                out.writeUTF(group.getKey()); //group key
                List<Binary> recordsList = group.getValue(); //group items
                // Values that are not JoinBinRecord are counted out first so the written count
                // matches what readExternal reads; they are then logged and dropped.
                int written = 0;
                for (Binary record : recordsList) {
                    if (record instanceof JoinBinRecord) {
                        written++;
                    }
                }
                out.writeInt(written);
                for (Binary record : recordsList) {
                    if (record instanceof JoinBinRecord) {
                        ((Externalizable) record).writeExternal(out);
                    } else if (log.isEnabledFor(Level.WARN)) {
                        log.warn("Unexterbalizable record " + record);
                    }
                }
            }
        }
        if (log.isEnabledFor(Level.INFO)) {
            log.info("KeyedBranch serialized in " + (System.currentTimeMillis() - now) + " ms");
        }
    }

}

/*
 * Holds named double statistics for range computation and folds in results from other partitions.
 * addRange stores values by name. merge either copies the other map whole, when this one is still
 * empty, or keeps the smaller min and larger max for five fixed min/max name pairs. Serialization
 * writes the entry count, then each name as UTF and each value as a double, and readObject reads
 * that layout back into the current map.
 */
package com.qualara.ac.stemdp.stemdp.base;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acmapreduce.Mergeable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * @ClassName: StemdpRangeResult
 * @Description: Holds intermediate results of range map reduce
 */
public class StemdpRangeResult implements ACSerializable, Mergeable<ACSerializable> {
    private static final long serialVersionUID = 1778072539943827719L;
    @Override
    public String copyright() {
        return "Copyright Sample Vendor 2011";
    }
    /**
     * Each name maps to one value; addRange on an existing name replaces it outright, with no
     * min/max check.
     */
    private Map<String, Double> rangeMap;
    private int numMerged=0;

    /**
     * Constructor
     */
    public StemdpRangeResult() {
        rangeMap = new HashMap<String, Double>();
    }

    /**
     * Add one range entry
     * @param key The field name
     * @param value The field max/min value
     */
    public void addRange(String key, double value) {
        rangeMap.put(key, value);
    }

    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        // Adds the entries to the current map and returns the map itself.
        int numEntry = dataInput.readInt();
        for(int i=0; i<numEntry; i++) {
            String key = dataInput.readUTF();
            double value = dataInput.readDouble();
            rangeMap.put(key, value);
        }
        return rangeMap;
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        Set<Map.Entry<String, Double>> mapSet = rangeMap.entrySet();
        dataOutput.writeInt(mapSet.size());
        Iterator<Map.Entry<String, Double>> iter = mapSet.iterator();
        while(iter.hasNext()) {
            Map.Entry<String, Double> entry =  iter.next();
            // Each entry takes writeUTF's length-prefixed name followed by 8 bytes for the double.
            dataOutput.writeUTF(entry.getKey());
            dataOutput.writeDouble(entry.getValue().doubleValue());
        }
    }

    /**
     * Get all ranges
     * @return All ranges
     */
    public Map<String, Double> getRange() {
        return rangeMap;
    }

    /**
     * Get number of merged results
     */
    @Override
    public int getNMerged() {
        return numMerged;
    }

    /**
     * Merge range results
     */
    @Override
    public void merge(ACSerializable result) {
        // The argument must be a StemdpRangeResult.
        StemdpRangeResult addTo = (StemdpRangeResult) result;
        // A merge into an empty result copies every entry, including names outside the fixed set,
        // and returns before numMerged is incremented.
        if(this.rangeMap.isEmpty()) {
            this.rangeMap.putAll(addTo.getRange());
            return;
        }
        else {
            // From here on, only the ten fixed names are combined, and other names in the argument
            // are not carried over. When both sides hold a value, the smaller min wins, e.g.
            // minKDEVal 4.0 here and 2.5 there leaves 2.5. When only the argument holds it, its
            // value is copied; when only this side holds it, it is kept.
            Double minKde = this.rangeMap.get("minKDEVal");
            Double r_minKde = addTo.rangeMap.get("minKDEVal");
            if (minKde != null && r_minKde != null) {
                if (minKde.compareTo(r_minKde) > 0) {
                    this.rangeMap.put("minKDEVal", r_minKde);
                }

            } else if (minKde == null && r_minKde != null) {
                this.rangeMap.put("minKDEVal", r_minKde);
            }

            // Max mirrors min: compareTo < 0 means the argument is larger, so maxKDEVal 4.0 here
            // and 6.0 there leaves 6.0.
            Double maxKde = this.rangeMap.get("maxKDEVal");
            Double r_maxKde = addTo.rangeMap.get("maxKDEVal");
            if (maxKde != null && r_maxKde != null) {
                if (maxKde.compareTo(r_maxKde) < 0) {
                    this.rangeMap.put("maxKDEVal", r_maxKde);
                }
            } else if (maxKde == null && r_maxKde != null) {
                this.rangeMap.put("maxKDEVal", r_maxKde);
            }
            
            Double minX = this.rangeMap.get("minXVal");
            Double r_minX = addTo.rangeMap.get("minXVal");
            if (minX != null && r_minX != null) {
                // Double.compareTo orders NaN above every other value and -0.0 below 0.0, so a NaN
                // min here gives way to any number, while a NaN max is kept.
                if (minX.compareTo(r_minX) > 0) {
                    this.rangeMap.put("minXVal", r_minX);
                }

            } else if (minX == null && r_minX != null) {
                this.rangeMap.put("minXVal", r_minX);
            }

            Double maxX = this.rangeMap.get("maxXVal");
            Double r_maxX = addTo.rangeMap.get("maxXVal");
            if (maxX != null && r_maxX != null) {
                if (maxX.compareTo(r_maxX) < 0) {
                    this.rangeMap.put("maxXVal", r_maxX);
                }
            } else if (maxX == null && r_maxX != null) {
                this.rangeMap.put("maxXVal", r_maxX);
            }

            // The Y bounds fold the same way as the X bounds.
            Double minY = this.rangeMap.get("minYVal");
            Double r_minY = addTo.rangeMap.get("minYVal");
            if (minY != null && r_minY != null) {
                if (minY.compareTo(r_minY) > 0) {
                    this.rangeMap.put("minYVal", r_minY);
                }

            } else if (minY == null && r_minY != null) {
                this.rangeMap.put("minYVal", r_minY);
            }

            Double maxY = this.rangeMap.get("maxYVal");
            Double r_maxY = addTo.rangeMap.get("maxYVal");
            if (maxY != null && r_maxY != null) {
                if (maxY.compareTo(r_maxY) < 0) {
                    this.rangeMap.put("maxYVal", r_maxY);
                }
            } else if (maxY == null && r_maxY != null) {
                this.rangeMap.put("maxYVal", r_maxY);
            }

            
            // The area bounds fold with the same smaller-min, larger-max rule.
            Double minArea = this.rangeMap.get("minAreaVal");
            Double r_minArea = addTo.rangeMap.get("minAreaVal");
            if (minArea != null && r_minArea != null) {
                if (minArea.compareTo(r_minArea) > 0) {
                    this.rangeMap.put("minAreaVal", r_minArea);
                }

            } else if (minArea == null && r_minArea != null) {
                this.rangeMap.put("minAreaVal", r_minArea);
            }
            
            Double maxArea = this.rangeMap.get("maxAreaVal");
            Double r_maxArea = addTo.rangeMap.get("maxAreaVal");
            if (maxArea != null && r_maxArea != null) {
                if (maxArea.compareTo(r_maxArea) < 0) {
                    this.rangeMap.put("maxAreaVal", r_maxArea);
                }
            } else if (maxArea == null && r_maxArea != null) {
                this.rangeMap.put("maxAreaVal", r_maxArea);
            }

            // Counts are also stored as doubles and fold the same way: the smallest minCount and
            // the largest maxCount.
            Double minCount = this.rangeMap.get("minCount");
            Double r_minCount = addTo.rangeMap.get("minCount");

            if (minCount != null && r_minCount != null) {
                if (minCount.compareTo(r_minCount) > 0) {
                    this.rangeMap.put("minCount", r_minCount);
                }
            } else if (minCount == null && r_minCount != null) {
                this.rangeMap.put("minCount", r_minCount);
            }

            Double maxCount = this.rangeMap.get("maxCount");
            Double r_maxCount = addTo.rangeMap.get("maxCount");
            if (maxCount != null && r_maxCount != null) {
                if (maxCount.compareTo(r_maxCount) < 0) {
                    this.rangeMap.put("maxCount", r_maxCount);
                }
            } else if (maxCount == null && r_maxCount != null) {
                this.rangeMap.put("maxCount", r_maxCount);
            }

        }
        // Counts only merges that reached the pairwise fold.
        numMerged ++;
    }
}

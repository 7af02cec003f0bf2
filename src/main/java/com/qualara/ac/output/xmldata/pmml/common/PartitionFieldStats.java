/*
 * Holds one field's statistics within a partition: counts, numeric info, an optional extension,
 * and a list of arrays whose first entry holds frequencies and second centroids. getMedian walks
 * the frequency array against the count total and maps the crossing index to the field's value
 * list. When that total is zero, it is first filled in from the frequencies.
 */
package com.qualara.ac.output.xmldata.pmml.common;

import com.qualara.ac.output.xmldata.copyright.Copyright;
import com.qualara.ac.output.xmldata.pmml.Extension;
import com.qualara.ac.output.xmldata.pmml.type.Optype_Type;
import com.qualara.ac.output.xmlhelper.annotation.Path;

import java.util.ArrayList;
import java.util.List;

@Copyright
public class PartitionFieldStats {
    private String field;
    /**
     * Starts false, and setWeighted can only turn it on.
     */
    private boolean weighted = false;
    private List<Array> arrayList;
    private Array array;
    private Counts counts;
    private NumericInfo numbericInfo;
    private Extension extension;

    public void setArray(Array array) {
        this.array = array;
    }

    public Array getArray() {
        return array;
    }

    public String[] getFrequencies() {
        // Needs arrayList to be set; getCentroids further needs at least two arrays.
        return arrayList.get(0).asStringArray();
    }

    public String[] getCentroids() {
        return arrayList.get(1).asStringArray();
    }

    public PartitionFieldStats() {
    }

    /**
     * @return the counts
     */
    public Counts getCounts() {
        return counts;
    }

    /**
     * @param counts
     */
    public void setCounts(Counts counts) {
        this.counts = counts;
    }

    /**
     * @return the numbericInfo
     */
    public NumericInfo getNumbericInfo() {
        return numbericInfo;
    }

    /**
     * @param numbericInfo
     */
    public void setNumbericInfo(NumericInfo numbericInfo) {
        this.numbericInfo = numbericInfo;
    }

    /**
     * @param field
     */
    public void setField(String field) {
        this.field = field;
    }
    
    /**
     * @return whether the stats are weighted
     */
    public boolean isWeighted() {
        return weighted;
    }
    
    /**
     * @param weighted
     */
    public void setWeighted(String weighted) {
        // Only the string "1" sets the flag; any other value, including null, leaves it as it was.
        if ("1".equals(weighted)) {
            this.weighted = true;
        }
    }
    
    /**
     * @return the arrayList
     */
    public List<Array> getArrayList() {
        return arrayList;
    }

    /**
     * @param array
     */
    public void setArrayList(Array array) {
        if (null == array) {
            return;
        }
        // Replaces any earlier list with a one-element list, so afterwards only getFrequencies has
        // an array to read.
        arrayList = new ArrayList<Array>();
        arrayList.add(array);
    }

    /**
     * @param arrayList
     */
    @Path(xpath = "Extension/Array")
    public void setArrayList(List<Array> arrayList) {
        // Null or empty input keeps the previously set list.
        if (null == arrayList || arrayList.size() == 0) {
            return;
        }
        this.arrayList = arrayList;
    }
    
    /**
     * @return the field
     */
    public String getField() {
        return field;
    }

    /**
     * @param field
     */
    public String getMedian(Field field) {
        Array frequencyArray = arrayList.get(0);
        int sum = 0;
        if (field.getOptype() != Optype_Type.ordinal)
            throw new IllegalStateException("This method is only for ordinal field!");

        if (null == frequencyArray) {
            return null;
        }

        // A zero total is replaced by the sum of the frequency array and stored in counts, so
        // later calls reuse it.
        if (0.0 == counts.getTotalFreq()) {
            calculateTotalFreq();
        }

        int[] intArray = frequencyArray.asIntArray();
        // Cumulative sum, where the first index whose running total reaches half the total picks
        // the value. For example, frequencies 2, 3, 5 give a total of 10, and the sums 2 then 5
        // reach 5 at index 1, so the second entry of field.getValues() is returned.
        for (int i = 0; i < frequencyArray.getN().intValue(); i++) {
            sum = sum + intArray[i];
            if (sum >= 0.5 * counts.getTotalFreq()) {
                return (String) field.getValues().get(i);
            }
        }
        return null;
    }

    private void calculateTotalFreq() {
        int[] ints = arrayList.get(0).asIntArray();
        int sum = 0;
        for (int i : ints) {
            sum += i;
        }
        counts.setTotalFreq(sum);
    }

    public Extension getExtension() {
        return extension;
    }

    public void setExtension(Extension extension) {
        this.extension = extension;
    }
}

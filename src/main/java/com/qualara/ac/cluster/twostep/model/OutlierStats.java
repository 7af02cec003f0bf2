package com.qualara.ac.cluster.twostep.model;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Class used to store statistics of an outlier
 * 
 */
public class OutlierStats implements ACSerializable, Comparable<OutlierStats>
{
    /**
     * Cf entry in subcluster tree
     */
    CFEntry entry;
    /**
     * Strength of an outlier w.r.t the whole model
     */
    double strength;
    /**
     * Posterior probability for an outlier belongs to each cluster
     */
    double[] probabilities;

    public String copyright()
    {
        return "Copyright Example Company 2011";
    }

    public OutlierStats(CFEntry entry) {
        this.entry = entry;
    }

    public double getStrength()
    {
        return strength;
    }

    public void setStrength(double strength)
    {
        this.strength = strength;
    }

    public double[] getProbabilities()
    {
        return probabilities;
    }

    public void setProbabilities(double[] probabilities)
    {
        this.probabilities = probabilities;
    }

    /**
     * @return The number of records contributed to this outlier
     */
    public long getSize()
    {
        // An outlier's size is its CF entry's record count, not a separately stored value.
        return entry.getN();
    }

    /**
     * Fields must be read in the order writeObject writes them: entry, strength, probabilities.
     */
    @Override
    public Object readObject(DataInput dataInput) throws IOException
    {
        entry = ACSerializationUtils.readObject(CFEntry.class,
                dataInput);
        strength = dataInput.readDouble();
        probabilities = ACSerializationUtils.readDoubleArray(dataInput);
        return this;
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException
    {
        ACSerializationUtils.writeObject(CFEntry.class, entry, dataOutput);
        dataOutput.writeDouble(strength);
        ACSerializationUtils.writeDoubleArray(probabilities, dataOutput);
    }

    /**
     * The order is descending by strength, so stronger outliers sort first. Equal strengths
     * compare as 0, and NaN does too because both comparisons are false.
     */
    @Override
    public int compareTo(OutlierStats o) {
        if (strength > o.strength) {
            return -1;
        } else if (strength < o.strength) {
            return 1;
        }
        return 0;
    }

}

package com.qualara.ac.descriptives.statistics.univariate;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.descriptives.statistics.MRUnivariateStatistics;
import com.qualara.ac.descriptives.statistics.test.TestStatUtils;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * {@link MRCatUniStat} is the class to represent the results of a MapReduce operation. We first calculate the
 * statistics in map, and put the weight of each category into the {@link MRCatUniStat}. Then we reduce the results,
 * which is to merge all the {@link MRCatUniStat} into one, all the data are processed like what it is in the Map
 * operation.
 */
public class MRCatUniStat implements MRUnivariateStatistics, ACSerializable
{
    private static final long	serialVersionUID	      = 2384112599782339674L;

    /**
     * Indexed by category code. Each slot holds the summed weight of that category. The array may
     * run past the highest category seen, with trailing zero slots.
     */
    double[]                    distributions;

    /**
     * The minimum number of categories kept when trailing zeros are erased
     */
    transient int                      initialNumOfCats;
    
    boolean                     isTreatMissingAsCategory;
    
    double                      weightOfMissing;


    public MRCatUniStat()
    {
        this(0,false);
    }


    public MRCatUniStat(int initialNumOfCats)
    {
        this(initialNumOfCats, false);
    }


    public MRCatUniStat(int initialNumOfCats, boolean isTreatMissingsAsCategory)
    {
        this.initialNumOfCats = initialNumOfCats;
        distributions = new double[initialNumOfCats];
        weightOfMissing = 0.0;
        this.isTreatMissingAsCategory = isTreatMissingsAsCategory;
    }


    /**
     * Update the result according to the new item. Note that the implementation of Update operation in this class is not thread-safe.
     *
     * @param value
     *            A new item.
     * @param weight
     *            The weight of new item.
     */
    @Override
    public void update(double value, double weight)
    {
        // Non-missing values are truncated to an int category code. Negative non-missing values
        // are ignored entirely: they count neither as a category nor as missing.
        if (!MissingValue.isMissing(value) && value >= 0)
        {
            int encCat = (int) value;
            if(encCat < distributions.length)
            {
                distributions[encCat] += weight;
            }
            else
            {
                double[] orgDists = distributions;
                // Grows with 50 spare slots past the new code so nearby codes don't reallocate
                // again. For example, code 7 arriving at length 5 gives length 57. The new slot
                // starts at zero, so assigning the weight equals adding it.
                distributions = new double[encCat + 50];
                System.arraycopy(orgDists, 0, distributions, 0, orgDists.length);
                distributions[encCat] = weight;
            }
        }
        else if(MissingValue.isMissing(value))
        {
            this.weightOfMissing += weight;
        }
    }


    /**
     * Merge the {@link MRCatUniStat} into the current one. This method is called by reduce operation.
     *
     * @param result
     *            The new {@link MRCatUniStat} to be merges into the current one
     */
    @Override
    public void merge(MRUnivariateStatistics result)
    {
        // Replays each category of the other result through update, using the index as the value.
        // This reuses the growth logic, and since an index is never missing the missing branch is
        // not taken. Missing weight is added separately below.
        MRCatUniStat stat = (MRCatUniStat) result;
        for(int i = 0 ; i < stat.distributions.length; i++)
        {
            update(i, stat.distributions[i]);
        }
        this.weightOfMissing += stat.weightOfMissing; 
    }


    /**
     * Merge a list of {@link MRUnivariateStatistics} instances, by calling {@link #merge(MRUnivariateStatistics)} in sequence.
     * @param mapResults A list of {@link MRUnivariateStatistics} instances
     */
    @Override
    public void merge(List<? extends MRUnivariateStatistics> mapResults)
    {
        for (MRUnivariateStatistics stat : mapResults)
        {
            merge(stat);
        }
    }
    
    /**
     * Return the statistic information that can be directly used. It is guaranteed that this method will only be called
     * after a <code>reduce</code> operation, thus ensure the statistic information is globally organized.
     *
     * @return An instance of {@link CatUniStat}, containing global statistic information of and only of one data
     *         dimension.
     */
    @Override
    public CatUniStat getDerivedStatistics()
    {
        // remove some trailing 0 elements
        eraseTrailingZeros();

        // traverse the distributions, get the total weight
        double totalWeight = 0.0;
        for (double dist : distributions)
        {
        	totalWeight += dist;
        }

        // traverse the distributions to get the mode, percentages and median
        double modeFreq = 0.0;
        double accumWeight = 0.0;
        List<Double> percentages = new ArrayList<Double>(distributions.length);
        int medianValue = -1;
        List<Integer> modeValues = new ArrayList<Integer>();
        for (int i = 0; i < distributions.length; i++)
        {
        	double dist = distributions[i];
            // When the total weight is at most 1e-14, every percentage is the missing value
            // instead of a division by (near) zero.
            if(totalWeight > 1.e-14)
            {
            	percentages.add(dist / totalWeight);
            }
            else
            {
                percentages.add(MissingValue.getMissing());
            }
            
            // The median is the first category where cumulative weight reaches half the total. For
            // example, weights [1, 1, 2] give total 4 and cumulative 2 at index 1, so the median
            // is 1.
            if(medianValue == -1)
            {
                accumWeight += dist;
                if(accumWeight >= totalWeight * 0.5)
                {
                    medianValue = i;
                }
            }
            
            // Tied categories are all kept as modes. Because modeFreq starts at 0, all-zero
            // distributions make every category a mode.
            if(dist > modeFreq)
            {
                modeValues.clear();
                modeValues.add(i);
                modeFreq = dist;
            }
            else if(dist == modeFreq)
            {
                modeValues.add(i);
            }
        }

        // construct the CatUniStat instance
        CatUniStat stat = new CatUniStat();
        stat.totalWeight = totalWeight;
        stat.distributions = new ArrayList<Double>(this.distributions.length);
        for(double d : this.distributions)
        {
            stat.distributions.add(Double.valueOf(d)); 
        }
        stat.percentages = percentages;
        stat.median = medianValue;
        stat.modes = modeValues;
        stat.oneSampleChiTest = TestStatUtils.getOneSampleChiSquareTest(stat.distributions,totalWeight);
        // The missing weight is reported only when missings are treated as a category.
        if(isTreatMissingAsCategory)
        {
            stat.weightOfMissingCategory = this.weightOfMissing;
        }
        
        return stat;
    }


    /**
     * Format: an int length, that many doubles, then weightOfMissing. readObject mirrors this
     * order. isTreatMissingAsCategory is not written.
     */
    @Override
    public void writeObject(DataOutput dataOutput) throws IOException
    {
        // serialize the distributions
        dataOutput.writeInt(distributions.length);
        for (double d : distributions)
        {
            dataOutput.writeDouble(d);
        }
        
        dataOutput.writeDouble(weightOfMissing);
    }


    @Override
    public Object readObject(DataInput dataInput) throws IOException
    {
        // deserialize the distributions
        int length = dataInput.readInt();
        distributions = new double[length];
        for (int i = 0; i < length; i++)
        {
            distributions[i] = dataInput.readDouble();
        }
        
        weightOfMissing = dataInput.readDouble();

        return this;
    }


    @Override
    public String toString()
    {
        return "MRCatUniStat [distribution=" + Arrays.toString(distributions) + ", weightOfMissing=" + weightOfMissing
               + "]";
    }


    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Only distributions feed the hash. equals checks more, so equal objects still hash alike.
        result = prime * result + Arrays.hashCode(distributions);
        return result;
    }


    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        MRCatUniStat other = (MRCatUniStat) obj;
        if (!Arrays.equals(distributions, other.distributions)) return false;
        if (weightOfMissing != other.weightOfMissing) return false;
        return true;
    }


    /**
     * Get a copy of the distributions.
     *
     * @return The distributions
     */
    public double[] getDistributions()
    {
        // A copy, so callers cannot alter the accumulated weights.
        return distributions.clone();
    }
    
    /**
     * Get the {@link #weightOfMissing}.
     * @return the {@link #weightOfMissing}
     */
    public double getWeightOfMissing()
    {
        return weightOfMissing;
    }
    
    // erase the trailing zeros in distributions
    private void eraseTrailingZeros()
    {
        // Weights at or below 1e-14 count as zero here, so such trailing slots are dropped.
        int idxOfFirstNotNull = -1;
        for (int i = distributions.length - 1; i >= 0; i--)
        {
            if (distributions[i] > 1.e-14)
            {
                idxOfFirstNotNull = i;
                break;
            }
        }
        if (idxOfFirstNotNull >= -1)
        {
            int temp = idxOfFirstNotNull + 1;
            // Keeps at least initialNumOfCats slots. For example, length 57 with the last non-zero
            // weight at index 7 and initialNumOfCats 5 gives length 8.
            int newLength = temp > initialNumOfCats ? temp : initialNumOfCats;
            double[] orgDists = distributions;
            distributions = new double[newLength];
            System.arraycopy(orgDists, 0, distributions, 0, newLength);
        }
    }
}

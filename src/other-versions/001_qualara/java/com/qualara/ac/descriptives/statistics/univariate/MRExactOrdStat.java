package com.qualara.ac.descriptives.statistics.univariate;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acbase.tuple.Tuple3;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.descriptives.base.DESerializationUtils;
import com.qualara.ac.descriptives.settings.OrdStatSettings;
import com.qualara.ac.descriptives.statistics.MRUnivariateStatistics;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * {@link MRExactOrdStat} computes exact Median, Quartiles, Percentiles, Quartile Mean and binning according to the
 * input settings, the result can be gotten by {@link #getDerivedStatistics()}, which returns the {@link ScaOrdStat}.
 * For using this statistic, the user needs
 * call {@link #MRExactOrdStat(OrdStatSettings, ScaOrdStat)} to initialize the bin list and percentile bins, update the
 * result by calling {@link #update(double, double)} in map, merge the result and set the derived statistics in reduce
 * by calling {@link #merge(MRUnivariateStatistics)} and {@link #getDerivedStatistics()}.
 */
public class MRExactOrdStat implements MRUnivariateStatistics, ACSerializable
{
    private static final long            serialVersionUID = -4030596529571392256L;

    /**
     * Null when the input bin list was already exact. getDerivedStatistics then reuses the input
     * one.
     */
    ScaBinList                  binList;

    PercentileBinList           percentileBinList;

    transient OrdStatSettings           ordSettings;

    transient boolean                   isComputeExactBinList;

    transient boolean                   isComputeExactInterQuartMean;

    /**
     * Comes from the input statistics and is never recomputed from the data seen here.
     */
    transient double                    totalWeight;

    transient ScaOrdStat                ordStat;                 // The input (approximate) ordinal statistics

    transient InterQuartMean            interQuartMean;

    transient PercentileList            percentileList;          // The percentiles to be computed exactly

    /**
     * No-argument constructor needed for serialization.
     */
    public MRExactOrdStat()
    {
    }


    /**
     * The initialization method to be called before the {@link #update(double, double)} or
     * {@link #merge(MRUnivariateStatistics)} operation to be called. Specifically, it does the following things:
     * <li> 1) Give the field {@link #ordSettings} a reference to the input {@link OrdStatSettings} instance; </li>
     * <li> 2) Initialize the field {@link #binList} according to if the input {@link ScaOrdStat#getBinList()} is exact;
     * </li>
     * <li> 3) If the first or third quartile isn't exact, prepare the computation of the exact quartile mean. </li>
     * <li> 4) Initialize the {@link #percentileList} and {@link #percentileBinList} according to the approximate
     * {@link Percentile}s of the input statistic. </li>
     * @param ordStatSettings
     *            the input {@link OrdStatSettings} instance
     * @param ordStat
     *            the input {@link ScaOrdStat}, may be null
     */
    public MRExactOrdStat(OrdStatSettings ordStatSettings, ScaOrdStat ordStat)
    {
        // With a null ordStat only the settings are kept and no lists are built.
        this.ordSettings = ordStatSettings;
        this.ordStat = ordStat;
        if (ordStat == null)
        {
            return;
        }

        totalWeight = ordStat.getTotalWeight();
        // An approximate bin list is cloned, marked exact and has its weights and means reset, so
        // this data pass refills it. The cast means a non-exact list is expected to be an
        // ArrScaBinList.
        if (!ordStat.getBinList().isExact())
        {
            isComputeExactBinList = true;
            binList = ((ArrScaBinList) ordStat.getBinList()).clone();
            ((ArrScaBinList) this.binList).isExact = true;
            for (ScaBin bin : binList)
            {
                bin.resetWeightMean();
            }
        }
        else
        {
            binList = null;
            isComputeExactBinList = false;
        }

        PercentileList perctList = ordStat.getPercentileList();
        PercentileList apprPerctList = perctList.getApprPercentiles();
        Tuple3<Percentile, Percentile, Percentile> quartiles = perctList.getQuartiles();

        // the exact quartile mean needs the first and third quartiles to be computed as well
        this.isComputeExactInterQuartMean = !quartiles.first.isExact() || !quartiles.third.isExact();
        if (isComputeExactInterQuartMean)
        {
            this.interQuartMean = new InterQuartMean();
            // The quartile that is already exact is added too, so both quartile intervals get
            // percentile bins and the inter-quartile mean sees their weights.
            if (quartiles.first.isExact())
            {
                apprPerctList.add(quartiles.first);
            }
            if (quartiles.third.isExact())
            {
                apprPerctList.add(quartiles.third);
            }
        }

        // initialize the percentileList who are expected to compute percentiles according to the
        // percentile value of the input statistic
        apprPerctList.sort();
        // Built after sorting and before merging. Each requested percentile keeps its own entry in
        // ascending order, which lets computePercentiles fill them with a single cursor.
        this.percentileList = new PercentileList(apprPerctList.size());
        for (Percentile perct : apprPerctList)
        {
            percentileList.add(new Percentile(perct.getPercentage()));
        }
        // one percentile bin per merged percentile interval
        apprPerctList.mergeOverlappedPercentiles();
        this.percentileBinList = new PercentileBinList(apprPerctList.size());
        for (Percentile perct : apprPerctList)
        {
            PercentileBin perctBin = new PercentileBin(perct.getLower(), perct.getUpper(), ordSettings
                .getMaxNumOfDistinctValuesInMap(), ordSettings.getMaxNumOfDistinctValuesInRed());
            this.percentileBinList.add(perctBin);
        }

    }


    /**
     * Update the result according to the new item.
     *
     * @param value
     *            A new item.
     * @param weight
     *            The weight of new item.
     */
    @Override
    public void update(final double value, double weight)
    {
        if (MissingValue.isMissing(value))
        {
            return;
        }
        
        if(isComputeExactBinList)
        {
            binList.update(value, weight);
        }

        // Finds the first bin whose upper bound is at least the value. This relies on the bins
        // being in ascending order of upper bound, as built from the sorted list. For example,
        // uppers [2, 5, 9] and value 4 give insertion point 1, the bin with upper 5.
        int insertPos = Collections.binarySearch(this.percentileBinList, new PercentileBin(value, value, 0, 0),
            new Comparator<PercentileBin>()
            {
                @Override
                public int compare(PercentileBin o1, PercentileBin o2)
                {
                    return Double.compare(o1.getUpper(), o2.getUpper());
                }
            });
        if (insertPos < 0)
        {
            insertPos = -insertPos - 1;
        }
        // A value above every upper bound yields the list size and is not recorded in any
        // percentile bin.
        if (insertPos >= 0 && insertPos < this.percentileBinList.size())
        {
            this.percentileBinList.get(insertPos).update(value, weight);
        }
    }


    /**
     * Merge the {@link MRExactOrdStat} into the current one. This method is called by reduce operation.
     *
     * @param result
     *            The new {@link MRExactOrdStat} to be merges into the current one
     * @throws ACException
     *             if the bin lists can't be merged
     */
    @Override
    public void merge(MRUnivariateStatistics result)
    {
        MRExactOrdStat stat = (MRExactOrdStat) result;
        if (isComputeExactBinList)
        {
            // Map results must carry bin lists of the same size. Otherwise the merge fails with an
            // ACException.
            if (!binList.merge(stat.binList))
            {
                throw new ACException("The size of bin list in each map is not same", ACMessages.INTERNAL_ERROR);
            }
        }
        percentileBinList.merge(stat.percentileBinList);
    }


    /**
     * Merge the {@link MRExactOrdStat}s in the list into the current one. This method is called by reduce operation.
     * The result of the reduce operation is saved in {@link #binList} and {@link #percentileBinList}.
     */
    @Override
    public void merge(List<? extends MRUnivariateStatistics> mapResults)
    {
        for(MRUnivariateStatistics mapResult : mapResults)
        {
            merge(mapResult);
        }
    }

    /**
     * Return the statistic information that can be directly used. It is guaranteed that this method will only be called
     * after a <code>reduce</code> operation, thus ensure the statistic information is globally organized.
     *
     * @return An instance of {@link ScaOrdStat}, containing global statistic information of and only of one data
     *         dimension.
     */
    @Override
    public ScaOrdStat getDerivedStatistics()
    {
        // Needs the ordStat given to the constructor: it supplies the exact percentiles and any
        // bin list or inter-quartile mean not recomputed here.
        computePercentiles();
        ScaOrdStat result = new ScaOrdStat();
        result.binList = binList != null? binList : ordStat.binList;
        result.interQuartMean = interQuartMean != null? interQuartMean : ordStat.interQuartMean;
        // The list is handed over by reference and extended in place with the input's exact
        // percentiles. Duplicates are then removed, and the inter-quartile range is taken from the
        // combined list.
        result.percentileList = percentileList;
        result.percentileList.addAll(ordStat.percentileList.getExactPercentiles());
        result.percentileList.removeRepeatedPercentiles();
        result.interQuartRange = result.percentileList.getInterQuartRange();
        result.totalWeight = totalWeight;
        return result;
    }

    /**
     * Write out the object fields in order.
     * @see ACSerializable#writeObject(java.io.DataOutput)
     */
    @Override
    public void writeObject(DataOutput dataOutput) throws IOException
    {
        // Only the two bin lists are written. Settings, weights and percentile targets are
        // transient, so a deserialized map result only supplies bins to the instance built by the
        // constructor.
        DESerializationUtils.writeScaBinList(binList, dataOutput);
        ACSerializationUtils.writeObject(PercentileBinList.class, percentileBinList, dataOutput);

    }

    /*
     * Read in the fields of this object in the same order they were written out.
     * @see ACSerializable#readObject(java.io.DataInput)
     */
    @Override
    public MRExactOrdStat readObject(DataInput dataInput) throws IOException
    {
        this.binList = DESerializationUtils.readScaBinList(dataInput, new ScaBinListFactory()); 
        this.percentileBinList = ACSerializationUtils.readObject(PercentileBinList.class, dataInput); 
        return this;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((binList == null) ? 0 : binList.hashCode());
        result = prime * result + ((percentileBinList == null) ? 0 : percentileBinList.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        MRExactOrdStat other = (MRExactOrdStat) obj;
        if (binList == null)
        {
            if (other.binList != null) return false;
        }
        else
        {
            if (!binList.equals(other.binList)) return false;
        }
        if (percentileBinList == null)
        {
            if (other.percentileBinList != null) return false;
        }
        else
        {
            if (!percentileBinList.equals(other.percentileBinList)) return false;
        }
        return true;
    }

    @Override
    public String toString()
    {
        return new StringBuilder("MRExactOrdStat [binList=").append(binList).append(", percentileBinList=")
            .append(percentileBinList).append("]").toString();
    }

    /**
     * Computes the percentiles and the inter-quartile mean from the percentile bins.
     */
    private void computePercentiles()
    {
        // Walks bins in ascending order with a running weight. A percentile is filled once that
        // weight reaches its share of the total. For example, with total 200 the 0.25 percentile
        // is set where the running weight first reaches 50. Several percentiles can be filled by
        // one value.
        double accumWeight = 0d;
        int curPercIndex = 0;
        for (PercentileBin perctBin : percentileBinList)
        {
            // The bin's lower weight is counted before its own values.
            accumWeight += perctBin.getLowerWeight();
            computeInterQuartMean(accumWeight, perctBin.getLowerMean(), perctBin.getLowerWeight());
            
            if (!perctBin.isBinned())
            {
                // non-binned
                for (Map.Entry<Double, Double> entry : perctBin.getSortedDistinctValues())
                {
                    accumWeight += entry.getValue();
                    while (curPercIndex < this.percentileList.size() 
                        && accumWeight >= this.percentileList.get(curPercIndex).percentage * this.totalWeight)
                    {
                        // Distinct values give an exact percentile, so value, lower and upper are
                        // the same.
                        this.percentileList.get(curPercIndex).value = entry.getKey();
                        this.percentileList.get(curPercIndex).lower = entry.getKey();
                        this.percentileList.get(curPercIndex).upper = entry.getKey();
                        curPercIndex++;
                    }
                    
                    computeInterQuartMean(accumWeight, entry.getKey(), entry.getValue());
                }
            }
            else
            {
                // binned
                final double[] binnedMeans = perctBin.getBinnedMeans();
                final double[] binnedWeights = perctBin.getBinnedWeights();
                final int NBins = binnedMeans.length;                
                for (int k = 0; k < NBins; k++)
                {
                    accumWeight += binnedWeights[k];
                    // The bin is split into NBins equal-width sub-intervals. For example, a bin
                    // [0, 10] with 5 sub-bins gives [4, 6] for k = 2. The percentile is bounded by
                    // that sub-interval and takes its mean.
                    final double lower = perctBin.getLower() + k * (perctBin.getUpper() - perctBin.getLower()) / NBins;
                    final double upper = perctBin.getLower() + (k + 1) * (perctBin.getUpper() - perctBin.getLower())
                                         / NBins;
                    while (curPercIndex < this.percentileList.size() 
                           && accumWeight >= this.percentileList.get(curPercIndex).getPercentage() * this.totalWeight)
                    {
                        this.percentileList.get(curPercIndex).lower = lower;
                        this.percentileList.get(curPercIndex).upper = upper;
                        this.percentileList.get(curPercIndex).value = binnedMeans[k];
                        curPercIndex++;
                    }
                    computeInterQuartMean(accumWeight, binnedMeans[k], binnedWeights[k]);
                }
            }
        }

    }

    private void computeInterQuartMean(double accumWeight, double value, double weight)
    {
        // An item counts only when the running weight after adding it lies in (25%, 75%] of the
        // total, and then it counts with its full weight. For example, with total 100, an item
        // taking the running weight from 20 to 30 is counted whole.
        if (isComputeExactInterQuartMean && accumWeight > 0.25 * this.totalWeight
            && accumWeight <= 0.75 * this.totalWeight)
        {
            this.interQuartMean.update(value, weight);
        }
    }

}

/*
 * Derives descriptive statistics for fields that are computed from other fields, without scanning
 * the data again. It works either from ready statistics or from per-variable partial results.
 * Those partials are collected by addDataSummaryMapResult into two maps keyed by full variable
 * index. The zero-inflation methods later merge them, remove the zero value and then apply any
 * date-time rules. The date-time methods map every location statistic through (x - r) / k, using
 * the rule's reference value r and divisor k. setStatCalcSettings and addDataSummaryMapResult must
 * run before the index-based zero-inflation methods, because those read the settings and the
 * stored maps.
 */
package com.qualara.ac.descriptives.udp;

import com.qualara.ac.acbase.Tuple2;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.Interval;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.ac.acmetadata.encoder.ContinuousEncoder;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acmetadata.encoder.EncoderType;
import com.qualara.ac.descriptives.base.DEUtility;
import com.qualara.ac.descriptives.base.DEVarList;
import com.qualara.ac.descriptives.base.DEVariable;
import com.qualara.ac.descriptives.datasummary.DataSummaryMapResult;
import com.qualara.ac.descriptives.settings.FieldSettings;
import com.qualara.ac.descriptives.settings.StatCalcSettings;
import com.qualara.ac.acbase.efbining.ArrScaBinList;
import com.qualara.ac.descriptives.statistics.univariate.CatUniStat;
import com.qualara.ac.descriptives.statistics.univariate.CountStat;
import com.qualara.ac.descriptives.statistics.univariate.FileScaBinList;
import com.qualara.ac.descriptives.statistics.univariate.InterQuartMean;
import com.qualara.ac.descriptives.statistics.univariate.MRApprOrdStat;
import com.qualara.ac.descriptives.statistics.univariate.MRApprOrdStatEx;
import com.qualara.ac.descriptives.statistics.univariate.MRCatUniStat;
import com.qualara.ac.descriptives.statistics.univariate.MRFieldStatistics;
import com.qualara.ac.descriptives.statistics.univariate.MRScaUniStat;
import com.qualara.ac.descriptives.statistics.univariate.Outlier;
import com.qualara.ac.acbase.efbining.Percentile;
import com.qualara.ac.acbase.efbining.PercentileList;
import com.qualara.ac.acbase.efbining.ScaBin;
import com.qualara.ac.acbase.efbining.ScaBinList;
import com.qualara.ac.descriptives.statistics.univariate.ScaOrdStat;
import com.qualara.ac.descriptives.statistics.univariate.ScaUniStat;
import com.qualara.ac.descriptives.transformationrules.DateTimeRule;
import com.qualara.ac.descriptives.transformationrules.TransformRule;
import com.qualara.ac.descriptives.transformationrules.TrimBlankRule;
import com.qualara.ac.descriptives.transformationrules.ZeroInflationRule;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.StringVal;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DerivedStatHelper {

	/**
	 * retrieves the copyright string for this component.
	 *
	 * @return The copyright string for this class
	 */
	public String copyright() {
		final String copy = "Copyright Example Vendor 2011";
		return copy;
	}

	// Descriptive statistic calculation settings
	StatCalcSettings statCalcSettings;

    /**
     * Supplies the ordinal statistic settings used when the stored ordinal partials are merged in
     * getDerivdScaOrdStat(DEVarList, Integer, ZeroInflationRule).
     */
    public void setStatCalcSettings(final StatCalcSettings statCalcSettings)
    {
        this.statCalcSettings = statCalcSettings;
    }

    
    

    //Source fields statistics
    Map<Integer, List<MRApprOrdStat>> scaOrdMapResultList;
    /**
     * Both maps hold, for each full variable index, one partial result per call to
     * addDataSummaryMapResult, kept in call order. The first entry in each list is the one whose
     * total weight is adjusted during zero-inflation merging.
     */
    Map<Integer, List<MRScaUniStat>> scaUniMapResultList;

	
	/**
	 * Appends one data summary's per-variable partial results to the stored maps. Position i in
	 * the summary lists is taken to belong to the i-th entry of scaIndexList.
	 */
	public void addDataSummaryMapResult(final DataSummaryMapResult mapResult,final FieldSettings fieldSettings)
	{
		final List<Integer> scaIndexList = fieldSettings.getScaIndexList();
		final int numScaVars = scaIndexList.size();

		// The maps are created lazily on the first call, sized to the number of scale variables.
		// Later calls only append to them.
		if (scaOrdMapResultList == null)
		{
			scaOrdMapResultList = new HashMap<>(numScaVars);
		}
		if (scaUniMapResultList == null)
		{
			scaUniMapResultList = new HashMap<>(numScaVars);
		}

		//get DataSummary's ordMapResult
		final List<MRApprOrdStat> dsOrdMapResult = mapResult.getMrScaOrdStatList();
		// A missing list, or one whose size differs from the number of scale variables, is skipped
		// whole, because the positional pairing with scaIndexList would not hold.
		if (dsOrdMapResult != null && dsOrdMapResult.size() == numScaVars)
        {
			int i = 0;
			for (final Integer fullIndex : scaIndexList)
			{
				if (!scaOrdMapResultList.containsKey(fullIndex))
                {
					scaOrdMapResultList.put(fullIndex, new ArrayList<>());
                }

				scaOrdMapResultList.get(fullIndex).add(dsOrdMapResult.get(i));
				i++;
			}
        }

		//get DataSummary's uniMapResult
        final List<MRScaUniStat> dsUniMapResult = mapResult.getMrScaUniStatList();
        if (dsUniMapResult != null && dsUniMapResult.size() == numScaVars)
        {
            int i = 0;
            for (final Integer fullIndex : scaIndexList)
            {
				if (!scaUniMapResultList.containsKey(fullIndex))
				{
					scaUniMapResultList.put(fullIndex, new ArrayList<MRScaUniStat>());
				}
				scaUniMapResultList.get(fullIndex).add(dsUniMapResult.get(i));
				i++;
            }
        }
	}

	
	/**
	 * Rebuilds categorical statistics from a discrete bin list, where each bin holds a single
	 * value. It returns null unless the encoder is categorical and the bins are discrete.
	 */
	public CatUniStat getDerivedCatUniStat(final ScaBinList binList, final Encoder encoder,final VariableStorage storage)
	{
		CatUniStat uniStat = null;
		if (encoder.getEncoderType() == EncoderType.Categorical && binList.isDiscrete())
		{
			final MRCatUniStat mrCatUniStat = new MRCatUniStat();
			for (final ScaBin bin : binList)
			{
				DataVal dataVal = null;
				// Integer storage casts the bin value to long, which drops any fraction. For
				// example, a bin with lower bound 3.0 and weight 5 becomes IntVal 3, and its
				// category gains weight 5.
				if (storage == VariableStorage.Integer)
				{
					dataVal = new IntVal((long)bin.getLower());
				}
				else
				{
					dataVal = new RealVal(bin.getLower());
				}
				mrCatUniStat.update(encoder.encode(dataVal), bin.getWeight());
			}
			uniStat = mrCatUniStat.getDerivedStatistics();
		}
		return uniStat;
	}


	/**
	 * Maps univariate statistics through x' = (x - r) / k. For example, with r = 10 and k = 2, a
	 * mean of 30 becomes 10, a min of 14 becomes 2, a variance of 16 becomes 4 and a standard
	 * deviation of 4 becomes 2.
	 */
	public ScaUniStat getDerivedScaUniStat(final ScaUniStat uniStat,  final DateTimeRule dateTimeRule)
	{
	    final double r = dateTimeRule.getReferValue();
	    final double k = dateTimeRule.getDivisorValue();
	    final ScaUniStat result = new ScaUniStat()
	    {
            private static final long serialVersionUID = 3570542601643514355L;

    	    {

    	        //Weight
    	        weight = uniStat.getWeight();

    	        //Mean
    	        mean = (uniStat.getMean() - r) / k ;

    	        //HarmonicMean
    	        // Harmonic mean is only kept when the reference value is zero, otherwise it is missing.
    	        if (Double.compare(0.0, r) == 0)
    	        {
    	            // Pure scaling divides the harmonic mean by k. A shift has no closed form for
    	            // the harmonic mean, which is why the shifted case has no value.
    	            this.harmonicMean = uniStat.getHarmonicMean() / k;
    	        }
    	        else
    	        {
    	            harmonicMean = MissingValue.getMissing();
    	        }

    	        //Minimum
    	        min = (uniStat.getMin() - r) / k;

    	        //Maximum
    	        max = (uniStat.getMax() - r) / k;

    	        //Range
    	        range = max - min;

    	        //Variance
    	        variance = uniStat.getVariance() / k / k;

    	        //StdDev
    	        stdDev = uniStat.getStdDev() / k;

    	        //StdErrMean
    	        stdErrMean = uniStat.getStdErrMean() / k;

                //CoeffVariance
                coefVariance = stdDev / mean;

    	        //Skewness
    	        skewness = uniStat.getSkewness();

    	        //StdErrSkew
    	        stdErrSkew = uniStat.getStdErrSkew();

    	        //Kurtosis
    	        kurtosis = uniStat.getKurtosis();

    	        //StdErrKurt
    	        stdErrKurt = uniStat.getStdErrKurt();

    	        //Statistics for normality test
    	        //DAgostino-k^2 Test
                dAgostinoK2 = uniStat.getdAgostinoK2() == null ? null : uniStat.getdAgostinoK2().clone();

                //LowerOutlier
                final Outlier lowOut = uniStat.getLowerOutlier();
                // Only each outlier boundary is mapped; its counts carry over as they are.
                lowerOutlier = lowOut == null ? null : new Outlier((lowOut.getBoundary() - r) / k,  lowOut.getCount(), lowOut.getLowerCount(), lowOut.getUpperCount());

                //UpperOutlier
                final Outlier uppOut = uniStat.getUpperOutlier();
                upperOutlier = uppOut == null ? null : new Outlier((uppOut.getBoundary() - r) / k,  uppOut.getCount(), uppOut.getLowerCount(), uppOut.getUpperCount());
    		}
        };
        return result;

	}


	/**
	 * Maps ordinal statistics through (x - r) / k. Bin bounds and means, percentile values and
	 * bounds, and the interquartile mean are all mapped, while weights and percentages are kept as
	 * they are.
	 */
	public ScaOrdStat getDerivedScaOrdStat(final ScaOrdStat ordStat, final DateTimeRule dateTimeRule)
	{
	    final double r = dateTimeRule.getReferValue();
	    final double k = dateTimeRule.getDivisorValue();
	    final ScaOrdStat result = new ScaOrdStat()
	    {
            private static final long serialVersionUID = -1499897639781506781L;

            {
                //TotalWeight
                totalWeight = ordStat.getTotalWeight();

                //BinList
                binList = new ArrScaBinList();
                for (final ScaBin bin : ordStat.getBinList())
                {
                    final double lower = (bin.getLower() - r) / k;
                    final double upper = (bin.getUpper() - r) / k;
                    final double mean = (bin.getMean() - r) / k;
                    final double weight = bin.getWeight();
                    binList.pushBack(new ScaBin(lower, upper, mean, weight));
                }

                //PercentileList
                percentileList = new PercentileList(ordStat.getPercentileList().size());
                for (final Percentile perct : ordStat.getPercentileList())
                {

                    final double lower = (perct.getLower() - r) / k;
                    final double upper = (perct.getUpper() - r) / k;
                    final double value = (perct.getValue() - r) / k;
                    final double percentage = perct.getPercentage();
                    percentileList.add(new Percentile(percentage, value, lower, upper));
                }

                //InterquartileMean
                interQuartMean = new InterQuartMean((ordStat.getInterQuartMean().getMean() - r) / k, ordStat.getInterQuartMean().getWeight());

                //Interquartile Range
                interQuartRange = ordStat.getInterQuartRange() / k;

            }
        };
        return result;

	}


	/**
	 * Builds a continuous encoder for the derived field by passing its valid interval, missing
	 * values and missing intervals through the rule. It returns null when the given encoder is not
	 * continuous.
	 */
	public Encoder getDerivedEncoder(final Encoder contEncoder,final DateTimeRule rule)
	{
		Encoder newEncoder = null;
		if (contEncoder.getEncoderType() == EncoderType.Continuous)
		{
			newEncoder = new ContinuousEncoder();
			newEncoder.setIncludeNotValid(contEncoder.isIncludeNotValid());
			newEncoder.setIncludeUMissing(contEncoder.isIncludeUMissing());
			newEncoder.setValidInterval(rule.applyToInterval(contEncoder.getValidInterval()));

			final List<DataVal> missValues = contEncoder.getMissingValues();
			final List<String> valueLabels = contEncoder.getMissingValueLabels();
			if (missValues != null)
			{
				int i = 0;
				for (final DataVal dataVal : missValues)
				{
				    // Missing values and their labels are read as parallel lists by position. An
				    // empty label is used when no label list exists.
				    final String newLabel = (valueLabels == null) ? "" : valueLabels.get(i);
				    newEncoder.addMissingValue(rule.apply(dataVal), newLabel);
					i++;
				}
			}
			final List<Interval> missIntervals = contEncoder.getMissingIntervals();
			if (missIntervals != null)
			{
				for (final Interval interval : missIntervals)
				{
					// Null entries in the missing-interval list are skipped rather than mapped.
					if (interval != null)
					{
						newEncoder.addMissingInterval(rule.applyToInterval(interval));
					}
				}
			}
		}
		return newEncoder;
	}


	/**
	 * Applies blank trimming to a categorical field, returning the new statistics paired with the
	 * new encoder. The first pass registers the trimmed category values in a fresh encoder.
	 * Categories that become equal after trimming, such as "a " and "a", end up sharing a code.
	 */
	public Tuple2<CatUniStat, Encoder> getDerivedCatUniStat(final CatUniStat uniStat, final Encoder encoder, final TrimBlankRule rule)
	{
	    final int numCats = encoder.getNumOfCategories();
	    final Encoder newEncoder = new CategoricalEncoder();
	    for (int i = 0; i < numCats; i++)
        {
	        DataVal o = encoder.decode(i);

            if (o.getDataType() == DataVal.DataType.STRING)
            {
                final String strVal = (String) o.getUnderlyingValue();
                o = new StringVal(DEUtility.trimBlanks(strVal, rule.getTrimType()));
            }

            newEncoder.encode(o);
        }
	    // When no statistics are given, only the encoder is rebuilt, and the returned statistics
	    // are null.
	    final List<Double> distributions = (uniStat != null) ? uniStat.getDistributions() : null;
        final MRCatUniStat mrStat = (uniStat != null) ? new MRCatUniStat(newEncoder.getNumOfCategories()) : null;
        // The second pass encodes each trimmed value again to find its new code. It then adds the
        // old category's distribution weight to that code, so weights of merged categories are
        // summed.
        for (int i = 0; i < numCats; i++)
        {
            DataVal o = encoder.decode(i);

            if (o.getDataType() == DataVal.DataType.STRING)
            {
                final String strVal = (String) o.getUnderlyingValue();
                o = new StringVal(DEUtility.trimBlanks(strVal, rule.getTrimType()));
            }
            final double encVal = newEncoder.encode(o);

            // Codes that are missing or negative carry no weight into the new statistics.
            if (!MissingValue.isMissing(encVal) && encVal >= 0 && mrStat != null && distributions != null)
            {
                mrStat.update(encVal, distributions.get(i));
            }
        }
        final CatUniStat newStat = (mrStat != null) ? mrStat.getDerivedStatistics() : null;

        return new Tuple2<>(newStat, newEncoder);
	}


	/**
	 * Zero inflation moves the weight of zero values from valid to missing. For example, a valid
	 * weight of 100 with a zero weight of 30 becomes 70, and the missing weight grows by 30. A
	 * null input gives null.
	 */
	public CountStat getDerivdScaCountStat(final CountStat countStat,final ZeroInflationRule rule)
	{
	    final double zeroWeight = rule.getZeroWeight();
	    CountStat result = null;
	    if (countStat != null)
	    {
            result = new CountStat()
            {

                private static final long serialVersionUID = -2612218083683566556L;

                {
                    //WeightedInvalidCount
                    weightedInvalidCount = countStat.getWeightedInvalidCount();

                    //WeightedMissingCount
                    weightedMissingCount = countStat.getWeightedMissingCount() + zeroWeight;

                    //WeightedValidCount
                    weightedValidCount = countStat.getWeightedValidCount() - zeroWeight;

                    //UnweightedInvalidCount
                    unweightedInvalidCount = countStat.getUnweightedInvalidCount();


                    //For the zero inflation rule the unweighted missing and valid
                    //counts are not derived and are set as missing

                    unweightedMissingCount = MissingValue.getMissing();

                    unweightedValidCount = MissingValue.getMissing();
                }
            };
	    }
		return result;
	}

	/**
	 * Starts from the ordinal statistics collected with zeros excluded, then applies the derived
	 * field's rules in list order, each one to the previous result.
	 */
	public ScaOrdStat getDerivdScaOrdStat(final DEVariable var,final MRFieldStatistics mrFieldStats,final ZeroInflationRule rule)
	{
	    MRApprOrdStatEx red = mrFieldStats.getScaApprOrdStatWithoutZero();
	    ScaOrdStat result = red.getDerivedStatistics();

	    if (var.isDerivedField())
	    {
	        // There is UDP.
	        final List<TransformRule> udpRules = var.getTransformRules().getUDPRules();
            for (final TransformRule subRule : udpRules)
            {
                switch (subRule.getType())
                {
                    case DATE_TIME:
                        result = getDerivedScaOrdStat(result, (DateTimeRule) subRule);
                        break;
                    default:
                        // Only date-time rules may come before zero inflation; any other rule type
                        // stops the derivation.
                        throw new ACException("Invalid transformation rule before zero inflation", ACMessages.INTERNAL_ERROR);
                }
            }
	    }

        return result;
	}

	/**
	 * Merges the stored ordinal partials of the source field, removing zeros first, and then
	 * applies the field's date-time rules.
	 */
	public ScaOrdStat getDerivdScaOrdStat(final DEVarList varList,final Integer fullIndex, final ZeroInflationRule rule)
	{
	    final int mapResultIndex = getMapperResultIndex(varList, fullIndex);
		//get original source field map results
		final List<MRApprOrdStat> mapResults = scaOrdMapResultList.get(mapResultIndex);
		// No stored partials for the resolved index means addDataSummaryMapResult never recorded
		// that field.
		if (mapResults == null)
		{
		    throw new ACException("Unable to derive statistics for variable:" + mapResultIndex, ACMessages.INTERNAL_ERROR);
		}
        //exclude the zero value from binlist and revise the total weight
        final double zeroWeight = rule.getZeroWeight();
        int i = 0;
        for (final MRApprOrdStat mapResult : mapResults)
        {
            // This removes the zero bin in place from the stored partial results, which other
            // fields may read later.
            mapResult.getBinList().removeBin(0.0);
            //total weight
            if (i == 0)
            {
                final double newTotalWeight = mapResult.getTotalWeight() - zeroWeight;

                mapResult.setTotalWeight(newTotalWeight);
            }
            i ++;
        }



        //Merge statistics
		final MRApprOrdStat red = new MRApprOrdStat(statCalcSettings.getOrdStatSettings());
		// The merge reads the adjusted total weight, so the subtraction must come before it.
		red.merge(mapResults);
		// The partial results stay stored for other fields derived from the same source, so the
		// first one gets its zero weight back.
		mapResults.get(0).setTotalWeight(mapResults.get(0).getTotalWeight() + zeroWeight);

        ScaOrdStat result = red.getDerivedStatistics();

		// The rules are looked up on the requested variable, not on the source field whose
		// partials were merged.
		final DEVariable curVar = varList.getVar(fullIndex.intValue());
		if (curVar.isDerivedField())
		{
		    // There is UDP.
		    final List<TransformRule> udpRules = curVar.getTransformRules().getUDPRules();
            for (final TransformRule subRule : udpRules)
            {
                switch (subRule.getType())
                {
                    case DATE_TIME:
                        result = getDerivedScaOrdStat(result, (DateTimeRule) subRule);
                        break;
                    default:
                        throw new ACException("Invalid transformation rule before zero inflation", ACMessages.INTERNAL_ERROR);
                }
            }
		}

		return result;
	}

	/**
	 * Derives univariate statistics with the zero value removed, then applies date-time rules as
	 * the ordinal version does.
	 */
	public ScaUniStat getDerivdScaUniStat(final DEVariable var, final MRFieldStatistics mrFieldStats, final ZeroInflationRule rule)
	{
	    ScaUniStat result = null;

	    // The clone keeps the stored field statistics unchanged by the removal below.
	    final MRScaUniStat red = mrFieldStats.getScaUniStat().clone();

        red.upateByRemoveValue(0.0, rule.getZeroWeight());

        // Removing zeros cannot restore the minimum from the remaining values, so it is taken from
        // the ordinal statistics kept without zeros. It stays missing when those are absent.
        double minValue = MissingValue.getMissing();

        if (mrFieldStats.getScaApprOrdStatWithoutZero() != null)
        {
            minValue = mrFieldStats.getScaApprOrdStatWithoutZero().getMinValueWithoutZero();
        }

        red.setMin(minValue);

        result = red.getDerivedStatistics();

        if (var.isDerivedField())
        {
            // There is UDP.
            final List<TransformRule> udpRules = var.getTransformRules().getUDPRules();
            for (final TransformRule subRule : udpRules)
            {
                switch (subRule.getType())
                {
                    case DATE_TIME:
                        result = getDerivedScaUniStat(result, (DateTimeRule) subRule);
                        break;
                    default:
                        throw new ACException("Invalid transformation rule before zero inflation", ACMessages.INTERNAL_ERROR);
                }
            }
        }

        return result;
	}

	/**
	 * Merges the stored univariate partials of the source field and removes the zero weight. It
	 * then rebuilds the minimum by scanning the first bins of the stored ordinal partials.
	 */
	public ScaUniStat getDerivdScaUniStat(final DEVarList varList,final Integer fullIndex, final ZeroInflationRule rule)
	{
	    final int mapResultIndex = getMapperResultIndex(varList, fullIndex);
		//get original source field map results
		final List<MRScaUniStat> mapResults = scaUniMapResultList.get(mapResultIndex);
		final List<MRApprOrdStat> ordMapResults = scaOrdMapResultList.get(mapResultIndex);

		if (mapResults == null || ordMapResults == null)
		{
		    throw new ACException("Unable to derive statistics for variable:" + mapResultIndex, ACMessages.INTERNAL_ERROR);
		}

        ScaUniStat result = null;
        // A fresh reducer is merged into, so the stored partial results are not altered by the
        // zero removal.
        final MRScaUniStat red = new MRScaUniStat();

        red.merge(mapResults);

        red.upateByRemoveValue(0.0, rule.getZeroWeight());

        // Starts at positive infinity, so the smaller of any found minimum replaces it. It stays
        // infinite if no partial gives a minimum.
        double minValue = Double.POSITIVE_INFINITY;

        for (final MRApprOrdStat ordMapResult : ordMapResults)
        {
            final ScaBinList binList = ordMapResult.getBinList();

            // A file-backed bin list has reset called on it before bins are read by index.
            if (binList instanceof FileScaBinList)
            {
            	((FileScaBinList)binList).reset();
            }

            if (binList.size() > 0)
            {
                double curMinValue = MissingValue.getMissing();
                final ScaBin bin = binList.get(0);
                // A first bin holding only the value zero is skipped in favour of the second bin's
                // lower bound. For example, bins [0, 0] and [2, 5] give a minimum of 2. A list
                // with only the zero bin gives no minimum.
                if (!bin.containOneValue() || Double.compare(bin.getMean(), 0.0) != 0)
                {
                    curMinValue = bin.getLower();
                }
                else
                {
                    //All the zeros are excluded, the minimum should be the lower
                    //bound of second bin (if it exists)
                    if (binList.size() > 1)
                    {
                        curMinValue = binList.get(1).getLower();
                    }
                }

                if (!MissingValue.isMissing(curMinValue) && curMinValue < minValue)
                {
                    minValue = curMinValue;
                }
            }
        }

        red.setMin(minValue);

        result = red.getDerivedStatistics();

        final DEVariable curVar = varList.getVar(fullIndex.intValue());
        if (curVar.isDerivedField())
        {
            // There is UDP.
            final List<TransformRule> udpRules = curVar.getTransformRules().getUDPRules();
            for (final TransformRule subRule : udpRules)
            {
                switch (subRule.getType())
                {
                    case DATE_TIME:
                        result = getDerivedScaUniStat(result, (DateTimeRule) subRule);
                        break;
                    default:
                        throw new ACException("Invalid transformation rule before zero inflation", ACMessages.INTERNAL_ERROR);
                }
            }
        }

		return result;
	}

	/**
	 * Resolves which stored partials belong to a variable. A derived field uses its reference
	 * field's index, and a plain field uses its own full index.
	 */
	private int getMapperResultIndex(final DEVarList varList,final Integer fullIndex)
	{
	    int mapResultIndex = -1;

        final DEVariable curVar = varList.getVar(fullIndex.intValue());
		if (curVar.isDerivedField())
		{
		    final int referIndex = curVar.getReferVarIndex();
            final DEVariable refVar = varList.getVar(referIndex);
            // References are followed one level only. A derived field pointing at another derived
            // field is rejected, because only source fields have stored partials.
            if (refVar.isDerivedField())
            {
                throw new ACException("The reference field of zero inflation should not be a reference field", ACMessages.INTERNAL_ERROR);
            }
            mapResultIndex = referIndex;
		}
		else
		{
		    mapResultIndex = fullIndex;
		}

		return mapResultIndex;
	}

}

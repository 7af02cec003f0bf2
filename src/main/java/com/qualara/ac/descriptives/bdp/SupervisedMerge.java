package com.qualara.ac.descriptives.bdp;

import com.qualara.ac.acbase.Tuple3;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.MeasureLevel;
import com.qualara.ac.descriptives.base.DEUtility;
import com.qualara.ac.descriptives.statistics.bivariate.Crosstabulation;
import com.qualara.ac.descriptives.statistics.bivariate.UniStatByCat;
import com.qualara.ac.descriptives.transformationrules.SupervisedMergeRule;
import com.qualara.math.MissingValue;
import com.qualara.math.statistics.DistributionFunctions;
import com.qualara.math.statistics.Power;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Merges predictor categories whose target behaviour is alike, always joining the pair with the
 * highest p value. The working state lives in fields and each public call resets it, so one
 * instance must not run two merges at once. inputCats, uniStatByCatList and crossTable stay
 * aligned by position, and the p value tuples hold those positions, not category values.
 */
public class SupervisedMerge {

    public String copyright() {
        return "Copyright Example Vendor 2011";
    }
    
    static class TempUniStatByCat {
        double weight;
        double mean;
        double moment2;

		public String copyright() {
			return "Copyright Example Vendor 2011";
		}

		public TempUniStatByCat() {
		}

		public TempUniStatByCat(double weight, double mean, double moment2) {
			this.weight = weight;
			this.mean = mean;
			this.moment2 = moment2;
		}

		public TempUniStatByCat(UniStatByCat uniStat) {
			this.weight = uniStat.getWeight();
			this.mean = uniStat.getMean();
			if (!MissingValue.isMissing(uniStat.getVariance())) {
				// moment2 is the sum of squared deviations, recovered from a sample variance with
				// an n - 1 divisor. If the variance is missing (e.g. a single case), the spread is
				// taken as 0.
				this.moment2 = (this.weight - 1.0) * uniStat.getVariance();
			} else {
				this.moment2 = 0.0;
			}
		}
    };

    /**
     * the most significance level. If no p value is greater than it and the
     * number of categories does not exceed supMergingMaxCats, it will stop
     * merging
     * <p>
     * [0.0, 1.0]
     */
    double supMergingPValue = 0.1;

    /**
     * the most allowed number of merged categories. While the number of
     * categories is greater than it, merging continues
     */
    int supMergingMaxCats = 100;

    /**
     * all possible input categories
     */
    List<Integer> inputAllCats;

    /**
     * the categories which have data
     * <p>
     * the element in inputCats list will not only be a index, for the
     * measurement level of predictor is ordinal, it will be the largest value
     * in the area which has been merged
     */
    List<Integer> inputCats;

    /**
     * the last category index, it is used for adding a new category
     * <p>
     * the newly added category can never clash with an original category
     */
    int lastCatIndex = 0;

    /**
     * input measure of predictor
     */
    MeasureLevel inputMeasure;

    /**
     * target measure of target
     */
    MeasureLevel targetMeasure;

    /**
     * The mapping relationship between original index and new index
     * <p>
     * following the mapping until a value maps to itself or has no mapping
     * gives the final category of an original index
     */
    Map<Integer, Integer> org2NewMap;

    /**
     * weight, mean and second central moment for every input category in
     * predictor
     * <p>
     * only target measure is continuous
     */
    List<TempUniStatByCat> uniStatByCatList;

    /**
     * crosstab distribution for the every input category in predictor
     * <p>
     * only target measure is nominal, ordinal, flag
     */
    List<List<Double>> crossTable;

    /**
     * the tuple of p value for [i, j] category, i is less than j
     * <p>
     * example: <0, 2, 0.213>, there are four categories, original is 0,1,2,3
     * and map value is 0,1,2,3, and pValue between 0 and 2 is 0.213
     * <p>
     * if the measurement level of predictor is nominal, it will compute C(i, j)
     * <p>
     * if the measurement level of predictor is ordinal, it will compute C(i, i+1)
     */
    List<Tuple3<Integer, Integer, Double>> inputCatsPValueList;

    /**
     * 
     * @param supMergingPValue
     *            most allowed significance level
     * @param supMergingMaxCats
     *            most allowed number of final categories
     */
    public SupervisedMerge(double supMergingPValue, int supMergingMaxCats) {
        // The values are stored without range checks.
        this.supMergingPValue = supMergingPValue;
        this.supMergingMaxCats = supMergingMaxCats;
    }

    // 1.get supervised merged rule for sca by cat or cat by cat
    /**
     * get supervised merged rule for sca by cat
     * 
     * @param uniStaByCatList
     *            mean, variance, weight for every input category in predictor
     * @param inputMeasure
     *            only ordinal and nominal measurement can supervised merge
     * @return supervised merge rule after supervised merge, if no category
     *         changed, null will be returned.
     */
    public SupervisedMergeRule getScaByCatSupervisedMergeRule(
            List<UniStatByCat> uniStaByCatList, MeasureLevel inputMeasure) {
        SupervisedMergeRule result = null;

        // initialize
        targetMeasure = MeasureLevel.Continuous;
        // Both measures must be set before initialising, because the p value and merge steps
        // dispatch on them.
        this.inputMeasure = inputMeasure;

        // initialize the category list
        initializeForScaTarget(uniStaByCatList);

        // merge algorithm
        executeMergeAlgorithm();

        // generate transformation rule
        result = generateTransformRule(org2NewMap, inputAllCats);

        return result;
    }

    /**
     * get supervised merged rule for cat by cat
     * 
     * @param crossTable
     *            the distribution for every predictor category cross target
     *            category
     * @param targetMeasure
     *            only target measurement level is nominal, ordinal, flag
     * @param inputMeasure
     *            only ordinal and nominal measurement can supervised merge
     * @return supervised merge rule after supervised merge, if no category
     *         changed, null will be returned.
     */
    public SupervisedMergeRule getCatByCatSupervisedMergeRule(
            Crosstabulation crossTable, MeasureLevel targetMeasure,
            MeasureLevel inputMeasure) {
        SupervisedMergeRule result = null;

        // initialize
        this.inputMeasure = inputMeasure;
        this.targetMeasure = targetMeasure;

        // initialize the category list
        initializeForCatTarget(crossTable);

        // merge algorithm
        executeMergeAlgorithm();

        // generate transformation rule
        result = generateTransformRule(org2NewMap, inputAllCats);

        return result;
    }

    // 2.get supervised merged algorithm
    /**
     * core supervised merge algorithm
     */
    void executeMergeAlgorithm() {
        // initialize the list of p-value
        initializePValueList();

        // iterate to merge predictor
        while (inputCats.size() > 1) {
            // Each pass removes one category, so the loop ends after at most size - 1 merges. With
            // at least two categories the p value list is never empty.
            Tuple3<Integer, Integer, Double> maxPij = getMaxPValue();

            double maxPValue = maxPij.third;
            int max_i = maxPij.first;
            int max_j = maxPij.second;

            // A pair is merged while it looks alike (p above the level) or while there are still
            // too many categories. In the second case even a significant pair is merged, always
            // the least different one.
            if (maxPValue > supMergingPValue
                    || inputCats.size() > supMergingMaxCats) {
                mergePredictor(max_i, max_j);

                updatePValueList(max_i, max_j);
            } else {
                break;
            }
        }
    }

    // 3.generate transformation rule
    /**
     * generate transformation rule
     * 
     * @param old2newMap
     *            the relationship between old categories and new categories
     * @param inputAllCats
     *            all possible categories, both include categories with data and
     *            not with data
     * @return transformation rule or null if no rules were produced.
     */
    SupervisedMergeRule generateTransformRule(
            Map<Integer, Integer> old2newMap, List<Integer> inputAllCats) {
        // 1) get map
        Integer minCat = -1;
        if (inputMeasure == MeasureLevel.Nominal) {
            // Every empty nominal category joins the current category with the least weight.
            minCat = getCatWithMinFreq();
        }
        Map<Integer, Integer> map = new HashMap<Integer, Integer>(inputAllCats
                .size());
        for (Integer cat : inputAllCats) {
            if (old2newMap.containsKey(cat)) {
                Integer curKey = cat;
                Integer nextKey = old2newMap.get(curKey);

                // The chain ends at a value that maps to itself (ordinal or never merged) or at a
                // value with no entry (a nominal merged value not merged again).
                while (nextKey != null && !nextKey.equals(curKey)) {
                    curKey = nextKey;

                    nextKey = old2newMap.get(curKey);
                }
                map.put(cat, curKey);
            } else {
                // if there are no data in category, add mapping relationship
                if (inputMeasure == MeasureLevel.Nominal) {
                    map.put(cat, minCat);
                } else if (inputMeasure == MeasureLevel.Ordinal) {
                    // This relies on inputCats staying ascending for ordinal predictors. Each
                    // merge keeps the larger, right-hand value of two adjacent categories. An
                    // empty category joins the next higher category that has data, or the highest
                    // one if none is above it. If no category has data, it gets no mapping.
                    int pos = Collections.binarySearch(inputCats, cat);

                    if (pos < 0) {
                        pos = -pos - 1;
                    }

                    if (pos == inputCats.size()) {
                        if ((pos - 1) >= 0) {
                            map.put(cat, inputCats.get(pos - 1));
                        } else {
                            // do nothing, no mapping is added for this cat
                        }
                    } else {
                        map.put(cat, inputCats.get(pos));
                    }
                }
            }
        }

        // 1.5 check whether old index not equals to new index
        boolean export = false;
        // When every category keeps its own value (no merges and none empty), no rule is built and
        // null is returned.
        for (Map.Entry<Integer, Integer> entry : map.entrySet()) {
            if (!entry.getKey().equals(entry.getValue())) {
                export = true;
                break;
            }
        }
        // re-encode the new categories as consecutive values
        if (export) {
            Map<Integer, Integer> encoder = new HashMap<Integer, Integer>(inputAllCats
                    .size());
            // Final codes are 0..k-1, handed out in the map's iteration order. Example: {4->9,
            // 5->9, 6->6} gives 9->0 and 6->1 if 4 is visited first. The numbering therefore need
            // not follow category order.
            for (Map.Entry<Integer, Integer> entry : map.entrySet()) {
                Integer encVal = encoder.get(entry.getValue());
                if (encVal != null) {
                    entry.setValue(encVal);
                } else {
                    int newEncVal = encoder.size();
                    encoder.put(entry.getValue(), newEncVal);
                    entry.setValue(newEncVal);
                }
            }
        }

        // 2) use map to generate rule
        if (export) {
            return new SupervisedMergeRule(inputMeasure == MeasureLevel.Ordinal,
                    map);
        }

        return null;
    }

    // 4.initialize algorithm
    /**
     * initialize input categories list
     * 
     * @param uniStatByCatList
     *            mean, variance, weight for every input category in predictor
     */
    void initializeForScaTarget(List<UniStatByCat> uniStatByCatList) {
        // Categories with weight of 1e-14 or less take no part in merging but stay in inputAllCats
        // so they still get a mapping. lastCatIndex = size - 1, so the first nominal merged value
        // is size.
        int size = uniStatByCatList.size();

        this.uniStatByCatList = new ArrayList<SupervisedMerge.TempUniStatByCat>(
                size);
        this.inputCats = new ArrayList<Integer>(size);
        this.inputAllCats = new ArrayList<Integer>(size);
        this.org2NewMap = new HashMap<Integer, Integer>(size);

        int i = 0;
        for (UniStatByCat uniStat : uniStatByCatList) {
            if (uniStat.getWeight() > 1e-14) {
                this.inputCats.add(i);
                this.org2NewMap.put(i, i);
                this.uniStatByCatList.add(new TempUniStatByCat(uniStat));
            }
            this.inputAllCats.add(i);
            ++i;
        }

        // initialize last category value
        this.lastCatIndex = size - 1;
    }

    /**
     * initialize input crosstab distribution on predictor and target
     * 
     * @param crossTable
     *            the distribution for every predictor category cross target
     *            category
     */
    void initializeForCatTarget(Crosstabulation crossTable) {
        // initialize
        int numRows = crossTable.getNumRows();
        // Columns are predictor categories and rows are target categories. Each kept column
        // becomes one target distribution of length numRows. lastCatIndex = numCols, so new values
        // start at numCols + 1.
        int numCols = crossTable.getNumCols();

        this.inputCats = new ArrayList<Integer>(numCols);
        this.inputAllCats = new ArrayList<Integer>(numCols);
        this.crossTable = new ArrayList<List<Double>>(numCols);
        this.org2NewMap = new HashMap<Integer, Integer>(numCols);

        for (int j = 0; j < numCols; ++j) {
            double jsum = 0;
            List<Double> jdists = new ArrayList<Double>(numRows);
            for (int i = 0; i < numRows; ++i) {
                jdists.add(crossTable.get(i, j));
                jsum += crossTable.get(i, j);
            }
            if (jsum > 1e-14) {
                this.inputCats.add(j);
                this.crossTable.add(jdists);
                this.org2NewMap.put(j, j);
            }
            this.inputAllCats.add(j);
        }
        // initialize category value
        this.lastCatIndex = numCols;
    }

    // 5.get max p value
    /**
     * get the max p value for all (i,j) pairs
     * 
     * @return the max p value
     */
    Tuple3<Integer, Integer, Double> getMaxPValue() {
        Tuple3<Integer, Integer, Double> result = null;

        double maxPValue = Double.NEGATIVE_INFINITY;
        for (Tuple3<Integer, Integer, Double> tup3 : inputCatsPValueList) {
            // Strict comparison, so on ties the earliest tuple wins.
            if (tup3.third > maxPValue) {
                result = tup3;
                maxPValue = tup3.third;
            }
        }

        return result;
    }

    // 6.merge given i, j
    /**
     * merge predictor via given category value
     * 
     * @param i
     *            the first category index
     * @param j
     *            the second category index
     */
    void mergePredictor(int i, int j) {
        int newCatValue = -1;
        // A nominal merge gets a brand-new value above every original index. The sca path's first
        // new value is size; the cat path's is numCols + 1.
        if (inputMeasure == MeasureLevel.Nominal) {
            // choose new category value
            newCatValue = ++lastCatIndex;
        } else if (inputMeasure == MeasureLevel.Ordinal) {
            // An ordinal merge takes the right-hand neighbour's value. That value maps to itself,
            // which ends the lookup chain.
            newCatValue = inputCats.get(j);
        }

        // add the new category value(index)
        org2NewMap.put(inputCats.get(i), newCatValue);
        // Both old values point to the merged value. Earlier merges already point at these values,
        // so following the chain reaches the newest one.
        org2NewMap.put(inputCats.get(j), newCatValue);

        // replace the j index in catlist with new value
        inputCats.set(j, newCatValue);
        // The order matters. j is overwritten while its position is still valid, and only then is
        // i removed, which moves the merged value to j - 1. Reversing the two steps would write to
        // the wrong position.
        inputCats.remove(i);

        // update stat
        if (targetMeasure == MeasureLevel.Continuous) {
            mergeStatisticsForScaTarget(i, j);
        } else if (targetMeasure == MeasureLevel.Nominal
                || targetMeasure == MeasureLevel.Ordinal
                || targetMeasure == MeasureLevel.Flag) {
            mergeStatisticsForCatTarget(i, j);
        } else {
            throw new ACException("Invalid measure level for target",
                    ACMessages.INTERNAL_ERROR, new Object[0]);
        }
    }

    // 7.update stat after merging
    /**
     * update statistics for sca target after success merging two categories
     * 
     * @param i
     *            the first category of merged categories
     * @param j
     *            the second category of merged categories
     */
    void mergeStatisticsForScaTarget(int i, int j) {
        // update mean, variance, weight for sca target
        TempUniStatByCat mergedStat = merge(uniStatByCatList.get(i),
                uniStatByCatList.get(j));
        // Same order as inputCats: store the merge at j, then remove i, so the lists stay aligned.
        uniStatByCatList.set(j, mergedStat);

        uniStatByCatList.remove(i);
    }

    /**
     * update statistics for cat target after success merging two categories
     * 
     * @param i
     *            the first category of merged categories
     * @param j
     *            the second category of merged categories
     */
    void mergeStatisticsForCatTarget(int i, int j) {
        // update distribution for cat target
        List<Double> idists = crossTable.get(i);
        List<Double> jdists = crossTable.get(j);

        int numCats = idists.size();
        if (numCats == jdists.size()) {
            for (int k = 0; k < numCats; ++k) {
                // Sums into j's list in place. The two distributions must have the same length,
                // otherwise an internal error is thrown.
                jdists.set(k, jdists.get(k) + idists.get(k));
            }
        } else {
            throw new ACException(ACMessages.INTERNAL_ERROR, new Object[0]);
        }
        crossTable.remove(i);
    }

    // 8.compute p values
    /**
     * get p value for two categories with continuous target
     * 
     * @return p value for null hypothesis that two categories don't have
     *         significant difference
     */
    double getPValueForScaTarget(TempUniStatByCat stat1,
            TempUniStatByCat stat2) {
        double pValue = MissingValue.getMissing();
        double totalWeight = stat1.weight + stat2.weight;
        double totalMean = (stat1.weight * stat1.mean + stat2.weight
                * stat2.mean)
                / totalWeight;

        // Between-group sum of squares, which has 1 degree of freedom. Example: weights 3 and 3,
        // means 1 and 3, moment2 2 and 2 give total mean 2, numerator 6, denominator 4 / 4 = 1, so
        // F = 6 on (1, 4).
        double fNumerator = stat1.weight * Power.pow(totalMean - stat1.mean, 2)
                + stat2.weight * Power.pow(totalMean - stat2.mean, 2);
        double fDenominator = 0;

        // With total weight 2 or less, or no within-group spread, F is undefined. The result then
        // depends only on whether the two means are almost equal: p = 1 if they are, p = 0 if not.
        if (totalWeight - 2 > 1e-14) {
            fDenominator = (stat1.moment2 + stat2.moment2)
                    / (totalWeight - 2.0);
        }
        if (fDenominator > 1e-14) {
            // compute F-value
            double fvalue = fNumerator / fDenominator;

            // get p-value
            pValue = 1 - DistributionFunctions.cdfF(fvalue, 1.0,
                    totalWeight - 2);
        } else {
            // whether exists a significant difference
            if (Power.almostEqual(stat1.mean, stat2.mean, 8)) {
                pValue = 1;
            } else {
                pValue = 0;
            }
        }
        return pValue;
    }

    /**
     * get p value for nominal target
     * 
     * @param wc1ds
     *            the target distribution for first category
     * @param wc2ds
     *            the target distribution for second category
     * @return p value for null hypothesis that two categories don't have
     *         significant difference
     */
    double getPValueForNomTarget(List<Double> wc1ds, List<Double> wc2ds) {
        double pValue = MissingValue.getMissing();

        if (wc1ds.size() == wc2ds.size()) {
            int s = wc1ds.size();
            double wc1 = sum(wc1ds);
            double wc2 = sum(wc2ds);
            double wc12 = wc1 + wc2;

            if (wc12 > 1e-14) {
                double chiSq = 0;
                int degreeofFreedom = 0;

                // Pearson chi-square on a 2 x s table. Target categories with no data in either
                // row are left out of both the statistic and the degree count. Example: [10,0]
                // against [0,10] gives four expected cells of 5, so chiSq = 20 with 1 degree of
                // freedom.
                for (int i = 0; i < s; ++i) {
                    double wc12ds = wc1ds.get(i) + wc2ds.get(i);
                    if (wc12ds > 1e-14) {
                        double mc1ds = wc1 * wc12ds / wc12;
                        double mc2ds = wc2 * wc12ds / wc12;
                        if (mc1ds > 1e-14) {
                            chiSq += Power.pow(wc1ds.get(i) - mc1ds, 2) / mc1ds;
                        }
                        if (mc2ds > 1e-14) {
                            chiSq += Power.pow(wc2ds.get(i) - mc2ds, 2) / mc2ds;
                        }

                        // update degree of freedom
                        ++degreeofFreedom;
                    }
                }
                // compute p value
                if (degreeofFreedom > 1) {
                    pValue = 1 - DistributionFunctions.cdfChi(chiSq,
                            degreeofFreedom - 1);
                } else if (degreeofFreedom == 1) {
                    int i = 0;
					for (; i < s && !(wc1ds.get(i) > 1e-14)
							&& !(wc2ds.get(i) > 1e-14); ++i) {
					}
                    if (i >= 0 && i < s) {
                        if (!Power.almostEqual(wc1ds.get(i) / wc1, wc2ds.get(i) / wc2, 8)) {
                            pValue = 0;
                        } else {
                            pValue = 1;
                        }
                    }
                }
            } else {
                throw new ACException(
                        "Both category has no data in supervised merge",
                        ACMessages.INTERNAL_ERROR, new Object[0]);
            }

            return pValue;

        } else {
            throw new ACException(
                    "The number of categories in two category is not same in supervised merge",
                    ACMessages.INTERNAL_ERROR, new Object[0]);
        }
    }

    /**
     * get p value for ordinal target
     * 
     * @param wc1ds
     *            the target distribution for first category
     * @param wc2ds
     *            the target distribution for second category
     * @return p value for null hypothesis that two categories don't have
     *         significant difference
     */
    double getPValueForOrdTarget(List<Double> wc1ds, List<Double> wc2ds) {
        double pValue = MissingValue.getMissing();
        int s = wc1ds.size();
        if (s == wc2ds.size()) {
            double wc1 = sum(wc1ds);
            double wc2 = sum(wc2ds);
            double wc12 = wc1 + wc2;

            List<Double> mrs1 = new ArrayList<Double>(s);
            List<Double> mrs2 = new ArrayList<Double>(s);
            for (int i = 0; i < s; ++i) {
                mrs1.add(0.0);
                mrs2.add(0.0);
            }

            if (wc12 > 1e-14) {

                // estimate cell frequency(mrs1, mrs2) by row effect
                if (!estimateCellFrequencyByRowEffectModel(wc1ds, wc2ds, mrs1,
                        mrs2)) {
                    // Fitting fails only when there are fewer than two target categories or the
                    // combined weight is zero. An ordinal target with a single category therefore
                    // always ends here.
                    throw new ACException("Computing cell frequency failed",
                            ACMessages.INTERNAL_ERROR, new Object[0]);
                }

                // compute likelihood ratio chi-square statistic
                double h = 0;
                for (int i = 0; i < s; ++i) {
                    double wc12ds = wc1ds.get(i) + wc2ds.get(i);
                    if (wc12ds > 1e-14) {
                        double ec1ds = wc1 * wc12ds / wc12;
                        double ec2ds = wc2 * wc12ds / wc12;

                        double tmp = 0;

                        tmp = mrs1.get(i) / ec1ds;
                        // A ratio at or near zero is skipped, which treats 0 * log 0 as 0.
                        if (tmp > 1e-14) {
                            h += mrs1.get(i) * Math.log(tmp);
                        }

                        tmp = mrs2.get(i) / ec2ds;
                        if (tmp > 1e-14) {
                            h += mrs2.get(i) * Math.log(tmp);
                        }
                    }
                }
                // Likelihood ratio statistic comparing the row effect fit with the independence
                // fit. The row effect model adds one parameter, hence 1 degree of freedom.
                h = 2 * h;

                // compute p value
                pValue = 1 - DistributionFunctions.cdfChi(h, 1);
            } else {
                throw new ACException(
                        "Both category has no data in supervised merge",
                        ACMessages.INTERNAL_ERROR, new Object[0]);
            }

            return pValue;
        } else {
            throw new ACException(
                    "The number of categories in two category is not same in supervised merge",
                    ACMessages.INTERNAL_ERROR, new Object[0]);
        }
    }

    /**
     * estimate cell frequency by independent
     * 
     * @param wc1ds
     * @param wc2ds
     * @param mrs1
     * @param mrs2
     */
    void estimateCellFrequencyByHypoIndep(List<Double> wc1ds,
            List<Double> wc2ds, List<Double> mrs1, List<Double> mrs2) {
        int s = wc1ds.size();
        if (s == wc2ds.size() && s == mrs1.size() && s == mrs2.size() && s > 1) {
            double wc1 = sum(wc1ds);
            double wc2 = sum(wc2ds);
            double wc12 = wc1 + wc2;
            if (wc12 > 1e-14) {

                // variable
                double alpha1;
                double alpha2;
                double[] betas = new double[s];

                // initialize cell frequency estimate
                Collections.fill(mrs1, 1.0);
                Collections.fill(mrs2, 1.0);

                // initialize alpha, beta
                alpha1 = 1.0;
                alpha2 = 1.0;
                Arrays.fill(betas, 1.0);

                double maxtolmrs;
                double prevmrs1;
                double prevmrs2;
                double tol;

                // iterative estimation
                for (int k = 0; k < 100; ++k) {
                    // Alternating scaling for the independence model: the alphas match the row
                    // totals and the betas match the column totals. It runs to the same 0.001 /
                    // 100-pass limit. If the combined weight is zero, it returns without changing
                    // mrs1 or mrs2.
                    alpha1 = alpha1 * wc1 / sum(mrs1);
                    alpha2 = alpha2 * wc2 / sum(mrs2);

                    maxtolmrs = Double.NEGATIVE_INFINITY;

                    for (int i = 0; i < s; ++i) {
                        double wc12ds = wc1ds.get(i) + wc2ds.get(i);
                        betas[i] = wc12ds / (alpha1 + alpha2);

                        prevmrs1 = mrs1.get(i);
                        mrs1.set(i, alpha1 * betas[i]);

                        tol = Math.abs(mrs1.get(i) - prevmrs1);
                        if (tol > maxtolmrs) {
                            maxtolmrs = tol;
                        }

                        prevmrs2 = mrs2.get(i);
                        mrs2.set(i, alpha2 * betas[i]);

                        tol = Math.abs(mrs2.get(i) - prevmrs2);

                        if (tol > maxtolmrs) {
                            maxtolmrs = tol;
                        }
                    }

                    if (maxtolmrs < 0.001) {
                        break;
                    }
                }
            }
        } else {
            throw new ACException("Invalid arguments", ACMessages.INTERNAL_ERROR,
                    new Object[0]);
        }
    }

    /**
     * estimate cell frequency by row effect
     * 
     * @param wc1ds
     * @param wc2ds
     * @param mrs1
     * @param mrs2
     * @return true if estimate cell frequency, false otherwise
     */
    boolean estimateCellFrequencyByRowEffectModel(List<Double> wc1ds,
            List<Double> wc2ds, List<Double> mrs1, List<Double> mrs2) {
        boolean result = true;

        // variable
        double alpha1;
        double alpha2;
        double gamma1;
        double gamma2;
        double[] betas;
        double[] os;
        double[] wc12ds;

        double mo = 0;

        int s = wc1ds.size();

        if (s == wc2ds.size() && s == mrs1.size() && s == mrs2.size() && s > 1) {
            double wc1 = sum(wc1ds);
            double wc2 = sum(wc2ds);
            double wc12 = wc1 + wc2;

            if (wc12 > 1e-14) {
                os = new double[s];
                wc12ds = new double[s];
                for (int i = 0; i < s; ++i) {
                    wc12ds[i] = wc1ds.get(i) + wc2ds.get(i);
                    // Equally spaced target scores from 0 to 100, e.g. s = 3 gives 0, 50, 100 and
                    // s = 5 gives 0, 25, 50, 75, 100. mo is their weighted mean over both rows, so
                    // gamma^(score - mo) is centred.
                    os[i] = i * 100.0 / (s - 1.0);
                    mo += wc12ds[i] * os[i];
                }
                mo /= wc12;

                // initialize the alpha, beta, gamma
                alpha1 = 1;
                alpha2 = 1;
                gamma1 = 1;
                gamma2 = 1;
                betas = new double[s];
                Arrays.fill(betas, 1.0);

                // initialize cell frequency estimate
                Collections.fill(mrs1, 1.0);
                Collections.fill(mrs2, 1.0);

                // temporary variables for the iteration
                double[] tmpmrs1 = new double[s];
                double[] tmpmrs2 = new double[s];

                double tmpgamma;

                double diffos;

                double tmpgamma11;
                double tmpgamma12;
                double tmpgamma21;
                double tmpgamma22;

                double maxtolmrs;
                double prevmrs1;
                double prevmrs2;
                double tol;

                // iterative estimation
                for (int k = 0; k < 100; ++k) {
                    // Rescales each row so that the fitted totals match wc1 and wc2. On the first
                    // pass every mrs cell is 1, so alpha1 = wc1 / s.
                    alpha1 = alpha1 * wc1 / sum(mrs1);
                    alpha2 = alpha2 * wc2 / sum(mrs2);

                    tmpgamma11 = 0;
                    tmpgamma12 = 0;
                    tmpgamma21 = 0;
                    tmpgamma22 = 0;

                    for (int i = 0; i < s; ++i) {
                        // Row effect model: fitted cell = alpha_row * beta_col * gamma_row^(score
                        // - mo). The betas are rescaled so that each column total matches the
                        // observed combined total.
                        diffos = os[i] - mo;

                        // betas
                        betas[i] = wc12ds[i] / (alpha1 * Power.pow(gamma1, diffos) + alpha2 * Power.pow(gamma2, diffos));
                        
                        // temporary variables
                        tmpmrs1[i] = alpha1 * betas[i] * Power.pow(gamma1, diffos);
                        tmpmrs2[i] = alpha2 * betas[i] * Power.pow(gamma2, diffos);

                        tmpgamma11 += diffos * (wc1ds.get(i) - tmpmrs1[i]);
                        tmpgamma12 += Power.pow(diffos, 2) * tmpmrs1[i];

                        tmpgamma21 += diffos * (wc2ds.get(i) - tmpmrs2[i]);
                        tmpgamma22 += Power.pow(diffos, 2) * tmpmrs2[i];
                    }

                    // temporary gamma1
                    tmpgamma = 1 + tmpgamma11 / tmpgamma12;
                    if (tmpgamma > 0) {
                        gamma1 *= tmpgamma;
                    }

                    // temporary gamma2
                    tmpgamma = 1 + tmpgamma21 / tmpgamma22;
                    if (tmpgamma > 0) {
                        gamma2 *= tmpgamma;
                    }

                    maxtolmrs = Double.NEGATIVE_INFINITY;

                    // mrs1 and mrs2
                    for (int i = 0; i < s; ++i) {
                        diffos = os[i] - mo;

                        prevmrs1 = mrs1.get(i);
                        mrs1.set(i, alpha1 * betas[i] * Power.pow(gamma1, diffos));
                        tol = Math.abs(mrs1.get(i) - prevmrs1);
                        if (tol > maxtolmrs) {
                            maxtolmrs = tol;
                        }

                        prevmrs2 = mrs2.get(i);
                        mrs2.set(i, alpha2 * betas[i] * Power.pow(gamma2, diffos));
                        tol = Math.abs(mrs2.get(i) - prevmrs2);
                        if (tol > maxtolmrs) {
                            maxtolmrs = tol;
                        }
                    }

                    // Stops once no fitted cell moved by 0.001 or more, or after 100 passes.
                    // Either way the method reports success.
                    if (maxtolmrs < 0.001) {
                        break;
                    }
                }
            } else {
                result = false;
            }
        } else {
            result = false;
        }

        return result;
    }

    // 9.miscellaneous
    /**
     * sum function over multiple value
     * 
     * @param values
     * @return
     */
    double sum(double... values) {
        double result = 0.0;
        for (double value : values) {
            result += value;
        }
        return result;
    }

    /**
     * sum function over multiple value
     * 
     * @param values
     * @return
     */
    double sum(List<Double> values) {
        double result = 0.0;
        for (double value : values) {
            result += value;
        }
        return result;
    }

    /**
     * merge two stat
     * 
     * @param stat1
     * @param stat2
     * @return
     */
    TempUniStatByCat merge(TempUniStatByCat stat1, TempUniStatByCat stat2) {
        TempUniStatByCat result = new TempUniStatByCat();

        // Pooled weight, mean and spread. Example: weights 2 and 2, means 1 and 3, moment2 0 and 0
        // give mean 2 and moment2 0 + 0 + 2 + 2 = 4.
        result.weight = stat1.weight + stat2.weight;
        result.mean = (stat1.weight * stat1.mean + stat2.weight * stat2.mean)
                / result.weight;
        result.moment2 = stat1.moment2 + stat2.moment2 + stat1.weight
                * Power.pow(stat1.mean - result.mean, 2) + stat2.weight
                * Power.pow(stat2.mean - result.mean, 2);

        return result;
    }

    /**
     * get current category with the minimum frequency for nominal measurement
     * 
     * @return
     */
    int getCatWithMinFreq() {
        int result = -1;

        if (targetMeasure == MeasureLevel.Continuous) {
            double minDist = Double.POSITIVE_INFINITY;

            if (inputCats.size() != uniStatByCatList.size()) {
                throw new ACException(ACMessages.INTERNAL_ERROR, new Object[0]);
            }

            for (int i = 0; i < uniStatByCatList.size(); ++i) {
                // Returns a current category value, which is already final under the mapping. On
                // ties the first one wins.
                if (uniStatByCatList.get(i).weight < minDist) {
                    minDist = uniStatByCatList.get(i).weight;
                    result = inputCats.get(i);
                }
            }
        } else {
            double minDist = Double.POSITIVE_INFINITY;

            if (inputCats.size() != crossTable.size()) {
                throw new ACException(ACMessages.INTERNAL_ERROR, new Object[0]);
            }

            for (int i = 0; i < crossTable.size(); ++i) {
                double i_sum = sum(DEUtility.toDoubleArray(crossTable.get(i)));
                if (i_sum < minDist) {
                    minDist = i_sum;
                    result = inputCats.get(i);
                }
            }
        }

        return result;
    }

    /**
     * initialize pij
     */
    void initializePValueList() {
        this.inputCatsPValueList = new ArrayList<Tuple3<Integer, Integer, Double>>(
                inputCats.size());
        if (inputMeasure == MeasureLevel.Nominal) {
            int numCats = inputCats.size();
            for (int i = 0; i < numCats; ++i) {
                // Nominal predictors compare every pair, which is C(n, 2) tuples, each with first
                // < second.
                for (int j = i + 1; j < numCats; ++j) {
                    double pValue = getPValue(i, j);
                    inputCatsPValueList
                            .add(new Tuple3<Integer, Integer, Double>(i, j,
                                    pValue));
                }
            }
        } else if (inputMeasure == MeasureLevel.Ordinal) {
            int numCats = inputCats.size();
            // Ordinal predictors compare only neighbours, so only adjacent categories can merge.
            for (int i = 0; i < numCats - 1; ++i) {
                int j = i + 1;
                double pValue = getPValue(i, j);
                inputCatsPValueList.add(new Tuple3<Integer, Integer, Double>(i,
                        j, pValue));
            }
        } else {
            throw new ACException(
                    "Invalid measure level for predictor",
                    ACMessages.INTERNAL_ERROR, new Object[0]);
        }
    }

    /**
     * update pij
     * 
     * @param i
     * @param j
     */
    void updatePValueList(int i, int j) {
        int newj = j;
        if (j > i) {
            --newj;
        }

        // Merging position i into j (i < j) leaves the merged category at position j - 1 (newj).
        // Tuples that touch i are dropped, indices above i shift down by one, and tuples that now
        // touch newj are recomputed because the merged data changed. The tuples are edited in
        // place. Ordinal example: after merging 2 into 3, (1,2) stays (1,2) and (3,4) becomes
        // (2,3), so both neighbours of the merged category get fresh p values.
        for (Iterator<Tuple3<Integer, Integer, Double>> it = inputCatsPValueList
                .iterator(); it.hasNext();) {
            Tuple3<Integer, Integer, Double> curTup3 = it.next();

            if (deleteTuple3(i, j, curTup3)) {
                it.remove();
            } else {
                if (curTup3.first > i) {
                    curTup3.first = curTup3.first - 1;
                }
                if (curTup3.second > i) {
                    curTup3.second = curTup3.second - 1;
                }
                if (curTup3.first == newj || curTup3.second == newj) {
                    curTup3.third = getPValue(curTup3.first, curTup3.second);
                }
            }
        }
    }

    /**
     * judgment whether the given tuple3 has been merged
     * 
     * @param tup3
     * @return true if tup3 has been merged, false otherwise
     */
    boolean deleteTuple3(int i, int j, Tuple3<Integer, Integer, Double> tup3) {
        boolean result = false;
        if (inputMeasure == MeasureLevel.Nominal) {
            // Nominal: every pair that touches i goes. Ordinal: only the pair starting at i goes.
            // The pair ending at i continues as the pair ending at the merged category.
            result = (tup3.first == i || tup3.second == i);
        } else if (inputMeasure == MeasureLevel.Ordinal) {
            result = (tup3.first == i);
        }
        return result;
    }

    /**
     * get p value given i, j
     * 
     * @param i
     * @param j
     * @return
     */
    double getPValue(int i, int j) {
        // i and j are positions in the aligned lists. Other predictor measures return 0, but
        // initializePValueList rejects them first.
        double pValue = 0;

        if (inputMeasure == MeasureLevel.Nominal
                || inputMeasure == MeasureLevel.Ordinal) {
            if (targetMeasure == MeasureLevel.Continuous) {
                pValue = getPValueForScaTarget(uniStatByCatList.get(i),
                        uniStatByCatList.get(j));
            } else if (targetMeasure == MeasureLevel.Nominal
                    || targetMeasure == MeasureLevel.Flag) {
                pValue = getPValueForNomTarget(crossTable.get(i),
                        crossTable.get(j));
            } else if (targetMeasure == MeasureLevel.Ordinal) {
                pValue = getPValueForOrdTarget(crossTable.get(i),
                        crossTable.get(j));
            } else {
                throw new ACException("Invalid measure level for target",
                        ACMessages.INTERNAL_ERROR, new Object[0]);
            }
        }

        return pValue;
    }

}

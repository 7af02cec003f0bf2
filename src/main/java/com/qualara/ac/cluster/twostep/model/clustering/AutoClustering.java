package com.qualara.ac.cluster.twostep.model.clustering;

import com.qualara.ac.acbase.DoubleArray;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.cluster.twostep.i18n.Messages;
import com.qualara.ac.cluster.twostep.model.CFEntry;
import com.qualara.ac.cluster.twostep.model.criterion.AICIndex;
import com.qualara.ac.cluster.twostep.model.criterion.BICIndex;
import com.qualara.ac.cluster.twostep.model.criterion.ModelCriterionIndex;
import com.qualara.ac.cluster.twostep.model.evaluation.Goodness;
import com.qualara.ac.cluster.twostep.settings.AutoClusteringMethod;
import com.qualara.ac.cluster.twostep.settings.TwoStepSettings;
import com.qualara.math.statistics.CCBitSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * <p><h3> auto clustering</h3>
 */
public class AutoClustering
{

    public String copyright()
    {
        return "Copyright IBM Corp. 2011";
    }

    private static final Logger log = Logger.getLogger(AutoClustering.class);

    /**
     * the hierarchical agglomerative clustering algorithm
     */
    private MatrixHAC alg;

    /**
     * criterion index
     */
    private ModelCriterionIndex ci;

    /**
     * automatic clustering method
     */
    private AutoClusteringMethod autoClusteringMethod;

    /**
     * the variable list
     */
    private VarList varList;

    /**
     * the two-step settings
     */
    private TwoStepSettings settings;

    /**
     * <p>Constructor of AutoClustering
     * @param varList the VarList
     * @param settings the TwoStepSettings
     */
    public AutoClustering(VarList varList, TwoStepSettings settings)
    {
        this.varList = varList;
        this.settings = settings;

        switch (settings.getCriterion())
        {
            case BIC:
            {
                ci = new BICIndex(varList, settings);
                break;
            }
            case AIC:
            {
                ci = new AICIndex(varList, settings);
                break;
            }
            default:
                break;
        }

        autoClusteringMethod = settings.getAutoClusteringMethod();

        alg = new MatrixHAC(settings.createDistance());
    }

    /**
     * <p>The method to merge sub-clusters into a fixed cluster number
     * @param subclusters a list of sub-clusters, the digit part of this list
     *        will be processed, and the array component will not be changed
     * @param n the cluster number
     * @return the clustering result, this is a list of {@link CFEntry}, whose
     *         content is the same as that of <i>subclusters</i> but the array
     *         component of the elements are different, if n is not less than the
     *         number of sub-clusters, the <i>subclusters</i> will be return directly
     */
    public List<CFEntry> cluster(List<CFEntry> subclusters, int n)
    {
        // Passing n as both limits skips the automatic search. An n below 2 is rejected by the
        // full overload.
        return cluster(subclusters, n, n, null, null, null, null);
    }

    /**
     * <p>The method to merge sub-clusters into the best cluster number
     * @param subclusters a list of sub-clusters, the digit part of this list
     *        will be processed, and the array component will not be changed
     * @param min_n the lower limit of cluster number
     * @param max_n the upper limit of cluster number
     * @return the clustering result, this is a list of {@link CFEntry}, whose
     *         content is the same as that of <i>subclusters</i> but the array
     *         component of the elements are different, if n is not less than the
     *         number of sub-clusters, the <i>subclusters</i> will be return directly
     */
    public List<CFEntry> cluster(List<CFEntry> subclusters, int min_n, int max_n)
    {
        return cluster(subclusters, min_n, max_n, null, null, null, null);
    }

    /**
     * <p>The method to merge sub-clusters into a fixed cluster number and
     * return a global goodness measure
     * @param subclusters a list of sub-clusters, the digit part of this list
     *        will be processed, and the array component will not be changed
     * @param n the cluster number
     * @param modelGoodness the global goodness measure, it will not be computed
     *        if this parameter is null
     * @return the clustering result, this is a list of {@link CFEntry}, whose
     *         content is the same as that of <i>subclusters</i> but the array
     *         component of the elements are different, if n is not less than the
     *         number of sub-clusters, the <i>subclusters</i> will be return directly
     */
    public List<CFEntry> cluster(List<CFEntry> subclusters, int n,
            double[] modelGoodness)
    {
        return cluster(subclusters, n, n, modelGoodness, null, null, null);
    }

    /**
     * <p>The method to merge sub-clusters into the best cluster number and
     * return a global goodness measure
     * @param subclusters a list of sub-clusters, the digit part of this list
     *        will be processed, and the array component will not be changed
     * @param min_n the lower limit of cluster number
     * @param max_n the upper limit of cluster number
     * @param modelGoodness the global goodness measure, it will not be computed
     *        if this parameter is null
     * @return the clustering result, this is a list of {@link CFEntry}, whose
     *         content is the same as that of <i>subclusters</i> but the array
     *         component of the elements are different, if n is not less than the
     *         number of sub-clusters, the <i>subclusters</i> will be return directly
     */
    public List<CFEntry> cluster(List<CFEntry> subclusters, int min_n, int max_n,
            double[] modelGoodness)
    {
        return cluster(subclusters, min_n, max_n, modelGoodness, null, null, null);
    }

    /**
     * <p>The method to merge sub-clusters into a fixed cluster number and
     * return the individual goodness measures of the resulting clusters
     * @param subclusters a list of sub-clusters, the digit part of this list
     *        will be processed, and the array component will not be changed
     * @param n the cluster number
     * @param modelGoodness the global goodness measure, it will not be computed
     *        if this parameter is null
     * @param clusterGoodness the individual goodness measures, clusterGoodness[i]
     *        corresponds to the goodness of the ith cluster, it will not
     *        be computed if this parameter is null
     * @return the clustering result, this is a list of {@link CFEntry}, whose
     *         content is the same as that of <i>subclusters</i> but the array
     *         component of the elements are different, if n is not less than the
     *         number of sub-clusters, the <i>subclusters</i> will be return directly
     */
    public List<CFEntry> cluster(List<CFEntry> subclusters, int n,
            double[] modelGoodness, DoubleArray clusterGoodness)
    {
        return cluster(subclusters, n, n, modelGoodness, clusterGoodness, null, null);
    }

    /**
     * <p>The method to merge sub-clusters into the best cluster number and return
     * the individual goodness measures of the resulting clusters
     * @param subclusters a list of sub-clusters, the digit part of this list
     *        will be processed, and the array component will not be changed
     * @param min_n the lower limit of cluster number
     * @param max_n the upper limit of cluster number
     * @param modelGoodness the global goodness measure, it will not be computed
     *        if this parameter is null
     * @param clusterGoodness the individual goodness measures, clusterGoodness[i]
     *        corresponds to the goodness of the ith cluster, it will not
     *        be computed if this parameter is null
     * @return the clustering result, this is a list of {@link CFEntry}, whose
     *         content is the same as that of <i>subclusters</i> but the array
     *         component of the elements are different, if n is not less than the
     *         number of sub-clusters, the <i>subclusters</i> will be return directly
     */
    public List<CFEntry> cluster(List<CFEntry> subclusters, int min_n, int max_n,
            double[] modelGoodness, DoubleArray clusterGoodness)
    {
        return cluster(subclusters, min_n, max_n, modelGoodness, clusterGoodness, null, null);
    }

    /**
     * <p>The method to merge sub-clusters into the best cluster number and
     * return the individual goodness measures of the resulting clusters,
     * and the clusters at the upper limit of cluster number
     * @param subclusters a list of sub-clusters, the digit part of this list
     *        will be processed, and the array component will not be changed
     * @param min_n the lower limit of cluster number
     * @param max_n the upper limit of cluster number
     * @param modelGoodness the global goodness measure, it will not be computed
     *        if this parameter is null
     * @param clusterGoodness the individual goodness measures, clusterGoodness[i]
     *        corresponds to the goodness of the ith cluster, it will not
     *        be computed if this parameter is null
     * @param autoClusters receives copies of the clusters at the upper limit of
     *        cluster number, it will not be filled if this parameter is null
     * @return the clustering result, this is a list of {@link CFEntry}, whose
     *         content is the same as that of <i>subclusters</i> but the array
     *         component of the elements are different, if n is not less than the
     *         number of sub-clusters, the <i>subclusters</i> will be return directly
     */
    public List<CFEntry> cluster(List<CFEntry> subclusters, int min_n, int max_n,
            double[] modelGoodness, DoubleArray clusterGoodness,
            List<CFEntry> autoClusters)
    {
        return cluster(subclusters, min_n, max_n, modelGoodness, clusterGoodness, autoClusters, null);
    }

    /**
     * <p>The method to merge sub-clusters into the best cluster number and
     * return the individual goodness measures of the resulting clusters,
     * and the clusters at the upper limit of cluster number
     * @param subclusters a list of sub-clusters, the digit part of this list
     *        will be processed, and the array component will not be changed
     * @param min_n the lower limit of cluster number
     * @param max_n the upper limit of cluster number
     * @param modelGoodness the global goodness measure, it will not be computed
     *        if this parameter is null
     * @param clusterGoodness the individual goodness measures, clusterGoodness[i]
     *        corresponds to the goodness of the ith cluster, it will not
     *        be computed if this parameter is null
     * @param autoClusters receives copies of the clusters at the upper limit of
     *        cluster number, it will not be filled if this parameter is null
     * @param sub4RegClusters the sub-clusters that make up each final cluster,
     *        used to compute the goodness measures
     * @return the clustering result, this is a list of {@link CFEntry}, whose
     *         content is the same as that of <i>subclusters</i> but the array
     *         component of the elements are different, if n is not less than the
     *         number of sub-clusters, the <i>subclusters</i> will be return directly
     */
    public List<CFEntry> cluster(List<CFEntry> subclusters, int min_n, int max_n,
            double[] modelGoodness, DoubleArray clusterGoodness,
            List<CFEntry> autoClusters, List<List<CFEntry>> sub4RegClusters)
    {
        /*if min_n is large, the min_n will be set to the max_n if they are not
        equal after the following lines, but here we throw an exception for prompt*/
        if (min_n > max_n || min_n < 2)
        {
            // A min_n below 2 would make the distance jump search, which starts at min_n - 1
            // clusters, start at zero clusters.
            throw new ACException(Messages.CE_CLUSTER_RANGE_ERROR);
        }
        // This stays 1 when the method matches no case in the switch below, so everything is
        // merged into one cluster.
        int numcluster = 1;
        // The result can never have more clusters than there are sub-clusters. For example, 5
        // entries with max_n 15 give max_n 5.
        if (subclusters.size() < max_n)
        {
            max_n = subclusters.size();
        }

        // After the clamp, a min_n above the list size collapses the range to a single count and
        // warns. For example, 3 entries with min_n 4 give min_n = max_n = 3.
        if (min_n > max_n)
        {
            min_n = max_n;
            if (settings.hasMsgService())
            {
                settings.getMsgService().sendWarningMessage(Messages.CE_TOO_FEW_CLUSTERS);
            }
        }

        // Either output triggers the goodness pass, which needs sub4RegClusters. A null list is
        // replaced by a local one.
        boolean computeGoodness = modelGoodness != null || clusterGoodness != null;
        List<CFEntry> tempListAll = null;
        if (min_n != max_n)
        {
            // cluster for the Max_N cluster
            double[] dj = new double[]
                {
                    0.0
                };

            // the model criterion index corresponding to each cluster
            double[] mci = new double[max_n + 1];

            // distances between clusters by HAC
            double[] distances = new double[max_n + 1];

            List<CFEntry> tempList = null;
            if (computeGoodness)
            {
                if (sub4RegClusters == null)
                {
                    sub4RegClusters = new ArrayList<List<CFEntry>>(subclusters.size());
                }
                // These clones keep the max_n clusters, so the final merge to numcluster starts
                // from that level even though tempList is reduced further in the loop.
                tempListAll = new ArrayList<CFEntry>(max_n);
            }
            // This records the criterion and the last-merge distance for every count from max_n
            // down to 1. Both arrays are indexed by the cluster count itself, hence length
            // max_n + 1. The steps below min_n supply the distance ratio for min_n and the
            // criterion change between 1 and 2 clusters.
            for (int i = max_n; i >= 1; i--)
            {
                double cindex = 0;
                if (i == max_n)
                {
                    // This merges the caller's entries in place and, when sub4RegClusters is set,
                    // fills it with one list per max_n cluster. dj stays 0.0 when the list already
                    // has at most max_n entries, because no merge happens then.
                    subclusters = alg.cluster(subclusters, i, sub4RegClusters, dj);
                    tempList = new ArrayList<CFEntry>(subclusters.size());
                    for (CFEntry entry : subclusters)
                    {
                        // The descent works on clones, so subclusters, autoClusters and
                        // tempListAll keep the max_n result while tempList is merged further.
                        tempList.add(entry.clone());
                        if (autoClusters != null)
                        {
                            autoClusters.add(entry.clone());
                        }
                        if (computeGoodness)
                        {
                            tempListAll.add(entry.clone());
                        }
                    }
                    cindex = ci.getCriterionIndex(tempList);
                }
                else
                {
                    // tempList holds exactly i + 1 clusters here, so one pair is merged and dj[0]
                    // is the distance of that single merge.
                    tempList = alg.cluster(tempList, i, dj);
                    cindex = ci.getCriterionIndex(tempList);
                }
                mci[i] = cindex;
                distances[i] = dj[0];
            }

            if (log.isEnabledFor(Level.DEBUG))
            {
                log.debug("Criterion:" + Arrays.toString(mci));
            }
            if (log.isEnabledFor(Level.DEBUG))
            {
                log.debug("Distance :" + Arrays.toString(distances));
            }

            //method 1&2

            // delta_Ii = Ii - I(i+1)
            // ratio_Ri = delta_Ii/delta_I1
            // find Ji+1 = min {K=Min_N,...,Max_N}{ Rk<0.1}
            // find J1 = max {K=Min_N,...,Ji-1}{ Rk>0.3}
            // J1 should not be greater than Ji-1
            int Ji = min_n;
            double ratio_Ri;
            // The change in criterion between 1 and 2 clusters is the base of every ratio below.
            // If it is not positive, Ji stays min_n and no ratio is computed.
            double delta_I1 = mci[1] - mci[2];
            if (delta_I1 <= 0)
            {
                Ji = min_n;
            }
            else
            {
                Ji = max_n;
                for (int i = min_n; i <= max_n - 1; i++)
                {
                    // For example, delta_I1 = 200 and mci[4] - mci[5] = 15 give 0.075 < 0.1, so Ji
                    // = 4. If no ratio falls under 0.1, Ji stays max_n.
                    ratio_Ri = (mci[i] - mci[i + 1]) / delta_I1;
                    if (ratio_Ri < 0.1)
                    {
                        Ji = i;
                        break;
                    }
                }
            }
            int J1 = min_n - 1;
            // J1 is the largest count below Ji whose ratio exceeds 0.3, searched downward from Ji
            // - 1. If there is none, J1 stays min_n - 1. When delta_I1 <= 0, Ji = min_n and this
            // loop does not run.
            for (int i = Ji - 1; i >= min_n; i--)
            {
                ratio_Ri = (mci[i] - mci[i + 1]) / delta_I1;
                if (ratio_Ri > 0.3)
                {
                    J1 = i;
                    break;
                }
            }

            if (J1 > Ji - 1)
            {
                if (log.isEnabledFor(Level.DEBUG))
                {
                    log.debug("J1 should less than numclusterJi-1");
                }
                J1 = Ji - 1;
            }

            //  method3&4
            // get numclusterJd
            double maxJump = -Double.MAX_VALUE;
            int numclusterJd = min_n;
            // get m2
            double r2_m1 = -Double.MAX_VALUE;
            double r2_m2 = -Double.MAX_VALUE;
            // If no jump falls in the window, m1 and m2 both stay J1 + 1 and both R2 values stay
            // -MAX_VALUE.
            int m1 = J1 + 1; // maximum index;
            int m2 = J1 + 1; // the semi-max index;
            boolean isFirst = true;
            double jump = 0;
            for (int i = min_n - 1; i <= max_n - 1; i++)
            {
                if (distances[i + 1] != 0)
                {
                    // This compares the merge that reaches i clusters with the one that reaches i
                    // + 1. A large ratio means the step to i clusters joined far-apart clusters,
                    // so i + 1 is the candidate. For example, distances[3] = 12 and distances[4] =
                    // 3 give jump 4 and candidate 4. A zero distances[i + 1], such as
                    // distances[max_n] when no merge was needed, skips that i.
                    jump = distances[i] / distances[i + 1];
                    if (jump > maxJump)
                    {
                        maxJump = jump;
                        numclusterJd = i + 1;// + 1 is to change index to the real cluster number
                    }
                    // Only jumps for counts J1 + 1 through Ji feed m1 (largest jump) and m2
                    // (second largest). The strict comparisons keep the earlier, smaller count on
                    // ties.
                    if (i >= J1 && i <= (Ji - 1))
                    {
                        if (log.isEnabledFor(Level.DEBUG))
                        {
                            log.debug(" Trace Method3: i=" + (i + 1) + " | R2(i)=" + jump);
                        }
                        if (isFirst)
                        {
                            isFirst = false;
                            r2_m1 = jump;
                            r2_m2 = jump;
                            m1 = i + 1;
                            m2 = i + 1;
                        }
                        else
                        {
                            if (jump > r2_m1)
                            {
                                r2_m2 = r2_m1;
                                r2_m1 = jump;
                                m2 = m1;
                                m1 = i + 1;
                            }
                            else if (jump > r2_m2)
                            {
                                r2_m2 = jump;
                                m2 = i + 1;
                            }
                        }
                    }
                }
            }

            /** Whether the method3 condition is satisfied. */
            boolean method3_4_condition = false;
            // The top jump counts as distinct when it beats the second by more than 30%. For
            // example, 4.0 against 2.5 gives 1.6. With no jump in the window both values are
            // -MAX_VALUE, the ratio is 1, and the test fails.
            if (r2_m2 != 0 && r2_m1 / r2_m2 > 1.3)
            {
                method3_4_condition = true;
            }

            if (log.isEnabledFor(Level.DEBUG))
            {
                log.debug("numclusterJi:" + Ji);
            }
            if (log.isEnabledFor(Level.DEBUG))
            {
                log.debug("numclusterJd:" + numclusterJd);
            }
            if (log.isEnabledFor(Level.DEBUG))
            {
                log.debug("m1:" + m1 + " | R2(m1):" + r2_m1);
            }
            if (log.isEnabledFor(Level.DEBUG))
            {
                log.debug("m2:" + m2 + " | R2(m2):" + r2_m2);
            }

            // When the top jump is distinct, MAXIMUM and MINIMUM both take m1. Otherwise they take
            // the larger or smaller of m1 and m2. A method with no case here leaves numcluster at
            // 1.
            switch (autoClusteringMethod)
            {
                case CRITERION:
                {
                    numcluster = Ji;
                    break;
                }
                case DISTANCEJUMP:
                {
                    numcluster = numclusterJd;
                    break;
                }
                case MAXIMUM:
                {
                    if (method3_4_condition)
                    {
                        numcluster = m1;
                    }
                    else
                    {
                        numcluster = Math.max(m1, m2);
                    }
                    break;
                }
                case MINIMUM:
                {
                    if (method3_4_condition)
                    {
                        numcluster = m1;
                    }
                    else
                    {
                        numcluster = Math.min(m1, m2);
                    }
                    break;
                }
                default:
                    break;
            }
        }
        else
        {
            numcluster = min_n;
            if (subclusters.size() < numcluster)
            {
                numcluster = subclusters.size();
            }
            if (computeGoodness)
            {
                // No clones are made on this path, so the final merge changes the caller's entries
                // directly.
                tempListAll = subclusters;
                if (sub4RegClusters == null)
                {
                    sub4RegClusters = new ArrayList<List<CFEntry>>(subclusters.size());
                }
            }
        }

        if (computeGoodness)
        {
            // The merge restarts from tempListAll so that sub4RegClusters lists, for each final
            // cluster, the tempListAll entries it was built from. Goodness reads those lists.
            subclusters = alg.cluster(tempListAll, numcluster, sub4RegClusters);

            Goodness g = new Goodness(sub4RegClusters, settings, varList);
            g.setDistance(alg.getDistance());
            if (modelGoodness != null)
            {
                modelGoodness[0] = g.computeGoodness();
            }
            if (clusterGoodness != null)
            {
                // The goodness values are filled in cluster order, matching the order of the
                // returned list.
                clusterGoodness.resize(numcluster);
                for (int i = 0; i < numcluster; i++)
                {
                    clusterGoodness.set(i, g.computeGoodness4OneCluster(i));
                }
            }
        }
        else
        {
            // On the range path subclusters already holds the max_n result, so only the remaining
            // merges down to numcluster happen here.
            subclusters = alg.cluster(subclusters, numcluster, sub4RegClusters);
        }
        return subclusters;
    }

    /**
     * <p>To set the continuous feasible set and categorical feasible set
     * @param Cont the continuous feasible set
     * @param Cat the categorical feasible set
     */
    public void setSelectedList(CCBitSet Cont, CCBitSet Cat)
    {
        // The distance and the criterion index receive the same sets. ci is non-null only when the
        // criterion is BIC or AIC.
        alg.getDistance().setSelectedList(Cont, Cat);
        ci.setSelectedList(Cont, Cat);
    }

    /**
     * <p>The method to get the optimal number of clusters from given list, Hierarchical Agglomerative clustering, log-likelihood/distance-jump
     * @param subclusters the list of CFEntry
     * @param min_n the minimum number of clusters
     * @param max_n the maximum number of clusters
     * @return the optimal number of clusters
     */
    public int optinalClustersNumber(List<CFEntry> subclusters, int min_n, int max_n)
    {
        if (min_n > max_n || min_n < 2)
        {
            throw new ACException(Messages.CE_CLUSTER_RANGE_ERROR);
        }
        int numcluster = 1;
        if (subclusters.size() < max_n)
        {
            max_n = subclusters.size();
        }

        if (min_n > max_n)
        {
            min_n = max_n;
            if (settings.hasMsgService())
            {
                settings.getMsgService().sendWarningMessage(Messages.CE_TOO_FEW_CLUSTERS);
            }
        }

        if (min_n != max_n)
        {
            // cluster for the Max_N cluster
            double[] dj = new double[]
                {
                    0.0
                };

            // the model criterion index corresponding to each cluster
            double[] mci = new double[max_n];

            // distances between clusters by HAC
            double[] distances = new double[max_n];

            List<CFEntry> tempList = null;
            // Unlike cluster(), these arrays are indexed by cluster count minus one, with length
            // max_n. The step at min_n - 1 writes index min_n - 2, which is 0 when min_n is 2.
            for (int i = max_n; i >= min_n - 1; i--)
            {
                double cindex = 0;
                if (i == max_n)
                {
                    // This merges the caller's entries in place. Only the clones in tempList are
                    // reduced further.
                    subclusters = alg.cluster(subclusters, i, dj);
                    tempList = new ArrayList<CFEntry>(subclusters.size());
                    for (int j = 0; j < subclusters.size(); j++)
                    {
                        tempList.add(subclusters.get(j).clone());
                    }
                    cindex = ci.getCriterionIndex(tempList);
                }
                else
                {
                    tempList = alg.cluster(tempList, i, dj);
                    cindex = ci.getCriterionIndex(tempList);
                }
                mci[i - 1] = cindex;
                distances[i - 1] = dj[0];
            }

            double minMCI = Double.MAX_VALUE;
            // Ji here is simply the count with the smallest criterion in [min_n, max_n]. The
            // strict test keeps the smallest count on ties.
            int numclusterJi = min_n;
            for (int i = min_n; i <= max_n; i++)
            {
                if (mci[i - 1] < minMCI)
                {
                    minMCI = mci[i - 1];
                    numclusterJi = i;
                }
            }

            // get numclusterJd
            double maxJump = -Double.MAX_VALUE;
            int numclusterJd = min_n;
            for (int i = min_n - 1; i <= max_n - 1; i++)
            {
                if (distances[i] != 0)
                {
                    // distances[i - 1] is the merge reaching i clusters and distances[i] the one
                    // reaching i + 1, the same ratio as in cluster(). For example, 9.0 over 3.0
                    // gives 3.0 for candidate i + 1.
                    double jump = distances[i - 1] / distances[i];
                    if (jump > maxJump)
                    {
                        maxJump = jump;
                        numclusterJd = i + 1;// + 1 is to change index to the real cluster number
                    }
                }
            }

            // MAXIMUM and MINIMUM take the larger or smaller of the two candidates directly,
            // without the m1/m2 window used by cluster().
            switch (autoClusteringMethod)
            {
                case CRITERION:
                {
                    numcluster = numclusterJi;
                    break;
                }
                case DISTANCEJUMP:
                {
                    numcluster = numclusterJd;
                    break;
                }
                case MAXIMUM:
                {
                    numcluster = Math.max(numclusterJi, numclusterJd);
                    break;
                }
                case MINIMUM:
                {
                    numcluster = Math.min(numclusterJi, numclusterJd);
                    break;
                }
                default:
                    break;
            }
        }
        else
        {
            numcluster = min_n;
            if (subclusters.size() < numcluster)
            {
                numcluster = subclusters.size();
            }
        }
        return numcluster;
    }
}

/*
 * Merges CFEntry sub-clusters bottom-up until n remain, each step joining the closest pair by the
 * inherited distance's getDistance4HAC. The cluster method keeps an upper-triangular distance
 * matrix plus, per row, the smallest entry (sigma) and its column (sigmaj), so each step finds the
 * closest pair by scanning one array rather than the whole matrix. Merging changes the surviving
 * entry of the caller's list in place; optional outputs report which originals form each final
 * cluster and the distance of the last merge.
 */
package com.qualara.ac.cluster.twostep.model.clustering;

import com.qualara.ac.acbase.ACUtils;
import com.qualara.ac.cluster.twostep.model.CFEntry;
import com.qualara.ac.cluster.twostep.model.dist.Distance;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * <p><h3> The matrix-based Hierarchical Agglomerative Clustering</h3>
 */
public class MatrixHAC extends AbstractHAC implements HACAlgorithm
{

    @Override
    public String copyright()
    {
        return "Copyright IBM Corp. 2011";
    }
    private static final Logger log = Logger.getLogger(MatrixHAC.class);

    /**
     * <p>Constructor of MatrixHAC
     */
    public MatrixHAC()
    {
        // Leaves the distance null, so setDistance must be called before any call that actually
        // merges, that is, one with more sub-clusters than n.
        super(null);
    }

    /**
     * <p>Constructor of MatrixHAC
     * @param distance the distance
     */
    public MatrixHAC(Distance distance)
    {
        super(distance);
    }

    public List<CFEntry> cluster(List<CFEntry> subclusters, int n)
    {
        return cluster(subclusters, n, null, null);
    }

    public List<CFEntry> cluster(List<CFEntry> subclusters, int n, double[] dj)
    {
        return cluster(subclusters, n, null, dj);
    }

    public List<CFEntry> cluster(List<CFEntry> subclusters, int n,
            List<List<CFEntry>> sub4RegularCluster)
    {
        return cluster(subclusters, n, sub4RegularCluster, null);
    }

    /**
     * All overloads end here, and sub4RegularCluster and dj may each be null. dj[0] is overwritten
     * at every merge, so on return it holds the distance of the last merge, the one that took n+1
     * clusters down to n.
     */
    public List<CFEntry> cluster(List<CFEntry> subclusters, int n,
            List<List<CFEntry>> sub4RegularCluster, double[] dj)
    {
        if (log.isEnabledFor(Level.DEBUG))
        {
            log.debug("merging " + subclusters.size() + " clusters into " + n);
        }

        List<CFEntry> result = null;

        int i = 0, j = 0, k = 0, r, z, m, p;
        int cnt = subclusters.size();

        // Starts each original sub-cluster as its own one-element group holding a clone, so the
        // groups keep the pre-merge contents while the entries themselves are merged.
        if (sub4RegularCluster != null)
        {
            sub4RegularCluster.clear();
            for (i = 0; i < cnt; i++)
            {
                List<CFEntry> tmp = new ArrayList<CFEntry>(1);
                tmp.add(subclusters.get(i).clone());
                sub4RegularCluster.add(tmp);
            }
        }
        if (cnt > n)
        {
            double[][] distMatrix = new double[cnt][];
            double[] sigma = new double[cnt];
            int[] sigmaj = new int[cnt];
            boolean[] removed = new boolean[cnt];

            double mind = Double.MAX_VALUE;
            int mini = -1;
            int minj = -1;
            // Only cells with j > i are filled. For example, a row 0 of 3, 1, 5 against columns 1,
            // 2, 3 gives sigma[0]=1 and sigmaj[0]=2. The last row has no cells, so its sigma stays
            // Double.MAX_VALUE and it is never picked.
            for (i = 0; i < cnt; i++)
            {
                distMatrix[i] = new double[cnt];
                mind = Double.MAX_VALUE;
                for (j = i + 1; j < cnt; j++)
                {
                    distMatrix[i][j] = dist.getDistance4HAC(subclusters.get(i), subclusters.get(j));
                    if (distMatrix[i][j] < mind)
                    {
                        mind = distMatrix[i][j];
                        mini = i;
                        minj = j;
                    }
                }
                sigmaj[i] = minj;
                sigma[i] = mind;
            }

            for (z = cnt; z > n; z--)
            {
                if (log.isEnabledFor(Level.DEBUG))
                {
                    log.debug("merging the left " + z + " clusters");
                }
                mind = Double.MAX_VALUE;
                // Strict comparison keeps the lowest row on ties, and because minj comes from row
                // mini, i < j holds below.
                for (p = 0; p < cnt; p++)
                {
                    if (sigma[p] < mind)
                    {
                        mind = sigma[p];
                        mini = p;
                        minj = sigmaj[p];
                    }
                }

                i = mini;
                j = minj;
                if (dj != null)
                {
                    // Computed from the two entries before the merge changes entry i.
                    dj[0] = dist.getDistance4HAC(subclusters.get(i), subclusters.get(j));
                }
                // merge j into i
                subclusters.get(i).merge(subclusters.get(j));
                // Entry j is retired: removed makes later loops skip it and its sigma is set to
                // the maximum below, so it can never be chosen again.
                removed[j] = true;
                if (sub4RegularCluster != null)
                {
                    sub4RegularCluster.get(i).addAll(sub4RegularCluster.get(j));
                }

                // Rows above i hold both column i and column j. A row whose nearest was i or j
                // must rescan, because that minimum may have grown or been cleared; otherwise its
                // old minimum still stands and only the new distance to i can beat it.
                for (k = 0; k < i; k++)
                {
                    if (!removed[k])
                    {
                        distMatrix[k][i] = dist.getDistance4HAC(subclusters.get(k), subclusters.get(i));
                        distMatrix[k][j] = Double.MAX_VALUE;

                        if ((sigmaj[k] == i) || (sigmaj[k] == j))
                        {
                            // update sigma for "k"
                            sigma[k] = Double.MAX_VALUE;
                            mind = Double.MAX_VALUE;
                            for (r = k + 1; r < cnt; r++)
                            {
                                if (distMatrix[k][r] < mind)
                                {
                                    mind = distMatrix[k][r];
                                    sigmaj[k] = r;
                                    sigma[k] = distMatrix[k][r];
                                }
                            }

                        }
                        else
                        {
                            // update sigma for "k" only by comparing the distance from
                            // the newly merged cluster to "k". There is no need to
                            // check sigmaj[k] now, because it is original (sigmaj[k] != i,j)
                            if (distMatrix[k][i] < sigma[k])
                            {
                                sigmaj[k] = i;
                                sigma[k] = distMatrix[k][i];
                            }
                        }
                    }
                }

                // update sigma for "i"
                distMatrix[i][j] = Double.MAX_VALUE;
                sigma[i] = Double.MAX_VALUE;
                // Every entry of row i changed with the merge, so each live column after i is
                // recomputed.
                for (m = i + 1; m < cnt; m++)
                {
                    if (!removed[m])
                    {
                        distMatrix[i][m] = dist.getDistance4HAC(subclusters.get(i), subclusters.get(m));
                        if (distMatrix[i][m] < sigma[i])
                        {
                            sigmaj[i] = m;
                            sigma[i] = distMatrix[i][m];
                        }
                    }
                }

                sigma[j] = Double.MAX_VALUE;

                // update sigma for the rows between "i" and "j"
                for (k = i + 1; k < j; k++)
                {
                    if (!removed[k])
                    {
                        // Rows between i and j see column j but not column i, and rows beyond j
                        // see neither, so clearing column j and rescanning rows that pointed at it
                        // is all the repair they need.
                        distMatrix[k][j] = Double.MAX_VALUE;
                        if (sigmaj[k] == j)
                        {
                            // then set "sigma[k]" and "sigmaj[k]" to be the minimum for row "k"
                            sigma[k] = Double.MAX_VALUE;
                            mind = Double.MAX_VALUE;
                            for (r = k + 1; r < cnt; r++)
                            {
                                if (distMatrix[k][r] < mind)
                                {
                                    mind = distMatrix[k][r];
                                    sigmaj[k] = r;
                                    sigma[k] = distMatrix[k][r];
                                }
                            }
                        }
                    }
                }
            }

            // Exactly cnt - n merges ran, so n entries survive, placed here in their original
            // index order.
            result = new ArrayList<CFEntry>(n);
            // ensure result is with size of "n"
            ACUtils.resize(result, n);

            // get the subclusters which have not been removed
            j = 0;
            for (i = 0; i < cnt; i++)
            {
                if (!removed[i])
                {
                    result.set(j++, subclusters.get(i));
                }
            }

            if (sub4RegularCluster != null)
            {
                // Removes from the back so earlier indices do not shift, leaving group i aligned
                // with result entry i.
                for (i = cnt - 1; i >= 0; i--)
                {
                    if (removed[i])
                    {
                        sub4RegularCluster.remove(i);
                    }
                }
            }
        }
        else
        {
            // nothing to merge
            result = subclusters;
        }
        // When cnt is at most n, the caller's own list object is returned unchanged and dj is not
        // written.
        return result;
    }
}

/*
 * Collects CF trees from mapper results, grouped by result key, while adding up case counts and
 * widening each continuous variable's min/max. finish() then turns each key's trees into a bounded
 * number of subcluster entries and a list of outliers that could not be absorbed. init must run
 * before merge, because merge writes the variable indexes into the parsed settings. writeObject
 * and readObject carry only the counts, index arrays, ranges, subclusters and outliers, in the
 * same field order; parameters, settings and trees are not written.
 */
package com.qualara.ac.cluster.twostep.mapreduce;

import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.acbase.ACUtils;
import com.qualara.ac.acbase.Tuple3;
import com.qualara.ac.acmapreduce.MapReduceResult;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.cluster.twostep.base.TwoStepUtils;
import com.qualara.ac.cluster.twostep.model.CFEntry;
import com.qualara.ac.cluster.twostep.model.CFNode;
import com.qualara.ac.cluster.twostep.model.CFTree;
import com.qualara.ac.cluster.twostep.model.clustering.TreeHAC;
import com.qualara.ac.cluster.twostep.model.dist.Distance;
import com.qualara.ac.cluster.twostep.settings.SettingParser;
import com.qualara.ac.cluster.twostep.settings.TwoStepSettings;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.math.random.MCRNGUTwister;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class DCReducerResult implements MapReduceResult, Finishable {
    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }

    private final static Logger                           log       = Logger.getLogger(DCReducerResult.class);

    private transient Parameters                          parameters;
    private transient TwoStepSettings                     settings;
    private transient VarList                             varList;

    /**
     * Maps each mapper result key to every tree merged under that key, in merge order. finish
     * consumes these lists and then empties the map.
     */
    private transient HashMap<String, List<CFTree>>       results   = new HashMap<String, List<CFTree>>();
    // Aggregated over the merged trees and serialized
    private long                                          nCases;
    private long                                          nExcludedCasee;
    private int[]                                         contVarIndex;
    private int[]                                         catVarIndex;
    private double[]                                      contVarMin;
    private double[]                                      contVarMax;

    /**
     * Filled by finish with the leaf entries of the final trees of every key. The outliers list is
     * created only when outlier handling is on, and otherwise stays null unless it is read in.
     */
    private List<CFEntry>                                 subclusters;
    private List<CFEntry>                                 outliers;

    private transient Distance                            distance;
    private transient TreeHAC                             treeAlg;

    // just for output
    private transient int                                 nMerged;

    /**
     * Seeded from the settings, so for the same seed and the same sequence of draws, finish splits
     * trees into the same groups.
     */
    private transient MCRNGUTwister                       randGen;

    public DCReducerResult() {

    }

    @Override
    public void init(Parameters parameters, VarList varList, DataInput sharedData) {
        this.parameters = parameters;
        this.varList = varList;
        // Falls back to the variable list in the shared data. If neither is available, settings
        // stay null and finish returns false without clustering.
        if (this.varList == null && sharedData != null) {
            this.varList = ACSerializationUtils.readObjectDirect(VarList.class, sharedData);
        }
        if (this.varList != null) {
            SettingParser parser = new SettingParser(this.varList, parameters);
            this.settings = parser.parse();
            randGen = new MCRNGUTwister(settings.getRandomSeed());
        }
    }

    @Override
    public int getNMerged() {
        return nMerged;
    }

    @Override
    public void merge(MapReduceResult result) {
        MapperResult r = (MapperResult)result;
        String key = r.getResultKey();
        CFTree tree = r.getTree();
        List<CFTree> c = results.get(key);
        if (c == null) {
            c = new ArrayList<CFTree>();
            results.put(key, c);
        }
        c.add(tree);

        nCases += tree.getNumCases();
        nExcludedCasee += tree.getNumExcludedCases();
        // The first merged tree fixes the variable index arrays and supplies the starting ranges.
        // Later trees are read with the same continuous-variable count.
        if (contVarIndex == null) {
            contVarIndex = tree.getContVarIndex();
            settings.setContVarIndex(contVarIndex);
            contVarMin = tree.getContVarMin();
            contVarMax = tree.getContVarMax();
        }
        if (catVarIndex == null) {
            catVarIndex = tree.getCatVarIndex();
            settings.setCatVarIndex(catVarIndex);
        }
        // Widens each range per variable. For example, a stored max of 5.0 and a tree max of 7.5
        // leaves 7.5.
        for (int i = 0; i < contVarIndex.length; i++) {
            if (tree.getContVarMax()[i] > contVarMax[i]) {
                contVarMax[i] = tree.getContVarMax()[i];
            }
            if (tree.getContVarMin()[i] < contVarMin[i]) {
                contVarMin[i] = tree.getContVarMin()[i];
            }
        }
        nMerged++;
    }

    @SuppressWarnings("unchecked")
    public Object readObject(DataInput dataInput) throws IOException {
        this.nCases = dataInput.readLong();
        this.nExcludedCasee = dataInput.readLong();
        this.contVarIndex = ACSerializationUtils.readIntArray(dataInput);
        this.catVarIndex = ACSerializationUtils.readIntArray(dataInput);
        this.contVarMin = ACSerializationUtils.readDoubleArray(dataInput);
        this.contVarMax = ACSerializationUtils.readDoubleArray(dataInput);
        this.subclusters = ACSerializationUtils.readObjectArrayList(CFEntry.class, dataInput);
        this.outliers = ACSerializationUtils.readObjectArrayList(CFEntry.class, dataInput);

        return this;
    }

    public void writeObject(DataOutput dataOutput) throws IOException {
        dataOutput.writeLong(this.nCases);
        dataOutput.writeLong(this.nExcludedCasee);
        ACSerializationUtils.writeIntArray(this.contVarIndex, dataOutput);
        ACSerializationUtils.writeIntArray(this.catVarIndex, dataOutput);
        ACSerializationUtils.writeDoubleArray(this.contVarMin, dataOutput);
        ACSerializationUtils.writeDoubleArray(this.contVarMax, dataOutput);
        ACSerializationUtils.writeObjectList(CFEntry.class, this.subclusters, dataOutput);
        ACSerializationUtils.writeObjectList(CFEntry.class, this.outliers, dataOutput);

    }

    @Override
    public boolean finish() {
        if (settings == null) {
            return false;
        }
        int numOfSubClusters = getNumOfSubClusters();
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("The max number of sub-clusters of this reducer for each key=" + numOfSubClusters);
        }
        subclusters = new ArrayList<CFEntry>(numOfSubClusters);
        if (settings.isOutlierHandling()) {
            outliers = new ArrayList<CFEntry>(results.size());
        }
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("The number of keys of this reducer=" + results.size());
        }
        Set<Map.Entry<String, List<CFTree>>> set = results.entrySet();
        Iterator<Map.Entry<String, List<CFTree>>> iter = set.iterator();
        int pos = 0;
        while (iter.hasNext()) {
            // Largest threshold among this key's trees; it is the tightness limit that decides
            // whether an outlier may be absorbed.
            double maxThreshold = -Double.MAX_VALUE;
            Map.Entry<String, List<CFTree>> entry = iter.next();
            List<CFTree> trees = entry.getValue();
            // init trees
            for (CFTree tree : trees) {
                // The tree is initialised before its distance is read. The distance and TreeHAC
                // come from the first tree seen and are reused for every later key.
                initTree(tree);
                if (distance == null) {
                    distance = tree.getDistance();
                    treeAlg = new TreeHAC(distance);
                }
                if (tree.getThreshold() > maxThreshold) {
                    maxThreshold = tree.getThreshold();
                }
            }

            if (settings.isOutlierHandling()) {
                if (log.isEnabledFor(Level.DEBUG)) {
                    log.debug("The max threshold=" + maxThreshold);
                }
                // Each outlier is tried against all trees of the key, including its own. Absorbed
                // outliers are removed through the iterator, so only the rest are appended to
                // outliers.
                for (CFTree tree : trees) {
                    List<CFEntry> treeOutliers = tree.getOutliers();
                    Iterator<CFEntry> iterOutliers = treeOutliers.iterator();
                    while (iterOutliers.hasNext()) {
                        if (absorbEntry(trees, iterOutliers.next(), maxThreshold)) {
                            iterOutliers.remove();
                        }
                    }
                    outliers.addAll(treeOutliers);
                }
            }

            long c1 = 0;
            for (CFTree tree : trees) {
                c1 += tree.getNumLeafEntries();
            }

            // While the total leaf entries exceed the CF-HAC limit, trees are spread at random
            // over c2 groups and each group is clustered down to c3 trees. For example, with
            // c1=2500, a limit of 1000 and minSubClusters 100: c2=3 and c3=floor(max(333.3,
            // 100))=333. The loop repeats until the total fits.
            while (c1 > settings.getMaxDataPointsCFHAC()) {
                long c2 = (long)Math.ceil(1d * c1 / settings.getMaxDataPointsCFHAC());
                long c3 = (long)Math.floor(Math.max(1d * settings.getMaxDataPointsCFHAC() / c2, 1d * settings
                        .getMinSubClusters()));
                double span = 1d / c2;
                List<List<CFTree>> subTrees = new ArrayList<List<CFTree>>((int)c2);
                // Groups that no tree picks stay null and are skipped when clustering.
                ACUtils.resize(subTrees, (int)c2);
                for (int i = 0; i < trees.size(); i++) {
                    double d = randGen.nextDouble();
                    // With span 1/c2, a draw of 0.5 and c2=3 gives index 1.
                    int index = (int)(d / (span));
                    List<CFTree> subTree = subTrees.get(index);
                    if (subTree == null) {
                        subTree = new ArrayList<CFTree>();
                        subTrees.set(index, subTree);
                    }
                    subTree.add(trees.get(i));
                }
                trees.clear();
                c1 = 0;
                for (List<CFTree> subTree : subTrees) {
                    if (subTree != null) {
                        List<CFTree> leftTrees = treeAlg.cluster(subTree, (int)c3);
                        trees.addAll(leftTrees);
                        for (CFTree t : leftTrees) {
                            // Leaf traversal is prepared again on each clustered tree before its
                            // leaf entries are counted, as initTree does for the input trees.
                            t.prepareLeafTraversal();
                            c1 += t.getNumLeafEntries();
                        }
                    }

                }
            }
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("The number of sub-clusters of " + (pos++) + " key=" + c1);
            }
            // The final clustering of this key's trees targets the per-key cap from
            // getNumOfSubClusters.
            List<CFTree> finalTrees = treeAlg.cluster(trees, numOfSubClusters);
            for (CFTree finalTree : finalTrees) {
                subclusters.addAll(finalTree.getLeafEntries(true));// true-
                                                                   // need to
                                                                   // copy here
            }
        }
        if (log.isDebugEnabled()) {
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("The final number of sub-clusters of this reducer=" + subclusters.size());
            }
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("The final number of outliers of this reducer=" + (outliers != null ? outliers.size() : 0));
            }
        }
        // Drops the trees once their entries are extracted; a second call would produce no
        // subclusters.
        results.clear();
        return true;
    }

    /**
     * Gives a tree this reducer's settings and variable list, then builds its category count index
     * and distance and prepares leaf traversal. finish relies on these for getDistance and the
     * leaf entry counts.
     */
    private void initTree(CFTree tree) {
        tree.setSettings(this.settings);
        tree.setVarList(this.varList);
        tree.createCatVarCntIndex();
        tree.createDistance();
        tree.prepareLeafTraversal();
    }

    /**
     * Finds the entry closest to k across all trees, using item as the out-parameter of
     * getClosestEntryDistance. It merges k into that entry only when their tightness is within
     * maxThreshold, then updates the path from the leaf. It returns true only on a merge.
     */
    private boolean absorbEntry(List<CFTree> trees, CFEntry k, double maxThreshold) {
        boolean result = false;
        double d = Double.MAX_VALUE;
        CFEntry selected = null;
        CFNode leaf = null;
        Tuple3<CFNode, CFEntry, Double> item = new Tuple3<CFNode, CFEntry, Double>(null, null, null);
        for (CFTree tree : trees) {
            tree.getClosestEntryDistance(k, item);
            // The strict comparison keeps the earlier tree's entry on ties.
            if (item.third < d) {
                d = item.third;
                selected = item.second;
                leaf = item.first;
            }
        }
        if (selected != null && distance.getTightness(selected, k) <= maxThreshold) {
            selected.merge(k);
            CFTree.updatePath(leaf, k);
            result = true;
        }
        return result;
    }

    /**
     * Per-key subcluster cap. It is derived from the block count, the max leaf entries and the HAC
     * limits, and is further capped when parameterNum is positive. For example, with blocks=10,
     * s=1000, CF-HAC limit 2000, matrix limit 5000 and minSubClusters 100: q=ceil(min(5, 50))=5
     * and middle=floor(5000/5)=1000. With parameterNum=10: middle2=1 and maxOfFinailizer=500000,
     * so numOfReducers=5, res=min(1000, 100000)=1000. The result is never below 1.
     */
    private int getNumOfSubClusters() {
        // The total block count comes from the parameters as a string; a non-numeric value makes
        // parseLong throw.
        long totalBlocks = Long.parseLong(TwoStepUtils.getTotalBlocks(parameters));
        long s = settings.getMaxLeafEntries();
        long q = (long)Math.ceil(Math.min(1d * totalBlocks * s / settings.getMaxDataPointsCFHAC(),
            1d * settings.getMaxDataPointsMatrixHAC() / settings.getMinSubClusters()));
        int middle = (int)Math.floor(1d * Math.min(totalBlocks * s, settings.getMaxDataPointsMatrixHAC()) / q);

        int parasize = settings.getParameterNum();
        int numOfReducers = (int)q;
        int res = middle;
        if (parasize > 0) {
            int middle2 = (int)Math.ceil(Double.valueOf(totalBlocks)
                    / Math.floor(Double.valueOf(50000.0) / Double.valueOf(parasize)));
            int maxOfFinailizer = (int)Math.ceil(Double.valueOf(5E06)
                    / Double.valueOf(parasize));
            middle2 = Math.min(middle2, maxOfFinailizer);
            numOfReducers = (int)Math.max(q, middle2);
            res = maxOfFinailizer;
            if (numOfReducers > 0) {
                res = (int)Math.ceil(Double.valueOf(res) / Double.valueOf(numOfReducers));
            }
            res = Math.min(middle, res);
        }
        if (res < 1) {
            res = 1;
        }
        return res;
    }

    public long getNumCases() {
        return nCases;
    }

    public long getNumExcludedCasee() {
        return nExcludedCasee;
    }

    public int[] getContVarIndex() {
        return contVarIndex;
    }

    public double[] getContVarMin() {
        return contVarMin;
    }

    public double[] getContVarMax() {
        return contVarMax;
    }

    public int[] getCatVarIndex() {
        return catVarIndex;
    }

    public List<CFEntry> getSubClusters() {
        return subclusters;
    }

    public List<CFEntry> getOutliers() {
        return outliers;
    }

    public VarList getVarList() {
        return varList;
    }

    @Override
    public String toString() {
        return "DCReducerResult [catVarIndex=" + Arrays.toString(catVarIndex) + ", contVarIndex="
                + Arrays.toString(contVarIndex) + ", contVarMax=" + Arrays.toString(contVarMax) + ", contVarMin="
                + Arrays.toString(contVarMin) + ", nCases=" + nCases + ", outliers=" + outliers + ", subclusters="
                + subclusters + "]";
    }

}

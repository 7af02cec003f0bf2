/*
 * Collects the clustering-feature trees that mapper results send in, grouped by their result key,
 * and then runs a per-key feature-selection search in finish(). For each key, finish() pools the
 * leaf sub-clusters of all that key's trees and clusters them on the currently selected features.
 * It scores the result with an AIC or BIC index, then drops and re-adds features while the summed
 * criterion does not rise. init must run before merge, because merge writes the variable index
 * arrays into the parsed settings. The chosen drop flags are gathered into feaDro. feaDro is
 * serialized with the index arrays and the case count; the transient grouping state is not.
 */
package com.qualara.ac.cluster.twostep.mapreduce;

import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.acmapreduce.MapReduceResult;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.cluster.twostep.model.CFEntry;
import com.qualara.ac.cluster.twostep.model.CFTree;
import com.qualara.ac.cluster.twostep.model.clustering.AutoClustering;
import com.qualara.ac.cluster.twostep.model.criterion.AICIndex;
import com.qualara.ac.cluster.twostep.model.criterion.BICIndex;
import com.qualara.ac.cluster.twostep.model.criterion.ModelCriterionIndex;
import com.qualara.ac.cluster.twostep.model.evaluation.AcrossFeatureImportance;
import com.qualara.ac.cluster.twostep.settings.Criterion;
import com.qualara.ac.cluster.twostep.settings.SettingParser;
import com.qualara.ac.cluster.twostep.settings.TwoStepSettings;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.math.statistics.CCBitSet;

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

/**
 * Bit positions in every flag set follow one layout: 0..numCont-1 are continuous features,
 * numCont..total-1 are categorical. A set bit marks a feature as dropped. A position is turned
 * into a varList index through the cont/cat index arrays.
 */
public class FSReducerResult implements MapReduceResult, Finishable {
    public String copyright() {
        return "Copyright Sample Vendor 2011";
    }

    private final static Logger log = Logger
            .getLogger(FSReducerResult.class);

    /**
     * Parsed in init and used by merge, finish and the helpers, so init must be called first.
     */
    private transient TwoStepSettings settings;
    private transient VarList varList;
    /**
     * Key to every tree merged under it, in merge order; finish reads the pooled leaves of each
     * list.
     */
    private transient HashMap<String, List<CFTree>> results = new HashMap<String, List<CFTree>>();
    /**
     * Per-key drop flags. merge creates them and finish replaces each processed key's entry with
     * its final selection.
     */
    private transient HashMap<String, CCBitSet> featureDroped = new HashMap<String, CCBitSet>();
    /**
     * Only filled at the end of a successful finish, or by readObject; it is written by
     * writeObject.
     */
    private List<CCBitSet> feaDro = new ArrayList<CCBitSet>();
    private transient int nMerged;
    /**
     * Taken from the first merged tree only; later trees are expected to share the same layout.
     */
    private int[] contVarIndex = null;
    private int[] catVarIndex = null;
    /**
     * Sum of getNumCases over every merged tree, kept across serialization.
     */
    private long nCases = 0;

    @Override
    public void init(Parameters parameters, VarList varList, DataInput sharedData) {
        this.varList = varList;

        // Falls back to reading the variable list from the shared stream only when none was passed
        // in.
        if (this.varList == null && sharedData != null) {
            this.varList = ACSerializationUtils.readObjectDirect(
                    VarList.class, sharedData);
        }
        SettingParser parser = new SettingParser(this.varList, parameters);
        settings = parser.parse();

    }

    @Override
    public int getNMerged() {
        return nMerged;
    }

    @Override
    public void merge(MapReduceResult result) {
        // The cast fails for any result that is not a MapperResult.
        MapperResult r = (MapperResult) result;
        String key = r.getResultKey();
        CFTree tree = r.getTree();

        // Counted before grouping, so cases from all keys add up into one total.
        nCases += tree.getNumCases();
        // Creates the key's list on first sight, so later trees with the same key are appended to
        // it.
        List<CFTree> c = results.get(key);
        if (c == null) {
            c = new ArrayList<CFTree>();
            results.put(key, c);
        }
        c.add(tree);

        if (c.size() > 0) {
            // The bit count is the number of continuous plus categorical features in the tree. An
            // existing flag set for the key is kept as it is.
            int perNum = tree.getContVarIndex().length
                    + tree.getCatVarIndex().length;
            CCBitSet fD = featureDroped.get(key);
            if (fD == null) {
                fD = new CCBitSet(perNum);
                featureDroped.put(key, fD);
            }
        }

        // Copies the first tree's index arrays into settings, so later settings lookups by
        // position resolve to the same variables.
        if (contVarIndex == null) {
            contVarIndex = tree.getContVarIndex();
            settings.setContVarIndex(contVarIndex);
        }
        if (catVarIndex == null) {
            catVarIndex = tree.getCatVarIndex();
            settings.setCatVarIndex(catVarIndex);
        }

        nMerged++;
    }

    /**
     * Reads fields in exactly the order writeObject emits them: two int arrays, a count, that many
     * bit sets, then the case count. feaDro is appended to, not cleared first.
     */
    public Object readObject(DataInput dataInput) throws IOException {
        contVarIndex = ACSerializationUtils.readIntArray(dataInput);
        catVarIndex = ACSerializationUtils.readIntArray(dataInput);

        int feaDroSize = dataInput.readInt();
        for (int i = 0; i < feaDroSize; i++) {
            feaDro.add(ACSerializationUtils.readCCBitSet(dataInput));
        }
        nCases = dataInput.readLong();
        return this;
    }

    /**
     * Writes only the non-transient fields, so a deserialized instance has no trees or settings
     * and cannot run finish.
     */
    public void writeObject(DataOutput dataOutput) throws IOException {
        ACSerializationUtils.writeIntArray(contVarIndex, dataOutput);
        ACSerializationUtils.writeIntArray(catVarIndex, dataOutput);

        dataOutput.writeInt(feaDro.size());
        for (int i = 0; i < feaDro.size(); i++) {
            ACSerializationUtils.writeCCBitSet(feaDro.get(i), dataOutput);
        }
        dataOutput.writeLong(nCases);
    }

    @Override
    public boolean finish() {
        // Returning false tells the caller nothing was merged; nothing is computed and feaDro
        // stays empty.
        if (nMerged == 0) {
            // oh, we don't have any input!
            return false;
        }

        int numCat = catVarIndex.length;
        int numCont = contVarIndex.length;
        // If the discard count covers every feature, selection is skipped and true is returned
        // with feaDro left empty.
        int alpha = settings.getDiscardFeatureNumber();
        if (alpha >= (numCat + numCont)) {
            return true;
        }
        double criterion = 0;

        /*
         * Get sub-clusters
         */
        int numberOfClusters = 0;

        Set<Map.Entry<String, List<CFTree>>> set = results.entrySet();
        Iterator<Map.Entry<String, List<CFTree>>> iter = set.iterator();

        // One clustering helper and one criterion index are shared across keys; setSelectedList is
        // called before each use to switch the active feature subset.
        AutoClustering autoClu = new AutoClustering(varList, settings);
        ModelCriterionIndex ci;
        if (settings.getCriterion() == Criterion.BIC) {
            ci = new BICIndex(varList, settings);
        } else {
            ci = new AICIndex(varList, settings);
        }

        while (iter.hasNext()) {
            Map.Entry<String, List<CFTree>> entry = iter.next();
            /*
             * one loop represents exploring feature selection in one
             * clustering group
             */
            List<CFTree> trees = entry.getValue();
            String thisKey = entry.getKey();
            List<CFEntry> subClusters = null;
            // The first tree's leaf list becomes the pool itself, and later trees' leaves are
            // appended to it.
            for (CFTree tree : trees) {
                List<CFEntry> subs = tree.getLeafEntries(true);
                if (subClusters == null) {
                    subClusters = subs;
                } else {
                    subClusters.addAll(subs);
                }
            }

            // Starts from the flags created in merge. finalFlags is replaced after step 5, so this
            // clone is only an initial value.
            CCBitSet flags = featureDroped.get(thisKey);
            CCBitSet finalFlags = flags.clone();
            int cluNumMin = 0;
            int cluNumMax = 0;
            boolean isAutoCluster = settings.isAutoCluster();
            // Auto mode searches between the min and max cluster counts, while fixed mode passes
            // the fixed count as the only target.
            if (isAutoCluster) {
                cluNumMax = (int) settings.getMaxClusterNum();
                cluNumMin = (int) settings.getMinClusterNum();
            } else {
                cluNumMax = (int) settings.getFixedClusterNum();
            }

            double criS1 = 0;
            /*
             * no free feature
             */
            if (flags.size() == flags.inRangeS(0, flags.size())) {
                break;
            }

            CCBitSet cont = null;
            CCBitSet cat = null;
            // Splits the flags by the cont/cat layout. With, for example, 3 continuous and 2
            // categorical features, bits 0..2 go to cont and bits 3..4 go to cat; with only one
            // kind, the whole set is passed.
            if (numCont == 0) {
                cat = flags;
            } else if (numCat == 0) {
                cont = flags;
            } else {
                cont = flags.getSubset(0, numCont - 1);
                cat = flags.getSubset(numCont, flags.size() - 1);
            }
            autoClu.setSelectedList(cont, cat);
            ci.setSelectedList(cont, cat);
            double[] gnn = new double[1];

            // Clusters are cloned before every clustering call so that the pooled sub-clusters are
            // reused unchanged in each trial.
            List<CFEntry> tmpSubClus = new ArrayList<CFEntry>(
                    subClusters.size());
            for (CFEntry clu : subClusters) {
                tmpSubClus.add(clu.clone());
            }

            List<CFEntry> fClus = null;
            List<CFEntry> autoClusters = null;
            if (isAutoCluster) {
                autoClusters = new ArrayList<CFEntry>(cluNumMax);
                fClus = autoClu.cluster(tmpSubClus, cluNumMin, cluNumMax, gnn,
                        null, autoClusters);
            } else {
                fClus = autoClu.cluster(tmpSubClus, cluNumMax, gnn, null);
            }
            // For example, if auto clustering returns 1 cluster, numberOfClusters becomes 2. Every
            // later trial uses this fixed count, so their criterion values are compared on the
            // same cluster number.
            numberOfClusters = fClus.size(); // next clustering, use the same
            // number of clusters, fixed cluster number
            if (numberOfClusters < 2) {
                numberOfClusters = 2;
            }
            // I(S0): the criterion on the starting feature set. It becomes the first minimum that
            // steps 5 and 6 must not exceed.
            criS1 = ci.getCriterionIndex(fClus);

            List<Double> diffMax = new ArrayList<Double>();
            // Importance is computed only for unflagged positions, and flagged positions stay 0.
            // diffMax receives the helper's largest difference and is not read afterwards.
            double[] feaImp_1st = computeImportance(fClus, flags, diffMax);
            double[] feaImp = feaImp_1st.clone();
            // Flags every feature whose importance is not positive, which includes the zeros left
            // for already-flagged positions.
            CCBitSet flags_rem = getNegImportance(feaImp);
            // Snapshot of the starting flags, used as the reference when listing which features
            // are currently removed.
            CCBitSet flags_1st = flags.clone();
            criterion = criS1 + 0;
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("Start: I(S0)=I_min=" + criterion);
            }

            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("Step 2 Fea Imp:" + Arrays.toString(feaImp_1st));
            }

            double IC0_r = 0;
            List<Integer> vecG = new ArrayList<Integer>();
            int flagSize = flags.size();
            // Minimum total criterion so far; a candidate set is accepted only if criS1 plus the
            // removed features' criterion does not exceed it.
            double IC_min = criterion;
            cont = null;
            cat = null;
            if (numCont == 0) {
                cat = flags_rem;
            } else if (numCat == 0) {
                cont = flags_rem;
            } else {
                cont = flags_rem.getSubset(0, numCont - 1);
                cat = flags_rem.getSubset(numCont, flagSize - 1);
            }
            autoClu.setSelectedList(cont, cat);
            ci.setSelectedList(cont, cat);
            // Re-clusters on the set left after dropping non-positive features, at the fixed
            // cluster count.
            tmpSubClus.clear();
            for (CFEntry clu : subClusters) {
                tmpSubClus.add(clu.clone());
            }
            fClus = autoClu.cluster(tmpSubClus, numberOfClusters, gnn, null);
            criS1 = ci.getCriterionIndex(fClus);
            // first elem is the list of unimportance feature index, numCont
            // offset need to be applied on cont index
            List<String> mostUnImpName = new ArrayList<String>();
            // Positions whose flag differs between the start and the current set; their names are
            // appended to mostUnImpName, which is never cleared.
            List<Integer> mostUnImpFeaInd = getAllRemoved(flags_1st, flags_rem,
                    numCont, mostUnImpName);
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("Step 3 Removed:" + mostUnImpName.toString());
            }
            // Adds each removed feature's own criterion term, mapping the position to its varList
            // index through the settings arrays.
            for (int ind : mostUnImpFeaInd) {
                IC0_r += ci.getCriterionIndexFeatureK(fClus,
                        ind < numCont ? settings.getContVarIndex()[ind]
                                : settings.getCatVarIndex()[ind - numCont]);
            }
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("Step 4 I(S1):" + criS1 + "|I(AllRemoved):" + IC0_r);
            }
            // Loop of step 5
            CCBitSet flags_tem = flags_rem.clone();
            // Step 5 restores removed features one at a time, most important first, until the
            // current set plus the removed features' terms is no worse than the starting minimum.
            while (criS1 + IC0_r > IC_min) {
                // Clears one flag in flags_tem and shortens mostUnImpFeaInd, so each pass
                // re-clusters with one more feature.
                getImpOfRemoved(flags_tem, mostUnImpFeaInd, feaImp);
                // make a new clustering result on new selected vars: S1+unImp
                // in one loop
                cont = null;
                cat = null;
                if (numCont == 0) {
                    cat = flags_tem;
                } else if (numCat == 0) {
                    cont = flags_tem;
                } else {
                    cont = flags_tem.getSubset(0, numCont - 1);
                    cat = flags_tem.getSubset(numCont, flagSize - 1);
                }
                autoClu.setSelectedList(cont, cat);
                ci.setSelectedList(cont, cat);
                tmpSubClus.clear();
                for (CFEntry clu : subClusters) {
                    tmpSubClus.add(clu.clone());
                }
                // Both criS1 and IC0_r are recomputed on the new clustering before the loop
                // condition is checked again.
                fClus = autoClu.cluster(tmpSubClus, numberOfClusters, gnn, null);
                criS1 = ci.getCriterionIndex(fClus);
                IC0_r = 0;
                for (int ind : mostUnImpFeaInd) {
                    IC0_r += ci
                            .getCriterionIndexFeatureK(
                                    fClus,
                                    ind < numCont ? settings.getContVarIndex()[ind]
                                            : settings.getCatVarIndex()[ind
                                                    - numCont]);
                }
                if (log.isEnabledFor(Level.DEBUG)) {
                    log.debug("  --I(S1)+I(AllRemove)=" + (criS1 + IC0_r)
                            + " |I_min=" + IC_min);
                }
            }
            // The step 5 result becomes the key's selection, and its total becomes the new minimum
            // for step 6.
            finalFlags = flags_tem.clone();
            IC_min = criS1 + IC0_r;
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("Step 5 finished. new I_min=" + IC_min);
            }
            // Start step 6
            feaImp = feaImp_1st.clone();
            CCBitSet flager_tem = finalFlags.clone();
            flags_rem = finalFlags.clone();
            // outterLoop
            while (flags_rem.inRangeS(0, flagSize) != flagSize) {
                // Picks the unmarked position with the lowest importance; ties keep the lowest
                // position.
                int feaK = getMostUmimpFeature(feaImp, flags_rem);
                if (log.isEnabledFor(Level.DEBUG)) {
                    log.debug("Step 6 --outterLoop:most UnImportant Feature:"
                            + varList
                                    .getVar(
                                            feaK < settings.getNumConts() ? settings
                                                    .getContVarIndex()[feaK]
                                                    : settings.getCatVarIndex()[feaK
                                                            - settings
                                                                    .getNumConts()])
                                    .getName());
                }
                // Marked in flags_rem whether or not the trial succeeds, so a feature that is
                // rejected is not retried.
                flags_rem.set(feaK);
                flager_tem.set(feaK);
                // Dropping this feature would leave no feature selected, so the search stops
                // without evaluating that case.
                if (flager_tem.inRangeS(0, flagSize) == flagSize) {
                    break;
                }

                vecG.clear();
                vecG.add(feaK); // for MapReduce purpose, always vecG.size()=1
                cont = null;
                cat = null;
                if (numCont == 0) {
                    cat = flager_tem;
                } else if (numCat == 0) {
                    cont = flager_tem;
                } else {
                    cont = flager_tem.getSubset(0, numCont - 1);
                    cat = flager_tem.getSubset(numCont, flagSize - 1);
                }
                autoClu.setSelectedList(cont, cat);
                ci.setSelectedList(cont, cat);
                tmpSubClus.clear();
                for (CFEntry clu : subClusters) {
                    tmpSubClus.add(clu.clone());
                }
                fClus = autoClu.cluster(tmpSubClus, numberOfClusters, gnn, null);
                criS1 = ci.getCriterionIndex(fClus);
                mostUnImpFeaInd = getAllRemoved(flags_1st, flager_tem, numCont,
                        mostUnImpName);
                IC0_r = 0;
                for (int ind : mostUnImpFeaInd) {
                    IC0_r += ci
                            .getCriterionIndexFeatureK(
                                    fClus,
                                    ind < numCont ? settings.getContVarIndex()[ind]
                                            : settings.getCatVarIndex()[ind
                                                    - numCont]);
                }
                if (log.isEnabledFor(Level.DEBUG)) {
                    log.debug("  --outterLoop:I(S1)+I(AllRemove)="
                            + (criS1 + IC0_r) + " |I_min=" + IC_min);
                }
                // The drop is kept only if the total does not rise. It is then recorded in
                // finalFlags and the minimum is lowered to the new total.
                if (criS1 + IC0_r <= IC_min) {
                    for (int fk : vecG) {
                        if (log.isEnabledFor(Level.DEBUG)) {
                            log.debug("    --Remove "
                                    + varList
                                            .getVar(
                                                    fk < settings.getNumConts() ? settings
                                                            .getContVarIndex()[fk]
                                                            : settings.getCatVarIndex()[fk
                                                                    - settings
                                                                            .getNumConts()])
                                            .getName());
                        }
                        // update the global remove feature vec, it is
                        // "finalPruningSet" for one key
                        finalFlags.set(fk);
                        flags_rem.set(fk);
                        // update IC min
                        IC_min = criS1 + IC0_r;
                    }
                } else {
                    // Rejected: the trial flag is cleared, so the next candidate is tested against
                    // the last accepted set.
                    for (int fk : vecG) {
                        flager_tem.set(fk, false);
                        // no store to remove vector
                    }
                }
            }
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("Final Removed:"
                        + XOR(flags_1st, finalFlags, numCont).toString());
            }
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug(" ");
            }
            // Overwrites the merge-time flags with this key's final selection.
            featureDroped.put(thisKey, finalFlags);
        }
        // Collects every key's flags into feaDro in the hash map's iteration order.
        Set<Map.Entry<String, CCBitSet>> setF = featureDroped.entrySet();
        Iterator<Map.Entry<String, CCBitSet>> iterF = setF.iterator();
        while (iterF.hasNext()) {
            feaDro.add(iterF.next().getValue());
        }
        return true;
    }

    /**
     * Returns the lowest-importance position whose flag is clear. For example, feaImp {0.5, 0.2,
     * 0.9} with bit 1 set compares positions 0 and 2 and returns 0. If every flag is set, it
     * returns -1.
     */
    private int getMostUmimpFeature(double[] feaImp, CCBitSet flags) {
        int res = -1;
        double lowestValue = Double.MAX_VALUE;
        for (int i = 0; i < feaImp.length; i++) {
            if (!flags.get(i) && feaImp[i] < lowestValue) {
                lowestValue = feaImp[i];
                res = i;
            }
        }
        return res;
    }

    /**
     * Returns every position where the two sets differ (either direction), or null when their
     * sizes differ. Each differing feature's name is appended to the caller's list.
     */
    private List<Integer> getAllRemoved(CCBitSet ori, CCBitSet now,
            int numCont, List<String> mostUnImpName) {
        if (ori.size() == now.size()) {
            int len = ori.size();
            List<Integer> removed = new ArrayList<Integer>();
            for (int i = 0; i < len; i++) {
                if (ori.get(i) && !now.get(i) || !ori.get(i) && now.get(i)) {
                    removed.add(i);
                    mostUnImpName
                            .add(varList
                                    .getVar(
                                            i < numCont ? settings
                                                    .getContVarIndex()[i]
                                                    : settings.getCatVarIndex()[i
                                                            - numCont])
                                    .getName());
                }
            }
            return removed;
        }
        return null;
    }

    // debug purpose, get all removed feature names
    private List<String> XOR(CCBitSet ori, CCBitSet now, int numCont) {
        // Returns the names of differing positions for the debug log; it returns null when either
        // set is null or empty, or when the sizes differ.
        if (ori != null && now != null && ori.size() == now.size()
                && ori.size() > 0) {
            List<String> res = new ArrayList<String>();
            for (int i = 0; i < ori.size(); i++) {
                if (ori.get(i) != now.get(i)) {
                    res.add(varList
                            .getVar(
                                    i < numCont ? settings.getContVarIndex()[i]
                                            : settings.getCatVarIndex()[i
                                                    - numCont]).getName());
                }
            }
            return res;
        }
        return null;
    }

    /**
     * The array is sized from settings while the loop runs over the flag count, so both must
     * describe the same feature total. Entries for flagged positions remain 0.
     */
    private double[] computeImportance(List<CFEntry> fClus, CCBitSet flags,
            List<Double> diffMax) {
        double[] feaImp = new double[settings.getNumConts()
                + settings.getNumCats()];
        AcrossFeatureImportance fI = new AcrossFeatureImportance(varList,
                settings, fClus);
        diffMax.add(fI.getDiffMax());
        for (int i = 0; i < flags.size(); i++) {
            if (!flags.get(i)) {
                if (i < settings.getNumConts()) {
                    // continuous variable
                    feaImp[i] = fI.getFeatureImportance(contVarIndex[i], false);
                } else {
                    // categorical
                    feaImp[i] = fI.getFeatureImportance(
                            catVarIndex[i - settings.getNumConts()], false);
                }
            }
        }
        return feaImp;
    }

    /**
     * Sets a bit for every importance that is not strictly positive. For example, {0.3, 0.0, -0.1,
     * NaN} sets bits 1, 2 and 3, since NaN > 0 is false.
     */
    private CCBitSet getNegImportance(double[] imp) {
        if (imp != null && imp.length > 0) {
            CCBitSet res = new CCBitSet(imp.length);
            for (int i = 0; i < imp.length; i++) {
                if (!(imp[i] > 0)) {
                    res.set(i);
                }
            }
            return res;
        }
        return null;
    }

    /**
     * Expects unImp to be non-empty. It picks the entry with the highest importance, using the
     * first one on ties, clears that flag in flg and removes that entry from unImp.
     */
    private void getImpOfRemoved(CCBitSet flg, List<Integer> unImp,
            double[] imp) {
        int mostImp = -1, unImpInd = -1;
        double bigImpValue = -Double.MAX_VALUE;
        for (int i = 0; i < unImp.size(); i++) {
            int one = (int) unImp.get(i);
            if (imp[one] > bigImpValue) {
                bigImpValue = imp[one];
                mostImp = one;
                unImpInd = i;
            }
        }

        // remove one feature in mostImp than others from unimp, means add one
        // feature
        flg.set(mostImp, false);
        unImp.remove(unImpInd);

        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("Step 5 --Add feature:"
                    + varList
                            .getVar(
                                    mostImp < settings.getNumConts() ? settings
                                            .getContVarIndex()[mostImp]
                                            : settings.getCatVarIndex()[mostImp
                                                    - settings.getNumConts()])
                            .getName());
        }
    }

    /**
     * Final per-key drop flags, which are empty until finish succeeds or readObject fills them.
     */
    public List<CCBitSet> getFeaDro() {
        return feaDro;
    }

    public int[] getContVarIndex() {
        return contVarIndex;
    }

    public int[] getCatVarIndex() {
        return catVarIndex;
    }

    /**
     * Total cases over all merged trees, or the value read by readObject.
     */
    public long getnCases() {
        return nCases;
    }
}

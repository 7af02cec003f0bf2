package com.qualara.ac.cluster.twostep.model;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.acbase.ACUtils;
import com.qualara.ac.acbase.DDPair;
import com.qualara.ac.acbase.Tuple2;
import com.qualara.ac.acbase.Tuple3;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.RecordUpdatable;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.stats.ContinuousStats;
import com.qualara.ac.cluster.twostep.model.cache.DiskCache;
import com.qualara.ac.cluster.twostep.model.cache.EntryCache;
import com.qualara.ac.cluster.twostep.model.dist.Distance;
import com.qualara.ac.cluster.twostep.settings.TwoStepSettings;
import com.qualara.math.MissingValue;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * CF Tree
 * 
 */
public class CFTree implements RecordUpdatable, ACSerializable {

	public String copyright() {
		return "Copyright Example Vendor 2011"; //$NON-NLS-1$
	}

	/** The logger printed. */
	private static final Logger log = Logger.getLogger(CFTree.class);

	/** The settings of TwoStep. */
	private TwoStepSettings settings;

	/** The VarList. */
	private VarList varList;

	/** The number of nodes. */
	private int nNodes;

	/** The maximum nodes of leaf node. */
	private int maxBranchOfLeaf;

	/** The maximum nodes of non-leaf node. */
	private int maxBranchOfNonLeaf;

	/** The number of cases of TwoStep. */
	private long nCases;

	/** The number of excluded cases of TwoStep. */
	private long nExcludedCases;

	/** The threshold of distance or tolerance. */
	private double threshold;

	/** The maximum number of nodes. */
	private int maxNodes;

	/** The root node. */
	private CFNode root;

	/** The value holder used for a new entry. */
	private CFEntry entry;

	/** The index of continuous variables. */
	private int[] contVarIndex;

	/** The index of categorical variables. */
	private int[] catVarIndex;

	/** The used counts of categorical variables. */
	private int[] catVarCntIndex;

	/** The min value of continuous variables. */
	private double[] contVarMin;

	/** The max value of continuous variables. */
	private double[] contVarMax;

	/** The index of standardize variables. */
	private int[] standardizeVarIndex;

	/** The single pass stats array of continuous variables. */
	private ContinuousStats[] contStats;

	/** The distance used for clustering. */
	private Distance distance;

	/**
	 * The previous node used for leaf traversal.
	 */
	private CFNode prevNode;

	/**
	 * The used for leaf traversal.
	 */
	private long leafCaseCnts;

	/**
	 * The used for leaf traversal.
	 */
	private long numLeaves;

	/**
	 * The used for leaf traversal.
	 */
	private long maxLeafCaseCnt;

	/**
	 * The re-build number.
	 */
	private long numRebuilds;

	/**
	 * The tree height.
	 */
	private int treeHeight;

	/**
	 *  The node size.
	 */
	private int nodeSize;

	/**
	 * The entry size.
	 */
	private int entrySize;

	/**
	 * The delayed split cache used in delayed split option.
	 */
	private EntryCache delayedSplitCache;

	/**
	 * The outlier cache used in outlier handling option.
	 */
	private EntryCache outliersCache;

	/**
	 * The outliers cases reported to plugin when outlier handling is enabled.
	 * These cases have been marked as NOISYFLAG.
	 */
	private List<CFEntry> outliers;

	/**
	 * Constructor used for serialization.
	 */
	public CFTree() {
	}

	/**
	 * Constructor from TwoStepSettings.
	 * 
	 * @param settings
	 * @param varList
	 */
	public CFTree(TwoStepSettings settings, VarList varList) {
		this.settings = settings;
		this.varList = varList;
		this.init();
	}

	/**
	 * Initializer.
	 */
	private void init() {
		this.contVarIndex = settings.getContVarIndex();
		this.catVarIndex = settings.getCatVarIndex();
		// catVarIndex must be set first. The counts are needed before any CFEntry is built.
		this.createCatVarCntIndex();
		if (contVarIndex.length > 0) {
			// The extreme starting values ensure that the first record replaces both min and max.
			this.contVarMin = ACUtils.newArray(contVarIndex.length, Double.MAX_VALUE);
			this.contVarMax = ACUtils.newArray(contVarIndex.length,
					-Double.MAX_VALUE);
		}
		this.standardizeVarIndex = settings.getStandardizeVarIndex();
		if (this.standardizeVarIndex != null) {
			this.contStats = new ContinuousStats[this.standardizeVarIndex.length];
			for (int i = 0; i < this.standardizeVarIndex.length; i++) {
				this.contStats[i] = (ContinuousStats) this.varList
						.getVar(this.standardizeVarIndex[i]).getStats();
			}
		}
		// initialize distance.
		this.createDistance();
		// Both branch limits must be set before getNodeSize and getMaxNode below use them.
		this.maxBranchOfLeaf = settings.getMaxEntLeaf();
		this.maxBranchOfNonLeaf = settings.getMaxEntNonLeaf();

		this.nodeSize = this.getNodeSize();
		this.maxNodes = this.getMaxNode();
		this.threshold = settings.getInitThreshold();
		// A single reused holder. Each record overwrites it, and insertion stores clones of it.
		this.entry = new CFEntry(contVarIndex, catVarIndex, catVarCntIndex);

		// The first node takes id 1, and nNodes becomes 1.
		this.root = allocateNode(true);

		this.treeHeight = 1;
		
		// entrySize must be known before the cache capacities are computed.
		this.entrySize = this.getEntrySize();
		if (settings.isDelayedSplit()) {
			int delayedSize = this.getNumEntry4Cache(settings.getSpace4DelayedSplit());
			this.delayedSplitCache = new DiskCache(delayedSize, entrySize);
			if(log.isEnabledFor(Level.DEBUG)) {
				log.debug("The delayed cache size: " + delayedSize);
			}
		}
		if (settings.isOutlierHandling()) {
			int outlierSize = this.getNumEntry4Cache(settings.getSpace4Outliers());
			
			this.outliersCache = new DiskCache(outlierSize, entrySize);
			if(log.isEnabledFor(Level.DEBUG)) {
				log.debug("The outlier cache size: " + outlierSize);
			}
		}
		if(log.isEnabledFor(Level.DEBUG)) {
			log.debug("The max node: " + maxNodes);
		}
		if(log.isEnabledFor(Level.DEBUG)) {
			log.debug("The max leaf entries: " + this.getMaxLeafEntries());
		}
	}

	/**
	 * Create the distance based on settings.
	 * 
	 * @return the distance.
	 */
	public Distance createDistance() {
		this.distance = this.settings.createDistance();
		return distance;
	}

	/**
	 * Create the categorical counts of variables value.
	 * 
	 * @return the categorical counts.
	 */
	public int[] createCatVarCntIndex() {
		this.catVarCntIndex = new int[catVarIndex.length];
		int catcnt = 0;
		for (int i = 0; i < catVarIndex.length; i++) {
			catcnt += this.varList.getVar(this.catVarIndex[i]).getEncoder()
					.getNumOfCategories();
			// Running total of category counts. For example, categories of sizes 3, 2 and 4 give
			// [3, 5, 9], and the last value is the total across all categorical variables.
			catVarCntIndex[i] = catcnt;
		}
		return catVarCntIndex;
	}

	/**
	 * Settings.
	 * 
	 * @return settings.
	 */
	public TwoStepSettings getSettings() {
		return settings;
	}

	/**
	 * Set the two step settings.
	 * 
	 * @param settings
	 */
	public void setSettings(TwoStepSettings settings) {
		this.settings = settings;
	}

	/**
	 * The var list.
	 * 
	 * @return VarList.
	 */
	public VarList getVarList() {
		return varList;
	}

	/**
	 * Set the var list.
	 * 
	 * @param varList
	 *            var list
	 */
	public void setVarList(VarList varList) {
		this.varList = varList;
	}

	/**
	 * The threshold.
	 * 
	 * @return threshold.
	 */
	public double getThreshold() {
		return threshold;
	}

	/**
	 * The index of continuous index.
	 * 
	 * @return index of continuous variables.
	 */
	public int[] getContVarIndex() {
		return contVarIndex;
	}

	/**
	 * Set the continuous variable indices.
	 * 
	 * @param contVarIndex
	 */
	public void setContVarIndex(int[] contVarIndex) {
		this.contVarIndex = contVarIndex;
	}

	/**
	 * The continuous variables min value.
	 * 
	 * @return the array of continuous variables min value.
	 */
	public double[] getContVarMin() {
		return contVarMin;
	}

	/**
	 * The continuous variables max value.
	 * 
	 * @return the array of continuous variables max value.
	 */
	public double[] getContVarMax() {
		return contVarMax;
	}

	/**
	 * The categorical variable indices.
	 * 
	 * @return the ints of categorical variable indices.
	 */
	public int[] getCatVarIndex() {
		return catVarIndex;
	}

	/**
	 * Set the categorical variable indices.
	 * 
	 * @param catVarIndex
	 */
	public void setCatVarIndex(int[] catVarIndex) {
		this.catVarIndex = catVarIndex;
	}

	/**
	 * The categorical variable counts.
	 * 
	 * @return the ints of categorical variable counts.
	 */
	public int[] getCatVarCntIndex() {
		return catVarCntIndex;
	}

	/**
	 * Set the categorical variable used counts.
	 * 
	 * @param catVarCntIndex
	 */
	public void setCatVarCntIndex(int[] catVarCntIndex) {
		this.catVarCntIndex = catVarCntIndex;
	}

	/**
	 * The distance.
	 * 
	 * @return the distance.
	 */
	public Distance getDistance() {
		return distance;
	}

	/**
	 * Set the distance.
	 * 
	 * @param distance
	 */
	public void setDistance(Distance distance) {
		this.distance = distance;
	}

	/**
	 * The approximate entry size.
	 */
	private int getEntrySize() {
		try {
			CFEntry k = new CFEntry(contVarIndex, catVarIndex, catVarCntIndex);
			ByteArrayOutputStream ostream = new ByteArrayOutputStream();
			DataOutputStream dataOutput = new DataOutputStream(ostream);
			k.writeObject(dataOutput);
			dataOutput.flush();
			return ostream.toByteArray().length;
		} catch (IOException e) {
			// The size is 0 if measuring it fails.
			return 0;
		}
	}
	
	/**
	 * The approximate node size.
	 */
	private int getNodeSize() {
		try {
			// Every node is sized as a non-leaf node filled with maxBranchOfNonLeaf blank entries.
			CFNode c = new CFNode(0, this.maxBranchOfNonLeaf);
			for (int i = 0; i < this.maxBranchOfNonLeaf; i++) {
				c.addEntry(new CFEntry(contVarIndex, catVarIndex, catVarCntIndex));
			}
			ByteArrayOutputStream ostream = new ByteArrayOutputStream();
			DataOutputStream dataOutput = new DataOutputStream(ostream);
			c.writeObject(dataOutput);
			dataOutput.flush();
			return ostream.toByteArray().length;
		} catch (IOException e) {
			throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
		}
	}
	
	private int getNumEntry4Cache(double percent) {
		// mainMem is given in megabytes and percent is a fraction of it. For example, 64 MB × 0.25
		// = 16777216 bytes, which at 128 bytes per entry gives 131072 entries. The result is
		// capped at Integer.MAX_VALUE.
		long lSize = (long)(settings.getMainMem() * percent * 1024 * 1024) / entrySize;
		return lSize > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)lSize;
	}

	/**
	 * The max node allowed. int[0, Integer.MAX)
	 * 
	 * @return the max node allowed.
	 */
	private int getMaxNode() {
		int total = 0;
		int maxLevel = settings.getMaxTreeHeight();
		for (int i = 0; i < maxLevel; i++) {
			// Node count of a full tree of the maximum height. For example, with branching 8 and
			// height 3, it is 1 + 8 + 64 = 73.
			total += Math.pow(maxBranchOfNonLeaf, i);
		}
		// Number of nodes of the measured size that fit in mainMem megabytes. The returned cap is
		// the smaller of the full-tree count and half of this figure.
		int maxnode = (int) ((settings.getMainMem() * 1048576L) / nodeSize);
		if(log.isEnabledFor(Level.DEBUG)) {
			log.debug("total:" + total);
		}
		if(log.isEnabledFor(Level.DEBUG)) {
			log.debug("maxnode:" + maxnode);
		}
		return Math.min(total, maxnode / 2);
	}

	/**
	 * The max entries of leaf allowed.
	 * 
	 * @return the max entries of leaf allowed.
	 */
	public long getMaxLeafEntries() {
		return settings.getMaxLeafEntries();
	}

	/**
	 * The number of cases cumulated.
	 * 
	 * @return the number of cases aggregated.
	 */
	public long getNumCases() {
		return nCases;
	}

	/**
	 * The number of excluded cases cumulated.
	 * 
	 * @return the number of excluded cases.
	 */
	public long getNumExcludedCases() {
		return nExcludedCases;
	}

	/**
	 * Update a value pointed by a input record.
	 * 
	 * @param record
	 */
	public void updateForRecord(double[] record) {
		// Every record is counted, including records excluded below.
		this.nCases += 1;

		// Test if the valid case.
		boolean allMissing = true;
		// Ranges are updated before the missing test, so they cover excluded records too.
		for (int i = 0; i < this.contVarIndex.length; i++) {
			double tmp = record[this.contVarIndex[i]];
			if (tmp > this.contVarMax[i]) {
				this.contVarMax[i] = tmp;
			}
			if (tmp < this.contVarMin[i]) {
				this.contVarMin[i] = tmp;
			}
			if(allMissing && !MissingValue.isMissing(tmp)) {
				allMissing = false;
			}
		}
		
		// A case is excluded only if every continuous and every categorical value is missing.
		if(allMissing) {
			for (int i = 0; i < this.catVarIndex.length; i++) {
				if(!MissingValue.isMissing(record[this.catVarIndex[i]])) {
					allMissing = false;
					break;
				}
			}
		}
		
		// The record is all system missing case.
		if (allMissing) {
			this.nExcludedCases += 1;
			return;
		}
		// standard if needed
		if (this.standardizeVarIndex != null) {
			for (int i = 0; i < this.standardizeVarIndex.length; i++) {
				// Standardizes the caller's record array in place. For example, with mean 10 and
				// standard deviation 2, the value 14 becomes 2. This happens after the range
				// update, so the ranges stay in raw units.
				record[this.standardizeVarIndex[i]] = (record[this.standardizeVarIndex[i]] - this.contStats[i]
						.getMean()) / this.contStats[i].getStdDev();
			}
		}

		// set the value.
		entry.setValue(record, contVarIndex, catVarIndex, catVarCntIndex);
		
		// Insert into CF tree
		this.insert(root, entry, true);
	}

	/**
	 * When memory is not enough, the points associated with the leaf entries
	 * insufficiently distant from their closest neighbors are written to disk.
	 * Other leaf entries are deemed crowded and remain in memory until they are
	 * re-absorbed.
	 */
	public void processDelayedSplitOption() {
		// Runs only while the delayed cache holds entries. Entries retried afterwards cannot start
		// another rebuild.
		if(this.delayedSplitCache != null && this.delayedSplitCache.size() > 0) {
			this.writeOutlierEntries();
			this.threshold = calcThreshold();
			this.rebuild();
			this.processOutliers();
		}
	}

	/**
	 * Process the outlier cases in the delayed cache and outlier cache.
	 * 
	 */
	public void processOutliers() {
		this.processDelayedCases();
		this.processOutlierEntries();
	}

	/**
	 * Process the outlier cases in the delayed cache.
	 * 
	 */
	public void consumeDelayedCases() {
		if(this.delayedSplitCache != null) {
			Iterator<CFEntry> iter = this.delayedSplitCache.iterator();		
			while(iter.hasNext()) {
				// insert2 always returns true, so every visited entry is removed.
				if(this.insert2(root, iter.next())) {
					iter.remove();
				}
			}
			// Not need disk io. just clear
			this.delayedSplitCache.removeNoises();
		}
	}

	/**
	 * Set the total case number to TwoStepSettings
	 */
	public void setCaseNum() {
		// calcThresholdOld reads this count, and treats 0 as an unknown total.
		this.settings.setNumOfCases(this.nCases);
	}
	
	/**
	 * Produce the final outliers cases after delayed cache and outlier cache
	 * read by the plugin behavior.
	 * 
	 */
	public void produceOutliers() {
		// Remaining cached entries are gathered first. Then small leaf entries still in the tree
		// are added as well.
		if(this.settings.isOutlierHandling()) {
			this.outliers = new ArrayList<CFEntry>((this.delayedSplitCache != null ? this.delayedSplitCache.size() : 0) +
					(this.outliersCache != null ? this.outliersCache.size() : 0));
			if(this.delayedSplitCache != null) {
				Iterator<CFEntry> iter = this.delayedSplitCache.iterator();
				while(iter.hasNext()) {
					this.outliers.add(iter.next());
				}
			}
			if(log.isEnabledFor(Level.DEBUG)) {
				log.debug("The final outliers after from delayed cache=" + this.outliers.size());
			}
			if(this.outliersCache != null) {
				Iterator<CFEntry> iter = this.outliersCache.iterator();
				while(iter.hasNext()) {
					this.outliers.add(iter.next());
				}
			}
			if(log.isEnabledFor(Level.DEBUG)) {
				log.debug("The final outliers after from outlier cache=" + this.outliers.size());
			}
			this.writeFinalOutlierEntries();
		}
	}

	/**
	 * Clear up.
	 * 
	 */
	public void clearup() {
		// Both caches must be closed once the tree is done with them.
		if(this.delayedSplitCache != null) {
			this.delayedSplitCache.close();
		}
		if(this.outliersCache != null) {
			this.outliersCache.close();
		}
	}
	
	/**
	 * The outlier entries.
	 *
	 */
	public List<CFEntry> getOutliers() {
		return this.outliers;
	}

	/**
	 * Recursively traverses root node to locate the proper position of the new
	 * input point k, locating an appropriate leaf. If the distance between new
	 * input point and the nearest entry in the leaf is within T, then updating
	 * the leaf entry. Otherwise adding a new entry to the leaf. If the L is
	 * exceeded after adding a new entry, then splitting the leaf.
	 * 
	 * @param node
	 * @param k
	 * @param canRebuild
	 * @return true if successfully inserted. false otherwise.
	 */
	private boolean insert(CFNode node, CFEntry k, boolean canRebuild) {
		// Step 1: Identifying the appropriate leaf.
		boolean result = true;
		CFNode leaf = getClosestLeaf(node, k, false);
		int pos = this.getClosestEntry(leaf, k);
		// An entry absorbs k only if the tightness of the pair stays within the current threshold.
		// Otherwise k needs a new entry.
		if(pos >= 0 && this.distance.getTightness(leaf.getEntry(pos), k) > this.threshold) {
			pos = -1;
		}
		if (pos >= 0) {
			leaf.updateEntry(pos, k);
			updatePath(leaf, k);
		} else if (leaf.getNumEntries() < this.maxBranchOfLeaf) {
			// The caller may reuse k as a value holder, for example the shared entry filled per
			// record. So a clone is stored, never k itself.
			leaf.addEntry(k.clone());
			updatePath(leaf, k);
		}
		// Step 2
		else if (isFire(leaf)) {
			// When canRebuild is false, the caller keeps k and retries it later. This also stops a
			// rebuild from starting while a cache is being iterated.
			if(canRebuild) {
				// k is parked in the delayed cache when that cache exists and has room. Only when
				// parking fails are small entries moved out, the threshold raised and the tree
				// rebuilt. Then the cached entries are retried and k is inserted again from the
				// new root.
				if(!this.writeDelayedCases(k)) {
					this.writeOutlierEntries();
					this.threshold = calcThreshold();
					this.rebuild();
					this.processOutliers();
	
					result = insert(root, k, canRebuild);
				}
			}
			else {
				result = false;
			}
		} else {
			Tuple2<CFEntry, CFEntry> entryPair = this.splitPath(leaf);
			CFNode newLeafNode = entryPair.first.getChild();
			// k goes into whichever new half has the closer parent entry. On equal distances it
			// goes to the first half.
			if (this.distance.getDistance(entryPair.first, k) > this.distance
					.getDistance(entryPair.second, k)) {
				newLeafNode = entryPair.second.getChild();
			}
			newLeafNode.addEntry(k.clone());
			updatePath(newLeafNode, k);
		}
		return result;
	}
	
	/**
	 * Recursively traverses root node to locate the proper position of the new
	 * input point k, locating an appropriate leaf. If the distance between new
	 * input point and the nearest entry in the leaf is within T, then updating
	 * the leaf entry. Otherwise adding a new entry to the leaf. If the L is
	 * exceeded after adding a new entry, then splitting the leaf.
	 * 
	 * @param node
	 * @param k
	 * @return true if successfully inserted. false otherwise.
	 */
	private boolean insert2(CFNode node, CFEntry k) {
		// step 1. Identifying the appropriate leaf.
		boolean result = true;
		CFNode leaf = getClosestLeaf(node, k, false);
		int pos = this.getClosestEntry(leaf, k);
		if(pos >= 0 && this.distance.getTightness(leaf.getEntry(pos), k) > this.threshold) {
			pos = -1;
		}
		
		if (pos >= 0) {
			leaf.updateEntry(pos, k);
			updatePath(leaf, k);
		} else if (leaf.getNumEntries() < this.maxBranchOfLeaf) {
			leaf.addEntry(k.clone());
			updatePath(leaf, k);
		}
		// step 2
		else if (isFire(leaf)) {
			// Only the outlier cache is retried here. consumeDelayedCases calls this method while
			// it iterates the delayed cache, and that cache must not be iterated again underneath
			// it.
			this.writeOutlierEntries();
			this.threshold = calcThreshold();
			this.rebuild();
			this.processOutlierEntries();

			// result starts as true and is only replaced by this recursive result, so insert2
			// returns true on every path.
			result = insert2(root, k);
		} else {
			// step 3
			Tuple2<CFEntry, CFEntry> entryPair = this.splitPath(leaf);
			CFNode newLeafNode = entryPair.first.getChild();
			if (this.distance.getDistance(entryPair.first, k) > this.distance
					.getDistance(entryPair.second, k)) {
				newLeafNode = entryPair.second.getChild();
			}
			newLeafNode.addEntry(k.clone());
			updatePath(newLeafNode, k);
		}
		return result;
	}

	/**
	 * Recursively traverses root node to locate the proper position of the new
	 * input point k, locating an appropriate leaf. If the distance between new
	 * input point and the nearest entry in the leaf is within T, then updating
	 * the leaf entry. Otherwise adding a new entry to the selected leaf if it
	 * has room, or to the given leaf otherwise.
	 * 
	 * @param node
	 * @param k
	 * @param leaf
	 * @return true if successfully inserted. false otherwise.
	 */
	private boolean insert4Rebuild(CFNode node, CFEntry k, CFNode leaf) {
		boolean result = false;
		// step 1 - identifying the appropriate leaf.
		CFNode leafSelected = getClosestLeaf(node, k, true);
		// useInsertIndex limits each non-leaf search to entries up to that node's insert index.
		// These lead only to leaves already rebuilt, or to the leaf now being processed.
		int mini = this.getClosestEntry(leafSelected, k);
		if(mini >= 0 && this.distance.getTightness(leafSelected.getEntry(mini), k) > this.threshold) {
			mini = -1;
		}
		if (mini >= 0) {
			leafSelected.updateEntry(mini, k);
			updatePath(leafSelected, k);
			result = true;
		} else if (leafSelected.getNumEntries() < this.maxBranchOfLeaf) {
			// Entries are moved rather than copied, because they come from the leaf being emptied.
			leafSelected.addEntry(k);
			updatePath(leafSelected, k);
			result = true;
		} else {
			// If the chosen leaf is full, the entry goes back to the leaf it came from, which had
			// held it before. So a rebuild never splits or allocates nodes, and this method always
			// returns true.
			leaf.addEntry(k);
			updatePath(leaf, k);
			result = true;
		}
		return result;
	}

	/**
	 * When memory is not enough, the points associated with the leaf entries
	 * insufficiently distant from their closest neighbors are written to disk.
	 * Other leaf entries are deemed crowded and remain in memory until they are
	 * re-absorbed.
	 */
	private boolean writeDelayedCases(CFEntry k) {
		boolean result = false;
		if(this.delayedSplitCache != null && !this.delayedSplitCache.isFull()) {
			this.delayedSplitCache.write(k);
			result = true;
		}
		return result;
	}

	/**
	 * The outlier entries are finalized by traversing the tree to check for
	 * promising leaf entries. Entries with sufficient heights are retained as
	 * possible outliers in memory; one final attempt is made to re-absorb the
	 * remaining points.
	 */
	private void writeOutlierEntries() {
		if(this.outliersCache != null && !this.outliersCache.isFull()) {
			this.prevNode = null;
			this.leafCaseCnts = 0;
			this.numLeaves = 0;
			this.maxLeafCaseCnt = 0;
			// The leaf list must be rebuilt first, because the loop below walks it through
			// getNextNode.
			this.leafTraversal(this.root);
			// Leaf entries holding fewer cases than this limit are moved out. For example, with
			// outlierDef 20, a largest entry of 400 cases and a percent of 0.25, the limit is
			// min(20, 100) = 20.
			long outlierThreshold = Math.min(this.settings.getOutlierDef(), (long)(this.maxLeafCaseCnt * this.settings.getOutlierDefPercent()));
			if(log.isDebugEnabled()) {
				if(log.isEnabledFor(Level.DEBUG)) {
					log.debug(" ");
				}
				if(log.isEnabledFor(Level.DEBUG)) {
					log.debug("++++++++++++++++++++++++++++++++");
				}
				if(log.isEnabledFor(Level.DEBUG)) {
					log.debug("maxLeafCaseCnt=" + this.maxLeafCaseCnt);
				}
				if(log.isEnabledFor(Level.DEBUG)) {
					log.debug("The outlier threshold=" + outlierThreshold);
				}
				if(log.isEnabledFor(Level.DEBUG)) {
					log.debug("Before write outliers" + " | count=" + this.outliersCache.size());
				}
			}
			for(CFNode leaf = this.getFirstLeaf(); leaf != null && !this.outliersCache.isFull(); leaf = leaf.getNextNode()) {
				// Entries are walked from the end so that removeEntry(i) does not shift entries
				// not yet visited.
				for(int i = leaf.getNumEntries() - 1; i >= 0; i--) {
					CFEntry k = leaf.getEntry(i);
					if(k.getN() < outlierThreshold) {
						// If the cache refuses an entry, the method stops at once. Entries moved
						// before that point stay in the cache.
						if(!this.outliersCache.write(k)) {
							return;
						}
						// Remove node entry
						leaf.removeEntry(i);
						// Remove node entry in traverse tree
						extractPath(leaf, k);
					}
				}
				removeEmptyNodes(leaf);
			}
			// If every entry was removed, the tree is reset to a single leaf root of height 1.
			if(this.root.isEmpty()) {
				this.treeHeight = 1;
				this.root.setLeaf(true);
			}
			// Update the ID of node
			this.resetIds();
			if(log.isDebugEnabled()) {
				if(log.isEnabledFor(Level.DEBUG)) {
					log.debug("After write outliers" + " | count=" + this.outliersCache.size());
				}
			}
		}
	}

	/**
	 * Exhaust write outlier cache to output list. 
	 */
	private void writeFinalOutlierEntries() {
		if(this.outliers != null) {
			this.prevNode = null;
			this.leafCaseCnts = 0;
			this.numLeaves = 0;
			this.maxLeafCaseCnt = 0;
			this.leafTraversal(this.root);
			long outlierThreshold = Math.min(this.settings.getOutlierDef(), 
					(long)(this.maxLeafCaseCnt * this.settings.getOutlierDefPercent()));
			if(log.isEnabledFor(Level.DEBUG)) {
				log.debug("The final outliers maxLeafCaseCnt=" + this.maxLeafCaseCnt);
			}
			if(log.isEnabledFor(Level.DEBUG)) {
				log.debug("The final outliers threshold=" + outlierThreshold);
			}
			for(CFNode leaf = this.getFirstLeaf(); leaf != null; leaf = leaf.getNextNode()) {
				for(int i = leaf.getNumEntries() - 1; i >= 0; i--) {
					CFEntry k = leaf.getEntry(i);
					// Unlike the cache-bound pass, this pass has no capacity limit. Every entry
					// below the limit goes to the final list.
					if(k.getN() < outlierThreshold) {
						this.outliers.add(k);
						leaf.removeEntry(i);
						extractPath(leaf, k);
					}
				}
				removeEmptyNodes(leaf);
			}
			if(this.root.isEmpty()) {
				this.treeHeight = 1;
				this.root.setLeaf(true);
			}
			// Update the ID of node
			this.resetIds();
			if(log.isEnabledFor(Level.DEBUG)) {
				log.debug("The final outliers after from CF tree=" + this.outliers.size());
			}
		}
	}
	
	/**
	 * Try to process the outlier cases in the delayed split cache.
	 */
	private void processDelayedCases() {
		if(this.delayedSplitCache != null) {
			Iterator<CFEntry> iter = this.delayedSplitCache.iterator();		
			while(iter.hasNext()) {
				// Entries that cannot be placed without a rebuild stay in the cache for a later
				// pass.
				if(this.insert(root, iter.next(), false)) {
					iter.remove();
				}
			}
			// Not need disk io. just clear
			this.delayedSplitCache.removeNoises();
		}
	}

	/**
	 * Try to process the outlier cases in the outlier cache.
	 */
	private void processOutlierEntries() {
		if(this.outliersCache != null) {
			Iterator<CFEntry> iter = this.outliersCache.iterator();		
			while(iter.hasNext()) {
				if(this.insert(root, iter.next(), false)) {
					iter.remove();
				}
			}
			// Not need disk io. just clear
			this.outliersCache.removeNoises();
		}
	}
	
	/**
	 * The estimate a new threshold.
	 * 
	 * @return The new threshold.
	 */
	private double calcThresholdOld() {
		double result = this.threshold;
	
		if(log.isDebugEnabled()) {
			if(log.isEnabledFor(Level.DEBUG)) {
				log.debug(" ");
			}
			if(log.isEnabledFor(Level.DEBUG)) {
				log.debug("--------------------------------");
			}
			if(log.isEnabledFor(Level.DEBUG)) {
				log.debug("The old threshold=" + this.threshold);
			}
		}
	
		if (!root.isEmpty()) {
			// get maximum non_leaf node(parent), which has most entries.
			// Get the first leaf.
			CFNode r = this.root;
			int maxi, maxn, n, i;
			long nc, maxnc;
			while (!r.isLeaf()) {
				maxi = 0;
				maxn = 0;
				maxnc = 0;
				for (i = 0; i < r.getNumEntries(); i++) {
					CFNode c = r.getChild(i);
					n = c.getNumEntries();
					if (n > maxn) {
						maxn = n;
						maxi = i;
						maxnc = c.getNumCases();
					} else if (n == maxn) {
						nc = c.getNumCases();
						if (nc > maxnc) {
							maxn = n;
							maxi = i;
							maxnc = nc;
						}
					}
				}
				r = r.getChild(maxi);
			}
	
			// get minimum distance of non-leaf node.
			double mind = Double.MAX_VALUE;
			double d;
			int mini = 0;
			int minj = 0;
			int size = r.getNumEntries();
			for (i = 0; i < size; i++) {
				for (int j = i + 1; j < size; j++) {
					d = this.distance.getDistance(r.getEntry(i), r.getEntry(j));
					if (mind > d) {
						mind = d;
						mini = i;
						minj = j;
					}
				}
			}
	
			// Calculate the tighness between appropriate non-leaf entries.
			double t = this.threshold;
			if (mind != 0 && mind != Double.MAX_VALUE) {
				t = mini != minj ? this.distance.getTightness(
						r.getEntry(mini), r.getEntry(minj)) : this.distance
						.getTightness(r.getEntry(mini));
			} else {
				// When every pair coincides, or fewer than two entries exist, a tiny positive
				// tightness of 2^-52 is used instead.
				t = Math.pow(2, -52);
			}
	
			// the cumulative counts on input cases estimates.
			long nTotalCases = this.settings.getNumOfCases();
			long nInsertCases = this.root.getNumCases();
			// A total case count of 0 means it is unknown. Otherwise the projected count is capped
			// at the total.
			long nextNumCases = nTotalCases != 0 ? Math.min(
					(2 * nInsertCases), nTotalCases) : (2 * nInsertCases);
	
			if(t > this.threshold) {
				result = t;
			}
			else {
				// The threshold grows with the projected case count. For example, with 1000
				// inserted and 5000 in total, the next count is 2000 and the threshold doubles.
				result = nextNumCases * this.threshold / nInsertCases;
			}
		}
		return result;
	}
	
	/**
	 * The estimate a new threshold.
	 * 
	 * @return The new threshold.
	 */
	private double calcThreshold() {
		double result = this.threshold;
	
		if(log.isDebugEnabled()) {
			if(log.isEnabledFor(Level.DEBUG)) {
				log.debug(" ");
			}
			if(log.isEnabledFor(Level.DEBUG)) {
				log.debug("--------------------------------");
			}
			if(log.isEnabledFor(Level.DEBUG)) {
				log.debug("The old threshold=" + this.threshold);
			}
		}
	
		if (!root.isEmpty()) {
			// get maximum non_leaf node(parent), which has most entries.
			// Get the first leaf.
			CFNode r = this.root;
			int maxi, maxn, n, i, j;
			long nc, maxnc;
			// Descends each time into the child with the most entries, and on a tie the child with
			// more cases. This picks the most crowded leaf.
			while (!r.isLeaf()) {
				maxi = 0;
				maxn = 0;
				maxnc = 0;
				for (i = 0; i < r.getNumEntries(); i++) {
					CFNode c = r.getChild(i);
					n = c.getNumEntries();
					if (n > maxn) {
						maxn = n;
						maxi = i;
						maxnc = c.getNumCases();
					} else if (n == maxn) {
						nc = c.getNumCases();
						if (nc > maxnc) {
							maxn = n;
							maxi = i;
							maxnc = nc;
						}
					}
				}
				r = r.getChild(maxi);
			}
	
			// get dense leaf node, which has more than one entries
			int size = r.getNumEntries();
			// If the chosen leaf has at most one entry, the search climbs to the nearest ancestor
			// with two or more. If none exists, size stays at most 1 and no pairs are formed.
			while(size <= 1 && r != null) {				
				r = r.getParent();
				if(r != null) {
					size = r.getNumEntries();
				}
			}
			List<DDPair> ds = new ArrayList<DDPair>();
			for (i = 0; i < size; i++) {
				for ( j = i + 1; j < size; j++) {
					ds.add(new DDPair(this.distance.getDistance(r.getEntry(i), r.getEntry(j)),
							this.distance.getTightness(r.getEntry(i), r.getEntry(j))));
				}
			}
			// Calculate the tighness between appropriate non-leaf entries.
			double t = this.threshold;
			// The new threshold is the first tightness above the current one, in DDPair order.
			Collections.sort(ds);
			if(log.isEnabledFor(Level.DEBUG)) {
				log.debug("Distances and tightness of dense leaf node: " + ds);
			}
			boolean bFind = false;
			for (j = 0; j < ds.size(); j++) {
				DDPair pair = ds.get(j);
				if(pair.second > this.threshold) {
					t = pair.second;
					bFind = true;
					break;
				}
			}
			// With no pair to use, the threshold is doubled. The result is never below the current
			// threshold.
			if(!bFind) {
				t = 2 * this.threshold;
			}
			if(t > this.threshold) {
				result = t;
			}
			}
		return result;
	}

	/**
	 * Get the index of entry which is closest to input point.
	 * 
	 * @param node
	 * @param k
	 * @return the index, -1 otherwise.
	 */
	public int getClosestEntry(CFNode node, CFEntry k) {
		return this.getClosestEntry(node, k, false);
	}

	/**
	 * Get the index of entry which is closest to input point.
	 * 
	 * @param node
	 * @param k
	 * @param useInsertIndex
	 * @return the index of entry. -1 otherwise.
	 */
	private int getClosestEntry(CFNode node, CFEntry k,
			boolean useInsertIndex) {
		int result = -1;
		double mind = Double.MAX_VALUE;
		CFEntry entry;
		// With useInsertIndex, only entries up to the insert index are searched. The result is -1
		// when no non-empty entry is found.
		int count = useInsertIndex ? node.getInsertIndex() + 1 : node
				.getNumEntries();
		for (int i = 0; i < count; i++) {
			entry = node.getEntry(i);
			// To get most closest distance, leaf return one entry contained.
			if (!entry.isEmpty()) {
				// Only non-empty entries reach here. Entries reset during a rebuild are skipped.
				double d = this.distance.getDistance(entry, k);
				if (d < mind) {
					mind = d;
					result = i;
				}
			}
		}
		return result;
	}

	/**
	 * Find the entry which is closest to input point and store it with its
	 * distance into the given item.
	 * 
	 * @param node
	 * @param k
	 * @param useInsertIndex
	 * @param item
	 */
	private void getClosestEntryDistance(CFNode node, CFEntry k,
			boolean useInsertIndex, Tuple3<CFNode, CFEntry, Double> item) {
		int result = -1;
		double mind = Double.MAX_VALUE;
		int count = useInsertIndex ? node.getInsertIndex() + 1 : node
				.getNumEntries();
		// Unlike the other overload, this one does not skip empty entries.
		for (int i = 0; i < count; i++) {
			// To get most closest distance, leaf return one entry contained.
			double d = this.distance.getDistance(node.getEntry(i), k);
			if (d < mind) {
				mind = d;
				result = i;
			}
		}

		// With no entries, the entry is null and the distance stays Double.MAX_VALUE.
		item.second = result >= 0 ? node.getEntry(result) : null;
		item.third = mind;
	}

	/**
	 * The get the closest entry with the input value.
	 * 
	 * @param k the input value point.
	 * @return the closest CFEntry. null otherwise.
	 */
	public CFEntry getClosestEntry(CFEntry k) {
		CFEntry nearEntry = null;
		CFNode leaf = this.getClosestLeaf(k);
		int index = this.getClosestEntry(leaf, k, false);
		if (index >= 0) {
			nearEntry = leaf.getEntry(index);
		}
		return nearEntry;
	}

	/**
	 * Store the closest leaf, entry and distance for the input point.
	 * 
	 * @param k
	 * @param item
	 */
	public void getClosestEntryDistance(CFEntry k,
			Tuple3<CFNode, CFEntry, Double> item) {
		CFNode leaf = this.getClosestLeaf(k);
		item.first = leaf;
		this.getClosestEntryDistance(leaf, k, false, item);
	}

	/**
	 * Get the closest leaf through the traverse from root to the input point k.
	 * 
	 * @param node
	 * @param k
	 * @return the closest leaf node.
	 */
	private CFNode getClosestLeaf(CFNode node, CFEntry k,
			boolean useInsertIndex) {
		while (!node.isLeaf()) {
			int mini = this.getClosestEntry(node, k, useInsertIndex);
			node = node.getChild(mini);
		}
		return node;
	}

	/**
	 * Get the closest leaf through the traverse from root to the input point k.
	 * 
	 * @param k
	 * @return the closest leaf node.
	 */
	public CFNode getClosestLeaf(CFEntry k) {
		return getClosestLeaf(root, k,false);
	}

	/**
	 * Recursively traverses from the leaf to root to update/adjust CF node and
	 * its' entries.
	 * 
	 * @param node
	 * @param k
	 */
	public static void updatePath(CFNode node, CFEntry k) {
		if (node != null) {
			CFNode parent = node.getParent();
			// Adds k into every ancestor entry that points toward the changed node, so each
			// summary stays the sum of its subtree. This must follow every change to a leaf.
			while (parent != null) {
				int index = parent.indexOf(node);
				parent.updateEntry(index, k);
				node = parent;
				parent = node.getParent();
			}
		}
	}

	/**
	 * Update path from node to root.
	 * 
	 * @param node
	 */
	public static void updatePath(CFNode node) {
		CFNode parent = node.getParent();
		if (parent != null) {
			// Feeds the parent's summary of node into all higher ancestors.
			updatePath(parent, parent.getEntry(node));
		}
	}

	/**
	 * Recursively traverses from the leaf to root to extract CF node and its'
	 * entries.
	 * 
	 * @param node
	 * @param k
	 */
	public static void extractPath(CFNode node, CFEntry k) {
		// Reverse of updatePath. It takes k out of every ancestor summary after k is removed from
		// the leaf.
		if (node != null) {
			CFNode parent = node.getParent();
			while (parent != null) {
				int index = parent.indexOf(node);
				parent.extractEntry(index, k);
				node = parent;
				parent = node.getParent();
			}
		}
	}

	/**
	 * Recursively traverses from the leaf to splitting the appropriate nodes.
	 * 
	 * @param node
	 */
	private Tuple2<CFEntry, CFEntry> splitPath(CFNode node) {
		Tuple2<CFEntry, CFEntry> result = null;
		List<CFNode> parents = new ArrayList<CFNode>();
		while (node != null
				&& (node.isLeaf() ? node.getNumEntries() >= this.maxBranchOfLeaf
						: node.getNumEntries() >= this.maxBranchOfNonLeaf)) {
			parents.add(node);
			node = node.getParent();
		}
		CFNode x, s;
		int index;
		// Full nodes are split from the top down. Each parent then has room for the extra entry
		// before its child's split inserts one. A full root gets a new non-leaf root and the tree
		// grows by one level.
		for (int i = parents.size() - 1; i >= 0; i--) {
			x = parents.get(i);
			s = x.getParent();
			index = 0;
			if (s == null) {
				this.treeHeight++;
				s = allocateNode(false);
				root = s;
				x.setParent(s);
				splitNode(index, x);
			} else {
				index = s.indexOf(x);
				splitNode(index, x);
			}
			// parents.get(0) is the original leaf. The returned pair is the two parent entries
			// that now summarise its two halves.
			if (i == 0) {
				result = new Tuple2<CFEntry, CFEntry>(
						s.getEntry(index), s.getEntry(index + 1));
			}
		}
		return result;
	}
	
	@SuppressWarnings("unused")
	private void splitNodeOld(int index, CFNode node) {
		CFNode parent = node.getParent();
		CFNode nodei = tempNode(node);
		CFNode nodej = allocateNode(nodei);

		Tuple2<Integer, Integer> seeds = this.pickSeeds(node);
		int maxi = seeds.first;
		int maxj = seeds.second;

		if (parent.getNumEntries() == 0) {
			parent.addEntry(node.getEntry(maxi).clone());
		} else {
			parent.setEntry(index, node.getEntry(maxi));
		}
		parent.setChild(index, nodei);
		parent.insertEntry(index + 1, node.getEntry(maxj).clone());
		parent.setChild(index + 1, nodej);

		// Determine the distance association between regular entries with
		// appropriate
		// two non-leaf nodes.
		boolean[] distributed = new boolean[node.getNumEntries()];
		for (int j = 0; j < node.getNumEntries(); j++) {
			if (j == maxi || j == maxj) {
				distributed[j] = true;
			} else {
				distributed[j] = false;
			}
		}
		nodei.addEntry(node.getEntry(maxi));
		nodej.addEntry(node.getEntry(maxj));
		if (node.getEntry(maxi).getChild() != null) {
			node.getEntry(maxi).getChild().setParent(nodei);
		}
		if (node.getEntry(maxj).getChild() != null) {
			node.getEntry(maxj).getChild().setParent(nodej);
		}

		// Distribute the remaining regular entries.
		double diff = 0, maxdiff = 0;
		int select = -1;
		CFEntry selEntry = null;
		for (int k = 0; k < node.getNumEntries() - 2; k++) {
			maxdiff = 0;
			select = -1;
			selEntry = null;
			for (int j = 0; j < node.getNumEntries(); j++) {
				if (!distributed[j]) {
					diff = distance.getDistance(node.getEntry(j), parent
							.getEntry(index))
							- distance.getDistance(node.getEntry(j), parent
									.getEntry(index + 1));
					if (Math.abs(diff) >= Math.abs(maxdiff)) {
						maxdiff = diff;
						select = j;
						selEntry = node.getEntry(j);
					}
				}
			}
			distributed[select] = true;
			if (maxdiff < 0) {
				parent.updateEntry(index, selEntry);
				nodei.addEntry(selEntry);
				if (selEntry.getChild() != null) {
					selEntry.getChild().setParent(nodei);
				}
			} else {
				parent.updateEntry(index + 1, selEntry);
				nodej.addEntry(selEntry);
				if (selEntry.getChild() != null) {
					selEntry.getChild().setParent(nodej);
				}
			}
		}
	}

	/**
	 * Split the node to two nodes.
	 * 
	 * @param index
	 *            the index of parent node used for position.
	 * @param node
	 *            the node to split.
	 */
	private void splitNode(int index, CFNode node) {
		CFNode parent = node.getParent();
		// The first half takes over the split node's id, so only the second half consumes a new
		// id. This matches the one-node growth that isFire assumes.
		CFNode nodei = tempNode(node);
		CFNode nodej = allocateNode(nodei);

		Tuple2<Integer, Integer> seeds = this.pickSeeds(node);
		int maxi = seeds.first;
		int maxj = seeds.second;

		// A parent with no entries is the root that splitPath has just created.
		if (parent.getNumEntries() == 0) {
			parent.addEntry(node.getEntry(maxi).clone());
		} else {
			parent.setEntry(index, node.getEntry(maxi));
		}
		parent.setChild(index, nodei);
		parent.insertEntry(index + 1, node.getEntry(maxj).clone());
		parent.setChild(index + 1, nodej);

		// Determine the distance association between regular entries with
		// appropriate
		// two non-leaf nodes.
		boolean[] distributed = new boolean[node.getNumEntries()];
		int[] indeces = ACUtils.newArray(node.getNumEntries(), -1);
		for (int j = 0; j < node.getNumEntries(); j++) {
			if (j == maxi || j == maxj) {
				distributed[j] = true;
			} else {
				distributed[j] = false;
			}
		}
		nodei.addEntry(node.getEntry(maxi));
		nodej.addEntry(node.getEntry(maxj));
		if (node.getEntry(maxi).getChild() != null) {
			node.getEntry(maxi).getChild().setParent(nodei);
		}
		if (node.getEntry(maxj).getChild() != null) {
			node.getEntry(maxj).getChild().setParent(nodej);
		}

		// Record the insert index of other entries.
		CFEntry selEntry = null;
		// Every remaining entry is assigned before any parent entry is updated. So each entry is
		// compared with the two bare seeds, and the order of entries cannot shift the result. On a
		// tie, the entry goes to the first half.
		for (int j = 0; j < node.getNumEntries(); j++) {
			if (!distributed[j]) {
				indeces[j] = index;
				if (distance.getDistance(node.getEntry(j), parent
						.getEntry(index)) > distance.getDistance(
						node.getEntry(j), parent.getEntry(index + 1))) {
					indeces[j] = index + 1;
				}
				distributed[j] = true;
			}
		}
		// Update the entries and assign child to new node.
		for (int j = 0; j < node.getNumEntries(); j++) {
			if (indeces[j] >= 0) {
				selEntry = node.getEntry(j);
				if (indeces[j] == index) {
					parent.updateEntry(index, selEntry);
					nodei.addEntry(selEntry);
					if (selEntry.getChild() != null) {
						selEntry.getChild().setParent(nodei);
					}
				} else {
					parent.updateEntry(index + 1, selEntry);
					nodej.addEntry(selEntry);
					if (selEntry.getChild() != null) {
						selEntry.getChild().setParent(nodej);
					}
				}
			}
		}
	}

	/**
	 * Choose the pair of current entries for which the merged distance is wider
	 * than for any other pair and then use them as sleds.
	 * 
	 * @param y
	 * @return the pair of maxi and maxj.
	 */
	private Tuple2<Integer, Integer> pickSeeds(CFNode y) {
		// A later pair must be farther apart by more than 1e-13 to replace the current seeds, so
		// near-ties keep the earliest pair. A node with fewer than two entries yields (0, 0).
		double maxd = Double.NEGATIVE_INFINITY;
		double d;
		int maxi = 0, maxj = 0;
		int size = y.getNumEntries();
		for (int k = 0; k < size; k++) {
			for (int m = k + 1; m < size; m++) {
				d = distance.getDistance(y.getEntry(k), y.getEntry(m));
				if ((d - maxd) > 1e-13) {
					maxd = d;
					maxi = k;
					maxj = m;
				}
			}
		}
		return new Tuple2<Integer, Integer>(maxi, maxj);
	}

	/**
	 * Reconstructs the tree by reducing the branching factor or increasing the
	 * threshold to allow the tree to remain within the available memory. The
	 * leaf entries of the current tree are updated to comply with the new
	 * threshold. That is, each entry is examined and combined with other
	 * entries, if possible according to the new threshold, or remaining is for
	 * possible outliers.
	 */
	private void rebuild() {
		if(log.isEnabledFor(Level.DEBUG)) {
			log.debug("The new threshold=" + this.threshold);
		}
		if(log.isEnabledFor(Level.DEBUG)) {
			log.debug("The total case count=" + nCases);
		}
		// prepare the traversal.
		this.prevNode = null;
		this.leafCaseCnts = 0;
		this.numLeaves = 0;
		this.maxLeafCaseCnt = 0;
		// This clears the non-leaf summaries, sets every insert index to -1 and links the leaves
		// in order. The loop below depends on that linked order.
		this.leafTraversal4Rebuild(this.root);
		if(log.isEnabledFor(Level.DEBUG)) {
			log.debug("Before Rebuild" + " | leafCaseCnts=" + leafCaseCnts + " | numLeafEntries=" + numLeaves 
					+ " | maxLeafCaseCnt=" + maxLeafCaseCnt);
		}
		
		// Re-insert entries.
		boolean isFirst = true;
		for (CFNode leaf = this.getFirstLeaf(); leaf != null; leaf = leaf
				.getNextNode()) {
			// Points the insert index of every ancestor at this leaf's branch, so searches may use
			// it and everything to its left.
			setInsertIndices(leaf);
			CFEntry[] entries = leaf.getEntriesArray();
			leaf.clear();
			for (CFEntry k : entries) {
				// The ancestor entries were all reset. The very first entry is placed directly so
				// that the path to it holds data before any search depends on it.
				if (isFirst) {
					leaf.addEntry(k);
					updatePath(leaf, k);
					isFirst= false;
				} else {
					insert4Rebuild(root, k, leaf);
				}
			}
			// removeEmptyNodes rewires only the neighbours of a removed leaf. The removed leaf
			// keeps its own next pointer, so the loop can still advance from it.
			removeEmptyNodes(leaf, true);
		}
		
		this.resetIds();

		this.numRebuilds++;

		if (log.isDebugEnabled()) {
			this.prepareLeafTraversal();
			if(log.isEnabledFor(Level.DEBUG)) {
				log.debug("After Rebuild" + " | leafCaseCnts=" + leafCaseCnts + " | numLeafEntries=" + numLeaves 
						+ " | maxLeafCaseCnt=" + maxLeafCaseCnt);
			}
		}
	}
	
	/**
	 * Reconstructs the tree by reducing the branching factor or increasing the
	 * threshold to allow the tree to remain within the available memory. The
	 * leaf entries of the current tree are updated to comply with the new
	 * threshold. That is, each entry is examined and combined with other
	 * entries, if possible according to the new threshold, or remaining is for
	 * possible outliers.
	 */
	private void rebuild2() {
		if(log.isEnabledFor(Level.DEBUG)) {
			log.debug("The new threshold=" + this.threshold);
		}
		if(log.isEnabledFor(Level.DEBUG)) {
			log.debug("The total case count=" + nCases);
		}
		// prepare the traversal.
		this.prevNode = null;
		this.leafCaseCnts = 0;
		this.numLeaves = 0;
		this.maxLeafCaseCnt = 0;
		this.leafTraversal4Rebuild(this.root);
		if(log.isEnabledFor(Level.DEBUG)) {
			log.debug("Before Rebuild" + " | leafCaseCnts=" + leafCaseCnts + " | numLeaves=" + numLeaves 
					+ " | maxLeafCaseCnt=" + maxLeafCaseCnt);
		}
		
		// Re-insert entries.
		CFNode leaf = this.getFirstLeaf();
		this.nNodes = 0;
		// Discards the old tree and inserts every old leaf entry into a fresh root, where splits
		// and further rebuilds may occur.
		this.root = allocateNode(true);

		this.treeHeight = 1;
		for (; leaf != null; leaf = leaf.getNextNode()) {
			// Insert the new entity.
			for (int i = 0; i < leaf.getNumEntries(); i++) {
				CFEntry k = leaf.getEntry(i);
				this.insert(root, k, true);
			}
		}

		this.numRebuilds++;

		if (log.isDebugEnabled()) {
			this.prepareLeafTraversal();
			if(log.isEnabledFor(Level.DEBUG)) {
				log.debug("After Rebuild" + " | leafCaseCnts=" + leafCaseCnts + " | numLeaves=" + numLeaves 
						+ " | maxLeafCaseCnt=" + maxLeafCaseCnt);
			}
		}
	}

	/**
	 * The number of time of rebuild happened.
	 * 
	 * @return number of rebuilding process.
	 */
	public long getNumRebuilds() {
		return this.numRebuilds;
	}

	/**
	 * Recursively traverses from the leaf to root to remove empty node(s).
	 * 
	 * @param node
	 * @param updateInsertIndex
	 */
	public static void removeEmptyNodes(CFNode node, boolean updateInsertIndex) {
		CFNode parent = node.getParent();
		// The climb stops at the first ancestor that still has entries.
		while (node != null && node.isEmpty() && parent != null) {
			// update the doubly linked list for leaves.
			if (node.isLeaf()) {
				if (node.getPrevNode() != null) {
					node.getPrevNode().setNextNode(
							node.getNextNode());
				}
				if (node.getNextNode() != null) {
					node.getNextNode().setPrevNode(
							node.getPrevNode());
				}
			}
			int posDel = parent.indexOf(node);
			parent.removeEntry(posDel);
			if (updateInsertIndex) {
				int posInst = parent.getInsertIndex();
				// Keeps the insert index on the same child after an earlier entry is removed. For
				// example, with insert index 3, removing entry 1 changes it to 2.
				if (posInst >= posDel) {
					posInst--;
					parent.setInsertIndex(posInst);
				}
			}
			node = parent;
			parent = node.getParent();
		}
		// The root is never removed. An emptied root becomes a leaf again.
		if (parent == null && node.isEmpty()) {
			node.setLeaf(true);
		}
	}

	/**
	 * Recursively traverses from the leaf to root to remove empty node(s).
	 * 
	 * @param node
	 */
	public static void removeEmptyNodes(CFNode node) {
		removeEmptyNodes(node, false);
	}

	/**
	 * Recursively traverses from the input node to root to set insert index.
	 * 
	 * @param node
	 */
	private void setInsertIndices(CFNode node) {
		CFNode parent = node.getParent();
		while (parent != null) {
			int index = parent.indexOf(node);
			parent.setInsertIndex(index);
			node = parent;
			parent = node.getParent();
		}
	}

	/**
	 * Prepare the leaf traversal with previous. next ptr, 
	 * the numbers of total case counts and entry counts.
	 * 
	 */
	public void prepareLeafTraversal() {
		this.prevNode = null;
		this.leafCaseCnts = 0;
		this.numLeaves = 0;
		this.maxLeafCaseCnt = 0;
		this.leafTraversal(root);
	}

	/**
	 * Get the list of leaf entries
	 * 
	 * @param needLeafTraversal
	 *            if the leaf traversal need first, true if need, false
	 *            otherwise.
	 * @return the list of leaf entries.
	 */
	public List<CFEntry> getLeafEntries(boolean needLeafTraversal) {
		ArrayList<CFEntry> result = new ArrayList<CFEntry>();
		if (needLeafTraversal) {
			// generate the previous and next leaf pointer.
			this.prepareLeafTraversal();
		}
		for (CFNode leaf = this.getFirstLeaf(); leaf != null; leaf = leaf
				.getNextNode()) {
			result.addAll(leaf.getEntries());
		}
		return result;
	}

	/**
	 * Get the list of leaf nodes.
	 * 
	 * @param needLeafTraversal
	 *            if the leaf traversal need first, true if need, false
	 *            otherwise.
	 * @return the list of leaf nodes.
	 */
	public List<CFNode> getLeafNodes(boolean needLeafTraversal) {
		ArrayList<CFNode> result = new ArrayList<CFNode>();
		if (needLeafTraversal) {
			// generate the previous and next leaf pointer.
			this.prepareLeafTraversal();
		}
		for (CFNode leaf = this.getFirstLeaf(); leaf != null; leaf = leaf
				.getNextNode()) {
			result.add(leaf);
		}
		return result;
	}

	/**
	 * Get the number of leaf entries.
	 * 
	 * @return the number of leaf entries.
	 */
	public long getNumLeafEntries() {
		return numLeaves;
	}

	/**
	 * Get the number of leaf cases.
	 * 
	 * @return the number of leaf cases.
	 */
	public long getNumLeafCases() {
		return leafCaseCnts;
	}

	/**
	 * Get the first leaf of CFtree.
	 * 
	 * @return the first leaf.
	 */
	public CFNode getFirstLeaf() {
		CFNode r = this.root;
		CFNode tmp;
		while (!r.isLeaf()) {
			tmp = r.getChild(0);
			r = tmp;
		}
		return r;
	}

	/**
	 * If the tree is empty.
	 * 
	 * @return true, if the tree is empty. false otherwise.
	 */
	public boolean isEmpty() {
		return this.root.isEmpty();
	}

	/**
	 * The visitor used to traverse leaf nodes with its ptr.
	 * 
	 * @param c
	 *            the node traversed.
	 */
	private void leafTraversal(CFNode c) {
		if (c.isLeaf()) {
			if (prevNode != null) {
				// Links each leaf after the previous one in depth-first order. prevNode must be
				// null before the first call.
				c.setPrevNode(prevNode);
				c.setNextNode(null);
				prevNode.setNextNode(c);
			}
			prevNode = c;
			this.leafCaseCnts += c.getNumCases();
			// Adds the number of entries in each leaf, not the number of leaves.
			this.numLeaves += c.getNumEntries();

			for (int j = 0; j < c.getNumEntries(); j++) {
				if (c.getEntry(j).getN() > this.maxLeafCaseCnt) {
					// Largest case count held by any single leaf entry. The outlier limits are
					// derived from it.
					this.maxLeafCaseCnt = c.getEntry(j).getN();
				}
			}
		}
		for (int i = 0; i < c.getNumEntries(); i++) {
			CFNode a = c.getChild(i);
			if (a != null) {
				this.leafTraversal(a);
			}
		}
	}

	/**
	 * Check if a node is a candidate for compression.
	 * 
	 * @param node
	 * @return true if every child of the node has exactly one entry.
	 */
	private boolean isCandidate(CFNode node) {
		boolean result = false;
		if (node != null) {
			CFNode a;
			int nCount = 0;
			for (int i = 0; i < node.getNumEntries(); i++) {
				a = node.getChild(i);
				if (a != null) {
					if (a.getNumEntries() == 1) {
						nCount++;
					} else {
						break;
					}
				}
			}
			// An empty node counts as a candidate. A node whose children are all null is a
			// candidate only when it has no entries.
			result = nCount == node.getNumEntries();
			return result;
		} else {
			return result;
		}
	}

	/**
	 * Compresses one-way branches.
	 * 
	 * Traverse from the root to the leaf nodes. If certain nodes have only one
	 * child, then their one entry is removed. The removal of nodes shortens the
	 * tree and the tree is now imperfectly balanced.
	 * 
	 * @param c
	 *            the node traversed.
	 */
	// No use now.
	private void compressTraversal(CFNode c) {
		CFNode a;
		CFEntry k;
		for (int i = 0; i < c.getNumEntries(); i++) {
			a = c.getChild(i);
			if (a != null) {
				compressTraversal(a);
			}
		}

		// The node becomes a leaf and drops its child links, so branches may end at different
		// depths afterwards.
		if (this.isCandidate(c)) {
			for (int i = 0; i < c.getNumEntries(); i++) {
				k = c.getEntry(i);
				k.setChild(null);
			}
			c.setLeaf(true);
		}
	}

	/**
	 * Reset information related rebuild.
	 * 
	 * @param c
	 */
	private void leafTraversal4Rebuild(CFNode c) {
		if (c.isLeaf()) {
			if (prevNode != null) {
				c.setPrevNode(prevNode);
				c.setNextNode(null);
				prevNode.setNextNode(c);
			}
			prevNode = c;
			this.leafCaseCnts += c.getNumCases();
			this.numLeaves += c.getNumEntries();

			for (int j = 0; j < c.getNumEntries(); j++) {
				if (c.getEntry(j).getN() > this.maxLeafCaseCnt) {
					this.maxLeafCaseCnt = c.getEntry(j).getN();
				}
			}
		} else {
			// Reset insert index for insert
			c.reset();
			// An index of -1 blocks every search under this node until setInsertIndices opens it.
			c.setInsertIndex(-1);
		}
		for (int i = 0; i < c.getNumEntries(); i++) {
			CFNode a = c.getChild(i);
			if (a != null) {
				this.leafTraversal4Rebuild(a);
			}
		}
	}

	/**
	 * The insertion happened but the capacity of maximum leaf entries/nodes
	 * related maximum may not be enough, the current rebuild operation may
	 * occur.
	 * 
	 * @return true the rebuild should be called. false otherwise.
	 */
	private boolean isFire(CFNode node) {
		// Counts how many nodes a split here would add. Each full node on the way up splits into
		// two, so it adds one node. If the climb reaches past the root, a new root is also added
		// and the tree gets one level taller. For example, if a full leaf has a full parent and a
		// grandparent with room, n = 2.
		boolean result = false;
		int n = 0;
		while (node != null
				&& (node.isLeaf() ? node.getNumEntries() >= this.maxBranchOfLeaf
						: node.getNumEntries() >= this.maxBranchOfNonLeaf)) {
			n++;
			node = node.getParent();
		}
		if (node == null) {
			if (this.treeHeight + 1 > this.settings.getMaxTreeHeight()) {
				// The tree would exceed the maximum height.
				result = true;
			}
			n++;
		}
		// nNodes must equal the real node count for this test to hold. allocateNode keeps it up to
		// date, and resetIds recounts it after entries are removed.
		if (!result && this.nNodes + n > this.maxNodes) {
			result = true;
		}

		return result;
	}

	/**
	 * Reset the ID of node to a ordered consecutive sequence starting from
	 * one.
	 * 
	 */
	private void resetIds() {
		this.nNodes = 0;
		this.resetIdTraversal(root);
	}

	/**
	 * Reset the ID of node.
	 * 
	 * @param c
	 *            the node traversed.
	 */
	private void resetIdTraversal(CFNode c) {
		CFNode a;
		// Ids run from 1 in preorder, and nNodes ends as the node count that isFire relies on.
		c.setId(++nNodes);
		for (int i = 0; i < c.getNumEntries(); i++) {
			a = c.getChild(i);
			if (a != null) {
				resetIdTraversal(a);
			}
		}
	}

	/**
	 * Allocate a node with the default children nodes settings.
	 * 
	 * @param isLeaf
	 *            if the node is a leaf or not.
	 * @return new CF Node allocated.
	 */
	private CFNode allocateNode(boolean isLeaf) {
		return new CFNode(++nNodes, isLeaf ? this.maxBranchOfLeaf
				: this.maxBranchOfNonLeaf, isLeaf);
	}

	/**
	 * Allocate a node with the default children nodes settings.
	 * 
	 * @param node
	 *            the previous node to split.
	 * @return new CF Node allocated.
	 */
	private CFNode allocateNode(CFNode node) {
		// The new node shares the split node's parent and leaf flag.
		CFNode result = new CFNode(node.getParent(), ++nNodes,
				node.isLeaf() ? this.maxBranchOfLeaf : this.maxBranchOfNonLeaf,
				node.isLeaf());
		return result;
	}

	/**
	 * Allocate a node with the same id as the given node.
	 * 
	 * @param node
	 *            the previous node to split.
	 * @return new CF Node allocated.
	 */
	private CFNode tempNode(CFNode node) {
		CFNode result = new CFNode(node.getParent(), node.getId(),
				node.isLeaf() ? this.maxBranchOfLeaf : this.maxBranchOfNonLeaf,
				node.isLeaf());
		return result;
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		// The field order must match writeObject exactly. Fields not in the stream, such as
		// settings, varList, distance and the caches, keep their current values.
		this.nCases = dataInput.readLong();
		this.nExcludedCases = dataInput.readLong();
		this.threshold = dataInput.readDouble();
		this.contVarIndex = ACSerializationUtils.readIntArray(dataInput);
		this.contVarMin = ACSerializationUtils.readDoubleArray(dataInput);
		this.contVarMax = ACSerializationUtils.readDoubleArray(dataInput);
		this.catVarIndex = ACSerializationUtils.readIntArray(dataInput);
		this.catVarCntIndex = ACSerializationUtils.readIntArray(dataInput);
		this.root = ACSerializationUtils.readObject(CFNode.class, dataInput);
		this.outliers = ACSerializationUtils.readObjectArrayList(CFEntry.class, dataInput);
		return this;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		dataOutput.writeLong(this.nCases);
		dataOutput.writeLong(this.nExcludedCases);
		dataOutput.writeDouble(this.threshold);
		ACSerializationUtils.writeIntArray(contVarIndex, dataOutput);
		ACSerializationUtils.writeDoubleArray(contVarMin, dataOutput);
		ACSerializationUtils.writeDoubleArray(contVarMax, dataOutput);
		ACSerializationUtils.writeIntArray(catVarIndex, dataOutput);
		ACSerializationUtils.writeIntArray(catVarCntIndex, dataOutput);
		ACSerializationUtils.writeObject(CFNode.class, root, dataOutput);
		// The outlier list is written as the last field, after the tree.
		ACSerializationUtils.writeObjectList(CFEntry.class, this.outliers, dataOutput);
	}

	@Override
	public String toString() {
		return "CFTree [catVarCntIndex=" + Arrays.toString(catVarCntIndex)
				+ ", catVarIndex=" + Arrays.toString(catVarIndex)
				+ ", contVarIndex=" + Arrays.toString(contVarIndex)
				+ ", contVarMax=" + Arrays.toString(contVarMax)
				+ ", contVarMin=" + Arrays.toString(contVarMin) + ", nCases="
				+ nCases + ", outliers=" + outliers + ", root=" + root
				+ ", threshold=" + threshold + "]";
	}

	
}

package com.qualara.ac.tree.chaid.tree;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.tree.chaid.parameter.Settings;
import com.qualara.ac.tree.chaid.statistics.NodeStatistics;
import com.qualara.ac.tree.chaid.statistics.NodeStatisticsFactory;
import com.qualara.ac.tree.chaid.statistics.SummaryStatistics;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A node of the CHAID tree. A non-terminal leaf holds one {@link Predictor} per input
 * predictor, which the mapper fills; splitting it on the chosen predictor creates one child per
 * merged category of that predictor's split rule, in the rule's order.
 * <p>
 * Only what the mapper needs is serialized: ids, the leaf flags, the split (predictor position
 * and child of each category), the predictors of non-terminal leaves and the children. Node
 * statistics and split variables stay with the tree of the director.
 */
public class Node implements ACSerializable {
	public String copyright() { return "Copyright Sample Analytics Ltd. 2011"; }

	/** serial version UID */
	private static final long serialVersionUID = -2113387710475626461L;

	/** node id */
	private int id = -1;

	/** parent, null for the root */
	private Node parent = null;

	/** children in the order of the merged categories of the split rule */
	private List<Node> children = new ArrayList<Node>();

	/** <code>true</code> until the node is split */
	boolean isLeaf = true;

	/** a leaf that may still be split */
	boolean isNonTerminalLeaf = true;

	/** predictors of a non-terminal leaf */
	private Predictor[] predictors = new Predictor[0];

	/** predictor the node is split on */
	private Predictor splitVariable = null;

	/** position of the split predictor among the input predictors */
	private int splitVarIndex = -1;

	/** child position of each encoded split predictor value (missing last), -1 for none */
	private int[] childIndexOfCategory = null;

	/** target statistics of the node */
	private NodeStatistics statistics = null;

	/** valid cases of the root, for the percentage node size requirements */
	private long rootCaseCount = 0;

	private VarList varList = null;
	private Settings setting = null;

	/** Creates an empty node, filled by readObject. */
	public Node() {
	}

	/**
	 * Creates the root, with one predictor per input predictor.
	 * @param varList variable list
	 * @param setting settings
	 * @param countOfValidCases valid cases of the data
	 * @param id node id
	 */
	public Node(final VarList varList, final Settings setting, final long countOfValidCases,
					final int id) {
		this.varList = varList;
		this.setting = setting;
		this.rootCaseCount = countOfValidCases;
		this.id = id;
		final List<Integer> inputs = setting.getInputIndexList();
		final long minChild = setting.getMinChildCases(countOfValidCases);
		this.predictors = new Predictor[inputs.size()];
		for (int i = 0; i < this.predictors.length; i++) {
			final int index = inputs.get(i);
			this.predictors[i] = new Predictor(new Key(id, index), varList.getVar(index),
							varList.getTarget(), minChild);
		}
	}

	/** Creates a child of the parent. */
	private Node(final Node parent, final int id, final NodeStatistics statistics) {
		this.parent = parent;
		this.id = id;
		this.statistics = statistics;
		this.varList = parent.varList;
		this.setting = parent.setting;
		this.rootCaseCount = parent.rootCaseCount;
		this.isNonTerminalLeaf = statistics.canGrowFurther(this.setting
						.getMinParentCases(this.rootCaseCount));
		if (this.isNonTerminalLeaf) {
			this.predictors = new Predictor[parent.predictors.length];
			for (int i = 0; i < this.predictors.length; i++) {
				this.predictors[i] = parent.predictors[i].newInstance(id);
			}
		}
	}

	/**
	 * Splits this leaf on the given predictor. Without one the leaf becomes terminal.
	 * @param splitVariable the most significant predictor of the node, or null
	 * @param nodeIDGenerator id generator
	 * @return the new children
	 */
	public List<Node> split(final Predictor splitVariable, final NodeIDGenerator nodeIDGenerator) {
		final List<Node> newChildren = new ArrayList<Node>();
		this.isNonTerminalLeaf = false;
		if (splitVariable == null) {
			return newChildren;
		}
		final SplitRule splitRule = splitVariable.getSplitRule();
		final SummaryStatistics stats = splitRule.getSummaryStatistics();
		// The root learns its statistics from its first split: every predictor sees all cases.
		if (this.statistics == null) {
			this.statistics = NodeStatisticsFactory.create(stats, this.setting);
		}
		this.childIndexOfCategory = new int[splitVariable.getNumberOfCategories() + 1];
		Arrays.fill(this.childIndexOfCategory, -1);
		final List<MergedCategoryInfo> categories = splitRule.getMergedCategoryInfo();
		for (int x = 0, n = categories.size(); x < n; x++) {
			final Node child = new Node(this, nodeIDGenerator.next(), NodeStatisticsFactory.create(
							stats, x, this.setting));
			for (final int category : categories.get(x).getMergedCategoryIndex()) {
				this.childIndexOfCategory[category] = x;
			}
			newChildren.add(child);
		}
		this.children.addAll(newChildren);
		this.splitVariable = splitVariable;
		this.splitVarIndex = this.setting.getInputIndexList().indexOf(
						splitVariable.getKey().getPredictorIndex());
		this.isLeaf = false;
		this.predictors = new Predictor[0];
		return newChildren;
	}

	/**
	 * Undoes a split: the node is a leaf again.
	 */
	public void removeAllChildren() {
		this.children.clear();
		this.isLeaf = true;
		this.splitVariable = null;
		this.splitVarIndex = -1;
		this.childIndexOfCategory = null;
	}

	/**
	 * Takes the missing value information the reducer found for one predictor of this node.
	 * @param predictor a predictor of this node from the reducer
	 */
	public void updatePredictorMissingValueInfo(final Predictor predictor) {
		for (final Predictor p : this.predictors) {
			if (p.getKey().equals(predictor.getKey())) {
				p.setHasMissingValueCategory(predictor.hasMissingValueCategory());
			}
		}
	}

	/**
	 * @param value encoded value of the split predictor, its number of categories when missing
	 * @return the child the value goes to, null when none does
	 */
	public Node getChildNodeBySplitVarValue(final int value) {
		if (value < 0 || value >= this.childIndexOfCategory.length
						|| this.childIndexOfCategory[value] < 0) {
			return null;
		}
		return this.children.get(this.childIndexOfCategory[value]);
	}

	public void computeRiskEstimation() {
		this.statistics.computeRiskEstimation();
	}

	public int getId() {
		return this.id;
	}

	public Node getParent() {
		return this.parent;
	}

	public boolean isRoot() {
		return this.parent == null;
	}

	public boolean isLeaf() {
		return this.isLeaf;
	}

	public boolean isNonTerminalLeaf() {
		return this.isNonTerminalLeaf;
	}

	public List<Node> getDirectChild() {
		return this.children;
	}

	public Predictor[] getPredictor() {
		return this.predictors;
	}

	public Predictor getSplitVariable() {
		return this.splitVariable;
	}

	public int getSplitVarIndex() {
		return this.splitVarIndex;
	}

	public NodeStatistics getStatistics() {
		return this.statistics;
	}

	public void writeObject(final DataOutput dataOutput) throws IOException {
		dataOutput.writeInt(this.id);
		dataOutput.writeBoolean(this.isLeaf);
		dataOutput.writeBoolean(this.isNonTerminalLeaf);
		dataOutput.writeInt(this.splitVarIndex);
		ACSerializationUtils.writeIntArray(this.childIndexOfCategory, dataOutput);
		ACSerializationUtils.writeObjectArray(Predictor.class, this.predictors, dataOutput);
		ACSerializationUtils.writeObjectList(Node.class, this.children, dataOutput);
	}

	@Override
	public Object readObject(final DataInput dataInput) throws IOException {
		this.id = dataInput.readInt();
		this.isLeaf = dataInput.readBoolean();
		this.isNonTerminalLeaf = dataInput.readBoolean();
		this.splitVarIndex = dataInput.readInt();
		this.childIndexOfCategory = ACSerializationUtils.readIntArray(dataInput);
		this.predictors = ACSerializationUtils.readObjectArray(Predictor.class, dataInput);
		this.children = ACSerializationUtils.readObjectArrayList(Node.class, dataInput);
		for (final Node child : this.children) {
			child.parent = this;
		}
		return this;
	}

	@Override
	public String toString() {
		return "Node [id=" + this.id + ", isLeaf=" + this.isLeaf + ", isNonTerminalLeaf="
						+ this.isNonTerminalLeaf + ", splitVariable="
						+ (this.splitVariable == null ? null : this.splitVariable.getKey())
						+ ", statistics=" + this.statistics + "]";
	}
}

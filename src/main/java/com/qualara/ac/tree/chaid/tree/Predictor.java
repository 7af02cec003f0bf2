package com.qualara.ac.tree.chaid.tree;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.tree.chaid.statistics.CatTargetSummaryStatistics;
import com.qualara.ac.tree.chaid.statistics.ContTargetSummaryStatistics;
import com.qualara.ac.tree.chaid.statistics.SummaryStatistics;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One predictor of one non-terminal leaf, identified by its {@link Key}. The mapper accumulates
 * its summary statistics (one category per encoded predictor value, plus the missing value
 * category after them), the reducer merges them and sets its {@link SplitRule}.
 */
public class Predictor implements ACSerializable {
	public String copyright() { return "Copyright Sample Analytics Ltd. 2011"; }

	/** serial version UID */
	private static final long serialVersionUID = 4512267734220145763L;

	/** node id and predictor index */
	private Key key = null;

	/** number of valid categories of the predictor; the missing value category follows them */
	private int numberOfCategories = 0;

	/** ordinal predictor: only adjacent categories merge */
	private boolean isOrdinal = false;

	/**
	 * Whether the missing value category holds cases. Assumed until the reducer has seen the data
	 * ({@link #updateMissingValueCategoryInfo()}), and handed on from the root to the nodes below.
	 */
	private boolean hasMissingValueCategory = true;

	/** target is categorical */
	private boolean isCategoricalTarget = true;

	/** number of target categories */
	private int targetNumberOfCategories = 0;

	/** minimum number of cases of a child node */
	private long minChildCaseRequirement = 0;

	/** statistics of the target by predictor category */
	private SummaryStatistics summaryStatistics = null;

	/** merged categories and test result, set by the reducer */
	private SplitRule splitRule = null;

	/** best significant predictor of its node in one reducer */
	private boolean localBestSplitVariable = false;

	/** Creates an empty predictor, filled by readObject. */
	public Predictor() {
	}

	/**
	 * @param key node id and predictor index
	 * @param variable the predictor
	 * @param target the target
	 * @param minChildCaseRequirement minimum number of cases of a child node
	 */
	public Predictor(final Key key, final Variable variable, final Variable target,
					final long minChildCaseRequirement) {
		this.key = key;
		this.numberOfCategories = variable.getEncoder().getNumOfCategories();
		this.isOrdinal = variable.isOrdinal();
		this.isCategoricalTarget = !target.isContinuous();
		this.targetNumberOfCategories = this.isCategoricalTarget ? target.getEncoder()
						.getNumOfCategories() : 0;
		this.minChildCaseRequirement = minChildCaseRequirement;
	}

	/**
	 * @param nodeID node the new predictor belongs to
	 * @return the same predictor for another node, without data
	 */
	public Predictor newInstance(final int nodeID) {
		final Predictor p = new Predictor();
		p.key = new Key(nodeID, this.key.getPredictorIndex());
		p.numberOfCategories = this.numberOfCategories;
		p.isOrdinal = this.isOrdinal;
		p.hasMissingValueCategory = this.hasMissingValueCategory;
		p.isCategoricalTarget = this.isCategoricalTarget;
		p.targetNumberOfCategories = this.targetNumberOfCategories;
		p.minChildCaseRequirement = this.minChildCaseRequirement;
		return p;
	}

	public Key getKey() {
		return this.key;
	}

	public boolean isOrdinal() {
		return this.isOrdinal;
	}

	public boolean hasMissingValueCategory() {
		return this.hasMissingValueCategory;
	}

	public void setHasMissingValueCategory(final boolean hasMissingValueCategory) {
		this.hasMissingValueCategory = hasMissingValueCategory;
	}

	/**
	 * Sets whether the missing value category holds cases, from the merged data.
	 */
	public void updateMissingValueCategoryInfo() {
		this.hasMissingValueCategory = this.summaryStatistics.getCaseCount(this.numberOfCategories) > 0;
	}

	public long getMinChildCaseRequirement() {
		return this.minChildCaseRequirement;
	}

	public int getNumberOfCategories() {
		return this.numberOfCategories;
	}

	public SummaryStatistics getSummaryStatistics() {
		return this.summaryStatistics;
	}

	public SplitRule getSplitRule() {
		return this.splitRule;
	}

	public void setSplitRule(final SplitRule splitRule) {
		this.splitRule = splitRule;
	}

	public boolean isLocalBestSplitVariable() {
		return this.localBestSplitVariable;
	}

	public void setLocalBestSplitVariable(final boolean localBestSplitVariable) {
		this.localBestSplitVariable = localBestSplitVariable;
	}

	public boolean isRootNodePredictor() {
		return this.key.getNodeID() == NodeIDGenerator.ROOT_ID;
	}

	/**
	 * @param other predictor of the same node
	 * @param isPValue compare p-values, else effect sizes
	 * @return <code>true</code> if this predictor's split is more significant
	 */
	public boolean isPValueLessThan(final Predictor other, final boolean isPValue) {
		return PValue.compare(this.splitRule.getPValue(), other.splitRule.getPValue(), isPValue) < 0;
	}

	/**
	 * @return indexes of the categories that hold cases
	 */
	public List<Integer> getNonemptyCategoryIndex() {
		return this.summaryStatistics.getNonemptyCategoryIndex();
	}

	/**
	 * @return the encoded predictor value of each category: the valid values, then the missing
	 * value category when it holds cases
	 */
	public List<Integer> getEncodedValues() {
		final int n = this.numberOfCategories + (this.hasMissingValueCategory ? 1 : 0);
		final List<Integer> values = new ArrayList<Integer>(n);
		for (int i = 0; i < n; i++) {
			values.add(i);
		}
		return values;
	}

	/**
	 * @param categoryIndex category of the summary statistics
	 * @return its encoded predictor value
	 */
	public int getEncodedValues(final int categoryIndex) {
		return this.getEncodedValues().get(categoryIndex);
	}

	/**
	 * Starts accumulating: one category per valid value and one for missing values.
	 */
	public void prepareProcessData() {
		if (this.isCategoricalTarget) {
			this.summaryStatistics = new CatTargetSummaryStatistics(this.numberOfCategories + 1,
							this.targetNumberOfCategories);
		} else {
			this.summaryStatistics = new ContTargetSummaryStatistics(this.numberOfCategories + 1);
		}
		this.summaryStatistics.prepareProcessData();
	}

	/**
	 * Adds one record; a frequency weight of n counts it n times.
	 * @param predictorValue encoded predictor value, numberOfCategories when missing
	 * @param targetValue encoded target value
	 * @param frequencyWeight whole frequency weight
	 * @param caseWeight case weight
	 */
	public void processData(final int predictorValue, final double targetValue,
					final double frequencyWeight, final double caseWeight) {
		for (long i = 0; i < (long) frequencyWeight; i++) {
			this.summaryStatistics.processData(predictorValue, targetValue, caseWeight,
							targetValue * targetValue * caseWeight);
		}
	}

	public void finalizeDataProcess() {
		this.summaryStatistics.finalizeDataProcess();
	}

	public void writeObject(final DataOutput dataOutput) throws IOException {
		ACSerializationUtils.writeObject(Key.class, this.key, dataOutput);
		dataOutput.writeInt(this.numberOfCategories);
		dataOutput.writeBoolean(this.isOrdinal);
		dataOutput.writeBoolean(this.hasMissingValueCategory);
		dataOutput.writeBoolean(this.isCategoricalTarget);
		dataOutput.writeInt(this.targetNumberOfCategories);
		dataOutput.writeLong(this.minChildCaseRequirement);
		dataOutput.writeBoolean(this.localBestSplitVariable);
		// The statistics class follows from isCategoricalTarget.
		ACSerializationUtils.writeObject(this.isCategoricalTarget ? CatTargetSummaryStatistics.class
						: ContTargetSummaryStatistics.class, this.summaryStatistics, dataOutput);
		ACSerializationUtils.writeObject(SplitRule.class, this.splitRule, dataOutput);
	}

	@Override
	public Object readObject(final DataInput dataInput) throws IOException {
		this.key = ACSerializationUtils.readObject(Key.class, dataInput);
		this.numberOfCategories = dataInput.readInt();
		this.isOrdinal = dataInput.readBoolean();
		this.hasMissingValueCategory = dataInput.readBoolean();
		this.isCategoricalTarget = dataInput.readBoolean();
		this.targetNumberOfCategories = dataInput.readInt();
		this.minChildCaseRequirement = dataInput.readLong();
		this.localBestSplitVariable = dataInput.readBoolean();
		if (this.isCategoricalTarget) {
			this.summaryStatistics = ACSerializationUtils.readObject(
							CatTargetSummaryStatistics.class, dataInput);
		} else {
			this.summaryStatistics = ACSerializationUtils.readObject(
							ContTargetSummaryStatistics.class, dataInput);
		}
		this.splitRule = ACSerializationUtils.readObject(SplitRule.class, dataInput);
		return this;
	}

	@Override
	public String toString() {
		return "Predictor [key=" + this.key + ", hasMissingValueCategory="
						+ this.hasMissingValueCategory + ", localBest=" + this.localBestSplitVariable
						+ ", splitRule=" + this.splitRule + "]";
	}
}

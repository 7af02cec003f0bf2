package com.qualara.ac.tree.chaid.statistics;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.tree.chaid.base.Utility;
import com.qualara.ac.tree.chaid.tree.MergedCategoryInfo;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Abstract class deals with summary statistic
 */
public abstract class SummaryStatistics implements ACSerializable {
	public String copyright() { return "Copyright Sample Analytics Ltd. 2011"; }

	/** serial version UID */
	private static final long serialVersionUID = -4189959146735744146L;

	/** <code>true</code> if data is processed by processData method */
	protected boolean isDataProcessFinished = false;

	/** category information list */
	protected List<MergedCategoryInfo> categoryInfo = null;

	/**
	 * initialise Categories
	 * 
	 * @param predictorNumberOfCats :number of (non-empty) categories for predictor
	 */
	protected void initialize(final int predictorNumberOfCats) {
		// Category i starts as the singleton [i], so position and original index agree until the
		// first merge.
		this.categoryInfo = new LinkedList<MergedCategoryInfo>();

		for (int i = 0; i < predictorNumberOfCats; i++) {
			this.categoryInfo.add(new MergedCategoryInfo(Arrays.asList(i)));
		}
	}

	/**
	 * Initialize summary. Should be called before
	 * {@link #processData(int, double, double, double)}.
	 */
	public abstract void prepareProcessData();

	/**
	 * Process one case
	 * @param xIndex predictor value index. This index correspond to predictor value index
	 * in raw data, NOT current merged categories index.
	 * @param y target value
	 * @param weight case weight
	 * @param weightedYSq processed target squares sum = targetValue * targetValue *
	 * caseWeight.
	 */
	public abstract void processData(final int xIndex, final double y, final double weight,
					final double weightedYSq);

	/**
	 * Finish summary process.
	 */
	public void finalizeDataProcess() {
		// The flag is set before the subclass hook runs; newInstance refuses to copy until it is
		// true.
		this.isDataProcessFinished = true;

		this.finalizeDataProcessExt();
	}

	/**
	 * Finalize data process
	 */
	public abstract void finalizeDataProcessExt();

	/**
	 * Add other to this.
	 * 
	 * @param other : other statistics
	 */
	public abstract void merge(final SummaryStatistics other);

	/**
	 * Merge category catI and catJ (catJ will be merged into CatI)
	 * 
	 * @param catI : Index of category to keep
	 * @param catJ : Index of category to drop
	 */
	public void mergePredictorCategories(final int catI, final int catJ) {
		// catJ must be strictly greater than catI. Removing the later entry leaves catI's position
		// unchanged, but entries after catJ shift down by one. Equal or reversed indexes throw.
		if (catI < catJ) {
			final MergedCategoryInfo ci = this.categoryInfo.get(catI);
			final MergedCategoryInfo cj = this.categoryInfo.remove(catJ);
			ci.merge(cj);

			this.mergePredictorCategoriesExt(catI, catJ);
		} else {
			throw new ACException(ACMessages.INTERNAL_ERROR);
		}
	}

	/**
	 * Merge given predictor categories
	 * 
	 * @param catI : Index of category to keep
	 * @param catJ : Index of category to drop
	 */
	protected abstract void mergePredictorCategoriesExt(final int catI, final int catJ);

	/**
	 * Merge all predictor categories.
	 * 
	 * @param categoryIndexGroup category index to be merged and kept. Each group will be
	 * merged as one category.
	 * @throws ACException if there is something wrong or bug. <br>
	 * 1) categoryIndexGroup list is not ordered properly. for example, sub-list [2] is not
	 * after [0] and [1].<br>
	 * 2) one or more categories has missed,<br>
	 * 3) at the same time, more than one category has been used.<br>
	 * 4) internal errors (using internal data structure or programming logic error)
	 */
	public void mergePredictorAllCategories(final List<List<Integer>> categoryIndexGroup) {
		// The first index of each group must strictly increase. For example, [[0,2],[1],[3]]
		// passes, while [[1],[0]] throws.
		int lastIndex = -1;
		final List<MergedCategoryInfo> newCategoryInfo = new LinkedList<MergedCategoryInfo>();

		int numberOfCats = 0;
		final int predictorNumberOfCategories = this.categoryInfo.size();
		for (final List<Integer> indexGroup : categoryIndexGroup) {
			final int n = indexGroup.size();
			numberOfCats += n;

			// The running total of indexes is checked per group, so an oversize list throws before
			// it can index past the end.
			if (predictorNumberOfCategories >= numberOfCats) {
				// loop: merge indexGroup
				int index = indexGroup.get(0);
				if (index > lastIndex) {
					lastIndex = index;
					// Groups are built from copies, so this.categoryInfo is untouched if any check
					// throws.
					final MergedCategoryInfo mergedCat = new MergedCategoryInfo(
									this.categoryInfo.get(index));
					for (int i = 1; i < n; i++) {
						index = indexGroup.get(i);
						mergedCat.merge(this.categoryInfo.get(index));
					}

					newCategoryInfo.add(mergedCat);
				} else {
					throw new ACException(ACMessages.INTERNAL_ERROR);
				}
			} else {
				throw new ACException(ACMessages.INTERNAL_ERROR);
			}
		}

		// The totals must match exactly; fewer indexes than categories is rejected here.
		if (predictorNumberOfCategories == numberOfCats) {
			// The list is replaced only after every group is validated, and the subclass hook runs
			// only on success.
			this.categoryInfo = newCategoryInfo;

			this.mergePredictorAllCategoriesExt(categoryIndexGroup);
		} else {
			throw new ACException(ACMessages.INTERNAL_ERROR);
		}
	}

	/**
	 * Merge all predictor categories
	 * 
	 * @param categoryIndexGroup category index to be merged and kept. Each group will be
	 * merged as one category.
	 */
	protected abstract void mergePredictorAllCategoriesExt(
					final List<List<Integer>> categoryIndexGroup);

	/**
	 * Split one merged category into multiple non-merged category. This method should be
	 * called under this merged category is the only merged category in current
	 * summaryStatistics.
	 * 
	 * @param mergedCategoryIndex merged category index
	 * @param singleCategorySummaryStatistics single predictor category summary statistics,
	 * should correspond to one predictor category in the merged category
	 * @param categoryIndex category index group.
	 */
	public void splitMergedCategory(final int mergedCategoryIndex,
					final SummaryStatistics singleCategorySummaryStatistics,
					final List<List<Integer>> categoryIndex) {
		// The merged entry is removed first. Each group is then inserted at the position ordered
		// by its first index, so the list stays sorted by smallest original index.
		this.removeCategoryInfo(mergedCategoryIndex);

		for (final List<Integer> categoryGroup : categoryIndex) {
			final int pos = this.getNewCategoryPosition(categoryGroup);

			// The subclass hook sees the insertion position before the info entry is added at that
			// position.
			this.splitMergedCategoryExtAddNew(singleCategorySummaryStatistics, categoryGroup,
							pos);

			this.categoryInfo.add(pos, new MergedCategoryInfo(categoryGroup));
		}
	}

	/**
	 * Add one new category from singleCategorySummaryStatistics to the given index in this
	 * merged category information.
	 * 
	 * @param singleCategorySummaryStatistics
	 * @param categoryGroup
	 * @param pos
	 */
	protected abstract void splitMergedCategoryExtAddNew(
					final SummaryStatistics singleCategorySummaryStatistics,
					final List<Integer> categoryGroup, final int pos);

	/**
	 * Get new category position for the given category group.
	 * 
	 * @param categoryGroup
	 * @return
	 */
	protected int getNewCategoryPosition(final List<Integer> categoryGroup) {
		// This returns the first entry whose smallest index exceeds the group's first index, or
		// the list end. For example, [[0],[3,5]] with group [2] gives 1. It relies on each entry's
		// list being sorted ascending.
		final int newCatIndex = categoryGroup.get(0);

		int pos = 0;
		for (int s = this.categoryInfo.size(); pos < s; pos++) {
			final MergedCategoryInfo mci = this.categoryInfo.get(pos);
			if (newCatIndex < mci.getMergedCategoryIndex().get(0)) {
				break;
			}
		}

		return pos;
	}

	/**
	 * Get indexes of the non-empty categories
	 * @return
	 */
	public List<Integer> getNonemptyCategoryIndex() {
		final List<Integer> index = new ArrayList<Integer>();

		final int predictorNumberOfCategories = this.categoryInfo.size();
		for (int i = 0; i < predictorNumberOfCategories; i++) {
			// Only categories with a positive case count are listed; the result holds current
			// positions, not original indexes.
			if (this.getCaseCount(i) > 0) {
				index.add(i);
			}
		}

		return index;
	}

	/**
	 * 生成新的实例
	 * @return
	 */
	public SummaryStatistics newInstance() {
		return this.newInstance(Utility.createList(0, this.categoryInfo.size()));
	}

	/**
	 * 生成新的实例
	 * @param predictorCategories : Category index of original predictor to be used
	 * @return
	 */
	public SummaryStatistics newInstance(final List<Integer> predictorCategories) {
		final int n = predictorCategories.size();
		final int predictorNumberOfCategories = this.categoryInfo.size();
		// Copying requires processed data and no more requested categories than exist. Otherwise
		// it throws INTERNAL_ERROR.
		if (predictorNumberOfCategories >= n && this.isDataProcessFinished) {
			final SummaryStatistics newObj = this.newIntanceExt(predictorCategories);

			newObj.categoryInfo = new LinkedList<MergedCategoryInfo>();
			for (final int i : predictorCategories) {
				// Each chosen entry is copied, so merges in the new instance do not alter this
				// one.
				newObj.categoryInfo.add(new MergedCategoryInfo(this.categoryInfo.get(i)));
			}

			newObj.isDataProcessFinished = this.isDataProcessFinished;

			return newObj;
		}

		throw new ACException(ACMessages.INTERNAL_ERROR);
	}

	/**
	 * 生成新的实例
	 * @param predictorCategories : Category index of original predictor to be used
	 * @return
	 */
	protected abstract SummaryStatistics newIntanceExt(
					final List<Integer> predictorCategories);

	/**
	 * Gets category information
	 * @return category information
	 */
	public List<MergedCategoryInfo> getPredictorCategoryInfo() {
		return this.categoryInfo;
	}

	/**
	 * Gets predictor number of categories.
	 * @return predictor number of categories
	 */
	public int getPredictorNumberOfCategories() {
		return this.categoryInfo.size();
	}

	/**
	 * Gets if the given summary statistics is for categorical target model.
	 * 
	 * @return if this summary statistics is for categorical target model
	 */
	public abstract boolean isCategoricalTarget();

	/**
	 * Gets count of non-empty cases of the given category
	 * 
	 * @param categoryIndex
	 * @return
	 */
	public abstract long getCaseCount(final int categoryIndex);

	public void removeCategoryInfo(final int categoryIndex) {
		// The info entry is removed first, then the subclass drops its data at the same index.
		this.categoryInfo.remove(categoryIndex);

		this.removeCategoryInfoExt(categoryIndex);
	}

	public abstract void removeCategoryInfoExt(final int categoryIndex);

	public void writeObject(final DataOutput dataOutput) throws IOException {
		// The write order is category list, finished flag, then subclass data; readObject must
		// read in this order.
		ACSerializationUtils.writeObjectList(MergedCategoryInfo.class, this.categoryInfo,
						dataOutput);
		dataOutput.writeBoolean(this.isDataProcessFinished);

		this.writeObjectExt(dataOutput);
	}

	protected abstract void writeObjectExt(final DataOutput dataOutput) throws IOException;

	@Override
	public Object readObject(final DataInput dataInput) throws IOException {
		this.categoryInfo = ACSerializationUtils.readObjectLinkedList(
						MergedCategoryInfo.class, dataInput);
		this.isDataProcessFinished = dataInput.readBoolean();

		this.readObjectExt(dataInput);

		return this;
	}

	protected abstract void readObjectExt(final DataInput dataInput) throws IOException;
}

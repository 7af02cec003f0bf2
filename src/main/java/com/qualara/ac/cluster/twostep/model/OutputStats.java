package com.qualara.ac.cluster.twostep.model;

import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.cluster.twostep.settings.TwoStepSettings;
import com.qualara.math.MissingValue;
import com.qualara.utilities.i18n.LocMsg;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A class for wrapping all the output statistics calculated for a two step
 * model.
 */
@SuppressWarnings("deprecation")
public class OutputStats
{
	public String copyright()
	{
		return "Copyright Example Software 2011";
	}

	/**
	 * Source of the field names put into featureList by the constructor.
	 */
	VarList varList = null;
	TwoStepSettings settings = null;

	/**
	 * Number of categorical fields.
	 */
	int numOfCats = 0;

	/**
	 * Number of continuous fields.
	 */
	int numOfConts = 0;
	
	/**
	 * Goodness of the model.
	 */
	double modelGoodness = 0;

	/**
	 * Importance rank of whole model field.
	 */
	double[] modelFieldImportance = null;

	/**
	 * Weight rank of whole model field.
	 */
	double[] modelFieldWeight = null;

	/**
	 * Importance rank of in-cluster field.
	 */
	List<double[]> inClusterFieldImportance = null;

	/**
	 * Outlier strength.
	 */
	double outlierStrength = 0;

	/**
	 * Number of clusters.
	 */
	int numOfClusters = 0;

	/**
	 * Number of outliers.
	 */
	int numOfOutliers = 0;

	/**
	 * Number of actual outliers. The One Outlier Cluster shouldn't be counted
	 * in.
	 */
	int numOfActualOutliers = 0;

	
	/**
	 * Set through setFinalClusters, which also derives numOfClusters and the variance arrays from
	 * these entries.
	 */
	List<CFEntry> finalClusters = null;

	/**
	 * Distance cut points
	 */
	double[] disThresholds = null;

	/**
	 * The criterion for the whole model. If auto clustering then smaller number
	 * gets more goodness.
	 */
	double modelCriterion = 0d;

	/**
	 * Criterions of each cluster. If auto clustering then smaller number get
	 * more goodness.
	 */
	double[] clusterCriterion = null;

	/**
	 * Cluster tightnesses ranging from 0 to 1. 1 means most tight.
	 */
	double[] clusterTightness = null;

	double[] clusterImportance = null;

	double[] clusterGoodness = null;

	/**
	 * Index based rank for clusterTightness.
	 */
	int[] clusterTightnessRank = null;

	int[] clusterImportanceRank = null;

	int[] clusterGoodnessRank = null;

	/**
	 * Variance of continuous variable in cluster.
	 */
	List<double[]> contVarVariance = null;

	/**
	 * Variance of continuous variable in whole data.
	 */
	double[] wholeContVarVariance = null;

	/**
	 * Outlier stats.
	 */
	List<OutlierStats> finalOutliers = null;

	/**
	 * Index based rank for outlier with different size.
	 */
	int[] outlierSizeRank = null;

	/**
	 * Index based rank for outlier with different strength.
	 */
	int[] outlierStrenghRank = null;

	/**
	 * Outlier to cluster grouping info. The int array store the outlier
	 * indexes, if the grouping doesn't contains outlier then left the
	 * correspondent location empty with a dummy index.
	 */
	List<int[]> outlierGrouping = null;

	/**
	 * Minimum and maximum values for continuous variables.
	 */
	double[] contVarMin = null;

	/**
	 * Parallel to contVarMin: one slot per continuous field, in the order of the settings
	 * continuous index.
	 */
	double[] contVarMax = null;

	/**
	 * Total valid count.
	 */
	long totalCount = 0L;

	/**
	 * Total excluded count.
	 */
	long totalExcludedCount = 0L;

	/**
	 * The feature list.
	 */
	List<String> featureList = null;

	/**
	 * Constructor.
	 * 
	 * @param varList
	 * @param settings
	 */
	public OutputStats(VarList varList, TwoStepSettings settings)
	{
		// Settings must not be null. A null categorical or continuous index array leaves that
		// count at 0, and for continuous fields it also leaves contVarMin and contVarMax null.
		this.varList = varList;
		this.settings = settings;
		if (settings.getCatVarIndex() != null)
		{
			numOfCats = settings.getCatVarIndex().length;
		}
		if (settings.getContVarIndex() != null)
		{
			numOfConts = settings.getContVarIndex().length;

			contVarMin = new double[numOfConts];
			contVarMax = new double[numOfConts];
		}

		featureList = new ArrayList<String>();
		// Continuous field names come first, then categorical ones. Positions below numOfConts are
		// continuous fields and the rest are categorical, each in the order of its settings index
		// array.
		for (int i = 0; i < numOfConts; i++)
		{
			featureList.add(varList.getVar(
					settings.getContVarIndex()[i]).getName());
		}
		for (int i = 0; i < numOfCats; i++)
		{
			featureList.add(varList.getVar(
					settings.getCatVarIndex()[i]).getName());
		}

	}

	public TwoStepSettings getSettings()
	{
		return settings;
	}

	/**
	 * @return the contVarMin
	 */
	public double[] getContVarMin()
	{
		// Returns the stored array itself, so writes through it change these stats.
		return contVarMin;
	}

	/**
	 * @param contVarMin
	 *          the contVarMin to set
	 */
	public void setContVarMin(double[] contVarMin)
	{
		this.contVarMin = contVarMin;
	}

	/**
	 * @return the contVarMax
	 */
	public double[] getContVarMax()
	{
		return contVarMax;
	}

	/**
	 * @param contVarMax
	 *          the contVarMax to set
	 */
	public void setContVarMax(double[] contVarMax)
	{
		this.contVarMax = contVarMax;
	}

	/**
	 * @return the modelFieldImportance
	 */
	public double[] getModelFieldImportance()
	{
		return modelFieldImportance;
	}

	/**
	 * @param modelFieldImportance
	 *          the modelFieldImportance to set
	 */
	public void setModelFieldImportance(double[] modelFieldImportance)
	{
		this.modelFieldImportance = modelFieldImportance;
	}

	/**
	 * @return the modelFieldWeight
	 */
	public double[] getModelFieldWeight()
	{
		return modelFieldWeight;
	}

	/**
	 * @param modelFieldWeight
	 *          the modelFieldWeight to set
	 */
	public void setModelFieldWeight(double[] modelFieldWeight)
	{
		this.modelFieldWeight = modelFieldWeight;
	}

	/**
	 * @return the inClusterFieldImportance
	 */
	public List<double[]> getInClusterFieldImportance()
	{
		return inClusterFieldImportance;
	}

	/**
	 * @param inClusterFieldImportance
	 *          the inClusterFieldImportance to set
	 */
	public void setInClusterFieldImportance(List<double[]> inClusterFieldImportance)
	{
		this.inClusterFieldImportance = inClusterFieldImportance;
	}

	/**
	 * @return the outlierStrength
	 */
	public double getOutlierStrength()
	{
		return outlierStrength;
	}

	/**
	 * @param outlierStrength
	 *          the outlierStrength to set
	 */
	public void setOutlierStrength(double outlierStrength)
	{
		this.outlierStrength = outlierStrength;
	}

	public int getNumOfCats()
	{
		return numOfCats;
	}

	public int getNumOfConts()
	{
		return numOfConts;
	}

	public double getModelGoodness()
	{
		return modelGoodness;
	}

	public void setModelGoodness(double modelGoodness)
	{
		this.modelGoodness = modelGoodness;
	}

	public double[] getClusterCriterion()
	{
		return clusterCriterion;
	}

	public void setClusterCriterion(double[] clusterCriterion)
	{
		this.clusterCriterion = clusterCriterion;
	}

	public int getNumOfClusters()
	{
		return numOfClusters;
	}

	public int getNumOfOutliers()
	{
		return numOfOutliers;
	}

	public List<CFEntry> getFinalClusters()
	{
		return finalClusters;
	}

	public void setFinalClusters(List<CFEntry> finalClusters)
	{
		this.finalClusters = finalClusters;
		// A null list replaces the clusters but keeps the previous numOfClusters and variance
		// arrays.
		if (finalClusters != null)
		{
			numOfClusters = finalClusters.size();
			// With no continuous fields, contVarVariance and wholeContVarVariance keep their
			// previous values.
			if (settings.getContVarIndex() != null)
			{
				int numConts = settings.getContVarIndex().length;
				// Entry k holds the per-field variances of the k-th cluster in finalClusters.
				contVarVariance = new ArrayList<double[]>();
				wholeContVarVariance = new double[numConts];
				CFEntry oneAll = null;
				for (CFEntry clu : finalClusters)
				{
					double[] oneClu = new double[numConts];
					for (int i = 0; i < numConts; i++)
					{
						// Population variance (divide by n) over non-missing values. For example,
						// sums 6, sum of squares 14 and n 3 give (14 - 36/3) / 3 = 0.667. A field
						// with no non-missing values stays 0.
						if (clu.getNonMissing()[i] != 0)
						{
							if (clu.getSumSquareds()[i]
									- clu.getSums()[i] * clu.getSums()[i]
									/ ((double) clu.getNonMissing()[i]) < 0)
							{
								// Rounding in sumSq - sum*sum/n can dip slightly below zero, so it
								// is clamped to 0.
								oneClu[i] = 0.0;
							} else
							{
								oneClu[i] = (clu.getSumSquareds()[i]
										- clu.getSums()[i] * clu.getSums()[i]
										/ ((double) clu.getNonMissing()[i]))
										/ ((double) clu.getNonMissing()[i]);
							}

						}
					}
					contVarVariance.add(oneClu);
					if (oneAll == null)
					{
						// Only clones are merged, so the entries held in finalClusters keep their
						// own statistics.
						oneAll = clu.clone();
					} else
					{
						oneAll.merge(clu.clone());
					}
				}
				// Null only when finalClusters is empty. Whole-data variances then stay all 0.
				if (oneAll != null)
				{
					for (int i = 0; i < numConts; i++)
					{
						if (oneAll.getNonMissing()[i] != 0)
						{
							// Whole-data variance is the sample variance (divide by n - 1). With
							// sums 6, sum of squares 14 and n 3 it is 2 / 2 = 1. A single
							// non-missing value gives 1 instead of dividing by zero.
							if (oneAll.getNonMissing()[i] < 2)
							{
								wholeContVarVariance[i] = 1;
							} else
							{
								wholeContVarVariance[i] = (oneAll.getSumSquareds()[i]
										- oneAll.getSums()[i] * oneAll.getSums()[i]
										/ ((double) oneAll.getNonMissing()[i]))
										/ ((double) (oneAll.getNonMissing()[i] - 1));
							}
							if (wholeContVarVariance[i] < 0)
							{
								wholeContVarVariance[i] = 0.0;
							}

						}
					}
				}
			}
		}
	}

	public List<double[]> getContVarVariance()
	{
		return contVarVariance;
	}

	public double[] getWholeContVarVariance()
	{
		return wholeContVarVariance;
	}

	public List<OutlierStats> getFinalOutliers()
	{
		return finalOutliers;
	}

	public void setFinalOutliers(List<OutlierStats> finalOutliers)
	{
		this.finalOutliers = finalOutliers;
		// A null list keeps the previous numOfOutliers.
		if (finalOutliers != null)
		{
			numOfOutliers = finalOutliers.size();
		}
	}

	public double[] getDisThresholds()
	{
		return disThresholds;
	}

	public void setDisThresholds(double[] disThresholds)
	{
		this.disThresholds = disThresholds;
	}

	public long getTotalCount()
	{
		return totalCount;
	}

	public void setTotalCount(long totalCount)
	{
		this.totalCount = totalCount;
	}

	public long getTotalExcludedCount()
	{
		return totalExcludedCount;
	}

	public void setTotalExcludedCount(long totalExcludedCount)
	{
		this.totalExcludedCount = totalExcludedCount;
	}

	public double[] getClusterTightness()
	{
		return clusterTightness;
	}

	public void setClusterTightness(double[] clusterTightness)
	{
		this.clusterTightness = clusterTightness;
	}

	public double[] getClusterImportance()
	{
		return clusterImportance;
	}

	public void setClusterImportance(double[] clusterImportance)
	{
		this.clusterImportance = clusterImportance;
	}

	public double[] getClusterGoodness()
	{
		return clusterGoodness;
	}

	public void setClusterGoodness(double[] clusterGoodness)
	{
		this.clusterGoodness = clusterGoodness;
	}

	public int[] getClusterTightnessRank()
	{
		return clusterTightnessRank;
	}

	public void setClusterTightnessRank(int[] clusterTightnessRank)
	{
		this.clusterTightnessRank = clusterTightnessRank;
	}

	public int[] getClusterImportanceRank()
	{
		return clusterImportanceRank;
	}

	public void setClusterImportanceRank(int[] clusterImportanceRank)
	{
		this.clusterImportanceRank = clusterImportanceRank;
	}

	public int[] getClusterGoodnessRank()
	{
		return clusterGoodnessRank;
	}

	public void setClusterGoodnessRank(int[] clusterGoodnessRank)
	{
		this.clusterGoodnessRank = clusterGoodnessRank;
	}

	public int[] getOutlierStrenghRank()
	{
		return outlierStrenghRank;
	}

	public void setOutlierStrenghRank(int[] outlierStrenghRank)
	{
		this.outlierStrenghRank = outlierStrenghRank;
	}

	public int[] getOutlierSizeRank()
	{
		return outlierSizeRank;
	}

	public void setOutlierSizeRank(int[] outlierSizeRank)
	{
		this.outlierSizeRank = outlierSizeRank;
	}

	public List<int[]> getOutlierGrouping()
	{
		return outlierGrouping;
	}

	public void setOutlierGrouping(List<int[]> outlierGrouping)
	{
		this.outlierGrouping = outlierGrouping;
	}

	public double getModelCriterion()
	{
		return modelCriterion;
	}

	public void setModelCriterion(double modelCriterion)
	{
		this.modelCriterion = modelCriterion;
	}

	public List<String> getFeatureList()
	{
		return featureList;
	}

	/**
	 * Checks if the model has outliers.
	 * 
	 * @return true if there are outliers with a non-missing strength
	 */
	public boolean hasOutliers()
	{
		// Both conditions are required: at least one outlier entry, and an outlier strength that
		// is not the missing-value marker.
		return (finalOutliers != null && finalOutliers.size() > 0)
				&& !MissingValue.isMissing(outlierStrength);
	}

	public int getNumOfActualOutliers()
	{
		return numOfActualOutliers;
	}

	public void setNumOfActualOutliers(int numOfActualOutliers)
	{
		this.numOfActualOutliers = numOfActualOutliers;
	}
  
  /**
   * Warnings come from the message service held by the settings, not from this object.
   */
  public Set<LocMsg> getWarningMessages() {
    // Null when the settings carry no message service.
    Set<LocMsg> result = null;
    ACMessageService msgService = this.settings.getMsgService();
    if (msgService != null) {
      result = msgService.getWarningMessages();
    }
    return result;
  }

	public VarList getVarList()
  {
    return varList;
  }
}

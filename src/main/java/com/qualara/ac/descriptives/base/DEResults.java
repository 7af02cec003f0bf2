/*
 * Collects the results of a descriptive analysis of scale and categorical variables into one
 * object that is filled in stages. setDataSummaryResult stores the summary lists, the variable
 * list and the time samples. setDataDescriptiveResult then merges into those lists and adds the
 * bivariate matrices, and setDataInterestingnessResult stores the interestingness lists and
 * matrices. Lists are indexed by a variable's position among the scale or the categorical
 * variables, while matrices are checked against the pair flag matrices held by FieldSettings.
 * validateDEResults checks whatever has been set and throws ACException at the first mismatch; the
 * getters hand back the stored objects themselves.
 */
package com.qualara.ac.descriptives.base;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.actimeseries.datetime.detect.TIDDataQualityInfo;
import com.qualara.ac.actimeseries.datetime.detect.TIDetectorResult;
import com.qualara.ac.actimeseries.datetime.detect.samples.MinNSamples;
import com.qualara.ac.descriptives.datadescriptive.DataDescriptiveRedResult;
import com.qualara.ac.descriptives.datainterest.CatBivInterest;
import com.qualara.ac.descriptives.datainterest.CatUniInterest;
import com.qualara.ac.descriptives.datainterest.DataInterestResult;
import com.qualara.ac.descriptives.datainterest.ScaBivInterest;
import com.qualara.ac.descriptives.datainterest.ScaByCatInterest;
import com.qualara.ac.descriptives.datainterest.ScaUniInterest;
import com.qualara.ac.descriptives.datasummary.DataSummaryRedResult;
import com.qualara.ac.descriptives.settings.FieldSettings;
import com.qualara.ac.descriptives.statistics.bivariate.CatBivStat;
import com.qualara.ac.descriptives.statistics.bivariate.ScaBivStat;
import com.qualara.ac.descriptives.statistics.bivariate.ScaByCatBivStat;
import com.qualara.ac.descriptives.statistics.bivariate.ScaByCatScatterPlot;
import com.qualara.ac.descriptives.statistics.bivariate.ScaByIDExtremeOutliers;
import com.qualara.ac.descriptives.statistics.bivariate.ScaByScaScatterPlot;
import com.qualara.ac.descriptives.statistics.univariate.CatUniStat;
import com.qualara.ac.descriptives.statistics.univariate.CountStat;
import com.qualara.ac.descriptives.statistics.univariate.ScaOrdStat;
import com.qualara.ac.descriptives.statistics.univariate.ScaUniStat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 
 * Contains the descriptive analysis results, including various statistics. The
 * results are organized based on the field info held in FieldSettings.
 * 
 */
public class DEResults {

	/**
	 * Returns a fixed string constant and reads no state of the result object.
	 */
	public String copyright() {
		return "Copyright Example Software Co. 2011";
	}

	/**
	 * The field related info, including the field index lists and field flag
	 * matrices.
	 */
	private FieldSettings fieldSettings = null;

	/**
	 * Information on the analysed variables.
	 */
	private DEVarList varList = null;

	/** Stores the characteristics of time variables */
	protected List<MinNSamples> timeMinNSamplesList = null;

	/**
	 * The count statistics for all scale variables.
	 */
	private List<CountStat> scaCountStatList = null;

	/** Holds the univariate statistics for all scale variables */
	private List<ScaUniStat> scaUniStatList = null;

	/** Holds the order statistics for all scale variables */
	private List<ScaOrdStat> scaOrdStatList = null;

	/** The extreme outliers with record ID for scale variables */
	private List<ScaByIDExtremeOutliers> scaByIDExtremeOutliersList = null;

	/**
	 * the count statistics for all categorical variables.
	 */
	private List<CountStat> catCountStatList = null;

	/** Holds the univariate statistics for all categorical variables */
	private List<CatUniStat> catUniStatList = null;

	/** Holds the univariate interestingness for all scale variables */
	private List<ScaUniInterest> scaUniInterestList = null;

	/** Holds the univariate interestingness for all categorical variables */
	private List<CatUniInterest> catUniInterestList = null;

	/**
	 * Holds bivariate statistics of all pairs of scale variables.
	 */
	private DESymMatrix<ScaBivStat> scaBivStatMatrix = null;

	/**
	 * Per scale-by-categorical pair statistics; validated against the scale-by-categorical flag
	 * matrix from FieldSettings.
	 */
	private DERectMatrix<ScaByCatBivStat> scaByCatBivStatMatrix;

	/**
	 * Scatter plot data for scale-by-categorical pairs; uses the same flag matrix as
	 * scaByCatBivStatMatrix when validated.
	 */
	private DERectMatrix<ScaByCatScatterPlot> scaByCatScatterPlotMatrix;

	/**
	 * Scatter plot data for scale-by-scale pairs, validated against the scale bivariate flag
	 * matrix.
	 */
	private DESymMatrix<ScaByScaScatterPlot> scaByScaScatterPlotMatrix;

	/**
	 * Bivariate statistics for categorical pairs, validated against the categorical bivariate flag
	 * matrix.
	 */
	private DESymMatrix<CatBivStat> catBivStatMatrix;

	/**
	 * Set only by setDataInterestingnessResult, together with the other interestingness fields.
	 */
	private DESymMatrix<CatBivInterest> catBivInterestMatrix;

	/**
	 * Holds bivariate interestingness of all pairs of scale variables.
	 */
	private DESymMatrix<ScaBivInterest> scaBivInterestMatrix;

	/**
	 * Interestingness for scale-by-categorical pairs; set only by setDataInterestingnessResult.
	 */
	private DERectMatrix<ScaByCatInterest> scaByCatInterestMatrix;

	/**
	 * Set only through setTiDetectedResultList; no merge or validation step touches it.
	 */
	private List<TIDetectorResult> tiDetectedResultList = null;

	/**
	 * Set only through setTiDataQualityInfo and not checked by validateDEResults.
	 */
	private TIDDataQualityInfo tiDataQualityInfo = null;

	/**
	 * The variable list given here is replaced by setDataSummaryResult, which stores the summary's
	 * new variable list instead.
	 */
	public DEResults(FieldSettings fieldSettings, DEVarList varListInfo) {
		this.fieldSettings = fieldSettings;
		this.varList = varListInfo;
	}

	/**
	 * Returns true when there are no order statistics at all, so a null list counts as exact.
	 */
	public boolean isAllOrderStatsExact() {
		boolean result = true;
		if (scaOrdStatList != null) {
			for (ScaOrdStat stat : scaOrdStatList) {
				// Entries can be null for variables whose order statistics were never computed,
				// for example the padding added by fillNull; these are skipped rather than treated
				// as inexact.
				if (stat == null) {
					continue;
				}
				// Stops at the first inexact entry: for [exact, null, inexact] the null is skipped
				// and the result is false.
				if (!stat.isExact()) {
					result = false;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * This function copies all Data Summary statistics, the new variable list
	 * and the time variable samples into this result object.
	 * 
	 * @param dataSummaryResult
	 *            the result computed within the Data Summary Module
	 */
	public void setDataSummaryResult(DataSummaryRedResult dataSummaryResult) {

		// Stores the returned lists by reference and overwrites any lists already held, so calling
		// this after setDataDescriptiveResult would discard what that merge added; summary comes
		// first.
		this.catCountStatList = dataSummaryResult.getCatCountStatList();
		this.catUniStatList = dataSummaryResult.getCatUniStatList();

		this.scaCountStatList = dataSummaryResult.getScaCountStatList();
		this.scaUniStatList = dataSummaryResult.getScaUniStatList();
		this.scaOrdStatList = dataSummaryResult.getScaOrdStatList();

		// Replaces the variable list passed to the constructor.
		this.varList = dataSummaryResult.getNewVarList();
		this.timeMinNSamplesList = dataSummaryResult.getTimeMinNSamplesList();
	}

	/**
	 * This function merges all DataDescriptive statistics into this result
	 * object.
	 * 
	 * @param dataDescriptiveResult
	 *            the result of the data descriptive module.
	 */
	public void setDataDescriptiveResult(
			DataDescriptiveRedResult dataDescriptiveResult) {
		// add new result to the already obtained result from Summary module.

		// count stats; simple list fields keep their existing entries
		if (dataDescriptiveResult.getCatCountStatList() != null) {
			// With no summary list yet, the descriptive list is taken whole; otherwise entries are
			// replaced position by position.
			if (catCountStatList == null) {
				catCountStatList = dataDescriptiveResult.getCatCountStatList();
			} else {
				// Loop runs over the existing list's size, so the descriptive list must have at
				// least as many entries. Position i is mapped to a field index through
				// getCatIndexList: with index list [4, 7] and field 7 a simple list field, entry 0
				// is replaced and entry 1 keeps its summary value.
				for (int i = 0; i < catCountStatList.size(); i++) {
					if (!fieldSettings.isSimpleListField(fieldSettings
							.getCatIndexList().get(i))) {
						catCountStatList.set(i, dataDescriptiveResult
								.getCatCountStatList().get(i));
					}
				}
			}
		}
		// Same merge rule as the categorical counts, using the scale index list to map positions
		// to fields.
		if (dataDescriptiveResult.getScaCountStatList() != null) {
			if (scaCountStatList == null) {
				scaCountStatList = dataDescriptiveResult.getScaCountStatList();
			} else {
				for (int i = 0; i < scaCountStatList.size(); i++) {
					if (!fieldSettings.isSimpleListField(fieldSettings
							.getScaIndexList().get(i))) {
						scaCountStatList.set(i, dataDescriptiveResult
								.getScaCountStatList().get(i));
					}
				}
			}
		}
		// Outliers have no summary counterpart, so a non-null list simply replaces the stored one.
		if (dataDescriptiveResult.getScaByIDExtremeOutliersList() != null) {
			scaByIDExtremeOutliersList = dataDescriptiveResult
					.getScaByIDExtremeOutliersList();
		}
		// merge selectively computed stats by variable index
		Map<Integer, ScaUniStat> selectedScaUniStatMap = dataDescriptiveResult
				.getSelectedScaUniStatMap();
		// Each map key is a position in the scale list, and its value overwrites only that
		// position; other entries are kept.
		if (selectedScaUniStatMap != null) {
			// Pads a new list with nulls to the scale variable count so that set() at any key
			// below that count works; a key at or beyond the list size throws
			// IndexOutOfBoundsException.
			if (scaUniStatList == null) {
				scaUniStatList = new ArrayList<ScaUniStat>();
				fillNull(scaUniStatList, fieldSettings.getNumOfScaVars());
			}
			for (Map.Entry<Integer, ScaUniStat> entry : selectedScaUniStatMap
					.entrySet()) {
				scaUniStatList.set(entry.getKey(), entry.getValue());
			}
		}
		Map<Integer, ScaOrdStat> selectedScaOrdStatMap = dataDescriptiveResult
				.getSelectedScaOrdStatMap();
		// Same keyed overwrite as the univariate map, building a null-padded list if no order
		// statistics exist yet.
		if (selectedScaOrdStatMap != null) {
			if (scaOrdStatList == null) {
				scaOrdStatList = new ArrayList<ScaOrdStat>();
				fillNull(scaOrdStatList, fieldSettings.getNumOfScaVars());
			}
			for (Map.Entry<Integer, ScaOrdStat> entry : selectedScaOrdStatMap
					.entrySet()) {
				scaOrdStatList.set(entry.getKey(), entry.getValue());
			}
		}
		Map<Integer, CatUniStat> selectedCatUniStatMap = dataDescriptiveResult
				.getSelectedCatUniStatMap();
		// Keys here are positions among the categorical variables, and a new list is padded to the
		// categorical variable count.
		if (selectedCatUniStatMap != null) {
			if (catUniStatList == null) {
				catUniStatList = new ArrayList<CatUniStat>();
				fillNull(catUniStatList, fieldSettings.getNumOfCatVars());
			}
			for (Map.Entry<Integer, CatUniStat> entry : selectedCatUniStatMap
					.entrySet()) {
				catUniStatList.set(entry.getKey(), entry.getValue());
			}
		}
		// set order list; only non-null exact order stats replace entries.
		if (dataDescriptiveResult.getScaOrdStatList() != null) {
			// Positional overlay: entry i of the descriptive list replaces entry i here only when
			// it is non-null, so [null, s1] changes just position 1. Requires scaOrdStatList to be
			// set already, by setDataSummaryResult or by the selected-map block above.
			int i = 0;
			for (ScaOrdStat stat : dataDescriptiveResult.getScaOrdStatList()) {
				if (stat != null) {
					scaOrdStatList.set(i, stat);
				}
				i++;
			}
		}

		// set bivariate matrix
		if (dataDescriptiveResult.getScaBivStatMatrix() != null) {
			// Each bivariate matrix replaces the stored one only when the descriptive result
			// supplies it; a null leaves the earlier value in place.
			scaBivStatMatrix = dataDescriptiveResult.getScaBivStatMatrix();
		}
		if (dataDescriptiveResult.getScaByCatBivStatMatrix() != null) {
			scaByCatBivStatMatrix = dataDescriptiveResult
					.getScaByCatBivStatMatrix();
		}
		if (dataDescriptiveResult.getScaByCatScatterPlotMatrix() != null) {
			scaByCatScatterPlotMatrix = dataDescriptiveResult
					.getScaByCatScatterPlotMatrix();
		}
		if (dataDescriptiveResult.getScaByScaScatterPlotMatrix() != null) {
			scaByScaScatterPlotMatrix = dataDescriptiveResult
					.getScaByScaScatterPlotMatrix();
		}
		if (dataDescriptiveResult.getCatBivStatMatrix() != null) {
			catBivStatMatrix = dataDescriptiveResult.getCatBivStatMatrix();
		}
	}

	/**
	 * This function copies all Data Interestingness statistics into this
	 * result object.
	 * 
	 * @param dataInterestingnessResult
	 *            the result computed within the Data Interestingness Module
	 */
	public void setDataInterestingnessResult(
			DataInterestResult dataInterestingnessResult) {

		// Assigns every field unconditionally, unlike the descriptive merge, so a null from the
		// interestingness result clears the stored value.
		this.scaUniInterestList = dataInterestingnessResult
				.getScaUniInterestList();
		this.catUniInterestList = dataInterestingnessResult
				.getCatUniInterestList();
		this.scaBivInterestMatrix = dataInterestingnessResult
				.getScaBivInterestMatrix();
		this.catBivInterestMatrix = dataInterestingnessResult
				.getCatBivInterestMatrix();
		this.scaByCatInterestMatrix = dataInterestingnessResult
				.getScaByCatInterestMatrix();

	}

	/**
	 * This function validates the DEResults class as a whole, e.g. whether the
	 * size of each list matches the number of variables. An ACException is
	 * thrown for the first invalid statistics or interestingness found.
	 */
	public void validateDEResults() {
		// Lists are checked against these variable counts, matrices against the flag matrices from
		// FieldSettings; null fields are skipped, so an unfilled stage never fails validation.
		int numScaVar = this.fieldSettings.getNumOfScaVars();
		int numCatVar = this.fieldSettings.getNumOfCatVars();
		// Checks run in a fixed order and the first failure throws, so one call reports at most
		// one problem.
		if (this.scaCountStatList != null
				&& !DEUtility.isValidStatistics(this.scaCountStatList,
						numScaVar)) {
			throw new ACException("Invalid scale count statistics",
					ACMessages.INTERNAL_ERROR);
		}
		if (this.scaUniStatList != null
				&& !DEUtility.isValidStatistics(this.scaUniStatList, numScaVar)) {
			throw new ACException("Invalid scale univariate statistics",
					ACMessages.INTERNAL_ERROR);
		}

		if (this.scaOrdStatList != null
				&& !DEUtility.isValidStatistics(this.scaOrdStatList, numScaVar)) {
			throw new ACException("Invalid scale order statistics",
					ACMessages.INTERNAL_ERROR);
		}
		// Only the size is compared here; the entries themselves are not passed to DEUtility.
		if (this.scaByIDExtremeOutliersList != null
				&& this.scaByIDExtremeOutliersList.size() != numScaVar) {
			throw new ACException(
					"Invalid scale extreme outlier statistics with record ID",
					ACMessages.INTERNAL_ERROR);
		}
		if (this.catCountStatList != null
				&& !DEUtility.isValidStatistics(this.catCountStatList,
						numCatVar)) {
			throw new ACException("Invalid categorical count statistics",
					ACMessages.INTERNAL_ERROR);
		}
		if (this.catUniStatList != null
				&& !DEUtility.isValidStatistics(this.catUniStatList, numCatVar)) {
			throw new ACException("Invalid categorical univariate statistics",
					ACMessages.INTERNAL_ERROR);
		}
		if (this.scaBivStatMatrix != null
				&& !DEUtility.isValidStatistics(this.scaBivStatMatrix,
						this.fieldSettings.getScaBivFlagMatrix())) {
			throw new ACException("Invalid scale bivariate statistics",
					ACMessages.INTERNAL_ERROR);
		}
		if (this.catBivStatMatrix != null
				&& !DEUtility.isValidStatistics(this.catBivStatMatrix,
						this.fieldSettings.getCatBivFlagMatrix())) {
			throw new ACException(
					"Invalid categorical bivariate statistics",
					ACMessages.INTERNAL_ERROR);
		}
		// Both scale-by-categorical matrices are checked against the same scale-by-categorical
		// flag matrix.
		if (this.scaByCatBivStatMatrix != null
				&& !DEUtility.isValidStatistics(scaByCatBivStatMatrix,
						fieldSettings.getScaByCatFlagMatrix())) {
			throw new ACException("Invalid scale by categorical bivariate statistics", ACMessages.INTERNAL_ERROR);
		}
		if (this.scaByCatScatterPlotMatrix != null
				&& !DEUtility.isValidStatistics(scaByCatScatterPlotMatrix,
						fieldSettings.getScaByCatFlagMatrix())) {
			throw new ACException("Invalid scale by categorical scatter plot statistics", ACMessages.INTERNAL_ERROR);
		}
		// The scale-by-scale scatter plot matrix shares the scale bivariate flag matrix with
		// scaBivStatMatrix.
		if (this.scaByScaScatterPlotMatrix != null
				&& !DEUtility.isValidStatistics(scaByScaScatterPlotMatrix,
						fieldSettings.getScaBivFlagMatrix())) {
			throw new ACException("Invalid scale by categorical scatter plot statistics", ACMessages.INTERNAL_ERROR);
		}
		// Interestingness lists use the same variable counts as the statistics lists above.
		if (this.scaUniInterestList != null
				&& !DEUtility.isValidStatistics(this.scaUniInterestList,
						numScaVar)) {
			throw new ACException("Invalid scale univariate interestingness",
					ACMessages.INTERNAL_ERROR);
		}
		if (this.catUniInterestList != null
				&& !DEUtility.isValidStatistics(this.catUniInterestList,
						numCatVar)) {
			throw new ACException(
					"Invalid categorical univariate interestingness",
					ACMessages.INTERNAL_ERROR);
		}
		// Interestingness matrices are checked against the same flag matrices as the matching
		// statistics matrices.
		if (this.scaBivInterestMatrix != null
				&& !DEUtility.isValidStatistics(this.scaBivInterestMatrix,
						this.fieldSettings.getScaBivFlagMatrix())){
			throw new ACException("Invalid scale bivariate interestingness",
					ACMessages.INTERNAL_ERROR);
		}
		if (this.catBivInterestMatrix != null
				&& !DEUtility.isValidStatistics(this.catBivInterestMatrix,
						this.fieldSettings.getCatBivFlagMatrix())){
			throw new ACException("Invalid categorical bivariate interestingness",
					ACMessages.INTERNAL_ERROR);
		}
		if (this.scaByCatInterestMatrix != null
				&& !DEUtility.isValidStatistics(this.scaByCatInterestMatrix,
						this.fieldSettings.getScaByCatFlagMatrix())){
			throw new ACException(
					"Invalid scale by categorical bivariate interestingness",
					ACMessages.INTERNAL_ERROR);
		}
	}

	/**
	 * Holds the constructor's list until setDataSummaryResult replaces it.
	 */
	public DEVarList getVarList() {
		return varList;
	}

	/**
	 * Null until setDataSummaryResult has run.
	 */
	public List<MinNSamples> getTimeMinNSamplesList() {
		return timeMinNSamplesList;
	}

	// get descriptive stats
	public List<CountStat> getScaCountStatList() {
		// Getters return the stored object itself, so a caller that modifies the returned list or
		// matrix changes this result too.
		return scaCountStatList;
	}

	public List<ScaUniStat> getScaUniStatList() {
		return scaUniStatList;
	}

	/**
	 * May hold null entries for variables without order statistics, from padding or from a summary
	 * list that lacked them.
	 */
	public List<ScaOrdStat> getScaOrdStatList() {
		return scaOrdStatList;
	}

	/**
	 * Null unless a descriptive result supplied a non-null outlier list.
	 */
	public List<ScaByIDExtremeOutliers> getScaByIDExtremeOutliersList() {
		return scaByIDExtremeOutliersList;
	}

	public List<CountStat> getCatCountStatList() {
		return catCountStatList;
	}

	/**
	 * Can contain nulls where the padded list was filled only for selected categorical variables.
	 */
	public List<CatUniStat> getCatUniStatList() {
		return catUniStatList;
	}

	/**
	 * Null until setDataInterestingnessResult runs, and may be null afterwards too.
	 */
	public List<ScaUniInterest> getScaUniInterestList() {
		return scaUniInterestList;
	}

	public List<CatUniInterest> getCatUniInterestList() {
		return catUniInterestList;
	}

	/**
	 * Null until a descriptive result supplies a scale bivariate matrix.
	 */
	public DESymMatrix<ScaBivStat> getScaBivStatMatrix() {
		return scaBivStatMatrix;
	}

	public DERectMatrix<ScaByCatBivStat> getScaByCatBivStatMatrix() {
		return scaByCatBivStatMatrix;
	}

	public DERectMatrix<ScaByCatScatterPlot> getScaByCatScatterPlotMatrix() {
		return scaByCatScatterPlotMatrix;
	}

	public DESymMatrix<ScaByScaScatterPlot> getScaByScaScatterPlotMatrix() {
		return scaByScaScatterPlotMatrix;
	}

	public DESymMatrix<CatBivStat> getCatBivStatMatrix() {
		return catBivStatMatrix;
	}

	public DESymMatrix<CatBivInterest> getCatBivInterestMatrix() {
		return catBivInterestMatrix;
	}

	public DESymMatrix<ScaBivInterest> getScaBivInterestMatrix() {
		return scaBivInterestMatrix;
	}

	public DERectMatrix<ScaByCatInterest> getScaByCatInterestMatrix() {
		return scaByCatInterestMatrix;
	}

	public List<TIDetectorResult> getTiDetectedResultList() {
		return tiDetectedResultList;
	}

	/**
	 * Stores the given list as is, with no merging and no check against the field settings.
	 */
	public void setTiDetectedResultList(
			List<TIDetectorResult> tiDetectedResultList) {
		this.tiDetectedResultList = tiDetectedResultList;
	}

	public TIDDataQualityInfo getTiDataQualityInfo() {
		return tiDataQualityInfo;
	}

	/**
	 * Replaces any earlier value, including with null.
	 */
	public void setTiDataQualityInfo(TIDDataQualityInfo tiDataQualityInfo) {
		this.tiDataQualityInfo = tiDataQualityInfo;
	}
	
	/**
	 * Appends nulls until the list reaches the given size and never removes entries: a list of 2
	 * padded to 5 gains 3 nulls, and a list already of size 5 or more is left as is.
	 */
	private void fillNull(List<?> list, int size) {
		for (int i=list.size(); i<size; i++) {
			list.add(null);
		}
	}
}

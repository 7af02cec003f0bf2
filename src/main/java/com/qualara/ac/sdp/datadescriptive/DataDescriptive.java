/*
 * Computes pairwise statistics over records in a map-reduce job: scale-by-scale,
 * category-by-category and scale-by-category. Mapper and reducer both initialize from job
 * parameters plus a shared DataSummaryResult, which supplies the variable list and each scale
 * variable's mean and standard deviation; initialization builds a statistic container only for the
 * flagged pairs. Each mapper reorders every record's values into the "new" index order, bins scale
 * variables that appear on the category side into three levels, and updates every container with
 * the record's frequency weight. The reducer adds each mapper's matrices into its own containers
 * and then copies the non-null cells into fresh result matrices.
 */
package com.qualara.ac.sdp.datadescriptive;

import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.tuple.Tuple3;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.Mapper;
import com.qualara.ac.acmapreduce.Reducer;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.descriptives.base.IndexPair;
import com.qualara.ac.descriptives.base.MatrixType;
import com.qualara.ac.sdp.base.MutableParameters;
import com.qualara.ac.sdp.base.SDPDenseRectMatrix;
import com.qualara.ac.sdp.base.SDPDenseSymMatrix;
import com.qualara.ac.sdp.base.SDPMatrixFactory;
import com.qualara.ac.sdp.base.SDPRecordIterator;
import com.qualara.ac.sdp.base.SDPRectMatrix;
import com.qualara.ac.sdp.base.SDPSparseRectMatrix;
import com.qualara.ac.sdp.base.SDPSparseSymMatrix;
import com.qualara.ac.sdp.base.SDPSymMatrix;
import com.qualara.ac.sdp.base.SDPUtils;
import com.qualara.ac.sdp.datasummary.BasicUniStats;
import com.qualara.ac.sdp.datasummary.DataSummaryResult;
import com.qualara.ac.sdp.settings.DataSummarySettings;
import com.qualara.ac.sdp.settings.SDPSettings;
import com.qualara.ac.sdp.stat.SDPBivStat;
import com.qualara.ac.sdp.stat.corr.CatCatBivStat;
import com.qualara.ac.sdp.stat.corr.ConCatBivStat;
import com.qualara.ac.sdp.stat.corr.ConConBivStat;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * One instance acts as either mapper or reducer. Its fields are set by initialize and then filled
 * by processRecords or mergeObject, so an init method must run before either of those.
 */
public class DataDescriptive implements Mapper, Reducer {

	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	private static Logger log = Logger.getLogger(DataDescriptive.class);
	private SDPSettings sdpSettings = null;
	private DataSummarySettings dsSettings = null;
	private VarList varList = null;
	private int numScaVar = 0;//number of scale variables for input
	private int numCatVar = 0;//number of category variables for input
	private CancelInfo cancelInfo = null;
	// data summary Settings
	private List<Integer> newScaIndexList = null;
	/**
	 * May hold indexes of scale variables as well as category variables; processRecords turns such
	 * scale values into three-level categories.
	 */
	private List<Integer> newCatIndexList = null;
	/**
	 * Each of the three matrices stays null when its flag matrix has no true cell, and then every
	 * update and copy of it is skipped.
	 */
	private SDPSymMatrix<ConConBivStat> scaBivStatMatrix = null;
	private SDPRectMatrix<ConCatBivStat> scaByCatBivStatMatrix = null;
	private SDPSymMatrix<CatCatBivStat> catBivStatMatrix = null;
	/**
	 * This default is replaced in initialize by the factory from the data summary settings.
	 */
	private SDPMatrixFactory matrixFactory = new SDPMatrixFactory();
	/**
	 * Lined up with the original scale index list, so position k holds the statistics for
	 * scaIndexList.get(k); an entry may be null.
	 */
	private List<BasicUniStats> scaUniStat = null;

	public DataDescriptive() {

	}

	/**
	 * The shared data must deserialize to a DataSummaryResult, because initialize reads its
	 * variable list and scale statistics.
	 */
	@Override
	public void initMapper(Parameters parameters, VarList varList,
			DataInput sharedData) {

		DataSummaryResult dataSummaryResult = (DataSummaryResult) SDPUtils.readObject(
				DataSummaryResult.class, sharedData);

		initialize(parameters, varList, dataSummaryResult);

	}

	@Override
	public void processRecords(RecordIterator recordIterator) {

		log.trace("processing record begin");

		// An empty partition returns at once and leaves every container empty.
		if (!recordIterator.hasNext()) {
			return;
		}

		List<Integer> scaIndexList = dsSettings.getScaIndexList();
		List<Integer> catIndexList = dsSettings.getCatIndexList();

		// Reused for every record; the iterator refills them in the original scale and category
		// index order.
		double[] scaValues = new double[numScaVar];
		double[] catValues = new double[numCatVar];

		double frqWgtValue = 0;

		// get next record, read value and frqWgt value
		SDPRecordIterator desRecordIterator = new SDPRecordIterator(dsSettings,
				varList, null, recordIterator);
		//use encode values for scale and category variables in data descriptive
		desRecordIterator.setUseEncodeConst(true);

		// The iterator uses encoded values, so category values are category codes that match the
		// category counts given to CatCatBivStat and ConCatBivStat.
		while (desRecordIterator.hasNext()) {

			// Cancellation is checked once per record, so a cancel stops the loop between records
			// and not in the middle of one.
			if ((cancelInfo != null) && (cancelInfo.isCanceled())) {
				// operation has been canceled
				if (log.isEnabledFor(Level.DEBUG)) {
					log.debug("Process record canceled.");
				}
				throw new ACException(ACMessages.CANCEL, new Object[0]);
			}

			// Fills both buffers in place and returns the record's frequency weight.
			frqWgtValue = desRecordIterator.next(scaValues, catValues);

			// ignore frequency weights below 1
			if (frqWgtValue < 1) {
				// A record whose weight is below 1, for example 0.5, adds nothing to any matrix.
				continue;
			}

			// These arrays follow the new index order, which is the order the matrices are indexed
			// by.
			double[] newScaValues = new double[newScaIndexList.size()];
			double[] newCatValues = new double[newCatIndexList.size()];

			for (int i = 0; i < newScaValues.length; i++) {

				int index = newScaIndexList.get(i);
				// Finds where this variable sits in the original scale list; indexOf does a linear
				// search for each value.
				int oldIndex = scaIndexList.indexOf(index);
				newScaValues[i] = scaValues[oldIndex];

			}

			for (int i = 0; i < newCatValues.length; i++) {

				int index = newCatIndexList.get(i);

				// check if index is in scale variable list; such values are
				// binned into 3 categories around mean +/- stdDev.
				if (scaIndexList.indexOf(index) != -1) {
					// Example: with mean 10 and stdDev 2, a value of 7 is below 8 and becomes 0, a
					// value of 12 is not above 12 and becomes 1, and 12.5 becomes 2.
					int sIndex = scaIndexList.indexOf(index);

					double value = scaValues[sIndex];
					BasicUniStats stat = scaUniStat.get(sIndex);

					// A missing value, or a variable without summary statistics, gives a missing
					// category rather than a bin.
					if (MissingValue.isMissing(value) || stat == null) {
						newCatValues[i] = MissingValue.getMissing();
					} else {
						double mean = stat.getMean();
						double stdDev = stat.getStdDev();

						// A missing mean or stdDev cannot give bounds, so the value is treated as
						// missing.
						if (MissingValue.isMissing(mean)
								|| MissingValue.isMissing(stdDev)) {
							newCatValues[i] = MissingValue.getMissing();
						} else {
							if (value < (mean - stdDev)) {
								newCatValues[i] = 0;
							} else if (value > (mean + stdDev)) {
								newCatValues[i] = 2;
							} else {
								newCatValues[i] = 1;
							}
						}
					}
				} else {
					// index is in variable category list.

					newCatValues[i] = catValues[catIndexList.indexOf(index)];
				}

			}

			// The three updates do not depend on each other, and each skips a null matrix.
			updateSymMatrix(scaBivStatMatrix, newScaValues, frqWgtValue);
			updateSymMatrix(catBivStatMatrix, newCatValues, frqWgtValue);
			updateRectMatrix(scaByCatBivStatMatrix, newScaValues, newCatValues,
					frqWgtValue);

		}

		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("Processing record end");
		}

	}

	@Override
	public Map<String, ACSerializable> getMapperResults() {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("get map result");
		}

		// create and return DataDescriptiveMapResult
		DataDescriptiveMapResult mapResult = new DataDescriptiveMapResult();

		// These come from the same settings calls that initialize used to fill the fields, so they
		// describe the same index order as the matrices.
		mapResult.newScaIndexList = dsSettings.getNewScaIndexList();
		mapResult.newCatIndexList = dsSettings.getNewCatIndexList();

		mapResult.scaBivStatMatrix = this.scaBivStatMatrix;
		mapResult.scaByCatBivStatMatrix = this.scaByCatBivStatMatrix;
		mapResult.catBivStatMatrix = this.catBivStatMatrix;

		// key of map result
		mapResult.key = "mapResultsKey";
		// The same key string is stored in mapResult.key and used as the result key.
		return ACMapReduceUtils.createResults("mapResultsKey", mapResult);

	}

	@Override
	public void initReducer(Parameters parameters, VarList varList,
			DataInput sharedData) {

		// Runs the same initialization as the mapper, so the reducer's containers have the
		// mapper's shape and category counts.
		DataSummaryResult dataSummaryResult = (DataSummaryResult) SDPUtils.readObject(
				DataSummaryResult.class, sharedData);

		initialize(parameters, varList, dataSummaryResult);

	}

	@Override
	public void mergeMapperResults(RecordIterator iterator) {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("merge all mapper's result");
		}

		while (iterator.hasNext()) {
			// Each record carries one compressed mapper result, which is added into this
			// instance's containers.
			Record record = iterator.next();
			DataDescriptiveMapResult mapResult = SDPUtils.readZipObject(
					DataDescriptiveMapResult.class, record);

			mergeObject(mapResult);

		}
	}

	@Override
	public Map<String, ACSerializable> getReduceResults() {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("get reduce result");
		}

		// create and return DataDescriptiveRedResult
		DataDescriptiveRedResult redResult = new DataDescriptiveRedResult();

		// The result matrices are sized by the new index lists, and only non-null cells are
		// copied, so cells that were never created stay empty in the result.
		redResult.newScaIndexList = newScaIndexList;
		redResult.newCatIndexList = newCatIndexList;

		int newScaNum = newScaIndexList.size();
		int newCatNum = newCatIndexList.size();

		if (scaBivStatMatrix != null) {
			redResult.scaBivStatMatrix = matrixFactory.createSymMatrix();
			redResult.scaBivStatMatrix.init(newScaNum);
			// Iterates the accumulated matrix as (row, column, statistic) tuples.
			for (Tuple3<Integer, Integer, ConConBivStat> tup3 : scaBivStatMatrix) {
				if (tup3.third != null) {
					redResult.scaBivStatMatrix.set(tup3.first, tup3.second,
							tup3.third);
				}
			}
		}

		if (scaByCatBivStatMatrix != null) {
			redResult.scaByCatBivStatMatrix = matrixFactory.createRectMatrix();
			redResult.scaByCatBivStatMatrix.init(newScaNum, newCatNum);
			for (Tuple3<Integer, Integer, ConCatBivStat> tup3 : scaByCatBivStatMatrix) {
				if (tup3.third != null) {
					redResult.scaByCatBivStatMatrix.set(tup3.first, tup3.second,
							tup3.third);
				}
			}
		}

		if (catBivStatMatrix != null) {
			redResult.catBivStatMatrix = matrixFactory.createSymMatrix();
			redResult.catBivStatMatrix.init(newCatNum);
			for (Tuple3<Integer, Integer, CatCatBivStat> tup3 : catBivStatMatrix) {
				if (tup3.third != null) {
					redResult.catBivStatMatrix.set(tup3.first, tup3.second,
							tup3.third);
				}
			}
		}

		// The reduce result is published under a different key from the map result.
		return ACMapReduceUtils.createResults("redResultsKey", redResult);
	}

	/**
	 * Used for cancel the operation
	 *
	 * @param cancelInfo
	 */
	public void setCancelInfo(CancelInfo cancelInfo) {
		// Checked once per record in processRecords.
		this.cancelInfo = cancelInfo;
	}

	/**
	 * Set the Matrix Factory
	 *
	 * @param matrixFactory
	 */
	public void setMatrixFactory(SDPMatrixFactory matrixFactory) {
		// initialize replaces the factory, so a factory set here only stays in use if it is set
		// after initialization.
		this.matrixFactory = matrixFactory;
	}

	void initialize(Parameters parameters, VarList varList, DataSummaryResult dataSummaryResult) {

		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("Initialization begin");
		}

		// The field takes the variable list stored in the summary result, while settings parsing
		// below uses the variable list passed in; createStatistics and processRecords read the
		// field.
		this.varList = dataSummaryResult.getVarList();

		// init the settings using parameters
		sdpSettings = new SDPSettings();
		// The parameters are parsed and validated before the data summary settings are read from
		// sdpSettings.
		sdpSettings.parseAndValidateParams(new MutableParameters(parameters),
				varList);

		// get dataSummary's settings
		dsSettings = sdpSettings.getDataSummarySettings();

		// parse parameters to fill the settings, mainly on groups and variable
		// indexes.
		dsSettings.parseParameters(parameters, varList);

		numScaVar = dsSettings.getNumOfScaVars();
		numCatVar = dsSettings.getNumOfCatVars();

		newScaIndexList = dsSettings.getNewScaIndexList();
		newCatIndexList = dsSettings.getNewCatIndexList();

		// Must be set before createStatistics, which builds every container through this factory.
		matrixFactory = dsSettings.getMatrixFactory();

		scaUniStat = dataSummaryResult.getScaUniStatList();

		// Runs last because it needs the index lists, the factory and the field varList set above.
		createStatistics(dataSummaryResult);

		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("Initialization end");
		}

	}

	/**
	 * Initialize in Reducer
	 *
	 * @param dpSettings
	 * @param dsSettings
	 * @param varList
	 * @param dsScaUniStatList
	 * @param mapResult
	 */
	void initInReducer(SDPSettings dpSettings, DataSummarySettings dsSettings,
			VarList varList, List<BasicUniStats> dsScaUniStatList,
			DataDescriptiveMapResult mapResult) {

		// An alternative initialization that takes each matrix's dimensions and occupied cells
		// from a mapper result and puts a fresh, empty statistic in each occupied cell. Category
		// counts follow the same rules as createStatistics. It uses the variable list passed in
		// and the factory already held by this instance.
		this.newScaIndexList = dsSettings.getNewScaIndexList();
		this.newCatIndexList = dsSettings.getNewCatIndexList();

		if (mapResult.getScaBivStatMatrix() != null) {
			SDPSymMatrix<ConConBivStat> mapBivMatrix = mapResult
					.getScaBivStatMatrix();
			int scaNum = mapBivMatrix.getDim();
			scaBivStatMatrix = matrixFactory.createSymMatrix();
			scaBivStatMatrix.init(scaNum);

			for (Tuple3<Integer, Integer, ConConBivStat> tup3 : mapBivMatrix) {
				if (tup3.third != null) {
					this.scaBivStatMatrix.set(tup3.first, tup3.second,
							new ConConBivStat());
				}
			}
		}
		// A category-side variable that is not in this original category list is a binned scale
		// variable and has three categories.
		List<Integer> catIndexList = dsSettings.getCatIndexList();
		if (mapResult.getCatBivStatMatrix() != null) {

			SDPSymMatrix<CatCatBivStat> mapBivMatrix = mapResult
					.getCatBivStatMatrix();
			int catNum = mapBivMatrix.getDim();
			catBivStatMatrix = matrixFactory.createSymMatrix();
			catBivStatMatrix.init(catNum);

			for (Tuple3<Integer, Integer, CatCatBivStat> tup3 : mapBivMatrix) {
				if (tup3.third != null) {
					int i = tup3.first;
					int j = tup3.second;

					int ni = newCatIndexList.get(i);
					int nj = newCatIndexList.get(j);

					int indexI = catIndexList.indexOf(ni);
					int indexJ = catIndexList.indexOf(nj);

					if (indexI != -1 && indexJ != -1) {
						Variable varA = varList.getVar(ni);
						Variable varB = varList.getVar(nj);

						catBivStatMatrix
								.set(i, j, new CatCatBivStat(varA.getEncoder()
										.getNumOfCategories(), varB
										.getEncoder().getNumOfCategories()));
					} else if (indexI == -1 && indexJ == -1) {

						// Both sides are binned scale variables, so the table is 3 by 3.
						catBivStatMatrix.set(i, j, new CatCatBivStat(3, 3));

					} else if (indexI != -1 && indexJ == -1) {
						Variable varA = varList.getVar(ni);
						catBivStatMatrix.set(i, j, new CatCatBivStat(varA
								.getEncoder().getNumOfCategories(), 3));

					} else {
						Variable varB = varList.getVar(nj);
						catBivStatMatrix.set(i, j, new CatCatBivStat(3, varB
								.getEncoder().getNumOfCategories()));

					}
				}
			}
		}

		if (mapResult.getScaByCatBivStatMatrix() != null) {

			SDPRectMatrix<ConCatBivStat> mapBivMatrix = mapResult
					.getScaByCatBivStatMatrix();
			int scaNum = mapBivMatrix.getNumRows();
			int catNum = mapBivMatrix.getNumCols();

			scaByCatBivStatMatrix = matrixFactory.createRectMatrix();
			scaByCatBivStatMatrix.init(scaNum, catNum);

			for (Tuple3<Integer, Integer, ConCatBivStat> tup3 : mapBivMatrix) {

				if (tup3.third != null) {
					int i = tup3.first;
					int j = tup3.second;

					// Only the column side can be categorical, so only its index is looked up.
					int nj = newCatIndexList.get(j);
					int indexJ = catIndexList.indexOf(nj);

					if (indexJ != -1) {
						Variable catVar = varList.getVar(nj);
						scaByCatBivStatMatrix.set(i, j, new ConCatBivStat(
								catVar.getEncoder().getNumOfCategories()));
					} else {
						scaByCatBivStatMatrix.set(i, j, new ConCatBivStat(3));
					}
				}
			}
		}

	}

	/**
	 * Merge DataDescriptiveMapResult, that comes from mapper.
	 *
	 * @param mapResult
	 */
	void mergeObject(DataDescriptiveMapResult mapResult) {

		// Adds the mapper's statistics into the matching containers, one matrix type at a time.
		SDPUtils.mergeSymMatrix(scaBivStatMatrix,
				mapResult.scaBivStatMatrix);

		SDPUtils.mergeRectMatrix(scaByCatBivStatMatrix,
				mapResult.scaByCatBivStatMatrix);

		SDPUtils.mergeSymMatrix(catBivStatMatrix, mapResult.catBivStatMatrix);

	}

	/**
	 * Returns the settings built by the last initialize call, or null before any initialization.
	 */
	public SDPSettings getFieldSettings() {
		return this.sdpSettings;
	}

	/**
	 * Initialize the statistics container
	 *
	 * @param dataSummaryResult
	 */
	private void createStatistics(DataSummaryResult dataSummaryResult) {

		// Lists the original category indexes; a new category index missing from it is a binned
		// scale variable.
		List<Integer> catIndexList = dsSettings.getCatIndexList();

		int newScaNum = 0;
		int newCatNum = 0;
		if (newScaIndexList != null) {
			newScaNum = newScaIndexList.size();
		}

		if (newCatIndexList != null) {
			newCatNum = newCatIndexList.size();
		}

		// init scaBivStatMatrix
		SDPDenseSymMatrix<Boolean> newScaBivFlagMatrix = dsSettings
				.getNewScaBivFlagMatrix();

		// If no pair is flagged, the matrix stays null, so processRecords and the result methods
		// skip it.
		if (SDPUtils.hasTrueValue(newScaBivFlagMatrix)) {
			scaBivStatMatrix = matrixFactory.createSymMatrix();
			scaBivStatMatrix.init(newScaNum);

			for (Tuple3<Integer, Integer, Boolean> tup3 : newScaBivFlagMatrix) {
				// For scale pairs, and for scale-by-category pairs below, any iterated flag that
				// is null or false raises an internal error.
				if (tup3.third != null && tup3.third) {

					int i = tup3.first;
					int j = tup3.second;
					scaBivStatMatrix.set(i, j, new ConConBivStat());

				} else {
					// every pair in the flag matrix must be set
					throw new ACException(
							"Input statistics are invalid in Data Descriptive",
							ACMessages.INTERNAL_ERROR, new Object[0]);
				}

			}
		} else {

			scaBivStatMatrix = null;
		}

		// init catBivStatMatrix
		SDPDenseSymMatrix<Boolean> newCatBivFlagMatrix = dsSettings
				.getNewCatBivFlagMatrix();

		if (SDPUtils.hasTrueValue(newCatBivFlagMatrix)) {

			catBivStatMatrix = matrixFactory.createSymMatrix();
			catBivStatMatrix.init(newCatNum);

			// For category pairs, cells that are null or false are skipped instead of raising an
			// error.
			for (Tuple3<Integer, Integer, Boolean> tup3 : newCatBivFlagMatrix) {
				if (tup3.third != null && tup3.third) {

					int i = tup3.first;
					int j = tup3.second;
					int ni = newCatIndexList.get(i);
					int nj = newCatIndexList.get(j);

					int indexI = catIndexList.indexOf(ni);
					int indexJ = catIndexList.indexOf(nj);

					// Both sides are true category variables, so each side's count comes from its
					// encoder, for example 4 by 2 categories for encoders with 4 and 2 categories.
					if (indexI != -1 && indexJ != -1) {
						Variable varA = varList.getVar(ni);
						Variable varB = varList.getVar(nj);

						catBivStatMatrix
								.set(i, j, new CatCatBivStat(varA.getEncoder()
										.getNumOfCategories(), varB
										.getEncoder().getNumOfCategories()));
					} else if (indexI == -1 && indexJ == -1) {

						catBivStatMatrix.set(i, j, new CatCatBivStat(3, 3));

					} else if (indexI != -1 && indexJ == -1) {
						Variable varA = varList.getVar(ni);
						catBivStatMatrix.set(i, j, new CatCatBivStat(varA
								.getEncoder().getNumOfCategories(), 3));

					} else {
						Variable varB = varList.getVar(nj);
						catBivStatMatrix.set(i, j, new CatCatBivStat(3, varB
								.getEncoder().getNumOfCategories()));

					}

				}
			}
		} else {

			catBivStatMatrix = null;
		}

		// init scaByCatBivStatMatrix
		SDPDenseRectMatrix<Boolean> newScaByCatFlagMatrix = dsSettings
				.getNewScaByCatFlagMatrix();

		// Rows are new scale positions and columns are new category positions, giving newScaNum by
		// newCatNum cells.
		if (SDPUtils.hasTrueValue(newScaByCatFlagMatrix)) {
			scaByCatBivStatMatrix = matrixFactory.createRectMatrix();
			scaByCatBivStatMatrix.init(newScaNum, newCatNum);

			for (Tuple3<Integer, Integer, Boolean> tup3 : newScaByCatFlagMatrix) {
				if (tup3.third != null && tup3.third) {
					int i = tup3.first;
					int j = tup3.second;

					int nj = newCatIndexList.get(j);
					int indexJ = catIndexList.indexOf(nj);

					// A true category column takes its encoder's category count, and a binned
					// scale column gets 3.
					if (indexJ != -1) {
						Variable catVar = varList.getVar(nj);
						scaByCatBivStatMatrix.set(i, j, new ConCatBivStat(
								catVar.getEncoder().getNumOfCategories()));
					} else {
						scaByCatBivStatMatrix.set(i, j, new ConCatBivStat(3));
					}
				} else {
					// every pair in the flag matrix must be set
					throw new ACException(
							"Input statistics are invalid in Data Descriptive",
							ACMessages.INTERNAL_ERROR, new Object[0]);
				}

			}
		} else {

			scaByCatBivStatMatrix = null;
		}
	}


	/**
	 * Update sym-matrix with new-value
	 *
	 * @param matrix
	 * @param dataValues
	 * @param frqWgt
	 */
	private <T extends SDPBivStat> void updateSymMatrix(SDPSymMatrix<T> matrix,
			double[] dataValues, double frqWgt) {

		// Dense matrices visit only the strictly lower triangle, so for dim 3 the cells updated
		// are (1,0), (2,0) and (2,1), and diagonal cells are not updated. Sparse matrices update
		// every stored entry.
		if (matrix != null) {
			MatrixType matrixType = matrix.getMatrixType();

			if (matrixType == MatrixType.DENSE) {

				int dim = matrix.getDim();

				for (int i = 0; i < dim; i++) {
					for (int j = 0; j < i; j++) {
						SDPBivStat bivStat = matrix.get(i, j);

						if (bivStat != null) {
							bivStat.update(dataValues[i], dataValues[j],
									frqWgt);
						}
					}
				}
			} else if (matrixType == MatrixType.SPARSE) {
				// The cast depends on a SPARSE symmetric matrix being an SDPSparseSymMatrix.
				SDPSparseSymMatrix<T> sparseMatrix = (SDPSparseSymMatrix<T>) matrix;
				for (Map.Entry<IndexPair, T> entry : sparseMatrix.getContainer()
						.entrySet()) {
					entry.getValue().update(
							dataValues[entry.getKey().getRowIdx()],
							dataValues[entry.getKey().getColIdx()], frqWgt);
				}
			}

		}
	}

	/**
	 * Update rect-matrix with new-value
	 *
	 * @param matrix
	 * @param scaValues
	 * @param catValues
	 * @param frqWgt
	 */
	private <T extends SDPBivStat> void updateRectMatrix(
			SDPRectMatrix<T> matrix, double[] scaValues, double[] catValues,
			double frqWgt) {

		// Row i reads scaValues[i] and column j reads catValues[j], so both arrays must follow the
		// new index order.
		if (matrix != null) {

			MatrixType matrixType = matrix.getMatrixType();

			// A dense matrix visits all numRows times numCols cells and skips the null ones.
			if (matrixType == MatrixType.DENSE) {
				int numRows = matrix.getNumRows();
				int numCols = matrix.getNumCols();

				for (int i = 0; i < numRows; i++) {
					for (int j = 0; j < numCols; j++) {
						SDPBivStat bivStat = matrix.get(i, j);

						if (bivStat != null) {
							bivStat.update(scaValues[i], catValues[j], frqWgt);
						}
					}
				}
			} else if (matrixType == MatrixType.SPARSE) {
				// A sparse matrix updates only its stored entries, using each key's row and column
				// as indexes into the two arrays.
				SDPSparseRectMatrix<T> sparseMatrix = (SDPSparseRectMatrix<T>) matrix;
				for (Map.Entry<IndexPair, T> entry : sparseMatrix.getContainer()
						.entrySet()) {
					entry.getValue().update(
							scaValues[entry.getKey().getRowIdx()],
							catValues[entry.getKey().getColIdx()], frqWgt);
				}
			}

		}

	}
}

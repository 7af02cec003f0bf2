/*
 * Computes weighted descriptive statistics over records in map-reduce style. The statistics
 * include counts, exact and approximate order statistics, univariate statistics, scale/categorical
 * pair statistics, scatter plots and extreme outliers. Mapper and reducer both start by reading a
 * DataSummaryRedResult from the shared data, then call initialize, which builds the settings and
 * allocates empty accumulators. The mapper feeds each record into those accumulators in
 * processRecords and returns them from getMapperResults. The reducer reads each mapper's zipped
 * result in mergeMapperResults, merges it through mergeObject, then turns the accumulators into
 * derived statistics in getReduceResults. A null field means that statistic is not computed, and
 * null list slots keep positions aligned with scale or categorical variable positions.
 */
package com.qualara.ac.descriptives.datadescriptive;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.acbase.Tuple3;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.Mapper;
import com.qualara.ac.acmapreduce.Reducer;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.descriptives.base.DEMatrixFactory;
import com.qualara.ac.descriptives.base.DERecordIterator;
import com.qualara.ac.descriptives.base.DERectMatrix;
import com.qualara.ac.descriptives.base.DESparseRectMatrix;
import com.qualara.ac.descriptives.base.DESparseSymMatrix;
import com.qualara.ac.descriptives.base.DESymMatrix;
import com.qualara.ac.descriptives.base.DETransformRecordIterator;
import com.qualara.ac.descriptives.base.DEUtility;
import com.qualara.ac.descriptives.base.DEVarList;
import com.qualara.ac.descriptives.base.IndexPair;
import com.qualara.ac.descriptives.base.MatrixType;
import com.qualara.ac.descriptives.datasummary.DataSummaryRedResult;
import com.qualara.ac.descriptives.settings.FieldSettings;
import com.qualara.ac.descriptives.settings.OrdStatSettings;
import com.qualara.ac.descriptives.settings.StatCalcSettings;
import com.qualara.ac.descriptives.statistics.MRBivariateStatistics;
import com.qualara.ac.descriptives.statistics.bivariate.MRCatBivStat;
import com.qualara.ac.descriptives.statistics.bivariate.MRScaBivStat;
import com.qualara.ac.descriptives.statistics.bivariate.MRScaByCatBivStat;
import com.qualara.ac.descriptives.statistics.bivariate.ScaByCatScatterPlot;
import com.qualara.ac.descriptives.statistics.bivariate.ScaByIDExtremeOutliers;
import com.qualara.ac.descriptives.statistics.bivariate.ScaByScaScatterPlot;
import com.qualara.ac.descriptives.statistics.univariate.CountStat;
import com.qualara.ac.descriptives.statistics.univariate.MRApprOrdStat;
import com.qualara.ac.descriptives.statistics.univariate.MRCatUniStat;
import com.qualara.ac.descriptives.statistics.univariate.MRExactOrdStat;
import com.qualara.ac.descriptives.statistics.univariate.MRScaUniStat;
import com.qualara.ac.descriptives.statistics.univariate.ScaOrdStat;
import com.qualara.ac.descriptives.statistics.univariate.ScaUniStat;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

import java.io.DataInput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * One instance holds one set of accumulators; the same fields are filled by processRecords in a
 * mapper or by mergeObject in a reducer.
 */
public class DataDescriptive implements Mapper, Reducer {
	public String copyright() {
		return "Copyright Acme Ltd. 2011";
	}
	
	private static Logger log = Logger.getLogger(DataDescriptive.class);
	
	private FieldSettings fieldSettings = null;
	private StatCalcSettings statCalcSettings = null;
	private DEVarList varList = null;
	/**
	 * Number of scale variables; it sizes scaValues, the per-scale lists and the scale axis of
	 * each matrix.
	 */
	private int numScaVar = 0;
	/**
	 * Number of categorical variables; it sizes catValues, the categorical count list and the
	 * categorical axis of each matrix.
	 */
	private int numCatVar = 0;
	/**
	 * Polled once per record; null means processing is never cancelled.
	 */
	private CancelInfo cancelInfo = null;

	//These statistics can be merged directly.
	private List<CountStat> mrScaCountStatList = null;
	/**
	 * In a mapper, this list and the scale count list are replaced by the record iterator's own
	 * lists once processRecords ends.
	 */
	private List<CountStat> mrCatCountStatList = null;
	private List<ScaByIDExtremeOutliers> scaByIDExtremeOutliersList = null;

	/**
	 * Allocated only when the accuracy level is "exact", with one slot per scale variable and null
	 * where no exact pass is needed.
	 */
	private List<MRExactOrdStat> scaOrdStatList = null;
	/**
	 * Keys are positions in the scale index list, not full field indexes, so they index scaValues
	 * directly.
	 */
	private Map<Integer, MRScaUniStat> selectedScaUniStatMap = null;
	private Map<Integer, MRApprOrdStat> selectedScaOrdStatMap = null;
	// categorical univariate statistics
	private Map<Integer, MRCatUniStat> selectedCatUniStatMap = null;

	/**
	 * The matrices are indexed by variable positions, and only cells whose flag was true hold an
	 * object; the other cells stay unset.
	 */
	private DESymMatrix<MRScaBivStat> scaBivStatMatrix = null;
	private DERectMatrix<MRScaByCatBivStat> scaByCatBivStatMatrix = null;
	private DERectMatrix<ScaByCatScatterPlot> scaByCatScatterPlotMatrix = null;
	private DESymMatrix<ScaByScaScatterPlot> scaByScaScatterPlotMatrix = null;
	private DESymMatrix<MRCatBivStat> catBivStatMatrix = null;

	/**
	 * Reducer-only: for each scale position, the approximate order statistics from every mapper,
	 * gathered so they can be merged in one call in getReduceResults.
	 */
	Map<Integer, List<MRApprOrdStat>> ordStatMapResults = null;
	
	/**
	 * initialize replaces this default with the factory from fieldSettings.
	 */
	DEMatrixFactory matrixFactory = new DEMatrixFactory();

	public void initMapper(Parameters parameters, VarList varList,
			DataInput sharedData) {
		// The shared data carries the earlier summary pass's result, whose variable list and
		// univariate statistics shape every accumulator built here.
		DataSummaryRedResult dataSummaryResult =
				(DataSummaryRedResult) DEUtility.readObject(DataSummaryRedResult.class, sharedData);
		initialize(parameters, dataSummaryResult);
	}

	public void processRecords(RecordIterator recordIterator) {
		if(log.isTraceEnabled()) {
			log.trace("prcossing record begin");
		}

		// Buffers reused for every record; next overwrites them in place, indexed by scale or
		// categorical position.
		double[] scaValues = new double[numScaVar];
		double[] catValues = new double[numCatVar];
		double frqWgtValue = 0.0;
		// Full field indexes of the record ID fields whose values are stored alongside extreme
		// outliers.
		List<Integer> recorIDIndexList = fieldSettings.getTopNRecordIDIndexList();
		List<Integer> scaIndexList = fieldSettings.getScaIndexList();
		List<Integer> catIndexList = fieldSettings.getCatIndexList();
		DataVal[] recorIDValues = new DataVal[recorIDIndexList.size()];
		DETransformRecordIterator tranformIterator = 
				new DETransformRecordIterator(varList, recordIterator);
		DERecordIterator desRecordIterator = new DERecordIterator(fieldSettings,
				varList, tranformIterator);

		// The transform iterator wraps the raw records, and the descriptive iterator reads scale
		// and categorical values from it using fieldSettings.
		desRecordIterator.setUseEncodeConst(true);
		while(desRecordIterator.hasNext()) {
			if(log.isEnabledFor(Level.DEBUG)) {
				log.debug(desRecordIterator.getProgress() + "has been precessed");
			}
			
			// Cancellation is checked before each record and ends processing by throwing an
			// ACException carrying the cancel message.
			if(cancelInfo != null && cancelInfo.isCanceled()) {
				if(log.isEnabledFor(Level.DEBUG)) {
					log.debug("Process record canceled.");
				}
				
				throw new ACException(ACMessages.CANCEL);
			}
			
			// Fills both buffers and returns the record's frequency weight; a weight below 1.0,
			// such as 0 or 0.5, skips every update below for that record.
			frqWgtValue = desRecordIterator.next(scaValues, catValues);
			if(frqWgtValue < 1.0) continue;
			
			// get nessary information from desRecordIterator.
			if(scaByIDExtremeOutliersList != null) {
				//Update scaByIDExtremeOutliersList if available.
				int i = 0;
				// Each ID field is looked up first among scale positions, then among categorical
				// ones; for example, ID field 7 at position 2 of scaIndexList takes scale data
				// value 2. A field in neither list raises an internal error.
				for(Integer index : recorIDIndexList) {
					int  scaIndex = scaIndexList.indexOf(index);
					if(scaIndex != -1) {
						recorIDValues[i] = desRecordIterator.getScaDataList().get(scaIndex);
					}else {
						int catIndex = catIndexList.indexOf(index);
						if(catIndex == -1) {
							throw new ACException("Can not parse data values for " +
									"record ID field:" +
									varList.getVar(index).getName(), ACMessages.INTERNAL_ERROR);
						}
						recorIDValues[i] = desRecordIterator.getCatDataList().get(catIndex);
					}
					++i;
				}

				// The list has numScaVar slots, and a null slot marks a variable with no outlier
				// tracking.
				for(i = 0; i < numScaVar; ++i) {
					ScaByIDExtremeOutliers stat = scaByIDExtremeOutliersList.get(i);
					if(stat != null) {
						stat.update(scaValues[i], recorIDValues, frqWgtValue);
					}
				}
			}

			if(scaOrdStatList != null) {
				//Update scaOrdStatList if available.
				for(int i = 0; i < numScaVar; ++i) {
					MRExactOrdStat ordStat = scaOrdStatList.get(i);
					if(ordStat != null) {
						ordStat.update(scaValues[i], frqWgtValue);
					}
				}
			}
			
			// Keys are scale positions, so each entry reads its own value from scaValues.
			if(selectedScaOrdStatMap != null) {
				for(Map.Entry<Integer, MRApprOrdStat> entry : selectedScaOrdStatMap.entrySet()) {
					entry.getValue().update(scaValues[entry.getKey()], frqWgtValue);
				}
			}
			
			if(selectedScaUniStatMap != null) {
				for(Map.Entry<Integer, MRScaUniStat> entry : selectedScaUniStatMap.entrySet()) {
					entry.getValue().update(scaValues[entry.getKey()], frqWgtValue);
				}
			}
			
			if(selectedCatUniStatMap != null) {
				for(Map.Entry<Integer, MRCatUniStat> entry : selectedCatUniStatMap.entrySet()) {
					entry.getValue().update(catValues[entry.getKey()], frqWgtValue);
				}
			}

			// bivariate statistics
			updateSymMatrix(scaBivStatMatrix, scaValues, frqWgtValue);
			updateSymMatrix(scaByScaScatterPlotMatrix, scaValues, frqWgtValue);
			updateSymMatrix(catBivStatMatrix, catValues, frqWgtValue);
			updateRectMatrix(scaByCatBivStatMatrix, scaValues, catValues, frqWgtValue);
			updateRectMatrix(scaByCatScatterPlotMatrix, scaValues, catValues, frqWgtValue);
		}
		
		// The counts are kept by the record iterator itself, so its lists replace the ones
		// allocated in createStatistics.
		mrScaCountStatList = desRecordIterator.getScaCountStatList();
		mrCatCountStatList = desRecordIterator.getCatCountStatList();
		
		if(log.isEnabledFor(Level.DEBUG)) {
			log.debug("prcossing record end");
		}
	}

	/**
	 * Packs references to the live accumulators, not derived values, so the reducer can merge
	 * them.
	 */
	public Map<String, ACSerializable> getMapperResults() {
		if(log.isEnabledFor(Level.DEBUG)) {
			log.debug("get map result");
		}

		DataDescriptiveMapResult  mapResult = new DataDescriptiveMapResult();

		mapResult.mrCatCountStatList = mrCatCountStatList;
		mapResult.mrScaCountStatList = mrScaCountStatList;

		mapResult.scaOrdStatList = scaOrdStatList;
		mapResult.scaByIDExtremeOutliersList = scaByIDExtremeOutliersList;
		mapResult.selectedScaOrdStatMap = selectedScaOrdStatMap;
		mapResult.selectedScaUniStatMap = selectedScaUniStatMap;
		mapResult.selectedCatUniStatMap = selectedCatUniStatMap;

		mapResult.scaBivStatMatrix = scaBivStatMatrix;
		mapResult.scaByCatBivStatMatrix = scaByCatBivStatMatrix;
		mapResult.scaByCatScatterPlotMatrix = scaByCatScatterPlotMatrix;
		mapResult.scaByScaScatterPlotMatrix = scaByScaScatterPlotMatrix;
		mapResult.catBivStatMatrix = catBivStatMatrix;
		// The same key is passed to createKeyedResult below.
		mapResult.key = "mapResultsKey";
		
		return DEUtility.createKeyedResult("mapResultsKey", mapResult);
	}
	
	public void initReducer(Parameters parameters, VarList varList,
			DataInput sharedData) {
		DataSummaryRedResult dataSummaryResult =
				(DataSummaryRedResult) DEUtility.readObject(DataSummaryRedResult.class, sharedData);
		initialize(parameters, dataSummaryResult);
	}

	/**
	 * Each incoming record holds one zipped DataDescriptiveMapResult, and each one is merged into
	 * this reducer's accumulators in arrival order.
	 */
	public void mergeMapperResults(RecordIterator iterator) {
		if(log.isEnabledFor(Level.DEBUG)) {
			log.debug("merge all mapper's result");
		}

		while(iterator.hasNext()) {
			Record record = iterator.next();
			DataDescriptiveMapResult mapResult =
					DEUtility.readZipObject(
							DataDescriptiveMapResult.class, record);

			mergeObject(mapResult);
		}
	}

	public Map<String, ACSerializable>  getReduceResults() {
		if(log.isEnabledFor(Level.DEBUG)) {
			log.debug("get reduce result");
		}

		// Approximate order statistics are finished here from the per-mapper lists built by
		// mergeObject, so this method must follow mergeMapperResults.
		if(selectedScaOrdStatMap != null) {
			for(Map.Entry<Integer, MRApprOrdStat> entry : selectedScaOrdStatMap.entrySet()) {
				entry.getValue().merge(ordStatMapResults.get(entry.getKey()));
			}
		}

		DataDescriptiveRedResult redResult = new DataDescriptiveRedResult();

		// Count lists need no derivation and pass through as merged.
		redResult.scaCountStatList = mrScaCountStatList;
		redResult.catCountStatList = mrCatCountStatList;

		// Each exact accumulator becomes a ScaOrdStat; null slots are kept so position i still
		// matches scale variable i.
		if(scaOrdStatList != null) {
			redResult.scaOrdStatList = new ArrayList<ScaOrdStat>(numScaVar);
			for(int i = 0; i < numScaVar; ++i) {
				MRExactOrdStat stat = scaOrdStatList.get(i);
				if(stat != null) {
					redResult.scaOrdStatList.add(stat.getDerivedStatistics());
				}else {
					redResult.scaOrdStatList.add(null);
				}
			}
		}

		// Outlier lists and both scatter plot matrices are returned as accumulated, with no
		// derived form.
		redResult.scaByIDExtremeOutliersList = scaByIDExtremeOutliersList;

		if(selectedScaOrdStatMap != null) {
			redResult.selectedScaOrdStatMap = new HashMap<Integer, ScaOrdStat>();
			for(Map.Entry<Integer, MRApprOrdStat> entry : selectedScaOrdStatMap.entrySet()) {
				redResult.selectedScaOrdStatMap.put(entry.getKey(),
						entry.getValue().getDerivedStatistics());
			}
		}
		
		if(selectedScaUniStatMap != null) {
			redResult.selectedScaUniStatMap = new HashMap<Integer, ScaUniStat>();
			for(Map.Entry<Integer, MRScaUniStat> entry : selectedScaUniStatMap.entrySet()) {
				redResult.selectedScaUniStatMap.put(entry.getKey(),
						entry.getValue().getDerivedStatistics());
			}
		}
		
		if(selectedCatUniStatMap != null) {
			redResult.selectedCatUniStatMap = new HashMap<>();
			for(Map.Entry<Integer, MRCatUniStat> entry : selectedCatUniStatMap.entrySet()) {
				redResult.selectedCatUniStatMap.put(entry.getKey(),
						entry.getValue().getDerivedStatistics());
			}
		}

		redResult.scaByScaScatterPlotMatrix = scaByScaScatterPlotMatrix;

		// A new matrix of size numScaVar receives derived statistics only for cells holding an
		// accumulator; the other cells stay unset.
		if(scaBivStatMatrix != null) {
			redResult.scaBivStatMatrix = matrixFactory.createSymMatrix();
			redResult.scaBivStatMatrix.init(numScaVar);
			for(Tuple3<Integer, Integer, MRScaBivStat> tup3 : scaBivStatMatrix) {
				if(tup3.third != null) {
					redResult.scaBivStatMatrix.set(tup3.first, tup3.second,
							tup3.third.getDerivedStatistics());
				}
			}
		}

		// The rectangular result uses scale rows and categorical columns, the same shape as the
		// accumulator matrix.
		if(scaByCatBivStatMatrix != null) {
			redResult.scaByCatBivStatMatrix = matrixFactory.createRectMatrix();
			redResult.scaByCatBivStatMatrix.init(numScaVar, numCatVar);
			for(Tuple3<Integer, Integer, MRScaByCatBivStat> tup3 : scaByCatBivStatMatrix) {
				if(tup3.third != null) {
					redResult.scaByCatBivStatMatrix.set(tup3.first, tup3.second,
							tup3.third.getDerivedStatistics());
				}
			}
		}

		redResult.scaByCatScatterPlotMatrix = scaByCatScatterPlotMatrix;

		if(catBivStatMatrix != null) {
			redResult.catBivStatMatrix = matrixFactory.createSymMatrix();
			redResult.catBivStatMatrix.init(numCatVar);
			for(Tuple3<Integer, Integer, MRCatBivStat> tup3 : catBivStatMatrix) {
				if(tup3.third != null) {
					redResult.catBivStatMatrix.set(tup3.first, tup3.second,
							tup3.third.getDerivedStatistics());
				}
			}
		}
		
		return DEUtility.createKeyedResult("redResultsKey", redResult);
	}
	
	public void setCancelInfo(CancelInfo cancelInfo) {
		this.cancelInfo = cancelInfo;
	}
	
	/**
	 * initialize overwrites this with the factory from fieldSettings, so a factory set earlier
	 * only lasts if initialize is not called afterwards.
	 */
	public void setMatrixFactory(DEMatrixFactory factory) {
		matrixFactory = factory;
	}
	
	/**
	 * The order of steps matters: the variable list must exist before fieldSettings parses against
	 * it. The counts and factory must be set before createStatistics sizes lists and builds
	 * matrices with them.
	 */
	void initialize(Parameters parameters, DataSummaryRedResult dataSummaryResult) {
		if(log.isEnabledFor(Level.DEBUG)) {
			log.debug("Initialization begin");
		}

		// Init propertied and variable definitions.
		varList = dataSummaryResult.getNewVarList();
		statCalcSettings = new StatCalcSettings();
		statCalcSettings.parseParameters(parameters);

		fieldSettings = new FieldSettings();
		fieldSettings.parseParameters(parameters, varList, false, true);
		
		numScaVar = fieldSettings.getNumOfScaVars();
		numCatVar = fieldSettings.getNumOfCatVars();
		
		matrixFactory = fieldSettings.getMatrixFactory();

		createStatistics(dataSummaryResult);

		if(log.isEnabledFor(Level.DEBUG)) {
			log.debug("Initialization end");
		}
	}

	/**
	 * Builds empty accumulators shaped like the given map result: each non-null slot, key or
	 * matrix cell gets a fresh statistic, and nulls stay null. numScaVar and numCatVar are reset
	 * from each structure present, so the last one read sets them. The parameters fieldSettings
	 * and varList shadow the fields and are used for categorical lookups. Matrices come from the
	 * factory currently set, not from fieldSettings.
	 */
	void initInReducer(StatCalcSettings statCalcSettings,
			FieldSettings fieldSettings, DEVarList varList,
			List<ScaOrdStat> dsScaOrdStatList, List<ScaUniStat> dsScaUniStatList,
			DataDescriptiveMapResult mapResult) {
		if(mapResult.mrScaCountStatList != null) {
			numScaVar = mapResult.mrScaCountStatList.size();
			mrScaCountStatList = new ArrayList<CountStat>(numScaVar);
			for(int i = 0; i < numScaVar; ++i) {
				if(mapResult.mrScaCountStatList.get(i) != null) {
					mrScaCountStatList.add(new CountStat());
				}else {
					mrScaCountStatList.add(null);
				}
			}
		}

		if(mapResult.mrCatCountStatList != null) {
			numCatVar = mapResult.mrCatCountStatList.size();
			mrCatCountStatList = new ArrayList<CountStat>(numCatVar);
			for(int i = 0; i < numCatVar; ++i) {
				if(mapResult.mrCatCountStatList.get(i) != null) {
					mrCatCountStatList.add(new CountStat());
				}else {
					mrCatCountStatList.add(null);
				}
			}
		}
		
		if(mapResult.scaOrdStatList != null) {
			numScaVar = mapResult.scaOrdStatList.size();
			scaOrdStatList = new ArrayList<MRExactOrdStat>(numScaVar);
			for(int i = 0; i < numScaVar; ++i) {
				// Read for every position, even null slots, so dsScaOrdStatList needs at least
				// numScaVar entries.
				ScaOrdStat ordStat = dsScaOrdStatList.get(i);
				if(mapResult.scaOrdStatList.get(i) != null) {
					scaOrdStatList.add(new MRExactOrdStat(statCalcSettings.getOrdStatSettings(),
							ordStat));
				}else {
					scaOrdStatList.add(null);
				}
			}
		}

		if(mapResult.scaByIDExtremeOutliersList != null) {
			numScaVar = mapResult.scaByIDExtremeOutliersList.size();
			scaByIDExtremeOutliersList = new ArrayList<ScaByIDExtremeOutliers>();
			for(int i = 0; i < numScaVar; ++i) {
				if(mapResult.scaByIDExtremeOutliersList.get(i) != null) {
					// Rebuilt from the summary statistics; a non-null slot needs a non-null
					// ordStat because its bin list is read.
					ScaUniStat uniStat = dsScaUniStatList.get(i);
					ScaOrdStat ordStat = dsScaOrdStatList.get(i);
					scaByIDExtremeOutliersList.add(new ScaByIDExtremeOutliers(
							statCalcSettings.getNumOfExtremeOutliers(), uniStat,
							ordStat.getBinList()));
				}else {
					scaByIDExtremeOutliersList.add(null);
				}
			}
		}

		if(mapResult.selectedCatUniStatMap != null) {
			int size = mapResult.selectedCatUniStatMap.size();
			selectedCatUniStatMap = new HashMap<Integer, MRCatUniStat>(size);
			for(Map.Entry<Integer, MRCatUniStat> entry :
					mapResult.selectedCatUniStatMap.entrySet()) {
				selectedCatUniStatMap.put(entry.getKey(), new MRCatUniStat());
			}
		}
		
		// Fresh approximate order statistics use the current order-statistic settings, and keys
		// are copied from the map result.
		if(mapResult.selectedScaOrdStatMap != null) {
			int size = mapResult.selectedScaOrdStatMap.size();
			selectedScaOrdStatMap = new HashMap<Integer, MRApprOrdStat>(size);
			for(Map.Entry<Integer, MRApprOrdStat> entry : 
					mapResult.selectedScaOrdStatMap.entrySet()) {
				selectedScaOrdStatMap.put(entry.getKey(),
						new MRApprOrdStat(statCalcSettings.getOrdStatSettings()));
			}
		}
		
		if(mapResult.selectedScaUniStatMap != null) {
			int size = mapResult.selectedScaUniStatMap.size();
			selectedScaUniStatMap = new HashMap<Integer, MRScaUniStat>(size);
			for(Map.Entry<Integer, MRScaUniStat> entry : 
					mapResult.selectedScaUniStatMap.entrySet()) {
				selectedScaUniStatMap.put(entry.getKey(), 
						new MRScaUniStat());
			}
		}

		// The matrix size is taken from the map result's matrix rather than from field settings.
		if(mapResult.getScaBivStatMatrix() != null) {
			DESymMatrix<MRScaBivStat> mapBivMatrix = mapResult.getScaBivStatMatrix();
			numScaVar = mapBivMatrix.getDim();
			scaBivStatMatrix = matrixFactory.createSymMatrix();
			scaBivStatMatrix.init(numScaVar);
			for(Tuple3<Integer, Integer, MRScaBivStat> tup3 : mapBivMatrix) {
				if(tup3.third != null)
					scaBivStatMatrix.set(tup3.first,
							tup3.second, new MRScaBivStat());
			}
		}

		if(mapResult.getScaByScaScatterPlotMatrix() != null) {
			DESymMatrix<ScaByScaScatterPlot> mapBivMatrix = mapResult.getScaByScaScatterPlotMatrix();
			numScaVar = mapBivMatrix.getDim();
			scaByScaScatterPlotMatrix = matrixFactory.createSymMatrix();
			scaByScaScatterPlotMatrix.init(numScaVar);
			for(Tuple3<Integer, Integer, ScaByScaScatterPlot> tup3 : mapBivMatrix) {
				if(tup3.third != null) {
					int i = tup3.first;
					int j = tup3.second;
					scaByScaScatterPlotMatrix.set(i, j, new ScaByScaScatterPlot());
				}
			}
		}

		if(mapResult.getCatBivStatMatrix() != null) {
			DESymMatrix<MRCatBivStat> mapBivMatrix = mapResult.getCatBivStatMatrix();
			numCatVar = mapBivMatrix.getDim();
			catBivStatMatrix = matrixFactory.createSymMatrix();
			catBivStatMatrix.init(numCatVar);
			
			for(Tuple3<Integer, Integer, MRCatBivStat> tup3 : mapBivMatrix) {
				if(tup3.third != null) {
					int i = tup3.first;
					int j = tup3.second;
					// Categorical positions i and j map to full field indexes through the
					// categorical index list, which gives the Variable objects the pair statistic
					// needs.
					Variable varA = varList.getVar(fieldSettings.getCatIndexList().get(i));
					Variable varB = varList.getVar(fieldSettings.getCatIndexList().get(j));
					catBivStatMatrix.set(i, j, new MRCatBivStat(varA, varB));
				}
			}
		}

		if(mapResult.getScaByCatBivStatMatrix() != null) {
			DERectMatrix<MRScaByCatBivStat> mapBivMatrix = mapResult.getScaByCatBivStatMatrix();
			numScaVar = mapBivMatrix.getNumRows();
			numCatVar = mapBivMatrix.getNumCols();
			scaByCatBivStatMatrix = matrixFactory.createRectMatrix();
			scaByCatBivStatMatrix.init(numScaVar, numCatVar);

			for(Tuple3<Integer, Integer, MRScaByCatBivStat> tup3 : mapBivMatrix) {
				if(tup3.third != null) {
					int i = tup3.first;
					int j = tup3.second;
					// Only the column, the categorical position, needs a Variable; the row is a
					// scale position.
					Variable catVar = varList.getVar(fieldSettings.getCatIndexList().get(j));
					scaByCatBivStatMatrix.set(i, j, new MRScaByCatBivStat(catVar,
							statCalcSettings.getThresholdForOutlierDetectByCats()));
				}
			}
		}

		if(mapResult.getScaByCatScatterPlotMatrix() != null) {
			DERectMatrix<ScaByCatScatterPlot> mapBivMatrix = mapResult.getScaByCatScatterPlotMatrix();
			numScaVar = mapBivMatrix.getNumRows();
			numCatVar = mapBivMatrix.getNumCols();
			scaByCatScatterPlotMatrix = matrixFactory.createRectMatrix();
			scaByCatScatterPlotMatrix.init(numScaVar, numCatVar);

			for(Tuple3<Integer, Integer, ScaByCatScatterPlot> tup3 : mapBivMatrix) {
				if(tup3.third != null) {
					int i = tup3.first;
					int j = tup3.second;
					scaByCatScatterPlotMatrix.set(i, j, new ScaByCatScatterPlot());
				}
			}
		}
	}

	/**
	 * Approximate order statistics are not merged here pair by pair; each mapper's copy is added
	 * to a per-key list and merged later in getReduceResults. Every other accumulator merges at
	 * once. The map result must have the same slots and keys as this reducer, since its entries
	 * are read by the same positions and keys.
	 */
	void mergeObject(DataDescriptiveMapResult mapResult) {
		// Approximate order statistics are collected per mapper and merged together later.
		if(selectedScaOrdStatMap != null) {
			// Created lazily on the first call, with one empty list per reducer key.
			if(ordStatMapResults == null) {
				ordStatMapResults = new HashMap<Integer, List<MRApprOrdStat>>();
				for(Map.Entry<Integer, MRApprOrdStat> entry : selectedScaOrdStatMap.entrySet()) {
					ordStatMapResults.put(entry.getKey(), new ArrayList<MRApprOrdStat>());
				}
			}

			// Each key in the mapper's map must also be a reducer key, or get returns null and add
			// fails.
			for(Map.Entry<Integer, MRApprOrdStat> entry : mapResult.selectedScaOrdStatMap.entrySet()) {
				ordStatMapResults.get(entry.getKey()).add(entry.getValue());
			}
		}
		
		// Only the reducer's non-null slots merge, each taking the mapper's entry at the same
		// position.
		if(mrScaCountStatList != null) {
			for(int i = 0; i < numScaVar; ++i) {
				if(mrScaCountStatList.get(i) != null) {
					mrScaCountStatList.get(i).merge(mapResult.mrScaCountStatList.get(i));
				}
			}
		}
		
		if(scaByIDExtremeOutliersList != null) {
			for(int i = 0; i < numScaVar; ++i) {
				ScaByIDExtremeOutliers stat = scaByIDExtremeOutliersList.get(i);
				if(stat != null) {
					stat.merge(mapResult.scaByIDExtremeOutliersList.get(i));
				}
			}
		}
		
		if(scaOrdStatList != null) {
			for(int i = 0; i < numScaVar; ++i) {
				MRExactOrdStat stat = scaOrdStatList.get(i);
				if(stat != null) {
					stat.merge(mapResult.scaOrdStatList.get(i));
				}
			}
		}
		
		if(selectedScaUniStatMap != null) {
			for(Map.Entry<Integer, MRScaUniStat> entry : selectedScaUniStatMap.entrySet()) {
				entry.getValue().merge(mapResult.selectedScaUniStatMap.get(entry.getKey()));
			}
		}
		
		if(selectedCatUniStatMap != null) {
			for(Map.Entry<Integer, MRCatUniStat> entry : selectedCatUniStatMap.entrySet()) {
				entry.getValue().merge(mapResult.selectedCatUniStatMap.get(entry.getKey()));
			}
		}
		
		if(mrCatCountStatList != null) {
			for(int i = 0; i < numCatVar; ++i) {
				if(mrCatCountStatList.get(i) != null) {
					mrCatCountStatList.get(i).merge(mapResult.mrCatCountStatList.get(i));
				}
			}
		}
		
		// Matrix merges go to DEUtility helpers, with the reducer's matrix first and the mapper's
		// matrix second.
		DEUtility.mergeSymMatrix(scaBivStatMatrix, mapResult.scaBivStatMatrix);
		DEUtility.mergeSymMatrix(scaByScaScatterPlotMatrix, mapResult.scaByScaScatterPlotMatrix);
		DEUtility.mergeRectMatrix(scaByCatBivStatMatrix, mapResult.scaByCatBivStatMatrix);
		DEUtility.mergeRectMatrix(scaByCatScatterPlotMatrix, mapResult.scaByCatScatterPlotMatrix);
		DEUtility.mergeSymMatrix(catBivStatMatrix, mapResult.catBivStatMatrix);
	}

	FieldSettings getFieldSettings() {
		return fieldSettings;
	}

	/**
	 * Allocates every accumulator from the settings and summary statistics; each is null when its
	 * statistic is not wanted, so the other methods can skip it.
	 */
	private void createStatistics(DataSummaryRedResult dataSummaryResult) {
		//Create statistics according to fieldSetting and properties. 
		List<ScaOrdStat> dsScaOrdStatList = dataSummaryResult.getScaOrdStatList();

		// Create count stat if needed
		if(numScaVar > 0) {
			// One CountStat per scale variable; in a mapper these are replaced by the iterator's
			// lists once processRecords ends.
			mrScaCountStatList = new ArrayList<CountStat>(numScaVar);
			for(int i = 0; i < numScaVar; ++i) {
				mrScaCountStatList.add(new CountStat());
			}
		}else {
			mrScaCountStatList = null;
		}
		
		if(numCatVar > 0) {
			mrCatCountStatList = new ArrayList<CountStat>(numCatVar);
			for(int i = 0; i < numCatVar; ++i) {
				mrCatCountStatList.add(new CountStat());
			}
		}else {
			mrCatCountStatList = null;
		}
		
		// Order statistics
		OrdStatSettings ordSettings = statCalcSettings.getOrdStatSettings();
		// Exact order statistics are built only for variables whose summary ordStat exists and is
		// not already exact; an exact or missing summary gets a null slot.
		if(ordSettings.getAccurayLevel().equals("exact")) {
			scaOrdStatList = new ArrayList<MRExactOrdStat>(numScaVar);
			for(int i = 0; i < numScaVar; ++i) {
				ScaOrdStat ordStat = dsScaOrdStatList.get(i);
				if(ordStat != null && !ordStat.isExact()) {
					scaOrdStatList.add(new MRExactOrdStat(ordSettings, ordStat));
				}else {
					scaOrdStatList.add(null);
				}
			}
		}else {
			scaOrdStatList = null;
		}

		//Create scaByIDExtremeOutliersList
		List<Integer> recordIDList = fieldSettings.getTopNRecordIDIndexList();
		List<Integer> scaIndexList = fieldSettings.getScaIndexList();
		// Outlier tracking needs at least one scale variable and the identify-extreme-outliers
		// option. A slot is null when the variable is itself a record ID field, is a simple list
		// field, or lacks summary statistics or bins.
		if(numScaVar > 0 && statCalcSettings.isIdentifyExtremeOutliers()) {
			scaByIDExtremeOutliersList = new ArrayList<ScaByIDExtremeOutliers>();
			for(int i = 0; i < numScaVar; ++i){
				if(!recordIDList.contains(scaIndexList.get(i))) {
					ScaUniStat uniStat =
							dataSummaryResult.getScaUniStatList().get(i);
					ScaOrdStat ordStat =
							dataSummaryResult.getScaOrdStatList().get(i);
					if(!fieldSettings.isSimpleListField(scaIndexList.get(i)) &&
							uniStat != null && ordStat != null && ordStat.getBinList() != null) {
						scaByIDExtremeOutliersList.add(new ScaByIDExtremeOutliers(
								statCalcSettings.getNumOfExtremeOutliers(), uniStat,
								ordStat.getBinList()));
					}else {
						scaByIDExtremeOutliersList.add(null);
					}
				}else {
					scaByIDExtremeOutliersList.add(null);
				}
			}
		}else {
			scaByIDExtremeOutliersList = null;
		}
		
		//create scaUniStat, scaApproOrdStatList and catUniStat
		List<Integer> selectedFieldIndexList = fieldSettings.getSelectedFieldIndexList();
		if(!selectedFieldIndexList.isEmpty()) {
			selectedScaOrdStatMap = new HashMap<Integer, MRApprOrdStat>();
			selectedScaUniStatMap = new HashMap<Integer, MRScaUniStat>();
			selectedCatUniStatMap = new HashMap<Integer, MRCatUniStat>();
			for(Integer fullIndex : selectedFieldIndexList) {
				//Create sca uni stat
				Integer scaIndex = fieldSettings.getScaIndexList().indexOf(fullIndex);
				if(scaIndex != -1){
					selectedScaOrdStatMap.put(scaIndex,
							new MRApprOrdStat(statCalcSettings.getOrdStatSettings()));
					selectedScaUniStatMap.put(scaIndex, new MRScaUniStat());
				}
				
				Integer catIndex = fieldSettings.getCatIndexList().indexOf(fullIndex);
				if(catIndex != -1) {
					selectedCatUniStatMap.put(catIndex, new MRCatUniStat());
				}
			}
			
			// Empty maps are reset to null so the null checks elsewhere skip them.
			if(selectedScaOrdStatMap.isEmpty()) {
				selectedScaOrdStatMap = null;
			}
			
			if(selectedScaUniStatMap.isEmpty()) {
				selectedScaUniStatMap = null;
			}
			
			if(selectedCatUniStatMap.isEmpty()) {
				selectedCatUniStatMap = null;
			}
		}else {
			selectedScaOrdStatMap = null;
			selectedScaUniStatMap = null;
			selectedCatUniStatMap = null;
		}

		//create bivariate statistics accroding to flag matrix.
		if(statCalcSettings.isComputeBivStats()) {
			DESymMatrix<Boolean> scaBivFlagMatrix = fieldSettings.getScaBivFlagMatrix();
			// Each true flag cell gets a pair statistic and a scatter plot built from both
			// variables' summary bins. A missing summary order statistic for either variable
			// throws an internal error.
			if(DEUtility.hasTrueValue(scaBivFlagMatrix)) {
				scaBivStatMatrix = matrixFactory.createSymMatrix();
				scaBivStatMatrix.init(numScaVar);
				scaByScaScatterPlotMatrix = matrixFactory.createSymMatrix();
				scaByScaScatterPlotMatrix.init(numScaVar);
				for(Tuple3<Integer, Integer, Boolean> tup3 : scaBivFlagMatrix) {
					if(tup3.third != null && tup3.third) {
						int i = tup3.first;
						int j = tup3.second;
						scaBivStatMatrix.set(i, j, new MRScaBivStat());
						
						ScaOrdStat ordStatX = dsScaOrdStatList.get(i);
						ScaOrdStat ordStatY = dsScaOrdStatList.get(j);
						if(ordStatX != null && ordStatY != null) {
							scaByScaScatterPlotMatrix.set(i, j, new ScaByScaScatterPlot(
									ordStatX.getBinList(), ordStatY.getBinList(),
									statCalcSettings.getNumOfBinsForScatterPlot(),
									statCalcSettings.getOrdStatSettings().getCompressRangeThreshold()));
						}else {
							//Something wrong in univatiate statistics, can not create bivariate statistics.
							throw new ACException("Input Order statistics are invalid in Data Descriptive",
									ACMessages.INTERNAL_ERROR);
						}
					}
				}
			}else {
				scaBivStatMatrix = null;
				scaByScaScatterPlotMatrix = null;
			}
			
			// Categorical pairs need the Variable objects for both positions, found through the
			// categorical index list.
			DESymMatrix<Boolean> catBivFlagMatrix = fieldSettings.getCatBivFlagMatrix();
			if(DEUtility.hasTrueValue(catBivFlagMatrix)) {
				catBivStatMatrix = matrixFactory.createSymMatrix();
				catBivStatMatrix.init(numCatVar);
				
				for(Tuple3<Integer, Integer, Boolean> tup3 : catBivFlagMatrix) {
					if(tup3.third != null && tup3.third) {
						int i = tup3.first;
						int j = tup3.second;
						Variable varA = varList.getVar(fieldSettings.getCatIndexList().get(i));
						Variable varB = varList.getVar(fieldSettings.getCatIndexList().get(j));
						catBivStatMatrix.set(i, j, new MRCatBivStat(varA, varB));
					}
				}
			}else {
				catBivStatMatrix = null;
			}
			
			// Rows are scale positions and columns categorical positions. The scatter plot uses
			// the scale variable's bins and the category count from the categorical variable's
			// encoder.
			DERectMatrix<Boolean> scaByCatFlagMatrix = fieldSettings.getScaByCatFlagMatrix();
			if(DEUtility.hasTrueValue(scaByCatFlagMatrix)) {
				scaByCatBivStatMatrix = matrixFactory.createRectMatrix();
				scaByCatBivStatMatrix.init(numScaVar, numCatVar);
				scaByCatScatterPlotMatrix = matrixFactory.createRectMatrix();
				scaByCatScatterPlotMatrix.init(numScaVar, numCatVar);
				for(Tuple3<Integer, Integer, Boolean> tup3 : scaByCatFlagMatrix) {
					if(tup3.third != null && tup3.third) {
						int i = tup3.first;
						int j = tup3.second;
						Variable catVar = varList.getVar(fieldSettings.getCatIndexList().get(j));
						scaByCatBivStatMatrix.set(i, j, new MRScaByCatBivStat(catVar,
								statCalcSettings.getThresholdForOutlierDetectByCats()));
						
						ScaOrdStat ordStat = dsScaOrdStatList.get(i);
						if(ordStat != null) {
							scaByCatScatterPlotMatrix.set(i, j, new ScaByCatScatterPlot(
									ordStat.getBinList(),
									statCalcSettings.getNumOfBinsForScatterPlot(),
                                    catVar.getEncoder().getNumOfCategories(),
									statCalcSettings.getOrdStatSettings().getCompressRangeThreshold()));
						}else {
							//Something wrong in univatiate statistics, can not create bivariate statistics.
							throw new ACException("Input Order statistics are invalid in Data Descriptive",
									ACMessages.INTERNAL_ERROR);
						}
					}
				}
			}else {
				scaByCatBivStatMatrix = null;
				scaByCatScatterPlotMatrix = null;
			}
		}
	}

	/**
	 * Dense matrices walk only the strict lower triangle, with j less than i, so each unordered
	 * pair updates once and the diagonal is skipped; dim 3 visits (1,0), (2,0) and (2,1). Sparse
	 * matrices update only their stored entries, and the cast relies on the SPARSE type meaning a
	 * DESparseSymMatrix.
	 */
	private <T extends MRBivariateStatistics> void updateSymMatrix(
			DESymMatrix<T> matrix, double[] dataValues, double frqWgt) {
		if(matrix != null) {
			MatrixType matrixType = matrix.getMatrixType();
			if(matrixType == MatrixType.DENSE) {
				int dim = matrix.getDim();
				for(int i = 0; i < dim; ++i) {
					for(int j = 0; j < i; ++j) {
						MRBivariateStatistics bivStat = matrix.get(i, j);
						if(bivStat != null) {
							bivStat.update(dataValues[i], dataValues[j], frqWgt);
						}
					}
				}
			}else if(matrixType == MatrixType.SPARSE){
				DESparseSymMatrix<T> sparseMatrix = (DESparseSymMatrix<T>) matrix;
				for(Map.Entry<IndexPair, T> entry :
					sparseMatrix.getContainer().entrySet()) {
					entry.getValue().update(dataValues[entry.getKey().getRowIdx()], 
							dataValues[entry.getKey().getColIdx()], frqWgt);
				}
			}
		}
	}

	/**
	 * Dense matrices visit every cell, using the row as a scale position and the column as a
	 * categorical position. Sparse matrices update only their stored index pairs; any other matrix
	 * type is left untouched.
	 */
	private <T extends MRBivariateStatistics> void updateRectMatrix(
			DERectMatrix<T> matrix, double[] scaValues, double[] catValues, double frqWgt) {
		if(matrix != null) {			
			MatrixType matrixType = matrix.getMatrixType();
			if(matrixType == MatrixType.DENSE) {
				int numRows = matrix.getNumRows();
				int numCols = matrix.getNumCols();
				for(int i = 0; i < numRows; ++i) {
					for(int j = 0; j < numCols; ++j) {
						MRBivariateStatistics bivStat = matrix.get(i, j);
						if(bivStat != null) {
							bivStat.update(scaValues[i], catValues[j], frqWgt);
						}
					}
				}
			}else if(matrixType == MatrixType.SPARSE) {
				DESparseRectMatrix<T> sparseMatrix = (DESparseRectMatrix<T>) matrix;
				for(Map.Entry<IndexPair, T> entry :
					sparseMatrix.getContainer().entrySet()) {
					entry.getValue().update(scaValues[entry.getKey().getRowIdx()],
							catValues[entry.getKey().getColIdx()], frqWgt);
				}
			}
		}
	}
}

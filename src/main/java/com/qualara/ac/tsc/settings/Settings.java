/*
 * Holds the configuration of one time-series build and keeps an owned TSScoreSettings in step with
 * it. The setters for the series layout also pass each value into that score settings object: the
 * message service, the field indexes, the metric and value field names, the encoding flag and the
 * series and time-point counts. Values changed any other way reach only this class.
 * getMapTargetList builds this task's targets from targetIndexs and fieldList on first use and
 * caches them until setTargetIndexs is called again, so the field list should be set before that
 * first call. getSeasonLength and isExportModels pick between stored values rather than returning
 * a single field. Getters return the stored arrays, lists and sets themselves, so changes a caller
 * makes to them are visible here.
 */
package com.qualara.ac.tsc.settings;

import com.qualara.ac.acbase.collections.IntArray;
import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tsc.i18n.Messages;
import com.qualara.ac.tsc.mapreduce.MapperState;
import com.qualara.ac.tsc.model.BFSharedConst;
import com.qualara.ac.tsc.outlier.OutlierDetectMethod;
import com.qualara.ac.tsc.score.settings.TSScoreSettings;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The settings of a time-series model build: where the series' fields are, which series are
 * targets (with their predictors), the season lengths, the transformation, how the work is split,
 * what is exported and how the built models score. The subclasses add what each model kind needs.
 */
public class Settings {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	/**
	 * May stay null; sendWarningMessage then drops every warning without reporting it.
	 */
	private ACMessageService messageService;
	private TSModelType modelType = TSModelType.Expert;
	/**
	 * Created once and never replaced, so the setters below can always forward into it.
	 */
	private TSScoreSettings scoreSettings = new TSScoreSettings();

	// the series
	private int[] splitFieldIndex = new int[0];
	/**
	 * Only setDimMetricFieldIndex fills this, so it stays empty until that method is called, even
	 * if the split or dimension indexes exist.
	 */
	private int[] dimFieldIndex = new int[0];
	private int[] dimMetricFieldIndex = new int[0];
	/**
	 * -1 marks a field index that has not been set yet.
	 */
	private int metricFieldIndex = -1;
	private int valuesFieldIndex = -1;
	private String metricField;
	private String valueField;
	private boolean dataEncoded = true;
	private int numOfSeries;
	private int numOfTimePoints;
	private int period;

	// targets and predictors
	private List<ComplexField> fieldList = new ArrayList<ComplexField>();
	/**
	 * A LinkedHashSet keeps targets in the order they were added.
	 */
	private Set<FieldID> globalTargetList = new LinkedHashSet<FieldID>();
	/**
	 * A cache that getMapTargetList fills; setTargetIndexs replaces it with an empty set.
	 */
	private Set<FieldID> mapTargetList = new LinkedHashSet<FieldID>();
	/**
	 * Null means this task models every global target.
	 */
	private IntArray targetIndexs;
	/**
	 * Null until setModBudRange is called.
	 */
	private int[] modBudRange;
	private boolean taskParallelMapper = false;

	// modelling
	private int maxNumLags = 24;
	private List<Integer> seasons = new ArrayList<Integer>();
	private BFSharedConst.TSFunctionType transformationType = BFSharedConst.TSFunctionType.kNone;
	private OutlierDetectMethod outlierDetectMethod = OutlierDetectMethod.ENO;
	private List<String> outlierTypeList = new ArrayList<String>();
	private boolean computePI = false;

	// performance and export
	private ParallelMode parallelMode = ParallelMode.AUTO_SELECT;
	private int parallelModeThreshold = 128;
	private int minModelsPerJobs = 1;
	private boolean useTaskParallel = false;
	private MapperState mapShareData;
	private boolean exportModels4NoSplit = true;
	private boolean exportModels4Split = false;
	private boolean buildScoringModelOnly = false;

	public ACMessageService getMessageService() {
		return messageService;
	}

	public void setMessageService(ACMessageService messageService) {
		this.messageService = messageService;
		// Sends the score settings' warnings to the same service.
		scoreSettings.setMessageService(messageService);
	}

	public void sendWarningMessage(Messages msg, Object... params) {
		if (messageService != null) {
			messageService.sendWarningMessage(msg, params);
		}
	}

	public TSModelType getModelType() {
		return modelType;
	}

	public void setModelType(TSModelType modelType) {
		this.modelType = modelType;
	}

	public TSScoreSettings getScoreSettings() {
		return scoreSettings;
	}

	public int[] getSplitFieldIndex() {
		return splitFieldIndex;
	}

	public int[] getDimFieldIndex() {
		return dimFieldIndex;
	}

	/**
	 * The split, dimension and metric fields that identify a series, in that order.
	 */
	public void setDimMetricFieldIndex(int[] splitFieldIndex, int[] dimFieldIndex, int metricFieldIndex) {
		this.splitFieldIndex = splitFieldIndex;
		this.dimFieldIndex = dimFieldIndex;
		this.metricFieldIndex = metricFieldIndex;
		// Splits first, then dimensions, then the metric. For example, split [0], dimensions [2,
		// 3] and metric 5 give [0, 2, 3, 5]. A null array throws NullPointerException before any
		// of these fields changes.
		dimMetricFieldIndex = new int[splitFieldIndex.length + dimFieldIndex.length + 1];
		System.arraycopy(splitFieldIndex, 0, dimMetricFieldIndex, 0, splitFieldIndex.length);
		System.arraycopy(dimFieldIndex, 0, dimMetricFieldIndex, splitFieldIndex.length, dimFieldIndex.length);
		dimMetricFieldIndex[dimMetricFieldIndex.length - 1] = metricFieldIndex;
		// The score settings get the three parts rather than the combined array.
		scoreSettings.setDimMetricFieldIndex(splitFieldIndex, dimFieldIndex, metricFieldIndex);
	}

	public int[] getDimMetricFieldIndex() {
		return dimMetricFieldIndex;
	}

	public int getMetricFieldIndex() {
		return metricFieldIndex;
	}

	public int getValuesFieldIndex() {
		return valuesFieldIndex;
	}

	public void setValuesFieldIndex(int valuesFieldIndex) {
		this.valuesFieldIndex = valuesFieldIndex;
		scoreSettings.setValuesFieldIndex(valuesFieldIndex);
	}

	public String getMetricField() {
		return metricField;
	}

	public void setMetricField(String metricField) {
		this.metricField = metricField;
		scoreSettings.setMetricField(metricField);
	}

	public String getValueField() {
		return valueField;
	}

	public void setValueField(String valueField) {
		this.valueField = valueField;
		scoreSettings.setValueField(valueField);
	}

	public boolean isDataEncoded() {
		return dataEncoded;
	}

	public void setDataEncoded(boolean dataEncoded) {
		this.dataEncoded = dataEncoded;
		scoreSettings.setDataEncoded(dataEncoded);
	}

	public int getNumOfSeries() {
		return numOfSeries;
	}

	public void setNumOfSeries(int numOfSeries) {
		this.numOfSeries = numOfSeries;
		scoreSettings.setNumOfSeries(numOfSeries);
	}

	public int getNumOfTimePoints() {
		return numOfTimePoints;
	}

	public void setNumOfTimePoints(int numOfTimePoints) {
		this.numOfTimePoints = numOfTimePoints;
		scoreSettings.setNumOfTimePoints(numOfTimePoints);
	}

	/**
	 * The season length the data preparation found (0 or 1 for none).
	 */
	public int getPeriod() {
		return period;
	}

	public void setPeriod(int period) {
		this.period = period;
	}

	/**
	 * The season length models use: the first of the seasons set, else the period of the data.
	 */
	public int getSeasonLength() {
		// The seasons list wins over the detected period. Seasons [12, 4] with period 7 give 12,
		// and an empty list gives 7.
		return seasons.isEmpty() ? period : seasons.get(0);
	}

	public List<ComplexField> getFieldList() {
		return fieldList;
	}

	public void setFieldList(List<ComplexField> fieldList) {
		this.fieldList = fieldList;
	}

	/**
	 * The targets of the whole job.
	 */
	public Set<FieldID> getGlobalTargetList() {
		return globalTargetList;
	}

	public void setGlobalTargetList(Set<FieldID> globalTargetList) {
		this.globalTargetList = globalTargetList;
	}

	/**
	 * The targets of this task: the entries of the field list its instruction names, or all.
	 */
	public Set<FieldID> getMapTargetList() {
		// Returns the global set object itself, not a copy.
		if (targetIndexs == null) {
			return globalTargetList;
		}
		// The set is built only while empty. If no index is in range it stays empty, and every
		// call tries to build it again.
		if (mapTargetList.isEmpty()) {
			for (int i = 0; i < targetIndexs.size(); i++) {
				int index = targetIndexs.get(i);
				// An index outside the field list is skipped without any error.
				if (index >= 0 && index < fieldList.size()) {
					// Targets follow the order of targetIndexs. When two indexes name the same
					// target, the set keeps only one entry.
					mapTargetList.add(fieldList.get(index).getTarget());
				}
			}
		}
		return mapTargetList;
	}

	public IntArray getTargetIndexs() {
		return targetIndexs;
	}

	public void setTargetIndexs(IntArray targetIndexs) {
		this.targetIndexs = targetIndexs;
		// Throws away the old cache so the next getMapTargetList call reads the new indexes.
		mapTargetList = new LinkedHashSet<FieldID>();
	}

	/**
	 * The first and last model of an exhaustive search this task builds, or null for all.
	 */
	public int[] getModBudRange() {
		return modBudRange;
	}

	public void setModBudRange(int begin, int end) {
		// Stored as given, with no check that begin is less than or equal to end.
		modBudRange = new int[] { begin, end };
	}

	public boolean isTaskParallelMapper() {
		return taskParallelMapper;
	}

	public void setTaskParallelMapper(boolean taskParallelMapper) {
		this.taskParallelMapper = taskParallelMapper;
	}

	/**
	 * Whether no target has predictors, so each series is modelled alone.
	 */
	public boolean isUniModel() {
		// An empty field list counts as uni-model.
		for (ComplexField field : fieldList) {
			if (field.hasPredictors()) {
				return false;
			}
		}
		return true;
	}

	public int getMaxNumLags() {
		return maxNumLags;
	}

	public void setMaxNumLags(int maxNumLags) {
		this.maxNumLags = maxNumLags;
	}

	public List<Integer> getSeasons() {
		return seasons;
	}

	public void setSeasons(List<Integer> seasons) {
		this.seasons = seasons;
	}

	public BFSharedConst.TSFunctionType getTransformationType() {
		return transformationType;
	}

	public void setTransformationType(BFSharedConst.TSFunctionType transformationType) {
		this.transformationType = transformationType;
	}

	public OutlierDetectMethod getOutlierDetectMethod() {
		return outlierDetectMethod;
	}

	public void setOutlierDetectMethod(OutlierDetectMethod outlierDetectMethod) {
		this.outlierDetectMethod = outlierDetectMethod;
	}

	public List<String> getOutlierTypeList() {
		return outlierTypeList;
	}

	public void setOutlierTypeList(List<String> outlierTypeList) {
		this.outlierTypeList = outlierTypeList;
	}

	public boolean isComputePI() {
		return computePI;
	}

	public void setComputePI(boolean computePI) {
		this.computePI = computePI;
	}

	public ParallelMode getParallelMode() {
		return parallelMode;
	}

	public void setParallelMode(ParallelMode parallelMode) {
		this.parallelMode = parallelMode;
	}

	public int getParallelModeThreshold() {
		return parallelModeThreshold;
	}

	public void setParallelModeThreshold(int parallelModeThreshold) {
		this.parallelModeThreshold = parallelModeThreshold;
	}

	public int getMinModelsPerJobs() {
		return minModelsPerJobs;
	}

	public void setMinModelsPerJobs(int minModelsPerJobs) {
		this.minModelsPerJobs = minModelsPerJobs;
	}

	public boolean isUseTaskParallel() {
		return useTaskParallel;
	}

	public void setUseTaskParallel(boolean useTaskParallel) {
		this.useTaskParallel = useTaskParallel;
	}

	/**
	 * The ranges of the field list each reducer of a data-parallel build models.
	 */
	public MapperState getMapShareData() {
		return mapShareData;
	}

	public void setMapShareData(MapperState mapShareData) {
		this.mapShareData = mapShareData;
	}

	/**
	 * Whether the models are exported: without split fields when isExportModels4NoSplit, with
	 * them when isExportModels4Split.
	 */
	public boolean isExportModels() {
		// The presence of any split field decides which flag applies. With split indexes [1], the
		// result is exportModels4Split, which is false by default. With no split fields, it is
		// exportModels4NoSplit, which is true by default.
		return splitFieldIndex.length > 0 ? exportModels4Split : exportModels4NoSplit;
	}

	public void setExportModels4NoSplit(boolean exportModels4NoSplit) {
		this.exportModels4NoSplit = exportModels4NoSplit;
	}

	public void setExportModels4Split(boolean exportModels4Split) {
		this.exportModels4Split = exportModels4Split;
	}

	public boolean isBuildScoringModelOnly() {
		return buildScoringModelOnly;
	}

	public void setBuildScoringModelOnly(boolean buildScoringModelOnly) {
		this.buildScoringModelOnly = buildScoringModelOnly;
	}
}

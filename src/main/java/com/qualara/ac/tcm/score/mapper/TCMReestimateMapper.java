/*
 * Re-estimates the models of the listed entries on the score data and writes them into a new model
 * container. run loads the models, reads the series, fits each AR or TCM model again, and exports
 * each refitted model under its entry name. It then copies the score data's TSDP output, if there
 * is one, and every entry of the input model container it did not write. Both reEstimate and
 * reEstimate2 call run. The status map and the output container are filled only by that call, so
 * read them afterwards.
 */
package com.qualara.ac.tcm.score.mapper;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.actimeseries.TSDPOutputConstants;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tcm.Utility;
import com.qualara.ac.tcm.modeling.model.ARModel;
import com.qualara.ac.tcm.modeling.model.TCMModel;
import com.qualara.ac.tcm.modeling.model.TimeSeriesData;
import com.qualara.ac.tcm.modeling.mr.ArgMinParameter;
import com.qualara.ac.tcm.modeling.output.TCMXMLExporter;
import com.qualara.ac.tcm.modeling.parameter.ComplexField;
import com.qualara.ac.tcm.modeling.parameter.Settings;
import com.qualara.ac.tcm.score.base.TCMScoreUtils;
import com.qualara.ac.tcm.score.model.ModelManager;
import com.qualara.ac.tcm.score.model.ModelType;
import com.qualara.ac.tcm.score.model.Predictor;
import com.qualara.ac.tcm.score.model.TCMScoreModel;
import com.qualara.ac.tcm.score.mr.TCMScoreSharedData;
import com.qualara.ac.tcm.score.parameter.TCMScoreSettings;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.utilities.io.IOUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Re-estimates the models of its entries on the score data: each TCM model keeps its predictors
 * and is fitted again, each AR model of a series that is no target too. It writes a model
 * container like the built one: the entries of the input model container, the re-estimated
 * models in place of theirs, and the TSDPOutput.json of the score data when there is one.
 */
public class TCMReestimateMapper {

	public String copyright() {
		return "Copyright Example Corp. 2011";
	}

	private TCMScoreSettings settings = null;
	private ComponentContext context = null;
	private VarList inputVarList = null;
	private VarList builtModelVarList = null;
	private List<String> entryList = null;
	private ReadableContainer tcmxmlCon = null;
	private ReadableContainer tsdpCon = null;
	private RecordChannel inputRecordChannel = null;
	/**
	 * Passed on to TCMForecastMapper.readSeries; only the shared-data constructor sets it to true.
	 */
	private boolean selectedData = false;

	/**
	 * Null until run has finished; it is the readable view of the container that run built.
	 */
	private ReadableContainer outputContainer = null;
	/**
	 * Keyed by entry name without ".xml". Only entries that have a TCM model get a StatusResult:
	 * code 0 once written, code 4 when data are missing.
	 */
	private Map<String, ACSerializable> status = new HashMap<String, ACSerializable>();

	public TCMReestimateMapper(TCMScoreSettings settings, ComponentContext context, VarList inputVarList,
			VarList builtModelVarList, List<String> entryList, ReadableContainer tcmxmlCon,
			ReadableContainer tsdpCon, RecordChannel inputRecordChannel) {
		this.settings = settings;
		this.context = context;
		this.inputVarList = inputVarList;
		this.builtModelVarList = builtModelVarList;
		this.entryList = entryList;
		this.tcmxmlCon = tcmxmlCon;
		this.tsdpCon = tsdpCon;
		this.inputRecordChannel = inputRecordChannel;
	}

	public TCMReestimateMapper(TCMScoreSettings settings, ComponentContext context, VarList inputVarList,
			VarList builtModelVarList, TCMScoreSharedData sharedData, ReadableContainer tcmxmlCon,
			ReadableContainer tsdpCon, RecordChannel inputRecordChannel) {
		// The entries are the targets of the shared data's keys, as TCMForecastMapper.keyTargets
		// lists them.
		this(settings, context, inputVarList, builtModelVarList, TCMForecastMapper.keyTargets(sharedData),
				tcmxmlCon, tsdpCon, inputRecordChannel);
		this.selectedData = true;
	}

	/**
	 * Mapper side: re-estimates the entries of the instruction from the series records.
	 */
	public void reEstimate() {
		run();
	}

	/**
	 * Reducer side: re-estimates the targets of the shared data's keys from the selected data.
	 */
	public void reEstimate2() {
		run();
	}

	private void run() {
		ModelManager modelMgr = new ModelManager(inputVarList, builtModelVarList,
				settings.getDimensionMetricFieldIndex());
		// Loads the models of every entry, from index 0 to the end of the list, into the manager
		// that readSeries and the loop below use.
		modelMgr.getModels(tcmxmlCon, entryList, 0, entryList.size());
		Map<FieldID, double[]> data = TCMForecastMapper.readSeries(settings, inputVarList, builtModelVarList,
				inputRecordChannel, selectedData, modelMgr);

		// The same lag sizes each TimeSeriesData and the exporter, so the series and the exported
		// models agree on how many early points are lags.
		int lag = modelMgr.getMaxModelLag();
		int points = 0;
		// The number of time points is that of the longest series; for series of 40 and 52 points
		// it is 52.
		for (double[] values : data.values()) {
			points = Math.max(points, values.length);
		}
		Settings modelSettings = new Settings();
		modelSettings.setMaxLag(lag);
		modelSettings.setNumberOfTimePoints(points);
		modelSettings.setNumberOfTimeSeries(data.size());
		// The number of series is an upper bound on the predictors any model can use.
		modelSettings.setMaxNumberOfPredictor(data.size());
		modelSettings.setConfidenceLevel(settings.getConfidenLevel());
		Map<FieldID, TimeSeriesData> allData = new HashMap<FieldID, TimeSeriesData>();
		for (Map.Entry<FieldID, double[]> entry : data.entrySet()) {
			allData.put(entry.getKey(), new TimeSeriesData(entry.getKey(), entry.getValue(), lag));
		}

		MetaData metaData = Utility.createPMMLMetaData();
		// The new container must be open before the exporter and the copies below write into it.
		WritableContainer container = context.getContainerService().buildContainer("TCMXML-reestimate", metaData);
		container.open();
		TCMXMLExporter exporter = new TCMXMLExporter(context.getApplicationInfo(), lag);
		Set<String> written = new HashSet<String>();
		for (String entryName : entryList) {
			// entries may be named with or without the .xml suffix
			String entry = entryName.endsWith(".xml") ? entryName.substring(0, entryName.length() - 4) : entryName;
			// A model entry is a name of digit groups joined by hyphens, such as "12-3" from
			// "12-3.xml"; a name like "StatXML" fails the match.
			if (!entry.matches("\\d+(-\\d+)*")) {
				// StatXML.xml, TCMGraph.json, TSDPOutput.json: copied below
				continue;
			}
			FieldID fid = TCMScoreUtils.getFieldIDFromStr(entry);
			TCMScoreModel model = modelMgr.getTCMModel(fid);
			// An entry without a model is skipped with no status; its built entry, if any, is
			// copied unchanged below.
			if (model == null) {
				continue;
			}
			List<FieldID> predictors = new ArrayList<FieldID>();
			for (Predictor p : model.getPredictors()) {
				predictors.add(p.getName());
			}
			// A model cannot be refitted when its target or any predictor has no series in the
			// data. Code 4 is recorded, and the name stays out of written, so the copy loop
			// carries over the built entry of the same name.
			if (!allData.keySet().containsAll(predictors) || !allData.containsKey(fid)) {
				status.put(entry, new StatusResult(fid, 4));
				continue;
			}
			String name = entry + ".xml";
			// An AR model is fitted on its own series. A TCM model keeps the built predictors as a
			// ComplexField and is refitted over all series by updateModel.
			if (model.getModelType() == ModelType.AR) {
				exporter.exportARModel(metaData, container, name, new ARModel(modelSettings, allData.get(fid)));
			} else {
				ComplexField cf = new ComplexField(fid, predictors, null, null);
				TCMModel tcmModel = new TCMModel(modelSettings, builtModelVarList, new ArgMinParameter(cf), allData);
				tcmModel.updateModel();
				exporter.exportTCMModel(metaData, container, name, tcmModel, false);
			}
			// Recorded so that the copy loop below does not overwrite the refitted model with the
			// built one.
			written.add(name);
			status.put(entry, new StatusResult(fid, 0));
		}

		// the other entries of the model, the TSDP output of the score data when there is one
		if (tsdpCon != null) {
			// The score data's TSDP output is written first and then marked as written, so the
			// model container's own TSDPOutput.json is not copied over it.
			tsdpCon.open();
			InputStream is = Utility.getContainerEntry(tsdpCon, TSDPOutputConstants.TSDP_OUTPUT_JSON);
			Utility.copyToContainer(container, metaData, TSDPOutputConstants.TSDP_OUTPUT_JSON, is);
			IOUtils.close(is);
			IOUtils.close(tsdpCon);
			written.add(TSDPOutputConstants.TSDP_OUTPUT_JSON);
		}
		// Copies every remaining entry of the built container, such as StatXML, the graph and
		// models that were not refitted.
		tcmxmlCon.open();
		for (String name : tcmxmlCon.getEntriesSet()) {
			if (!written.contains(name)) {
				InputStream is = Utility.getContainerEntry(tcmxmlCon, name);
				Utility.copyToContainer(container, metaData, name, is);
				IOUtils.close(is);
			}
		}
		IOUtils.close(tcmxmlCon);
		// The container is closed before it is turned into a readable one.
		IOUtils.close(container);
		outputContainer = container.asReadableContainer();
	}

	/**
	 * Empty until run has been called.
	 */
	public Map<String, ACSerializable> getResultStatus() {
		return status;
	}

	public ReadableContainer getOutputContainer() {
		return outputContainer;
	}
}

/*
 * Runs the mapper side of one PPM map-reduce job. init records the task id. setInputData splits
 * the input into a shared data channel and a data channel, builds the var list and settings from
 * the data channel's model, and reads the job from the jobType parameter. getRecordChannels then
 * produces the mapper output. The regression fit job runs here through runFitRegression, and every
 * other job is built by PPMMapReduceFactory from the stored iterator and shared data.
 */
package com.qualara.ac.ppm;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.record.FilterRecordIterator;
import com.qualara.ac.ppm.base.PPMUtils;
import com.qualara.ac.ppm.mr.MapReduceJob;
import com.qualara.ac.ppm.mr.PPMMapReduceFactory;
import com.qualara.ac.ppm.mr.fitregression.FitRegressionResult;
import com.qualara.ac.ppm.settings.PPMSettings;
import com.qualara.ac.ppm.settings.SettingParser;
import com.qualara.ac.ppm.settings.SupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.MultiDataPass;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.control.Progressable;

import java.io.DataInput;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class is the mapper component of PPM engine.
 */
public class PPMMapComponent implements AnalyticComponent, Progressable, RecordProducer, MultiDataPass {
    private static final Logger log = Logger.getLogger(PPMMapComponent.class);
    /**
     * Set to Initialized by init and to Finished at the end of setInputData, so a second
     * setInputData call returns early. cancel sets it to Canceled.
     */
    private ACConstants.State state = ACConstants.State.Loaded;
    private float progress = 0.0f;
    private MutableParameters parameters;
    private VarList varList;
    private PPMSettings settings;
    private String jobName; // mr job Name
    /**
     * Defaults to 1 when the context gives no task.id. It is also copied into the taskID parameter
     * and keys the fit regression result.
     */
    private int taskId = 1;
    /**
     * Both are filled by setInputData and read by getRecordChannels, so input must be set before
     * record channels are requested.
     */
    RecordIterator dataIter = null;
    DataInput sharedData = null;

    @Override
    public void cancel() {
        this.state = ACConstants.State.Canceled;
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        // The fit regression job is computed in this class; every other job is passed to the
        // factory with the same inputs.
        if (MapReduceJob.fromString(jobName) == MapReduceJob.FIT_REGRESSION) {
            return PPMMapReduceFactory.createFitRegMapOutput(runFitRegression(sharedData, dataIter));
        }
        return PPMMapReduceFactory.createMapOutput(dataIter, sharedData, varList, parameters,
                MapReduceJob.fromString(jobName));
    }

    @Override
    public float getProgress() {
        return this.progress;
    }

    @Override
    public ComponentDescriptor getDescriptor() {
        return new ACComponentDescriptor("ppm", "ppm_mapper", "mapper component of PPM engine",
                SupportedParameters.getSupportedParameters());
    }

    @Override
    public void init(ComponentContext context, Parameters paras) {
        // When the property is null, the default task id of 1 stays.
        Integer idValue = context.getProperties().getInt("task.id");
        if (idValue != null) {
            this.taskId = idValue;
        }
        this.parameters = new MutableParameters(paras);
        this.parameters.setParameter(Parameter.makeIntParam("taskID", taskId));
        state = ACConstants.State.Initialized;
        log.debug("taskId: " + taskId);
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {

    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        // Runs only from Initialized. Any other state, including Finished after an earlier call,
        // skips the input.
        if (state != ACConstants.State.Initialized) {
            return;
        }
        state = ACConstants.State.Running;
        try {
            // Both are reset before the channels are read, so an input with no shared data channel
            // leaves sharedData null.
            dataIter = null;
            sharedData = null;
            Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(inputData);
            while (iter.hasNext()) {
                RecordChannel recordChannel = iter.next();
                String name = recordChannel.getName();
                RecordIterator recordIter = recordChannel.getRecordIterator();
                // The shared data channel is recognized by name, and only its first record becomes
                // a DataInput. Any other channel is treated as data; if several arrive, the last
                // one's iterator, var list and settings are kept.
                if ("mapSharedDataChannel".equals(name)) {
                    this.sharedData = PPMUtils.createDataInput(recordIter.next());
                } else {
                    dataIter = recordIter;
                    DataModel dataModel = recordChannel.getDataModel();
                    // The var list comes from this channel's data model, the settings are parsed
                    // from it, and those settings then decide which location and time fields are
                    // switched to input roles.
                    varList = VarListHelper.createVarList(dataModel, this.parameters);
                    SettingParser settingParser = new SettingParser(varList, this.parameters);
                    settings = settingParser.parse();
                    // change varList role from output to input
                    PPMUtils.changeLocationTimeFieldsRoleToInput(varList, settings);
                }

            }
            progress = 0.1f;
            ParamParser parser = ParamParser.getParser(this.parameters);
            // jobType carries the job name that the director set before building the plan.
            // getRecordChannels converts it with MapReduceJob.fromString.
            jobName = parser.getString("jobType");
            log.debug("jobName: " + jobName);
        } catch (ACException e) {
            // Errors mark the component Failed and are rethrown; exceptions other than ACException
            // are wrapped with the unknown-error message.
            state = ACConstants.State.Failed;
            log.error(new StringBuilder().append("Error occurred:").append(e).append("Error message:")
                    .append(e.getMessage()).toString(), e);
            throw e;
        } catch (Exception e) {
            state = ACConstants.State.Failed;
            log.error("Set input data error: " + e);
            throw new ACException(e, ACMessages.UNKNOWN_ERROR);
        }
        // Reached only when no exception was thrown, so a failed call leaves progress at 0.0 or
        // 0.1.
        progress = 1.0f;
        state = ACConstants.State.Finished;
    }

    @Override
    public void release() {
    }

    /**
     * Feeds the filtered data records into a FitRegressionResult seeded with the shared data. It
     * returns that result in a single-entry map keyed by the task id as a string, so task id 3
     * gives the key "3". The filter iterator's total and valid record counts are logged.
     */
    protected Map<String, ACSerializable> runFitRegression(DataInput sharedData, RecordIterator dataIter) {
        Map<String, ACSerializable> mapperResults = null;
        FitRegressionResult mapper = new FitRegressionResult(sharedData);
        FilterRecordIterator recIter = new FilterRecordIterator(dataIter, this.varList);
        mapper.updateForIterator(recIter);
        mapperResults = new HashMap<String, ACSerializable>();
        mapperResults.put(String.valueOf(taskId), mapper);
        log.debug("fit regression mapper : setInputData()");
        log.debug("total records: " + recIter.getNTotalRecords());
        log.debug("valid records: " + recIter.getNValidRecords());
        return mapperResults;
    }

}

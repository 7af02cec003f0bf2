/*
 * Passes each input record through and replaces its trailing cluster-label fields with integer
 * codes. setInputData sorts the incoming channels. The channel named mapSharedDataChannel supplies
 * serialized CMEMapperSharedData, whose per-model label-to-code maps also set how many trailing
 * fields are recoded. The last other channel supplies the records and their data model.
 * getRecordChannels then exposes a single channel. Its data model swaps the last lableSize
 * variables for integer $T_Cluster variables, and its records wrap the input records lazily
 * through getNext. setInputData must run before the output channel is read, because both the
 * iterator and the data model come from it.
 */
package com.qualara.ac.cme;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.MeasureLevel;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.cme.base.MapReduceJob;
import com.qualara.ac.cme.mapreduce.CMEMapperSharedData;
import com.qualara.ac.cme.settings.SupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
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
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.utilities.control.Progressable;

import java.io.DataInput;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 
 * class CMEMapComponent: cme mapper
 * 
 */
public class CMEMapComponent implements AnalyticComponent, Progressable,
        RecordProducer, MultiDataPass {
    private static final Logger log = Logger.getLogger(CMEMapComponent.class);
    private ACConstants.State state = ACConstants.State.Loaded;
    private float progress = 0f;
    private MutableParameters parameters;
    private DataModel dataModel;
    private MapReduceJob job;
    private RecordIterator dataIter;
    /**
     * Keyed first by model index, which is the position among the trailing label fields starting
     * at 0, and then by label string, giving an integer code. It stays null until shared data
     * arrives.
     */
    private Map<Integer, Map<String, Integer>> clusterLabel=null;
    /**
     * Count of trailing fields to recode. It stays 0 when no shared data channel is present, and
     * then both the records and the data model pass through unchanged.
     */
    int lableSize=0;
    @Override
    public ComponentDescriptor getDescriptor() {
        log.info("getDescriptor");
        return new ACComponentDescriptor("cme", "cme_mapper",
                "mapper component of cme engine",
                SupportedParameters.getSupportedParameters());
    }

    @Override
    public void init(ComponentContext context, Parameters params) {
        log.info("init");
        this.parameters = new MutableParameters(params);
        ParamParser parser = ParamParser.getParser(this.parameters);
        // The job is resolved from the jobName parameter.
        this.job = MapReduceJob.fromString(parser.getString("jobName"));
        log.info("jobName: " + this.job.toString());
        state = ACConstants.State.Initialized;
    }

    @Override
    public void release() {
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> builder) {

    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        log.info("setInputData");
        // Runs only once, from Initialized; later calls are ignored. No data record is read here:
        // the state becomes Finished before any record is pulled, and the records are consumed
        // later through getRecordChannels.
        if (state == ACConstants.State.Initialized) {
            state = ACConstants.State.Running;
            try {
                this.dataIter = null;
                DataInput sharedData = null;
                // Custom record channels are filtered out before the named channels are examined.
                Traversable<RecordChannel> iter = AFUtils
                        .filterOutCustomRecordChannels(inputData);

                while (iter.hasNext()) {
                    RecordChannel recordChannel = iter.next();
                    String name = recordChannel.getName();
                    RecordIterator recordIter = recordChannel
                            .getRecordIterator();

                    // Only the first record of the shared channel is deserialized. For the other
                    // channels, the last one seen provides both the records and the data model.
                    if ("mapSharedDataChannel".equals(name)) {
                        sharedData = ACSerializationUtils
                                .createDataInput(recordIter.next());
                    } else {
                        this.dataIter = recordIter;
                        this.dataModel = recordChannel.getDataModel();
                    }
                }
                // Set up shared data.
                if (sharedData != null) {
                    CMEMapperSharedData mapSharedData = new CMEMapperSharedData();
                    mapSharedData = (CMEMapperSharedData) mapSharedData.readObject(sharedData);
                    this.clusterLabel=mapSharedData.getClusterLabel();
                    // Every model in the map accounts for one trailing label field.
                    this.lableSize=clusterLabel.size();
                }
                progress = 0.1f;

            } catch (ACException e) {
                state = ACConstants.State.Failed;
                log.error("Error occurred:" + e + "Error message:"
                        + e.getMessage(), e);
                throw e;
            } catch (Exception e) {
                state = ACConstants.State.Failed;
                log.error("Set input data error: " + e);
                throw new ACException(e, ACMessages.UNKNOWN_ERROR);
            }
            progress = 1f;
            state = ACConstants.State.Finished;
        }
    }

    @Override
    public void cancel() {
        log.info("cancel");
        state = ACConstants.State.Canceled;

    }

    @Override
    public float getProgress() {
        return this.progress;
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        log.info("getRecordChannels");
        return new Traversable<RecordChannel>() {
            // Yields exactly one channel; the flag turns false on the first next call.
            boolean hasNext = true;

            @Override
            public boolean hasNext() {
                return this.hasNext;
            }

            @Override
            public RecordChannel next() {
                this.hasNext = false;

                return new RecordChannel() {

                    @Override
                    public DataModel getDataModel() {
                        return createDataModel();
                    }

                    @Override
                    public String getName() {
                        return "CMEMapperResults";
                    }

                    @Override
                    public RecordIterator getRecordIterator() {
                        // Every iterator handed out wraps the same dataIter, so each input record
                        // can be consumed only once across all of them.
                        return new RecordIterator() {

                            @Override
                            public boolean hasNext() {
                                return dataIter.hasNext();
                            }

                            @Override
                            public Record next() {
                                return getNext(dataIter.next());
                            }

                            @Override
                            public float getProgress() {
                                return 0.1f;
                            }
                        };
                    }
                };
            }
        };
    }
    /**
     * The last lableSize variables are assumed to be the label fields. For variables a, b, L0, L1
     * with lableSize 2, L1 and L0 are removed, and then $T_Cluster0 and $T_Cluster1 are added with
     * value indexes 2 and 3.
     */
    private DataModel createDataModel() {
        VarList inputVarlist=VarListHelper.createVarList(dataModel, null);
        for(int i=0;i<this.lableSize;i++){
            inputVarlist.removeVar(inputVarlist.size() - 1);
        }
        for(int i=0;i<this.lableSize;i++){
            Variable last = new Variable("$T_Cluster" + i, "$T_Cluster" + i,
                    MeasureLevel.Continuous);
            // Integer storage matches the IntVal codes that getNext returns for these fields.
            last.setStorage(VariableStorage.Integer);
            last.setValueIndex(inputVarlist.size());
            inputVarlist.addVar(last);
        }
        return VarListHelper.createDataModel(inputVarlist);
    }
    /**
     * Wraps the record without copying it; each field is resolved when it is read.
     */
    private Record getNext(final Record next) {
        return new Record() {
      
            @Override
            public DataVal getField(int index) {
                // Fields before the trailing label block are returned unchanged.
                if( index < (next.getNumFields() - lableSize)) {
                    return next.getField(index);   
                }             
                
                // Maps a field index to its model. With 5 fields and lableSize 2, index 3 gives 3
                // + 2 - 5 = 0 and index 4 gives 1.
                int modelID = index+lableSize-next.getNumFields();
                if(clusterLabel.get(modelID) != null){
                    // A label field must hold a StringVal, otherwise the cast fails.
                    String label=((StringVal)next.getField(index)).getVal();
                    if(clusterLabel.get(modelID).get(label) != null){
                        return new IntVal(clusterLabel.get(modelID).get(label));
                    }
                    // If the model exists but the label does not, this message is logged and
                    // execution continues to the model message below.
                    log.error("No clusterLabal:"+label);
                }
                log.error("No this model result field:"+modelID);
                // A missing model or label produces the code -1.
                return new IntVal(-1);
            }

            @Override
            public int getNumFields() {
                return next.getNumFields();
            }
        };
      }


}

/*
 * Plans a map-reduce scoring job that splits a model's segments (trees) across mappers and
 * collects their output in a single reducer. The constructor fixes the mapper count from the
 * segment count. getMapperInstructions then gives each mapper a contiguous range of segments, and
 * the last mapper takes the remainder. The map and reduce streams each run one score-module
 * component with id "0", wired to the "application" endpoint, reading from the container channel
 * given to the constructor and carrying the plan's parameters.
 */
package com.qualara.ac.srf.score.base;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acpmml.settings.ScoreSettings;
import com.qualara.ac.srf.score.SRFScoreConstants;
import com.qualara.ac.srf.utils.SRFUtility;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.plans.TaskParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.JobAware;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;
import com.qualara.analyticframework.directorapi.plans.mixins.MapperSharedData;
import com.qualara.analyticframework.directorapi.plans.mixins.MappersShareDataSource;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class SRFScorePlan implements TaskParallelPlan, MapperSharedData, JobDimension, JobAware, MappersShareDataSource {
    protected ScoreSettings setting;
    protected Parameters parameters;    
    protected int nSegment;    // total number of segments of the model
    protected List<SRFScoreInstruction> instructions; // instruction defines which segments or trees scored by the mapper
    protected DataModel dataModel;
    protected ContainerChannel containerChannel;
    
    /**
     * Set once by the constructor; getNumMappersHint reports it, and getMapperInstructions builds
     * exactly this many instructions, so the two always agree.
     */
    protected int nMappers = 0;
    /**
     * nTreesPerMapper is defined as a parameter of the plan, it is the number of trees will be scored 
     * by one mapper.  
     * e.g. If nTreesPerMapper is defined as 5, and if the model contains 16 trees, this helps to determine
     * to use 16 / 5 = 3 mappers plus one more mapper to score rest of the trees.
     */
    protected static int nTreesPerMapper = 5; 
    
    private static Logger log = Logger.getLogger(SRFScorePlan.class);

    /**
     * Constructor of SRFScorePlan
     * 
     * @param dataModel
     * @param parameters
     * @param setting
     * @param nSeg total number of segments/trees in the model
     * @param containerChannel
     */
    public SRFScorePlan(DataModel dataModel, Parameters parameters, ScoreSettings setting, int nSeg, ContainerChannel containerChannel) {
        this.dataModel = dataModel;
        this.parameters = parameters;
        this.setting = setting;
        this.nSegment = nSeg;
        this.containerChannel = containerChannel;        
        
        // Rounds the segment count over trees per mapper up, and the 1.0 forces floating division:
        // 16 segments give 16 / 5 = 3.2, so 4 mappers; 15 give exactly 3; 0 segments give 0
        // mappers and so no instructions at all.
        nMappers = (int) Math.ceil( nSegment * 1.0 / nTreesPerMapper);
    }
    
    @Override
    public ExecutionStream getMapStream() {
        if (log.isEnabledFor(Level.INFO)) {
            log.info("ExecutionStream");
        }

        Components components = new Components (
            new StreamComponent() { 
                { 
                    id = "0"; 
                    moduleId = SRFScoreConstants.SCORE_MODULE_ID;
                    componentId = SRFScoreConstants.SCORE_MAPPER_COMPONENT_ID; 
                    // Qualified with SRFScorePlan.this because, inside the anonymous class's
                    // initializer, a bare name would resolve to the StreamComponent's own
                    // inherited parameters field, not the plan's.
                    parameters = SRFScorePlan.this.parameters; 
                }
            } 
        );

        DataConnections dataConnection = new DataConnections();
        // The component id "0" here must match the id in the component above and in the container
        // mapping below, or the component is not connected to its input.
        dataConnection = dataConnection.connect("0", "application");
        ExecutionStream.Builder builder = new ExecutionStream.Builder();
        builder.setComponents(components);
        builder.setDataConnections(dataConnection);

        // Binds component "0" to the plan's container channel, so the mapper component reads from
        // the channel passed to the constructor.
        IdMapping<ContainerChannel> contMap = new IdMapping<ContainerChannel>() {
            { mapId("0",  containerChannel); }
        };

        builder.setApplicationInputContainers(contMap);
        // Application input data is set to null explicitly here; the reduce stream leaves it
        // unset.
        builder.setApplicationInputData(null);  
       
        return builder.build();
    }

    @Override
    public ExecutionStream getReduceStream() {
        if (log.isEnabledFor(Level.INFO)) {
            log.info("getReduceStream");
        }

        // Same layout as the map stream, but it runs the reducer component.
        Components components = new Components(
            new StreamComponent() { 
                { 
                    id = "0"; 
                    moduleId = SRFScoreConstants.SCORE_MODULE_ID; 
                    componentId = SRFScoreConstants.SCORE_REDUCER_COMPONENT_ID; 
                    parameters = SRFScorePlan.this.parameters;  
                }
            } 
        );

        DataConnections dataConnection = new DataConnections();
        dataConnection = dataConnection.connect("0", "application");
        ExecutionStream.Builder builder = new ExecutionStream.Builder();
        builder.setComponents(components);
        builder.setDataConnections(dataConnection);
        
        IdMapping<ContainerChannel> contMap = new IdMapping<ContainerChannel>() {
            { mapId("0", containerChannel); }
        };

        builder.setApplicationInputContainers(contMap);
        return builder.build();
    }
        
    @Override
    public void setProperties(Properties props) {
        if (log.isEnabledFor(Level.INFO)) {
            log.info("setProperties");
        }
        // Nothing to do here...
    }

    /**
     * Return the number of mappers scheduled to use
     */
    @Override
    public Integer getNumMappersHint() {
        if (log.isEnabledFor(Level.INFO)) {
            log.info("getNumMappersHint");
        }
        // Passed to the framework only as a hint, using the count fixed in the constructor.
        return nMappers;        
    }
    
    /**
     * A single reducer is used
     */
    @Override
    public Integer getNumReducersHint() {
        if (log.isEnabledFor(Level.INFO)) {
            log.info("getNumReducersHint");
        }
        // A single reducer receives the output of every mapper.
        return 1;
    }
            
    public Tuple2<String, InputStream> getMapperSharedData() {
        if (log.isEnabledFor(Level.INFO)) {
            log.info("getMapperSharedData");
        }

        SRFScoreSharedData data = new SRFScoreSharedData();
      
        // The shared object holds one int left at zero; it is handed to
        // SRFUtility.generateSharedData under the name "mapSharedDataChannel".
        return SRFUtility.generateSharedData("mapSharedDataChannel", data);
    }
          
    public ComponentId getMapperTargetComponent() {
        if (log.isEnabledFor(Level.INFO)) {
            log.info("getMapperTargetComponent");
        }

        // Doing things inline here...
        return new ComponentId() {
            @Override
            public String getModuleId() {
                return SRFScoreConstants.SCORE_MODULE_ID;
            }
            
            @Override
            public String getComponentId() {
                return SRFScoreConstants.SCORE_MAPPER_COMPONENT_ID;
            }
        };
    }
    
    /**
     * Define the instruction for each mapper
     */
    public Tuple2<String, Collection<InputStream>> getMapperInstructions() {
        if (log.isEnabledFor(Level.INFO)) {
            log.info("getMapperInstructions");
        }
        
        // Rebuilt on every call, replacing any list from an earlier call.
        instructions = new ArrayList<SRFScoreInstruction>();
        
        int startIndex = 0;
        // With 16 segments and 4 mappers the loop yields (start 0, 5), (5, 5), (10, 5), (15, 1);
        // with 15 segments and 3 mappers it yields (0, 5), (5, 5), (10, 5). The ranges are
        // contiguous and together cover segments 0 to nSegment - 1 exactly once.
        for (int i = 0; i < nMappers; i++) {
            // put each mapper an equal number of segments to score
            if (i < nMappers - 1) {
                instructions.add(new SRFScoreInstruction(startIndex, nTreesPerMapper));
                startIndex += nTreesPerMapper;
            } 
            // the last mapper will score any left over segments.
            else if (i == nMappers - 1) {
                // Takes the segments left after the full ranges; because the mapper count was
                // rounded up, this is between 1 and nTreesPerMapper whenever there is at least one
                // segment.
                instructions.add(new SRFScoreInstruction(startIndex, nSegment - startIndex));
            }
        }
       
        // The instructions are passed to ComponentUtils.asInstructions under the name
        // "mapInstructions".
        return ComponentUtils.asInstructions("mapInstructions", instructions);
    }

    @Override
    public int getNumberOfTargets() {
        if (log.isEnabledFor(Level.INFO)) {
            log.info("getNumberOfTargets return 50");
        }
        
        // The same fixed value is returned whatever the segment or mapper count, and the log
        // message above states it.
        return 50;
    }
}

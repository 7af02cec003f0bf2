/*
 * Wraps one client mapper component in a one-component execution stream, runs it with supplied
 * input data and picks out two named output record channels. The constructor reads and checks the
 * module and component IDs. execute stores the input and calls getOutputRecordChannel, which
 * builds the stream through buildExecutionStream and newStreamExecutor and scans the outputs of
 * component "c1". Components and connections are set on the shared builder once and reused, and
 * only the application input data is replaced on each run.
 */
package com.qualara.ac.admm.mr;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.admm.i18n.Messages;
import com.qualara.analyticframework.api.ComponentOutput;
import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.StreamExecutor;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.ContainerConnections;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class MapperAgent 
{

	public String copyright ()
	{
	    return "Copyright IBM Corp. 2011";		
	}
	
    private static final Logger log = Logger.getLogger(MapperAgent.class);
	   
	private ComponentContext context = null;	
	private Parameters clientInputParameters = null;

	private TraversableBuilder<RecordChannel> clientInputData = null;
	/**
	 * Iterator over c1's output channels; getOutputRecordChannel consumes it fully while scanning,
	 * so it is spent afterwards.
	 */
	private Traversable<RecordChannel> clientOutputRecordChannels = null;

	private RecordChannel clientOutputResultChannel = null;
	private RecordChannel clientOutputCacheChannel = null;

	private String clientModuleId = null;
	private String clientMapComponentId = null;

	/**
	 * Kept across calls, so the components and connections set on the first build stay in place
	 * for later builds.
	 */
	private ExecutionStream.Builder builder = new ExecutionStream.Builder();
	/**
	 * Null means the stream is not configured yet; the first buildExecutionStream sets it, and
	 * later calls skip that setup.
	 */
	private Components components = null;

	
    public  MapperAgent(ComponentContext context, Parameters parameters)
    {
    	this.context = context;
    	clientInputParameters = parameters;
        ParamParser parser = ParamParser.getParser(clientInputParameters);  	
        clientModuleId = parser.getString("clientModuleID");
        clientMapComponentId = parser.getString("clientMapperComponentID");
        
        // An empty ID for either setting stops construction with an ACException that names the
        // missing parameter.
        if(clientModuleId.equals("")){
    		throw new ACException(Messages.ERR_SETTING_MISSING_REQUIRED_PARAM, new Object[]{"clientModuleID"});
    	}
    	if(clientMapComponentId.equals("")){
    		throw new ACException(Messages.ERR_SETTING_MISSING_REQUIRED_PARAM, new Object[]{"clientMapperComponentID"});	
    	}
    }
    
    public void execute(TraversableBuilder<RecordChannel> clientInputData)
    {
    	if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("[admm mapperagent] " + "execute() Enter");
		}
    	
        this.clientInputData = clientInputData; 

        // Builds and reads the client stream right away, so the channel getters reflect this input
        // once execute returns.
        this.getOutputRecordChannel();

    	if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("[admm mapperagent] " + "execute() Exit");
		}
    }
    
    private ExecutionStream buildExecutionStream() 
    {
        if (components == null) {
            // Every member of the struct parameter "clientParameter" is copied, in order, into a
            // list that becomes the parameters of component c1.
            Iterator<Parameter> it =  ((StructParamValue)clientInputParameters.getParameter("clientParameter").getValue()).iterator();
            List<Parameter> params = new ArrayList<Parameter>();

            while(it.hasNext()){
                params.add(it.next());
            }
            //ID, componentID, moduleID, parameters
            components = new Components(new StreamComponent[]
                                        { 
            												ComponentUtils.createStreamComponent ("c1", clientMapComponentId, clientModuleId, new Parameters (params)),
                                        });
            
            builder.setComponents(components);
            // Links component c1 to "application", the only data connection in the stream.
            builder.setDataConnections(new DataConnections().connect("c1","application")); 
            builder.setContainerConnections(new ContainerConnections());
        }
        // map the client input data to component c1, anew on every call: each execute brings the
        // client its current input (the parameters of the optimizer's next step)
        IdMapping<TraversableBuilder<RecordChannel>> sharedData = new IdMapping<TraversableBuilder<RecordChannel>>(){{
            mapId("c1",clientInputData);
        }};
        builder.setApplicationInputData(sharedData);
        return builder.build();
    }

    private StreamExecutor newStreamExecutor() {
        return context.getStreamExecutorService().build(buildExecutionStream());
    }

	public void getOutputRecordChannel()
	{
		// A new executor is built from the stream on each call, and only the outputs of component
		// c1 are read from it.
		IdMapping<ComponentOutput> idMapping = newStreamExecutor().getOutputs();
		ComponentOutput compOutput = idMapping.getItem("c1"); 
		clientOutputRecordChannels = compOutput.getRecordChannels();

	    // Null entries and channels with other names are skipped. If a name repeats, the later
	    // channel wins. A name that is not found leaves that field as it was, either null or the
	    // channel from an earlier call.
	    while(clientOutputRecordChannels.hasNext())
	    {
	        RecordChannel channel = clientOutputRecordChannels.next();
	        if (channel != null){
		        if(channel.getName().equals("ToADMMRecordChannel"))
		            clientOutputResultChannel = channel;
		        else if(channel.getName().equals("cacheChannel"))
		            clientOutputCacheChannel = channel;
	        }	
	    }
	}
	
	public RecordChannel getClientOutputCacheChannel() 
	{
		return clientOutputCacheChannel;
	}
	
	public RecordChannel getClientOutputResultChannel()
	{
		return clientOutputResultChannel;
	}
}

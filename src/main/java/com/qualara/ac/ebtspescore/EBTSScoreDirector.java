/*
 * Director for a single iteration of the score job. setDataModel builds varList, and setContainers
 * keeps the container channel and its first container. init parses the patterns and parameters
 * into a Setting, reading readCont and varList as they stand at that moment, so it relies on those
 * setters having run first. getExecutionPlan packages everything with a RedSharedData into an
 * ExecPlan and marks the run as Running. postAnalyze then finishes or fails depending on whether
 * any result came back.
 */
package com.qualara.ac.ebtspescore;

import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.ebtspe.i18n.Messages;
import com.qualara.ac.ebtspescore.base.ExecPlan;
import com.qualara.ac.ebtspescore.base.PatternXMLParse;
import com.qualara.ac.ebtspescore.mr.RedSharedData;
import com.qualara.ac.ebtspescore.setting.ParamParser;
import com.qualara.ac.ebtspescore.setting.Setting;
import com.qualara.ac.ebtspescore.setting.SupportedParameter;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.directorapi.ContainerConsumerDirector;
import com.qualara.analyticframework.directorapi.DataModelConsumer;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;

import java.util.Iterator;

import org.apache.log4j.Logger;

public class EBTSScoreDirector implements IterativeExecutionDirector, DataModelConsumer, ContainerConsumerDirector
{
	private static final Logger log = Logger.getLogger(EBTSScoreDirector.class);

    private Parameters parameters = null;
    private Setting setting = null;
    private DataModel dataModel = null;
    private DirectorContext context = null;
    private ContainerChannel inputContainer = null;
    ReadableContainer readCont = null;
    
    private VarList varList = null;
    PatternXMLParse parser = null;

    /**
     * State moves from Initialized to Running in getExecutionPlan, then to Finished or Failed in
     * postAnalyze; finished() reports true only for Finished.
     */
    private ACConstants.State state = ACConstants.State.Initialized;

    
    @Override
    public DirectorDescriptor getDescriptor()
    {
    	log.debug("Enter EBTS Score director");
        return new ACDirectorDescriptor("ebtspe", "score",
                "director component of EBTSPE score engine",
                SupportedParameter.getSupportedParameters());
    }

    @Override
    public void init(Parameters parameters, DirectorContext context)
    {
    	log.trace("director init");
        this.parameters = parameters;
        this.context = context;
        // If setContainers or setDataModel has not run yet, the parser receives null for readCont
        // or varList.
        parser = new PatternXMLParse(readCont, varList, false, true);
        ParamParser paramParser = new ParamParser(parameters);
        setting = paramParser.parse(parser);
    }

    @Override
    public ExecutionPlan getExecutionPlan()
    {
    	log.debug("get Execution plan");
    	// Must be set here, because postAnalyze does nothing unless the state is Running.
    	state = ACConstants.State.Running;
        return new ExecPlan(parameters, setting, varList, inputContainer, new RedSharedData(varList));
    }

    @Override
    public DirectorExecutionResults postAnalyze(DirectorExecutionResults previousResults)
    {
    	log.debug("postAnalyze");
    	// Called before getExecutionPlan, or again after finishing or failing, this returns null
    	// without looking at the results.
    	if (state == ACConstants.State.Running) {
    		DirectorExecutionResults.Result result = null;
            
            //only checks that at least one reducer result exists
            Iterator<DirectorExecutionResults.Result> it = previousResults.iterator();
            // The first result is only logged and the full previousResults is returned unchanged;
            // a null or empty iterator sets Failed and throws an ACException.
            if (it != null && it.hasNext()) {
            	result = it.next();
            	log.debug("result: " + result.getLocation());
            	
            	state = ACConstants.State.Finished;
            	return previousResults;
            } else {
            	state = ACConstants.State.Failed;
            	throw new ACException("no reducer result in postAnalyze()", Messages.NO_ENOUGH_VALID_RECORD);
            }
            
    	} else {
    		return null;
    	}
    }

    @Override
    public void setDataModel(DataModel dataModel)
    {
    	log.trace("setDataModel");
        this.dataModel = dataModel;
        varList = VarListHelper.createVarList(dataModel);
    }

	@Override
	public boolean finished() {
		// Failed also gives false, so this method alone does not tell a failed run from one still
		// running.
		if (state == ACConstants.State.Finished) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int getNumIterationsHint() {
		// One iteration matches postAnalyze, which moves straight to Finished after the first set
		// of results.
		return 1;
	}

	@Override
	public void setContainers(ContainerChannel containerChannel) {
		// The whole channel is kept for ExecPlan, while readCont is only its first container and
		// stays null if the channel is empty.
		inputContainer = containerChannel;
		ContainerIterator it  = containerChannel.getContainerIterator();
		if (it.hasNext()) {
        	readCont = it.next();
        }
	}

}

/*
 * Wraps the CHAID reduce step as an analytic component that takes record channels in and hands one
 * record channel out. init stores the parameters, setInputData runs the reduce once over the
 * incoming channels, and getRecordChannels returns the stored result, which stays null until
 * setInputData has run. A state field moves from Loaded through Initialized and Running to
 * Finished, and cancel sets it to Canceled.
 */
package com.qualara.ac.tree.chaid;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.acbase.RecordChannelHelper;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.tree.chaid.base.Utility;
import com.qualara.ac.tree.chaid.parameter.ParametersParser;
import com.qualara.ac.tree.chaid.parameter.Settings;
import com.qualara.ac.tree.chaid.parameter.SupportedParameters;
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
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datarecord.Record;
import com.qualara.utilities.control.Progressable;

import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ChaidReduceComponent implements AnalyticComponent, Progressable,
		RecordProducer
{
    private static final Logger log = Logger
	    .getLogger(ChaidReduceComponent.class);
    private ACConstants.State state = ACConstants.State.Loaded;
    private float progress = 0.0F;
    /**
     * The same instance is handed to ChaidTreeAlgorithm in runChaid, so cancel sets the flag the
     * running reducer was given.
     */
    private CancelInfo cancelInfo = new CancelInfo();
    private Parameters parameters;
    private Settings setting = new Settings();
    /**
     * Reducer output keyed by name; null until runChaid completes, and passed on as it stands by
     * getRecordChannels.
     */
    private Map<String, ACSerializable> redResult = null;

    @Override
    public void cancel()
    {
	cancelInfo.setCancel();
	state = ACConstants.State.Canceled;
    }

    @Override
    public void release()
    {

    }

    @Override
    public float getProgress()
    {
	return progress;
    }

    @Override
    public ComponentDescriptor getDescriptor()
    {
	return new ACComponentDescriptor("tree",
		"chaid_reducer",
		"reducer component of CHAID tree engine",
		SupportedParameters.getSupportedParameters());
    }

    @Override
    public void init(ComponentContext arg0, Parameters arg1)
    {
	// Only stored here; it is parsed into setting in runChaid once the shared VarList is known,
	// since ParametersParser.parse needs both.
	parameters = arg1;
	state = ACConstants.State.Initialized;
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> arg0)
    {

    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputDataChannel)
    {
	if (log.isEnabledFor(Level.DEBUG))
	{
	    log.debug("setInputData()");
	}
	// The reduce runs only from Initialized, so a second call, or one made before init or after
	// cancel, does nothing but log.
	if (this.state == ACConstants.State.Initialized)
	{
	    this.state = ACConstants.State.Running;

	    try
	    {
		// The channels go through AFUtils.filterOutCustomRecordChannels before runChaid reads
		// them.
		Traversable<RecordChannel> iter = AFUtils
			.filterOutCustomRecordChannels(inputDataChannel);
		runChaid(iter);
	    }
	    catch (ACException e)
	    {
		progress = 1;
		this.state = ACConstants.State.Failed;
		Utility.reportErrorToAF(e, "setInputData", log);
	    }
	    catch (Exception e)
	    {
		this.state = ACConstants.State.Failed;
		Utility.reportErrorToAF(new ACException(e,
			ACMessages.UNKNOWN_ERROR), "setInputData", log);
	    }
	    progress = 1;
	    this.state = ACConstants.State.Finished;
	}
	if (log.isEnabledFor(Level.DEBUG))
	{
	    log.debug("setInputData() end");
	}
    }

    void runChaid(Traversable<RecordChannel> iter)
    {
	if (log.isEnabledFor(Level.DEBUG))
	{
	    log.debug("runChaid()");
	}
	RecordIterator mapResultIter = null;
	// Starts empty so that parsing and the algorithm still get a VarList when no shared-data
	// channel arrives.
	VarList varList = new VarList();

	// Channels are told apart by name: the one called redSharedDataChannel supplies the VarList
	// from its first record, and any other channel is taken as mapper output; with several such
	// channels only the last one is kept.
	while (iter.hasNext())
	{
	    RecordChannel ch = iter.next();
	    String name = ch.getName();
	    if (log.isEnabledFor(Level.DEBUG))
	    {
		log.debug("Current channel name: " + name);
	    }
	    RecordIterator it = ch.getRecordIterator();

	    if (name.equals("redSharedDataChannel"))
	    {
		varList = Utility.readObject(VarList.class, it.next(), log);
	    }
	    else
	    {
		mapResultIter = it;
	    }
	}
	ParametersParser.parse(setting, parameters, varList);
	// Marks setup as done before the merge, which does the rest of the work.
	progress = 0.05F;

	// ApplicationInfo is null here; of the algorithm's methods only exportPMML reads it, and this
	// component calls only runReducer.
	ChaidTreeAlgorithm reducerAlgorithm = new ChaidTreeAlgorithm(setting,
		varList, cancelInfo, null);
	redResult = reducerAlgorithm.runReducer(mapResultIter);

	if (log.isEnabledFor(Level.DEBUG))
	{
	    log.debug("runChaid() end");
	}
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels()
    {
	if (log.isEnabledFor(Level.DEBUG))
	{
	    log.debug("getRecordChannels()");
	}
	// single custom channel carrying the reducer result
	return new Traversable<RecordChannel>()
	{
	    boolean hasNext = true;

	    public boolean hasNext()
	    {
		return this.hasNext;
	    }

	    public RecordChannel next()
	    {
		// Clearing the flag first makes this a one-shot traversal that yields one channel named
		// redResultsChannel; redResult is read at this moment, so it is null if the reduce has not
		// run, and reading it again needs a new getRecordChannels call.
		this.hasNext = false;
		return RecordChannelHelper.generateCustomRecordChannel(
			"redResultsChannel", redResult);
	    }
	};
    }

}

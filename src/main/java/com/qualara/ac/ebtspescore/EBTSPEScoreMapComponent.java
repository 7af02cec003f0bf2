/*
 * Map-side record producer for the score job. The framework passes parameters and the no-data flag
 * to init, and the setter methods fill readCont, inputRecordChannel and varList. getRecordChannels
 * reads those fields, so the setters are expected to run before it. It parses the pattern
 * container and the parameters into a Setting, then wraps the single record input in a channel
 * that drops records with a null in any field the Setting uses. In no-data mode it returns an
 * empty channel set and skips all parsing.
 */
package com.qualara.ac.ebtspescore;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.ebtspescore.base.PatternXMLParse;
import com.qualara.ac.ebtspescore.mr.OutputFactory;
import com.qualara.ac.ebtspescore.setting.ParamParser;
import com.qualara.ac.ebtspescore.setting.Setting;
import com.qualara.ac.ebtspescore.setting.SupportedParameter;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.utilities.control.Progressable;

public class EBTSPEScoreMapComponent implements AnalyticComponent, Progressable, RecordProducer{

	private VarList varList = null;

	private Parameters parameters = null;
	private Setting setting = new Setting();

	/**
	 * Holds the last channel seen by setInputData whose name is not the shared data channel; its
	 * data model is also the source of varList.
	 */
	private RecordChannel inputRecordChannel = null; //no shared data


	private ReadableContainer readCont = null;
	private PatternXMLParse xmlParser = null;

	private boolean isNoDataMode = false;
	@Override
	public void cancel() {
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		// No-data mode returns before readCont, varList or parameters are read, so those fields
		// may still be null here.
		if (isNoDataMode) {
            return ComponentUtils.getEmptyChannelIter();
        }

		//parse data
		xmlParser = new PatternXMLParse(readCont, varList, true);

		//parse parameters
		ParamParser parser = new ParamParser(parameters);
		// Replaces the default Setting made at field initialisation; buildMapperOutput takes the
		// field indices it checks for nulls from this Setting.
		setting = parser.parse(xmlParser);

		return AFUtils.toTraversable(new RecordChannel[]{OutputFactory.buildMapperOutput(inputRecordChannel, varList, setting)});
	}



	@Override
	public float getProgress() {
		// Fixed value; progress is not tracked.
		return 0.1f;
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("ebtspe", "score_mapper", "EBTSPE score mapper component",SupportedParameter.getSupportedParameters());
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		this.parameters = parameters;
		isNoDataMode = context.isNoDataMode();
	}

	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
		// Only the first container of the first container channel is kept and the rest are
		// ignored; with no channel or no container, readCont stays null.
		Traversable<ContainerChannel> iter = inputContainers.build();
		if (iter.hasNext()) {
            ContainerIterator it = iter.next().getContainerIterator();
            if (it.hasNext()) {
                readCont = it.next();
            }
        }
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		Traversable<RecordChannel> iter = inputData.build();
		while (iter.hasNext()) {
			RecordChannel ch = iter.next();
			String name = ch.getName();
			// every channel except the shared data channel is treated as record input
			if (!name.equals("mapSharedDataChannel")) {
	            inputRecordChannel = ch;
	            varList = VarListHelper.createVarList(ch.getDataModel());
			}
		}
	}

	@Override
	public void release() {

	}
}

/*
 * Drives a single-round parallel scoring of a random forest model. setContainers and setDataModel
 * must be called before init. init reads the PMML from the model containers to learn how many tree
 * segments the model has. getExecutionPlan builds the plan from that count, and postAnalyze marks
 * the director finished after the one round.
 */
package com.qualara.ac.srf.score;

import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acpmml.settings.ScoreSettings;
import com.qualara.ac.acpmml.settings.ScoreSupportedParameters;
import com.qualara.ac.srf.score.base.SRFScorePlan;
import com.qualara.ac.srf.score.pmml.RandomForestModelPartialFactory;
import com.qualara.ac.srf.score.pmml.SRFModelInfo;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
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
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

import java.io.InputStream;

/**
 * Scores a random forest model in parallel: counts the trees of the PMML model in the input
 * container and runs one {@link SRFScorePlan}, whose mappers score runs of trees and whose
 * reducer combines the votes (or averages) of each record. One round, then finished.
 */
public class SRFScoreDirector implements IterativeExecutionDirector, DataModelConsumer,
		ContainerConsumerDirector {
	public String copyright() {
		return "Copyright Example Vendor 2011";
	}

	private Parameters parameters;
	private DataModel dataModel;
	private ContainerChannel containers;
	private ScoreSettings settings;
	private int nSegments = 0;
	private boolean finished = false;

	public DirectorDescriptor getDescriptor() {
		return new ACDirectorDescriptor(SRFScoreConstants.SCORE_MODULE_ID, "srf_score",
				"parallel scoring of Scalable Random Forest models",
				ScoreSupportedParameters.getSupportedParameters());
	}

	public void setDataModel(DataModel model) {
		this.dataModel = model;
	}

	public void setContainers(ContainerChannel containerChannel) {
		this.containers = containerChannel;
	}

	public void init(Parameters parameters, DirectorContext context) {
		this.parameters = parameters;
		this.settings = new ScoreSettings(parameters);
		// Without containers there is no model to score, and this is reported in the same way as a
		// model with no segments.
		if (containers == null) {
			throw new ACException(ACMessages.PMML_NOT_EXISTING);
		}
		ContainerIterator it = containers.getContainerIterator();
		while (it.hasNext()) {
			ReadableContainer cont = it.next();
			cont.open();
			try {
				// The PMML entry is looked up by mime type; failing that, the container's first
				// listed entry is tried.
				ContainerReadEntry entry = cont.getEntryByMimeType(MimeType.APPLICATION_VND_SPSS_PMML_XML.getMimeType());
				if (entry == null && !cont.getEntriesSet().isEmpty()) {
					entry = cont.getEntry(cont.getEntriesSet().iterator().next());
				}
				if (entry != null) {
					InputStream pmml = entry.getData();
					try {
						SRFModelInfo info = RandomForestModelPartialFactory.parseModelInfo(pmml, settings, new SRFModelInfo());
						// Each parsed container overwrites the count, so with several containers
						// the last one that has an entry decides.
						nSegments = info.getnSegment();
					} finally {
						// The stream and the container are closed in finally blocks, so both are
						// released even when parsing fails.
						IOUtils.close(pmml);
					}
				}
			} finally {
				IOUtils.close(cont);
			}
		}
		// The count also stays zero when no container had any entry, so an empty or segment-less
		// model fails here in init.
		if (nSegments == 0) {
			throw new ACException(ACMessages.PMML_NOT_EXISTING);
		}
	}

	public ExecutionPlan getExecutionPlan() {
		// The plan gets the segment count found in init, so it must not be requested before init.
		return new SRFScorePlan(dataModel, parameters, settings, nSegments, containers);
	}

	public DirectorExecutionResults postAnalyze(DirectorExecutionResults results) {
		// Whatever the results, the director stops after the first postAnalyze.
		finished = true;
		return results;
	}

	public boolean finished() {
		return finished;
	}

	public int getNumIterationsHint() {
		return 1;
	}
}

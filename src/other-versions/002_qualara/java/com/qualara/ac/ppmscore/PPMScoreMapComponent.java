/*
 * Passes record data straight through. The record channels given to setInputData are built into
 * one Traversable, which getRecordChannels hands back unchanged; the parameters and input
 * containers are not used.
 */
package com.qualara.ac.ppmscore;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.ppmscore.settings.PPMScoreSupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;

import org.apache.log4j.Logger;

/**
 * Mapper component of the PPMScore engine. It builds the <code>Traversable</code> of the
 * input <code>RecordChannel</code>s and passes it on as its output record channels.
 */
public class PPMScoreMapComponent implements AnalyticComponent,  RecordProducer {
  private static final Logger log = Logger.getLogger(PPMScoreMapComponent.class);

  /**
   * Null until setInputData runs, so a getRecordChannels call before then returns null.
   */
  private Traversable<RecordChannel> recordChannels = null;

  @Override
  public ComponentDescriptor getDescriptor() {
    log.info("getDescriptor");
    // Uses the same supported parameters as the score engine but registers under the score_mapper
    // name.
    return new ACComponentDescriptor("ppm", "score_mapper", "mapper component of PPMScore engine",
        PPMScoreSupportedParameters.getSupportedParameters());
  }

  @Override
  public void init(final ComponentContext context, final Parameters parameterMap) {
    log.info("init");
  }

  @Override
  public void setInputContainers(final TraversableBuilder<ContainerChannel> containerChannels) {
    log.info("setInputContainers");
  }

  @Override
  public void setInputData(final TraversableBuilder<RecordChannel> records) {
    log.info("setInputData");
    // Built once per call; a later call replaces the stored traversable rather than adding to it.
    this.recordChannels = records.build(); 
  }

  @Override
  public Traversable<? extends RecordChannel> getRecordChannels() {
    log.info("getRecordChannels");
    return recordChannels;
  }

  @Override
  public void cancel() {
    // This only logs; the component holds nothing to stop or free besides the stored traversable.
    log.info("cancel");
  }
  
  @Override
  public void release() {
    log.info("release");
  }
}

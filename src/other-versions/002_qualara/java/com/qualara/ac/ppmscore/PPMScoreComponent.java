/*
 * Exposes the PPMScore engine to the analytic framework as a container-producing component. It
 * forwards the init call, the input containers and the input data to a DirectorLocalRunner that
 * wraps a new PPMScoreExecutionDirector, then returns that runner's container channel as its
 * output. Progress is not measured along the way: it stays at 0 until the output channel is
 * requested, then reads 100.
 */
package com.qualara.ac.ppmscore;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.DirectorLocalRunner;
import com.qualara.ac.ppmscore.settings.PPMScoreSupportedParameters;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.ContainerProducer;
import com.qualara.utilities.control.Progressable;

import org.apache.log4j.Logger;

/**
 * This class is the Component class of the PPMScore engine. 
 * It runs the PPMScore execution director locally. 
 */
public class PPMScoreComponent implements AnalyticComponent, Progressable, ContainerProducer {
  private static final Logger log = Logger.getLogger(PPMScoreComponent.class);

  private float progress = 0.0f;
  /**
   * Each component instance has one runner and one director, so init, setInputContainers,
   * setInputData and getContainerChannel all reach the same director and its state carries through
   * from init to output.
   */
  private DirectorLocalRunner localRunner = new DirectorLocalRunner(new PPMScoreExecutionDirector());
  
  /**
   * Constructor.
   */
  public PPMScoreComponent() {
    log.info("load STPScore");
  }
  
  @Override
  public ComponentDescriptor getDescriptor() {
    log.info("getDescriptor");
    return new ACComponentDescriptor("ppm", "score_", "PPMScore engine", PPMScoreSupportedParameters
        .getSupportedParameters());
  }

  @Override
  public void init(final ComponentContext context, final Parameters params) {
    log.info("init");
    localRunner.init(context, params);
  }

  @Override
  public void setInputContainers(final TraversableBuilder<ContainerChannel> input) {
    log.info("setInputContainers");
    localRunner.setInputContainers(input);
  }

  @Override
  public void setInputData(final TraversableBuilder<RecordChannel> arg0) {
    log.info("setInputData");
    localRunner.setInputData(arg0);    
  }
  
  @Override
  public ContainerChannel getContainerChannel() {
    log.info("getContainerChannel");
    // Progress is set before the runner is asked for its channel, so it reads 100 even if that
    // call then throws.
    progress = 100.0f;
    return localRunner.getContainerChannel();
  }

  /* (non-Javadoc)
   * @see com.qualara.utilities.control.Progressable#getProgress()
   */
  @Override
  public float getProgress() {
    return progress;
  }
  
  @Override
  public void cancel() {
    // This only logs; neither the runner nor the director is told about the cancel.
    log.info("cancel");
  }
  
  @Override
  public void release() {
    log.info("release");
  }
}

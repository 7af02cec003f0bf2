/*
 * Acts as the reduce step of the same test: it collects serialized partial results from one input
 * channel, merges them into a single result, and exposes it on one output channel. setInputData
 * runs runReduer only while the state is Initialized, which init sets and cancel replaces with
 * Canceled. When no partial results arrive, runReduer leaves reducerResult null and
 * getRecordChannels yields no channel.
 */
package com.qualara.ac.parallelmodeltests;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants.State;
import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acregres.modeltests.parallelmodeltests.ModelTestTypeIIIMRResult;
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

import java.util.HashMap;
import java.util.Map;

/**
 * Reducer component for parallel model effect type III test.
 */
public class ModelTestTypeIIIReduceComp implements AnalyticComponent,
    Progressable, RecordProducer {

  private CancelInfo cancelInfo = new CancelInfo();
  private State state = State.Loaded;
  private float progress = 0.0F;
  /**
   * Merged result under key "1", matching the mapper's key, or null when nothing was merged.
   */
  private Map<String, ACSerializable> reducerResult = null;

  @Override
  public void cancel() {
    // Moving to Canceled before input arrives makes setInputData skip the reduce entirely.
    this.cancelInfo.setCancel();
    this.state = State.Canceled;
  }

  @Override
  public Traversable<? extends RecordChannel> getRecordChannels() {
    return new Traversable<RecordChannel>() {
      boolean hasNext = true;
      @Override
      public boolean hasNext() {
        // With no merged result the traversal is empty, so consumers receive no output channel.
        if (null == reducerResult) {
          hasNext = false;
        }
        return hasNext;
      }

      @Override
      public RecordChannel next() {
        hasNext = false;
        return RecordChannelHelper.generateCustomRecordChannelMultiChunks
            ("redResultsChannel", reducerResult);
      }
    };
  }

  @Override
  public float getProgress() {
    return progress;
  }

  @Override
  public ComponentDescriptor getDescriptor() {
    return new ACComponentDescriptor(
        "modelEffectTest",
        "modelEffectTest_reducer",
        "reducer component of model effect test", null);
  }

  @Override
  public void init(ComponentContext context, Parameters parameters) {
    state = State.Initialized;
  }

  @Override
  public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {

  }

  @Override
  public void setInputData(TraversableBuilder<RecordChannel> inputData) {
    // Runs once: the state leaves Initialized here, so a second call, or one after cancel, does
    // nothing.
    if (state == State.Initialized) {
      state = State.Running;
      try {
        Traversable<RecordChannel> iter =
          AFUtils.filterOutCustomRecordChannels(inputData);
        runReduer(iter);
      } catch (ACException e) {
        state = State.Failed;
        throw e;
      } catch (Exception e) {
        state = State.Failed;
        throw new ACException(e, ACMessages.UNKNOWN_ERROR);
      }
      // Reached only when runReduer returns normally; both catch paths mark Failed and rethrow.
      state = State.Finished;
    }
  }

  @Override
  public void release() {

  }

  private void runReduer(Traversable<RecordChannel> iter)  {
    RecordIterator mapperResultsIter = null;
    while (iter.hasNext()) {
      RecordChannel ch = iter.next();
      String name = ch.getName();
      // Each iterator is wrapped before the name check, so the shared data channel's iterator is
      // built too and then dropped.
      RecordIterator it = RecordChannelHelper
          .filterOutCustomRecordIteratorMultiChunks(ch.getRecordIterator());
      if (name.equals("redSharedDataChannel")) {
        continue;
      }
      // Any channel other than the shared data one counts as mapper output; if several arrive, the
      // last one wins and earlier ones are never read.
      mapperResultsIter = it;
    }
    ModelTestTypeIIIMRResult result = null;
    while(null != mapperResultsIter && mapperResultsIter.hasNext()) {
      Record keyedRecord = mapperResultsIter.next();
      // The first record becomes the accumulator and each later one is merged into it in arrival
      // order; with records A, B and C, the result is A merged with B, then with C.
      if (null == result) {
        result = ACSerializationUtils.readObject(
            ModelTestTypeIIIMRResult.class, keyedRecord);
      } else {
        ModelTestTypeIIIMRResult result1 = ACSerializationUtils.readObject(
            ModelTestTypeIIIMRResult.class, keyedRecord);
        result.merge(result1);
      }
    }
    if (null != result) {
      reducerResult  = new HashMap<String, ACSerializable>();
      reducerResult.put(Integer.toString(1), result);
    } else {
      // Keeps getRecordChannels from emitting a channel when the input held no records.
      reducerResult = null;
    }
  }
}

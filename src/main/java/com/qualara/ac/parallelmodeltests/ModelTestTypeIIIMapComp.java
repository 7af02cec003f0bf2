/*
 * Acts as the map step of a parallel type III model effect test. It reads a serialized data stream
 * and an effects list from named input channels, runs the test, and exposes the outcome on one
 * output channel. setInputData fills dataInput and effects and then calls runMapper, which stores
 * the result in mapperResult for getRecordChannels to read later. The state field moves from
 * Loaded through Initialized and Running to Finished, or to Failed.
 */
package com.qualara.ac.parallelmodeltests;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants.State;
import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acregres.modeltests.parallelmodeltests.ModelEffectsTypeIIIList;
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
import com.qualara.analyticframework.componentapi.MultiDataPass;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;
import com.qualara.utilities.control.Progressable;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Mapper component for parallel model effect type III test.
 */
public class ModelTestTypeIIIMapComp implements AnalyticComponent,
    Progressable, RecordProducer, MultiDataPass {

  /**
   * Output map for the result channel; stays null until runMapper finds a data stream, and then
   * holds one entry under key "1".
   */
  private Map<String, ACSerializable> mapperResult = null;
  private float progress = 0.0F;
  private State state = State.Loaded;
  /**
   * Stream over the shared data bytes; when it is null, runMapper skips the test.
   */
  private DataInput dataInput = null;
  /**
   * Effects to test, passed unchanged to the result constructor, so it is null if no instructions
   * channel arrived.
   */
  private ModelEffectsTypeIIIList effects = null;

  @Override
  public void cancel() {

  }

  @Override
  public Traversable<? extends RecordChannel> getRecordChannels() {
    // Yields exactly one channel and then reports exhaustion; mapperResult is read when next()
    // runs, not when this object is built, so the channel holds whatever the mapper stored by
    // then.
    return new Traversable<RecordChannel>() {
      boolean hasNext = true;
      @Override
      public boolean hasNext() {
        return hasNext;
      }

      @Override
      public RecordChannel next() {
        hasNext = false;
        return RecordChannelHelper.generateCustomRecordChannelMultiChunks
            ("mapResultsChannel", mapperResult);
      }
    };
  }

  @Override
  public ComponentDescriptor getDescriptor() {
    return new ACComponentDescriptor(
        "modelEffectTest",
        "modelEffectTest_mapper",
        "mapper component of model effect test", null);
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
    try {
      Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(inputData);
      while(iter.hasNext()) {
        RecordChannel recordChannel = iter.next();
        String name = recordChannel.getName();
        if (name.equals("mapSharedDataChannel")) {
          RecordIterator it = recordChannel.getRecordIterator();
          Record inRec = it.next();
          DataVal val = inRec.getField(0);
          // Only field 0 of the first record is used, and a non-opaque value is ignored, leaving
          // dataInput null.
          if (DataVal.DataType.OPAQUE == val.getDataType()) {
            ByteBuffer byteBuff = ((OpaqueVal)val).getVal();
            ByteArrayInputStream inStream = new ByteArrayInputStream(byteBuff.array());
            dataInput = new DataInputStream(inStream);
          }
        } else if (name.equals("mapInstructions")) {
          effects = ComponentUtils.readObject(ModelEffectsTypeIIIList.class, recordChannel);
        }
        // Set for every channel, including ones with other names, so any input arms the run below.
        state = State.Initialized;
      }
      // Also true when init ran and no channel arrived; the mapper then runs but returns early
      // without data.
      if (state == State.Initialized) {
        state = State.Running;
        runMapper();
        state = State.Finished;
      }
    } catch (ACException e) {
      // ACExceptions mark the component failed and propagate; other exceptions are wrapped with
      // the unknown-error message.
      state = State.Failed;
      throw e;
    } catch (Exception e) {
      throw new ACException(e, ACMessages.UNKNOWN_ERROR);
    }
  }

  @Override
  public void release() {

  }

  @Override
  public float getProgress() {
    return progress;
  }

  /**
   * Builds the test result from the stream and effects, runs it, and stores it under key "1", the
   * same key the reducer uses for its merged output.
   */
  private void runMapper() {
    if (null == dataInput) {
      return;
    }
    mapperResult = new HashMap<String, ACSerializable>();
    // test model effects
    ModelTestTypeIIIMRResult result = new ModelTestTypeIIIMRResult(dataInput, effects);
    result.testModelEffect();
    mapperResult.put(Integer.toString(1), result);
  }
}

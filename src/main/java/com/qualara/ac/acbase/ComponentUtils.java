/*
 * Runs stream components and directors, and carries serialized objects between them as
 * single-record channels. ACSerializable objects are written through a DataOutputStream into byte
 * arrays, then wrapped as OpaqueVal or InputStream. They are read back by creating a fresh
 * instance and calling its readObject on a DataInputStream, so each class's writeObject and
 * readObject must agree on layout. runComponent copies an ExecutionStream, puts the given channels
 * ahead of its application input data, and can attach shared data to one target component. Two
 * helpers read an executor's private fields by reflection.
 */
package com.qualara.ac.acbase;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.analyticframework.api.ApplicationInfo;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.ComponentOutput;
import com.qualara.analyticframework.api.ExecutionConfig;
import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.MessageService;
import com.qualara.analyticframework.api.StreamExecutor;
import com.qualara.analyticframework.api.StreamExecutorService;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.ContainerService;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.api.temp.TempFileService;
import com.qualara.analyticframework.cache.CacheManager;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.commons.TraversableOperations;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.ExecutionDirector;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Fields;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;
import com.qualara.utilities.functional.Function1;
import com.qualara.utilities.functional.Function1Unit;
import com.qualara.utilities.functional.Tuple2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Holds only static methods and keeps no state of its own.
 */
public class ComponentUtils
{
  /**
   * Passes null for both the target and the shared channel, so the delegate attaches only the
   * input channels.
   */
  public static IdMapping<ComponentOutput> runComponent(
    StreamExecutorService executorService, ExecutionStream stream,
    RecordChannel... inputChannels)
  {
    return runComponent(executorService, stream, (ComponentId) null,
      (RecordChannel) null, inputChannels);
  }

  /**
   * Shared data becomes a one-record channel only when both sharedData and targetID are non-null.
   * Otherwise the channel stays null and the delegate attaches no shared data.
   */
  public static IdMapping<ComponentOutput> runComponent(
    StreamExecutorService executorService, ExecutionStream stream,
    ComponentId targetID, Tuple2<String, InputStream> sharedData,
    RecordChannel... inputChannels)
  {
    RecordChannel sharedChannel = null;
    if ((sharedData != null) && (targetID != null))
    {
      sharedChannel = asRecordChannel(sharedData);
    }
    return runComponent(executorService, stream, targetID, sharedChannel,
      inputChannels);
  }

  /**
   * Resolves targetID to the stream-local id of the first component whose component id and module
   * id both match. It then builds a copy of the stream whose initializer rewrites
   * applicationInputData before the executor is built. If no component matches, target stays null
   * and the shared channel is dropped.
   */
  public static IdMapping<ComponentOutput> runComponent(
    StreamExecutorService executorService, ExecutionStream stream,
    ComponentId targetID, RecordChannel sharedChannel,
    RecordChannel... inputChannels)
  {
    String target = null;
    if ((sharedChannel != null) && (targetID != null))
    {
      String targetComp = null;
      for (StreamComponent comp : stream.getComponents())
      {
        if ((comp.getComponentId().equals(targetID.getComponentId())) && //
        (comp.getModuleId().equals(targetID.getModuleId())))
        {
          targetComp = comp.getId();
          break;
        }
      }
      target = targetComp;
    }
    // Final copies let the anonymous initializers below capture these values.
    final String target_ = target;
    final RecordChannel sharedChannel_ = sharedChannel;
    ExecutionStream execution = new ExecutionStream(stream)
      {
        {
          // The first id from the data connections' start nodes receives inputChannels. With
          // several start nodes, the choice follows that collection's iteration order.
          String dataId = getDataConnections().getStartNodes().iterator()
            .next();
          // Wraps the copied mapping so the merges below can add or replace entries by id.
          applicationInputData = new IdMapping<TraversableBuilder<RecordChannel>>(
            applicationInputData)
            {

              {
                mergeChannel(dataId, inputChannels);
                mergeChannel(target_, sharedChannel_);
              }

              // A single shared channel arrives wrapped in a one-element array, so when no target
              // was resolved it is the null id that skips the merge. An id that already has a
              // builder gets the new channels composed ahead of the existing ones, so the node
              // reads the given channels first. An id with no builder is mapped to the given
              // channels alone.
              private void mergeChannel(String id, RecordChannel... channels)
              {
                if ((id == null) || (channels == null))
                {
                  return;
                }
                TraversableBuilder<RecordChannel> item = getItem(id);
                if (item != null)
                {
                  List<TraversableBuilder<RecordChannel>> l = new ArrayList<TraversableBuilder<RecordChannel>>();
                  l.add(AFUtils.toTraversableBuilder(channels));
                  l.add(item);
                  mapId(id, TraversableOperations.composeTraversableBuilders(l));
                }
                else
                {
                  mapId(id, AFUtils.toTraversableBuilder(channels));
                }
              }
            };
        }
      };

    // The outputs are taken from the executor built from the modified copy, not from the original
    // stream.
    StreamExecutor streamExecutor = executorService.build(execution);

    IdMapping<ComponentOutput> outputs = streamExecutor.getOutputs();

    return outputs;
  }

  /**
   * Delegates with output caching turned off.
   */
  public static StreamComponent createStreamComponent(final String streamID,
    final String compId, final String modId, final Parameters params)
  {
    return createStreamComponent(streamID, compId, modId, params, false);
  }

  /**
   * The anonymous subclass sets the StreamComponent fields in its instance initializer.
   */
  public static StreamComponent createStreamComponent(final String streamID,
    final String compId, final String modId, final Parameters params, final boolean cache)
  {
    return new StreamComponent()
      {
        {
          id = streamID;
          componentId = compId;
          moduleId = modId;
          parameters = params;
          cacheOutput = cache;
        }
      };
  }

  /**
   * Returns the container channel of the first output the items iterable yields and ignores the
   * rest. Returns null when there are no outputs.
   */
  public static ContainerChannel getContainerChannel(
    final IdMapping<ComponentOutput> outputs)
  {
    ContainerChannel result = null;
    Iterable<ComponentOutput> comOuts = outputs.getItems();
    for (ComponentOutput comOut : comOuts)
    {
      result = comOut.getContainerChannel();
      break;
    }
    return result;
  }

  /**
   * Returns the record channels of the first output only, or null when there are no outputs.
   */
  public static Traversable<RecordChannel> getRecordChannels(
    final IdMapping<ComponentOutput> outputs)
  {
    Traversable<RecordChannel> result = null;
    Iterable<ComponentOutput> comOuts = outputs.getItems();
    for (ComponentOutput comOut : comOuts)
    {
      result = comOut.getRecordChannels();
      break;
    }
    return result;
  }

  /**
   * The labeled break leaves both loops as soon as one channel is found. If the first output has
   * no channels, the outer loop moves on to the next output. Returns null only when no output has
   * any channel.
   */
  public static RecordChannel getRecordChannel(
    final IdMapping<ComponentOutput> outputs)
  {
    RecordChannel result = null;
    Iterable<ComponentOutput> comOuts = outputs.getItems();
    chLoop: for (ComponentOutput comOut : comOuts)
    {
      Traversable<RecordChannel> it = comOut.getRecordChannels();
      while (it.hasNext())
      {
        result = it.next();
        break chLoop;
      }

    }
    return result;
  }

  /**
   * Converts the first result of the previous director run into a record channel and ignores any
   * later results.
   */
  public static RecordChannel asRecordChannel(
    DirectorExecutionResults previousResults)
  {
    DirectorExecutionResults.Result result = null;
    for (DirectorExecutionResults.Result curResult : previousResults)
    {
      result = curResult;
      break;
    }

    return result.asRecordChannel();

  }

  /**
   * Builds one single-record channel per map entry, named by the entry's key and holding the
   * serialized value. The channel order follows the map's entry-set iteration.
   */
  public static TraversableBuilder<RecordChannel> asRecordChannels(
    Map<String, ACSerializable> sharedData)
  {
    List<RecordChannel> channelList = new ArrayList<RecordChannel>(sharedData
      .size());
    for (Map.Entry<String, ACSerializable> entry : sharedData.entrySet())
    {
      channelList.add(asRecordChannel(entry.getKey(), entry.getValue()));
    }
    return AFUtils.toTraversableBuilder(channelList);
  }

  /**
   * The stream is drained into memory here, so the channel carries bytes and can be read
   * repeatedly without the stream.
   */
  public static RecordChannel asRecordChannel(
    Tuple2<String, InputStream> sharedData)
  {
    return asRecordChannel(sharedData._1(), asOpaqueVal(sharedData._2()));
  }

  public static RecordChannel asRecordChannel(final String channelName,
    ACSerializable object)
  {
    return asRecordChannel(channelName, asOpaqueVal(object));
  }

  /**
   * The data model has no fields, yet the record reports one field and returns the same OpaqueVal
   * for any index. Each getRecordIterator call makes a new iterator, so the value can be read
   * again.
   */
  public static RecordChannel asRecordChannel(final String channelName,
    final OpaqueVal sharedData)
  {
    return new RecordChannel()
      {

        @Override
        public DataModel getDataModel()
        {
          return new DataModel()
            {
              {
                fields = new Fields();
              };
            };
        };

        @Override
        public String getName()
        {
          return channelName;
        }

        @Override
        public RecordIterator getRecordIterator()
        {
          return new RecordIterator()
            {
              // Cleared by next, so hasNext is true only until the first record has been taken.
              private boolean hasNext = true;

              @Override
              public boolean hasNext()
              {
                return hasNext;
              }

              @Override
              public Record next()
              {
                hasNext = false;
                return new Record()
                  {
                    @Override
                    public DataVal getField(int index)
                    {
                      return sharedData;
                    }

                    @Override
                    public int getNumFields()
                    {
                      return 1;
                    }
                  };
              }

              @Override
              public float getProgress()
              {
                // Reports progress as complete at every point.
                return 1.0f;
              }
            };

        }

      };
  }

  /**
   * Returns a traversable that is empty from the start: hasNext is false and next yields null.
   */
  public static Traversable<RecordChannel> getEmptyChannelIter()
  {
    return new Traversable<RecordChannel>()
      {

        @Override
        public boolean hasNext()
        {
          return false;
        }

        @Override
        public RecordChannel next()
        {
          return null;
        }
      };
  }

  /**
   * Copies the stream in 1024-byte chunks until read returns -1. For example, 2500 bytes arrive as
   * 1024, 1024 and 452. An IOException is turned into an ACException with the serialization
   * message. The stream is read to its end but stays open for the caller.
   */
  public static OpaqueVal asOpaqueVal(InputStream inputStream)
  {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try
    {
      byte[] buf = new byte[1024];
      int len = 0;
      while ((len = inputStream.read(buf)) != -1)
      {
        bos.write(buf, 0, len);
      }
    }
    catch (IOException e)
    {
      throw new ACException(ACMessages.SERIALIZATION_ERROR);
    }
    ByteBuffer buffer = ByteBuffer.wrap(bos.toByteArray());
    return new OpaqueVal(buffer);
  }

  /**
   * The bytes are exactly what the object's writeObject emits, which is the layout readOjbect and
   * readObject expect back.
   */
  public static OpaqueVal asOpaqueVal(ACSerializable obj)
  {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try
    {
      DataOutput dataOutput = new DataOutputStream(bos);
      obj.writeObject(dataOutput);
    }
    catch (IOException e)
    {
      throw new ACException(ACMessages.SERIALIZATION_ERROR);
    }
    ByteBuffer buffer = ByteBuffer.wrap(bos.toByteArray());
    return new OpaqueVal(buffer);
  }

  /**
   * The caller's function writes whatever it likes into the buffer. No exception is caught here,
   * so any exception from fun reaches the caller unchanged.
   */
  public static OpaqueVal asOpaqueVal(Function1Unit<DataOutput> fun)
  {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutput dataOutput = new DataOutputStream(bos);
    fun.apply(dataOutput);
    ByteBuffer buffer = ByteBuffer.wrap(bos.toByteArray());
    return new OpaqueVal(buffer);
  }

  /**
   * Builds the name-and-stream pair that the Tuple2 overload of runComponent accepts.
   */
  public static Tuple2<String, InputStream> asSharedData(String name,
    ACSerializable shared)
  {
    return new Tuple2<String, InputStream>(name, asInputStream(shared));
  }

  /**
   * Serializes the whole object before returning, so the result is an in-memory stream of its
   * bytes.
   */
  public static InputStream asInputStream(ACSerializable obj)
  {
    InputStream result = null;
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try
    {
      DataOutput dataOutput = new DataOutputStream(bos);
      obj.writeObject(dataOutput);
      result = new ByteArrayInputStream(bos.toByteArray());

    }
    catch (IOException e)
    {
      throw new ACException(ACMessages.SERIALIZATION_ERROR);
    }

    return result;
  }

  /**
   * Creates the object through the class's no-argument constructor and lets it fill itself from
   * the opaque bytes. Any failure, such as a missing constructor or a read error, becomes an
   * ACException that keeps the cause.
   */
  public static <T extends ACSerializable> T readOjbect(Class<T> clazz,
    OpaqueVal opaque)
  {
    T result = null;
    try
    {
      InputStream inStream = opaque.asInputStream();
      DataInput dataInput = new DataInputStream(inStream);
      result = clazz.newInstance();
      result.readObject(dataInput);
    }
    catch (Exception e)
    {
      throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
    }
    return result;
  }

  /**
   * Leaves decoding to the caller's function. Any exception it throws is wrapped in an ACException
   * that keeps the cause.
   */
  public static <T> T readObject(OpaqueVal opaque, Function1<DataInput, T> fun)
  {
    T result = null;
    try
    {
      InputStream inStream = opaque.asInputStream();
      DataInput dataInput = new DataInputStream(inStream);
      result = fun.apply(dataInput);
    }
    catch (Exception e)
    {
      throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
    }
    return result;
  }

  /**
   * Decodes only the first record; any later records in the channel are left unread.
   */
  public static <T extends ACSerializable> T readObject(Class<T> clazz,
    RecordChannel channel)
  {
    RecordIterator it = channel.getRecordIterator(); // We assume it has
                                                     // records
    Record record = it.next();
    return readObject(clazz, record);

  }

  /**
   * Looks only at field 0, which must hold an OPAQUE value, as records from asRecordChannel do.
   * Any other type raises the serialization ACException.
   */
  public static <T extends ACSerializable> T readObject(Class<T> clazz,
    Record record)
  {
    DataVal val = record.getField(0);
    if (DataVal.DataType.OPAQUE == val.getDataType())
    {
      return readOjbect(clazz, (OpaqueVal) val);
    }
    else
    {
      throw new ACException(ACMessages.SERIALIZATION_ERROR);
    }

  }

  /**
   * Serializes every instruction, then extends shorter byte arrays with trailing zero bytes to the
   * longest length, so all streams have equal size. For example, lengths 5, 8 and 3 give three
   * 8-byte streams, with 3 and 5 zero bytes appended to the first and third. An empty iterable
   * gives an empty collection.
   */
  public static Tuple2<String, Collection<InputStream>> asInstructions(
    String insName, Iterable<? extends ACSerializable> insIt)
  {
    List<byte[]> insInBytes = new ArrayList<byte[]>();
    int maxLen = 0;
    for (ACSerializable obj : insIt)
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      try
      {
        DataOutput dataOutput = new DataOutputStream(bos);
        obj.writeObject(dataOutput);
        byte[] bytes = bos.toByteArray();
        if (bytes.length > maxLen)
        {
          maxLen = bytes.length;
        }
        insInBytes.add(bytes);
      }
      catch (IOException e)
      {
        throw new ACException(ACMessages.SERIALIZATION_ERROR);
      }
    }
    List<InputStream> result = new ArrayList<InputStream>(insInBytes.size());
    for (int i = 0; i < insInBytes.size(); ++i)
    {
      byte[] bytes = insInBytes.get(i);
      if (bytes.length != maxLen)
      {
        // Arrays.copyOf fills the extra positions with zeros. Arrays already at the maximum length
        // are wrapped without copying.
        result.add(new ByteArrayInputStream(Arrays.copyOf(bytes, maxLen)));
      }
      else
      {
        result.add(new ByteArrayInputStream(bytes));
      }
    }
    return new Tuple2<String, Collection<InputStream>>(insName, result);
  }

  /**
   * Each DirectorContext method forwards to the method of the same name on the component context.
   * Nothing is cached, so every call reaches the context.
   */
  public static DirectorContext wrapAsDirectorContext(
    final ComponentContext context)
  {
    return new DirectorContext()
      {
        @Override
        public String resolvePath(String path)
        {
          return context.resolvePath(path);
        }

        @Override
        public ApplicationInfo getApplicationInfo()
        {
          return context.getApplicationInfo();
        }

        @Override
        public ContainerService getContainerService()
        {

          return context.getContainerService();
        }

        @Override
        public MessageService getMessageService()
        {
          return context.getMessageService();
        }

        @Override
        public TempFileService getTempFileService()
        {
          return context.getTempFileService();
        }

        @Override
        public StreamExecutorService getStreamExecutorService()
        {
          return context.getStreamExecutorService();
        }
      };
  }

  /**
   * Creates the runner and initializes it with the context, the parameters and true. The input
   * channel and the input container are each attached as a one-element builder, and only when
   * non-null.
   */
  public static DirectorLocalRunner runDirector(final ExecutionDirector director,
    final DirectorContext context, final Parameters parameters,
    final ContainerChannel inputContainer, final RecordChannel inputChannel)
  {
    DirectorLocalRunner runner = new DirectorLocalRunner(director);
    runner.init(context, parameters, true);
    if (inputChannel != null)
    {
      runner.setInputData(AFUtils
        .toTraversableBuilder(new RecordChannel[]
          { inputChannel }));
    }
    if (inputContainer != null)
    {
      runner.setInputContainers(AFUtils
        .toTraversableBuilder(new ContainerChannel[]
          { inputContainer }));

    }
    return runner;
  }

  /**
   * Builds an executor for an empty stream only to read its field named cacheManager by
   * reflection. getDeclaredField looks only at the executor's concrete class. Any failure,
   * including that class not declaring the field, becomes an ACException with the internal error
   * message.
   */
  public static CacheManager getCacheManager(
    StreamExecutorService executorService)
  {
    CacheManager result = null;

    try
    {
      StreamExecutor executor = executorService
        .build(new ExecutionStream());
      @SuppressWarnings("rawtypes")
      Class clazz = executor.getClass();
      Field field = clazz.getDeclaredField("cacheManager");
      field.setAccessible(true);
      result = (CacheManager) field.get(executor);
    }

    catch (Exception e)
    {
      throw new ACException(ACMessages.INTERNAL_ERROR);
    }

    return result;
  }

  /**
   * Reads the executor's config field by the same reflective route, then asks its director
   * provider for the director by module and director id. A null config and an unknown director
   * both end in the "Can't find director" ACException.
   */
  public static ExecutionDirector getExecutionDirctor(
    StreamExecutorService executorService, String moduleId, String directorId)
  {
    ExecutionDirector result = null;
    ExecutionConfig config = null;
    try
    {
      StreamExecutor executor = executorService
        .build(new ExecutionStream());
      @SuppressWarnings("rawtypes")
      Class clazz = executor.getClass();
      Field field = clazz.getDeclaredField("config");
      field.setAccessible(true);
      config = (ExecutionConfig) field.get(executor);
    }

    catch (Exception e)
    {
      throw new ACException(ACMessages.INTERNAL_ERROR);
    }

    if (config != null)
    {
      result = config.getDirectorProvider().getDirector(moduleId, directorId);
    }
    if (result == null)
    {
      throw new ACException("Can't find director", ACMessages.INTERNAL_ERROR);
    }

    return result;
  }

  /**
   * Round-trips obj through writeObject and readObject into a new instance of its own runtime
   * class, which gives a separate copy. Returns null for null input. The class needs an accessible
   * no-argument constructor, or an ACException is thrown.
   */
  public static Object simulateSerializtion(ACSerializable obj)
  {
    ACSerializable result = null;
    if (obj != null)
    {
      @SuppressWarnings("unchecked")
      Class<? extends ACSerializable> clazz = (Class<? extends ACSerializable>) obj
        .getClass();
      try
      {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DataOutput dataOutput = new DataOutputStream(os);
        obj.writeObject(dataOutput);
        InputStream is = new ByteArrayInputStream(os.toByteArray());
        DataInput dataInput = new DataInputStream(is);
        result = clazz.newInstance();
        result.readObject(dataInput);
      }
      catch (IOException e)
      {
        throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
      }
      catch (InstantiationException e)
      {
        throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
      }
      catch (IllegalAccessException e)
      {
        throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
      }
    }
    return result;
  }
}

/*
 * Runs a one-component director through DirectorLocalRunner and checks the values that come out.
 * The test builds a stream executor service from a plugin provider that alone can create the
 * Doubler. It wires that service into a hand-made ComponentContext, then gives the runner two
 * input channels holding 1, 2 and 5. The director's plan names the doubler as the map stream's
 * only component, connected to the application's data, so reading the runner's last record channel
 * must yield 2, 4 and 10 in input order. The channel helper serves both the test's inputs and the
 * Doubler's output.
 */
package com.qualara.ac.acbase;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.qualara.analyticframework.api.ApplicationInfo;
import com.qualara.analyticframework.api.ContextProperties;
import com.qualara.analyticframework.api.MessageService;
import com.qualara.analyticframework.api.StreamExecutor;
import com.qualara.analyticframework.api.StreamExecutorService;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.ContainerService;
import com.qualara.analyticframework.api.container.zip.ZipContainerService;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.ContainerConnections;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.api.temp.TempFileService;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.ExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.analyticframework.directorrunner.AfExecutionConfig;
import com.qualara.analyticframework.directorrunner.PluginProvider;
import com.qualara.analyticframework.directorrunner.RunExecutionContext;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A component hands a director to DirectorLocalRunner: the director's plan runs with the plugins
 * of the stream executor that started the component, and its output becomes the component's.
 */
class DirectorLocalRunnerTest {

    /**
     * One continuous integer input field named n; it is the model every channel made by channel
     * reports, whatever values it carries.
     */
    private static final DataModel MODEL = new DataModel(
            new Fields(new Field("n", Measure.CONTINUOUS, Storage.INT, Role.INPUT)));

    /**
     * Wraps a list of longs as a channel named numbers. Each call of getRecordIterator starts a
     * new iterator at index 0, so the same channel can be read more than once. Every record has
     * the single field n, the long at that position wrapped in an IntVal.
     */
    private static RecordChannel channel(final List<Long> values) {
        return new RecordChannel() {
            public String getName() {
                return "numbers";
            }

            public DataModel getDataModel() {
                return MODEL;
            }

            public RecordIterator getRecordIterator() {
                return new RecordIterator() {
                    // Index of the next value to hand out; next() reads values.get(next) directly,
                    // so a caller must ask hasNext first.
                    private int next = 0;

                    public boolean hasNext() {
                        return next < values.size();
                    }

                    public Record next() {
                        // The value is captured once per record, and getField returns it for any
                        // index, since the model has only field 0.
                        final DataVal v = new IntVal(values.get(next++));
                        return new Record() {
                            public DataVal getField(int index) {
                                return v;
                            }

                            public int getNumFields() {
                                return 1;
                            }
                        };
                    }

                    // No progress is tracked; 0 is reported throughout.
                    public float getProgress() {
                        return 0;
                    }
                };
            }
        };
    }

    /** Doubles field 0 of every input record; only the test's plugin provider knows it. */
    static class Doubler implements AnalyticComponent, RecordProducer {
        /**
         * Builder handed in by setInputData; it stays null until then, so getRecordChannels can
         * only run after the input is set.
         */
        private TraversableBuilder<RecordChannel> input;

        public ComponentDescriptor getDescriptor() {
            return new ACComponentDescriptor("tiny", "doubler", "doubles n", null);
        }

        public void init(ComponentContext context, Parameters parameters) {
        }

        public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
        }

        public void setInputData(TraversableBuilder<RecordChannel> inputData) {
            this.input = inputData;
        }

        /**
         * Drains every input channel in the order the builder yields them and collects twice each
         * value. Inputs [1, 2] and [5] give [2, 4, 10]. The output channel is built only after the
         * whole input has been read.
         */
        public Traversable<? extends RecordChannel> getRecordChannels() {
            List<Long> doubled = new ArrayList<Long>();
            Traversable<RecordChannel> channels = input.build();
            while (channels.hasNext()) {
                RecordIterator it = channels.next().getRecordIterator();
                while (it.hasNext()) {
                    // The cast holds because every record from channel carries an IntVal in field
                    // 0.
                    doubled.add(2 * ((IntVal) it.next().getField(0)).getVal());
                }
            }
            return AFUtils.toTraversable(channel(doubled));
        }

        public void release() {
        }

        public void cancel() {
        }
    }

    /** One data-parallel plan: the map stream is the doubler, there is no reduce stream. */
    static class TinyDirector implements ExecutionDirector {
        /**
         * The provider's getDirector returns null for every id, so this director reaches the
         * runner only through the runner's constructor.
         */
        public DirectorDescriptor getDescriptor() {
            return new ACDirectorDescriptor("tiny", "director", "runs the doubler", null);
        }

        public void init(Parameters parameters, DirectorContext context) {
        }

        /**
         * Each call builds a new plan object with a new map stream.
         */
        public ExecutionPlan getExecutionPlan() {
            return new DataParallelPlan() {
                public ExecutionStream getMapStream() {
                    // Component instance "0" asks for module tiny and component doubler, the one
                    // pair the test's provider resolves. Its data is connected to
                    // DataConnections.APPLICATION, and the stream has no container connections.
                    return new ExecutionStream(new Components(new StreamComponent("0", "tiny", "doubler", null)),
                            new DataConnections().connect("0", DataConnections.APPLICATION),
                            new ContainerConnections());
                }

                public ExecutionStream getReduceStream() {
                    // Null here: the plan consists of the map stream alone.
                    return null;
                }
            };
        }

        /**
         * Passes the results through unchanged, so the runner's output is the map stream's output.
         */
        public DirectorExecutionResults postAnalyze(DirectorExecutionResults results) {
            return results;
        }
    }

    @Test
    void runsTheDirectorsPlanWithTheCallersPlugins() {
        // Knows only tiny/doubler and gives a new Doubler for each request; any other id gets
        // null.
        PluginProvider plugins = new PluginProvider() {
            public ExecutionDirector getDirector(String moduleId, String directorId) {
                return null;
            }

            public AnalyticComponent getComponent(String moduleId, String componentId) {
                return "tiny".equals(moduleId) && "doubler".equals(componentId) ? new Doubler() : null;
            }
        };
        // Declared final so the anonymous context below can return it from
        // getStreamExecutorService; the runner gets no provider of its own, so this service is the
        // only route to the Doubler.
        final StreamExecutorService executors = StreamExecutor.newService(new RunExecutionContext(),
                new AfExecutionConfig(plugins));
        // A minimal context: fixed execution id and seed 0, paths returned unchanged, empty
        // properties, a zip container service, and null for the message and temp-file services.
        ComponentContext context = new ComponentContext() {
            public String getExecutionId() {
                return "test";
            }

            public int getContextSeed() {
                return 0;
            }

            public String resolvePath(String path) {
                return path;
            }

            public ContextProperties getProperties() {
                return new ContextProperties();
            }

            public ApplicationInfo getApplicationInfo() {
                return StreamExecutor.APPLICATION_INFO;
            }

            public ContainerService getContainerService() {
                return new ZipContainerService();
            }

            public MessageService getMessageService() {
                return null;
            }

            public StreamExecutorService getStreamExecutorService() {
                return executors;
            }

            public TempFileService getTempFileService() {
                return null;
            }

            public boolean isNoDataMode() {
                return false;
            }
        };

        // The runner wraps the director; init must come before the input and the output calls.
        DirectorLocalRunner runner = new DirectorLocalRunner(new TinyDirector());
        runner.init(context, new Parameters());
        // Two channels, [1, 2] then [5]; the expected output shows they are read one after the
        // other in this order.
        runner.setInputData(AFUtils.toTraversableBuilder(channel(Arrays.asList(1L, 2L)), channel(Arrays.asList(5L))));

        List<Long> out = new ArrayList<Long>();
        // Only the last record channel is read; its values are collected in iteration order.
        RecordIterator it = runner.getLastRecordChannel().getRecordIterator();
        while (it.hasNext()) {
            out.add(((IntVal) it.next().getField(0)).getVal());
        }
        // Each value doubled, in input order across both channels.
        assertEquals(Arrays.asList(2L, 4L, 10L), out);
    }
}

/*
 * Drives a chain of map-reduce jobs over regular or point-occurrence data, then publishes two JSON
 * containers. init reads the parameters into mode flags and sets the first job to the time-field
 * range. The framework then alternates getExecutionPlan, which builds the plan for the current
 * jobType, with postAnalyze, which merges that job's partial results into fields and picks the
 * next jobType. Fields such as rangeTimeResult, rangeInputsResult, geoMapTable and layoutDataModel
 * carry data from one job to later ones. Once postAnalyze sets mrDone, finished reports completion
 * and getContainerChannel writes the time-rule and geo-map containers.
 */
package com.qualara.ac.stemdp.stemdp;

import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.ACMRJobsLog;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.acbase.MutableParameters;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.stemdp.stemdp.base.GeoCoorMapTableResult;
import com.qualara.ac.stemdp.stemdp.base.MapReduceJob;
import com.qualara.ac.stemdp.stemdp.base.StemdpMessageService;
import com.qualara.ac.stemdp.stemdp.base.StemdpRangeResult;
import com.qualara.ac.stemdp.stemdp.centroid.CentroidDataModel;
import com.qualara.ac.stemdp.stemdp.centroid.CentroidMultiSourcePlan;
import com.qualara.ac.stemdp.stemdp.count.CountMultiSourcePlan;
import com.qualara.ac.stemdp.stemdp.count.CountRecordModel;
import com.qualara.ac.stemdp.stemdp.i18n.Messages;
import com.qualara.ac.stemdp.stemdp.kde.KDEMultiSourcePlan;
import com.qualara.ac.stemdp.stemdp.kde.KDERecordModel;
import com.qualara.ac.stemdp.stemdp.output.GeoTableJsonExporter;
import com.qualara.ac.stemdp.stemdp.output.JsonExporter;
import com.qualara.ac.stemdp.stemdp.range.RangeMultiSourcePlan;
import com.qualara.ac.stemdp.stemdp.range.RangeResult;
import com.qualara.ac.stemdp.stemdp.rangetimefield.RangeTimeFieldMultiSourcePlan;
import com.qualara.ac.stemdp.stemdp.rangetimefield.RangeTimeFieldResult;
import com.qualara.ac.stemdp.stemdp.regular.JoinMultiSourcePlan;
import com.qualara.ac.stemdp.stemdp.regular.ParseRegularMultiSourcePlan;
import com.qualara.ac.stemdp.stemdp.regular.ParseRegularOutPutModel;
import com.qualara.ac.stemdp.stemdp.settings.DataBundleType;
import com.qualara.ac.stemdp.stemdp.settings.ParameterNames;
import com.qualara.ac.stemdp.stemdp.settings.StemdpParamParser;
import com.qualara.ac.stemdp.stemdp.settings.SupportedParameters;
import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.directorapi.ContainerProducerDirector;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults.Result;
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.IterationDataPointer;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;
import com.qualara.json.JsonWriter;
import com.qualara.math.MissingValue;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The iterative director component of the stemdp engine.
 */
public class StemdpExecutionDirector implements IterativeExecutionDirector, ContainerProducerDirector {
    private final static Logger log = Logger.getLogger(StemdpExecutionDirector.class);

    /**
     * Set in init, and false only when the bundle type is POINT_OCCURRENCE. Together with
     * hasLayoutForRegBundle and isForSTP it picks which of the four plan builders and which job
     * chain are used.
     */
    private boolean isRegularDataBundle = true;
    /**
     * Set only in the regular-bundle branch of init. When true, the regular chain adds a
     * FIND_CENTROID job before PARSE_REGULAR and an INNER_JOIN job after it.
     */
    private boolean hasLayoutForRegBundle = false;
    /**
     * Never changed after construction, so getNumIterationsHint reports 1 whatever chain is
     * chosen.
     */
    private int iterationsHint = 1;
    private boolean isForSTP = true; // KDE plan when true, count plan otherwise
    /**
     * Mutable wrapper around the init parameters. postAnalyzeForTimeRange and
     * postAnalyzeForInputsRange write actStartTime and actEndTime into it, and every later plan
     * and exporter receives this same object.
     */
    private MutableParameters parameters;
    /**
     * Kept from init so the container writers can reach the container service after the last job.
     */
    private DirectorContext context;
    /**
     * Built once in init and shared with the plans and output models. The stream-name callbacks
     * query it whenever a plan asks for its source.
     */
    private StemdpParamParser parser;

    /**
     * The job whose plan getExecutionPlan builds next and whose results postAnalyze expects. init
     * sets it to COMPUTE_TIME_FIELD_RANGE, and only postAnalyze advances it.
     */
    private MapReduceJob jobType = MapReduceJob.UNKNOWN;

    /**
     * The postAnalyze helpers do their work only in Initialized. A caught error sets Failed, after
     * which those helpers return null at once.
     */
    private ACConstants.State    state              = ACConstants.State.Loaded;
    /**
     * Filled only by the two container writers, first the time rule and then the geo map, and read
     * through the channel that getContainerChannel returns.
     */
    private List<ReadableContainer> outputContainers     = new ArrayList<>();

    /**
     * Job timing log. The plan builders call startMRJob, postAnalyze calls endOfMRComputation and
     * endOfContoller, and finished dumps it.
     */
    private ACMRJobsLog acLog = new ACMRJobsLog();
    /**
     * Set by postAnalyze after the last job of the chain, which is INNER_JOIN, or PARSE_REGULAR
     * for a regular bundle without layout. It gates both finished and getContainerChannel.
     */
    private boolean mrDone = false;

    /**
     * Merged from every record of the time-range job. It is later handed to the parse, centroid
     * and count plans, to the KDE plan as the size of its geo key set, and to the time-rule
     * exporter.
     */
    private RangeTimeFieldResult rangeTimeResult;
    /**
     * Stays null unless the COMPUTE_RANGE job ran, that is, unless checkInputsRange is true. It is
     * passed to the KDE plan in either case.
     */
    private RangeResult rangeInputsResult;
    /**
     * Accumulates geo map records from the centroid, KDE and count jobs across iterations. It is
     * exported as GeoMapTable.json once the chain is done.
     */
    private GeoCoorMapTableResult geoMapTable = new GeoCoorMapTableResult();
    /**
     * Shared by postAnalyzeForKDE and postAnalyzeForCount, and merges range records across calls.
     * The centroid step uses its own local accumulator instead.
     */
    private StemdpRangeResult rangeResult = new StemdpRangeResult();
    /**
     * Starts as an empty map and is replaced by the input-field map of rangeInputsResult.
     * postAnalyzeForRegularData uses it to rewrite the parse output model.
     */
    private Map<String, ArrayList<DataVal>> mapInputFields = new HashMap<>();
    /**
     * Read from the parser in init. When true, a COMPUTE_RANGE job runs right after the time range
     * and shifts every later job one position; the iteration numbers in the join and KDE plans
     * account for this shift.
     */
    private boolean checkInputsRange = true;
    /**
     * Copied from the merged time range and published as actStartTime. The input-range step writes
     * the same value again.
     */
    private long                 startTime;
    private long                 endTime;
    /**
     * True for point-occurrence bundles whose layoutData dataStream parameter is null or empty. In
     * that case the STP chain skips FIND_CENTROID, and KDE reads the regular stream directly.
     */
    private boolean              isRegPointData = false;
    /**
     * Captured from the centroid reducer channel or the count reducer channel. It stays null in
     * chains that run neither job, and it is passed to the geo-map exporter in every case.
     */
    private DataModel            layoutDataModel = null;

    /**
     * Dumps the job log on every call that finds the chain done, so a caller that polls again
     * after completion dumps the log again.
     */
    public boolean finished() {
		if (mrDone)
			acLog.dumpLogInfo();
        return mrDone;
    }

    public int getNumIterationsHint() {
        return iterationsHint;
    }

    /**
     * Builds a new descriptor on each call, carrying the engine's supported parameter list.
     */
    public DirectorDescriptor getDescriptor() {
        return new ACDirectorDescriptor("stemdp", "dp", "iterative director component of stemdp engine",
                SupportedParameters.getSupportedParameters());
    }

    @Override
    /**
     * depending on the input data type(regular or point-occurrence), return corresponding execution plan
     */
    public ExecutionPlan getExecutionPlan() {
        ExecutionPlan plan = null;
        // Each builder returns null for any jobType it has no case for, because plan starts as
        // null and the default branch only breaks.
        if (isRegularDataBundle) {
            if (hasLayoutForRegBundle) plan = getRegLayoutDataPlan();
            else plan = getRegDataPlan();
        } else {
            if (isForSTP) plan = getKDEPtOccurDataPlan(); //point-occurrence
            else plan = getCountPtOccurDataPlan();	//point-occurrence
        }
        return plan;
    }

    /**
     * A regular bundle without layout runs at most three jobs: the time range, the optional input
     * range, then the parse.
     */
    private ExecutionPlan getRegDataPlan() {
        // The job is logged before the switch, so it is recorded even when no plan gets built for
        // it.
        acLog.startMRJob(jobType.name());	
        ExecutionPlan plan = null;
        switch(jobType) {
            case COMPUTE_TIME_FIELD_RANGE:
                plan = new RangeTimeFieldMultiSourcePlan(parser, parameters,
                        new IterationDataPointer.Source[] {
                        new IterationDataPointer.ExternalSource() {
                            // Resolved lazily: the stream name is read from the parser when the
                            // plan asks for its source, not when the plan is constructed.
                            @Override
                            public String get() {
                                return parser.getRegularDataStreamName();
                            }
                        }
                        }
                );
                break;
            case COMPUTE_RANGE:
                plan = new RangeMultiSourcePlan(parser, parameters,
                        new IterationDataPointer.Source[] {
                        new IterationDataPointer.ExternalSource() {
                            @Override
                            public String get() {
                                return parser.getRegularDataStreamName();
                            }
                        }
                        }
                );
                break;
            case PARSE_REGULAR:
                // Parsing receives rangeTimeResult, which postAnalyzeForTimeRange filled during
                // the first job.
                return new ParseRegularMultiSourcePlan(parser, parameters,
                        new IterationDataPointer.Source[] {
                        new IterationDataPointer.ExternalSource() {
                            @Override
                            public String get() {
                                return parser.getRegularDataStreamName();
                            }
                        }
                        }, rangeTimeResult
                );                
            default:
                break;
        }
        return plan;
    }

    /**
     * A regular bundle with layout runs the time range, the optional input range, a centroid job
     * on the layout stream, the parse, and then an inner join of the centroid and parse outputs.
     */
    private ExecutionPlan getRegLayoutDataPlan() {
        ExecutionPlan plan = null;
        acLog.startMRJob(jobType.name());
        switch(jobType) {
            case COMPUTE_TIME_FIELD_RANGE:
                plan = new RangeTimeFieldMultiSourcePlan(parser, parameters,
                        new IterationDataPointer.Source[] {
                        new IterationDataPointer.ExternalSource() {
                            @Override
                            public String get() {
                                return parser.getRegularDataStreamName();
                            }
                        }
                        }
                );
                break;
            case COMPUTE_RANGE:
                plan = new RangeMultiSourcePlan(parser, parameters,
                        new IterationDataPointer.Source[] {
                        new IterationDataPointer.ExternalSource() {
                            @Override
                            public String get() {
                                return parser.getRegularDataStreamName();
                            }
                        }
                        }
                );
                break;
            case PARSE_REGULAR:
                plan = new ParseRegularMultiSourcePlan(parser, parameters,
                        new IterationDataPointer.Source[] {
                        new IterationDataPointer.ExternalSource() {
                            @Override
                            public String get() {
                                return parser.getRegularDataStreamName();
                            }
                        }
                        }, rangeTimeResult
                );
                break;
            case FIND_CENTROID:
                parser.getLayoutDataStreamName();
                // The centroid plan reads the layout stream rather than the regular stream, and
                // also receives the time range merged earlier.
                plan = new CentroidMultiSourcePlan(parameters,
                    new IterationDataPointer.Source[] {
                    new IterationDataPointer.ExternalSource() {
                        @Override
                        public String get() {
                            return parser.getLayoutDataStreamName();
                        }
                    }
                    }, rangeTimeResult
                );
                break;
            case INNER_JOIN:
                // The join reads the outputs of two earlier jobs by number. Counting jobs from
                // zero with checkInputsRange true, the order is time 0, range 1, centroid 2, parse
                // 3, so 2 and 3 select the centroid and parse outputs. Without the range job every
                // position drops by one, giving 1 and 2.
                plan = new JoinMultiSourcePlan(parameters,
                        new IterationDataPointer.Source[] {
                        new IterationDataPointer.IterationSource() {
                            @Override
                            public int get() {
                                // Evaluated when the plan asks for its source. checkInputsRange is
                                // fixed after init, so the answer never changes during a run.
                                if (checkInputsRange) return 2;
                                return 1;
                            }
                        },
                        new IterationDataPointer.IterationSource() {
                            @Override
                            public int get() {
                                if (checkInputsRange) return 3;
                                return 2;
                            }
                        }
                        }
                );
                break;
            default:
                break;
        }
        return plan;
    }

    // For point-occurrence data, STP
    private ExecutionPlan getKDEPtOccurDataPlan() {
        acLog.startMRJob(jobType.name());
        ExecutionPlan plan = null;
        switch(jobType) {
            case COMPUTE_TIME_FIELD_RANGE:
                plan = new RangeTimeFieldMultiSourcePlan(parser, parameters,
                        new IterationDataPointer.Source[] {
                        new IterationDataPointer.ExternalSource() {
                            @Override
                            public String get() {
                                return parser.getRegularDataStreamName();
                            }
                        }
                        }
                );
                break;
            case COMPUTE_RANGE:
                plan = new RangeMultiSourcePlan(parser, parameters,
                        new IterationDataPointer.Source[] {
                        new IterationDataPointer.ExternalSource() {
                            @Override
                            public String get() {
                                return parser.getRegularDataStreamName();
                            }
                        }
                        }
                );
                break;
            case PARSE_REGULAR:
                plan = new ParseRegularMultiSourcePlan(parser, parameters,
                        new IterationDataPointer.Source[] {
                        new IterationDataPointer.ExternalSource() {
                            @Override
                            public String get() {
                                return parser.getRegularDataStreamName();
                            }
                        }
                        }, rangeTimeResult
                );
                break;
            case FIND_CENTROID:
                // The layout stream feeds the centroid job. postAnalyze only selects this job when
                // isRegPointData is false.
                plan = new CentroidMultiSourcePlan(parameters,
                        new IterationDataPointer.Source[] {
                        new IterationDataPointer.ExternalSource() {
                            @Override
                            public String get() {
                                return parser.getLayoutDataStreamName();
                            }
                        }
                        }, rangeTimeResult
                );
                break;
            case INNER_JOIN:
                // The numbers depend on which optional jobs ran. Counting from zero, when both
                // range and centroid run the order is time 0, range 1, centroid 2, KDE 3, parse 4,
                // so the join reads 3 and 4. Dropping either optional job shifts both numbers down
                // by one.
                if (checkInputsRange)
                    if (isRegPointData)
                        plan = new JoinMultiSourcePlan(parameters,
                                new IterationDataPointer.Source[] {
                                new IterationDataPointer.IterationSource() {
                                    @Override
                                    public int get() {
                                        return 2;	//regular data
                                    }
                                },
                                new IterationDataPointer.IterationSource() {
                                    @Override
                                    public int get() {
                                        return 3;
                                    }
                                }
                                }
                        );
                    else
                        plan = new JoinMultiSourcePlan(parameters,
                                new IterationDataPointer.Source[] {
                                new IterationDataPointer.IterationSource() {
                                    @Override
                                    public int get() {
                                        return 3;
                                    }
                                },
                                new IterationDataPointer.IterationSource() {
                                    @Override
                                    public int get() {
                                        return 4;
                                    }
                                }
                                }
                        );
                else
                    if (isRegPointData)
                        plan = new JoinMultiSourcePlan(parameters,
                                new IterationDataPointer.Source[] {
                                new IterationDataPointer.IterationSource() {
                                    // No range job and no centroid job: time 0, KDE 1, parse 2.
                                    @Override
                                    public int get() {
                                        return 1;
                                    }
                                },
                                new IterationDataPointer.IterationSource() {
                                    @Override
                                    public int get() {
                                        return 2;
                                    }
                                }
                                }
                        );
                    else
                        plan = new JoinMultiSourcePlan(parameters,
                                new IterationDataPointer.Source[] {
                                new IterationDataPointer.IterationSource() {
                                    // No range job but a centroid job: time 0, centroid 1, KDE 2,
                                    // parse 3.
                                    @Override
                                    public int get() {
                                        return 2;
                                    }
                                },
                                new IterationDataPointer.IterationSource() {
                                    @Override
                                    public int get() {
                                        return 3;
                                    }
                                }
                                }
                        );
                break;
            case COMPUTE_KDE:
                // KDE always reads the point-occurrence stream plus a second source. The second
                // source is the raw regular stream when no centroid job ran, and otherwise the
                // centroid job's output by number. The plan also gets rangeInputsResult,
                // isRegPointData and the size of the time range's geo key set.
                if (isRegPointData)
                    plan = new KDEMultiSourcePlan(parameters,
                            new IterationDataPointer.Source[] {
                            new IterationDataPointer.ExternalSource() {
                                @Override
                                public String get() {
                                    return parser.getPointOccDataStreamName();
                                }
                            },
                            new IterationDataPointer.ExternalSource() {
                                @Override
                                public String get() {
                                    return parser.getRegularDataStreamName();
                                }
                            }
                            }, rangeInputsResult, isRegPointData,
                            rangeTimeResult.getGeoKeySet().size());
                else if (checkInputsRange)
                    plan = new KDEMultiSourcePlan(parameters,
                            new IterationDataPointer.Source[] {
                            new IterationDataPointer.ExternalSource() {
                                @Override
                                public String get() {
                                    return parser.getPointOccDataStreamName();
                                }
                            },
                            new IterationDataPointer.IterationSource() {
                                // With the range job, the centroid output sits at position 2: time
                                // 0, range 1, centroid 2.
                                @Override
                                public int get() {
                                    return 2;
                                }
                            }
                            },rangeInputsResult, isRegPointData, rangeTimeResult.getGeoKeySet().size());
                else
                    plan = new KDEMultiSourcePlan(parameters,
                            new IterationDataPointer.Source[] {
                            new IterationDataPointer.ExternalSource() {
                                @Override
                                public String get() {
                                    return parser.getPointOccDataStreamName();
                                }
                            },
                            new IterationDataPointer.IterationSource() {
                                // Without the range job, the centroid output sits at position 1:
                                // time 0, centroid 1.
                                @Override
                                public int get() {
                                    return 1;
                                }
                            }
                            }, rangeInputsResult, isRegPointData, rangeTimeResult.getGeoKeySet().size());
                break;
            default:
                break;
        }
        return plan;
    }

    // For point-occurrence data, Count
    private ExecutionPlan getCountPtOccurDataPlan() {
        acLog.startMRJob(jobType.name());
        ExecutionPlan plan = null;
        switch(jobType) {
            case COMPUTE_TIME_FIELD_RANGE:
                plan = new RangeTimeFieldMultiSourcePlan(parser, parameters,
                        new IterationDataPointer.Source[] {
                        new IterationDataPointer.ExternalSource() {
                            @Override
                            public String get() {
                                return parser.getRegularDataStreamName();
                            }
                        }
                        }
                );
                break;
            case COMPUTE_RANGE:
                plan = new RangeMultiSourcePlan(parser, parameters,
                        new IterationDataPointer.Source[] {
                        new IterationDataPointer.ExternalSource() {
                            @Override
                            public String get() {
                                return parser.getRegularDataStreamName();
                            }
                        }
                        }
                );
                break;
            case PARSE_REGULAR:
                plan = new ParseRegularMultiSourcePlan(parser, parameters,
                        new IterationDataPointer.Source[] {
                        new IterationDataPointer.ExternalSource() {
                            @Override
                            public String get() {
                                return parser.getRegularDataStreamName();
                            }
                        }
                        }, rangeTimeResult
                );
                break;
            case INNER_JOIN:
                // Counting from zero with the range job: time 0, range 1, count 2, parse 3, so the
                // join reads 2 and 3. Without the range job it reads 1 and 2.
                plan = new JoinMultiSourcePlan(parameters,
                        new IterationDataPointer.Source[] {
                        new IterationDataPointer.IterationSource() {
                            @Override
                            public int get() {
                                if (checkInputsRange) return 2;
                                return 1;
                            }
                        },
                        new IterationDataPointer.IterationSource() {
                            @Override
                            public int get() {
                                if (checkInputsRange) return 3;
                                return 2;
                            }
                        }
                        }
                );
                break;
            case COMPUTE_COUNT:
                // The count job reads two external streams, the point occurrences and the layout,
                // and also uses the time range merged in the first job.
                plan = new CountMultiSourcePlan(parameters,
                        new IterationDataPointer.Source[] {
                        new IterationDataPointer.ExternalSource() {
                            @Override
                            public String get() {
                                return parser.getPointOccDataStreamName();
                            }
                        },
                        new IterationDataPointer.ExternalSource() {
                            @Override
                            public String get() {
                                return parser.getLayoutDataStreamName();
                            }
                        }
                        }, rangeTimeResult
                );
                break;
            default:
                break;
        }
        return plan;
    }

    /**
     * Must run before any plan is built. It creates the parser that every plan and stream callback
     * uses, and it fixes the mode flags that select the job chain for the whole run.
     */
    @Override
    public void init(Parameters initParameters, DirectorContext directorContext) {
        // Wrapped in MutableParameters so the post-analysis steps can set actStartTime and
        // actEndTime later.
        parameters = new MutableParameters(initParameters);
        context = directorContext;
        // Hands the context's message service to the shared StemdpMessageService instance.
        StemdpMessageService.getIntance().setMessageService(context.getMessageService());
        // read parameters
        parser = new StemdpParamParser(parameters);
        // Read once here. The plan builders and postAnalyze both branch on it for the rest of the
        // run.
        checkInputsRange = parser.isCheckInputFieldsRange();
		
        // Compares the bundle type string with the enum constant's name. Any other value is
        // handled as a regular bundle.
        if (parser.getDataBundleType().equals(DataBundleType.POINT_OCCURRENCE.name())) {
            isRegularDataBundle = false;
            // Reads the struct-valued layoutData parameter and takes its dataStream string. A null
            // or empty name marks the data as regular point data, which has no layout stream.
            StructParamValue par = (StructParamValue) parameters.getParameter("layoutData").getValue();
            String paramName = ((StringParamValue) par.get("dataStream").getValue()).getValue();
            if(paramName == null || paramName.equals(""))
                isRegPointData = true;
            // Are we running STP or Count?
            if (parser.getPointOccIntensityMeasure().equals(ParameterNames.INTENSITYMEASURE_ENUM_COUNT)) isForSTP = false;
        } else {
            // For regular bundles this flag alone decides whether the centroid and join jobs are
            // added.
            if (parser.getRegHasLayoutData())
                hasLayoutForRegBundle = true;
        }
        
        // Every chain starts with the time-range job, because later plans and the time-rule export
        // need its merged result.
        jobType = MapReduceJob.COMPUTE_TIME_FIELD_RANGE;
        state = ACConstants.State.Initialized;
    }

    /**
     * Called once per finished job. Example, for a regular bundle with layout and checkInputsRange
     * false: the time range is followed by FIND_CENTROID, then PARSE_REGULAR, then INNER_JOIN,
     * after which mrDone is set. Each helper's return value becomes the result the framework keeps
     * for that job.
     */
    @Override
    /**
     * post-process the results of the finished map-reduce job and select the next job
     */
    public DirectorExecutionResults postAnalyze(DirectorExecutionResults results) {
        // Closes the log entry for the job just run before its results are processed.
        acLog.endOfMRComputation();
        DirectorExecutionResults ret = null;
        if (isRegularDataBundle) {
            if (hasLayoutForRegBundle) {
                switch (jobType) {
                case COMPUTE_TIME_FIELD_RANGE: // Get actual min and max of time.
                    ret = postAnalyzeForTimeRange(results);
                    // When the range job is skipped, the centroid job runs second, which is why
                    // the join plan's iteration numbers depend on checkInputsRange.
                    if (checkInputsRange)
                        jobType = MapReduceJob.COMPUTE_RANGE;
                    else jobType = MapReduceJob.FIND_CENTROID;
                    break;
                case COMPUTE_RANGE:	// Get min and max ranges for checked inputs
                    ret = postAnalyzeForInputsRange(results);
                    jobType = MapReduceJob.FIND_CENTROID;
                    break;
                case PARSE_REGULAR:
                    ret = postAnalyzeForRegularData(results);
                    jobType = MapReduceJob.INNER_JOIN;
                    break;
                // Centroid comes before parse in this chain, so the join that follows can read
                // both outputs.
                case FIND_CENTROID:
                    ret = postAnalyzeForCentroidArea(results);
                    jobType = MapReduceJob.PARSE_REGULAR;
                    break;
                case INNER_JOIN:
                    ret = postAnalyzeForRegularInnerJoin(results);
                    // The join is the last job in this chain; setting mrDone lets finished report
                    // completion.
                    mrDone = true;
                    break;
                default:
                    break;
                }
            } else {
                switch (jobType) {
                    case COMPUTE_TIME_FIELD_RANGE: // Get actual min and max of time.
                        ret = postAnalyzeForTimeRange(results);
                        if (checkInputsRange)
                            jobType = MapReduceJob.COMPUTE_RANGE;
                        else jobType = MapReduceJob.PARSE_REGULAR;
                        break;
                    case COMPUTE_RANGE:	// Get min and max ranges for checked inputs
                        ret = postAnalyzeForInputsRange(results);
                        jobType = MapReduceJob.PARSE_REGULAR;
                        break;
                    case PARSE_REGULAR:
                        ret = postAnalyzeForRegularData(results);
                        // Without a layout, the parse is the last job.
                        mrDone = true;
                        break;
                    default:
                        break;
                }
            }
        } else {
            if (isForSTP) {	//STP
                switch (jobType) {
                case COMPUTE_TIME_FIELD_RANGE: // Get actual min and max of time.
                    ret = postAnalyzeForTimeRange(results);
                    if (checkInputsRange)
                        jobType = MapReduceJob.COMPUTE_RANGE;
                    else {
                        // With no layout stream there is no centroid job, so KDE follows the time
                        // range directly.
                        if (isRegPointData) {
                            jobType = MapReduceJob.COMPUTE_KDE;
                        } else jobType = MapReduceJob.FIND_CENTROID;
                    }
                    break;
                case COMPUTE_RANGE:	// Get min and max ranges for checked inputs
                    ret = postAnalyzeForInputsRange(results);
                    if (isRegPointData)
                        jobType = MapReduceJob.COMPUTE_KDE;
                    else jobType = MapReduceJob.FIND_CENTROID;
                    break;
                case PARSE_REGULAR: // Output the regular data
                    ret = postAnalyzeForRegularData(results);
                    jobType = MapReduceJob.INNER_JOIN;
                    break;
                case FIND_CENTROID:
                    ret = postAnalyzeForCentroidArea(results);
                    jobType = MapReduceJob.COMPUTE_KDE;
                    break;
                case INNER_JOIN:
                    ret = postAnalyzeForRegularInnerJoin(results);
                    mrDone = true;
                    break;
                // In the STP chain KDE runs before the parse, and the join then reads both the KDE
                // and parse outputs.
                case COMPUTE_KDE:
                    ret = postAnalyzeForKDE(results);
                    jobType = MapReduceJob.PARSE_REGULAR;
                    break;
                default:
                    break;
                }
            } else {
                switch (jobType) {
                case COMPUTE_TIME_FIELD_RANGE: // Get actual min and max of time.
                    ret = postAnalyzeForTimeRange(results);
                    if (checkInputsRange)
                        jobType = MapReduceJob.COMPUTE_RANGE;
                    else jobType = MapReduceJob.COMPUTE_COUNT;
                    break;
                case COMPUTE_RANGE:	// Get min and max ranges for checked inputs
                    ret = postAnalyzeForInputsRange(results);
                    jobType = MapReduceJob.COMPUTE_COUNT;
                    break;
                case PARSE_REGULAR: // Output the regular data
                    ret = postAnalyzeForRegularData(results);
                    jobType = MapReduceJob.INNER_JOIN;
                    break;
                case INNER_JOIN:
                    ret = postAnalyzeForRegularInnerJoin(results);
                    mrDone = true;
                    break;
                // The count result is processed before the parse, mirroring the KDE order in the
                // STP chain.
                case COMPUTE_COUNT:
                    ret = postAnalyzeForCount(results);
                    jobType = MapReduceJob.PARSE_REGULAR;
                    break;
                default:
                    break;
                }
            }
        }
        // Reached only when no helper threw. It runs even when a helper returned null because the
        // state was no longer Initialized.
        acLog.endOfContoller();
        return ret;
    }

    // extract min and max time from results received, update parameters
    private DirectorExecutionResults postAnalyzeForTimeRange(DirectorExecutionResults results) {
        try {
            // Any state other than Initialized, such as Failed after an earlier error, skips the
            // work and hands null back to postAnalyze.
            if(state!=ACConstants.State.Initialized)
                return null;
            Iterator<Result> it = results.iterator();
            // Only the first Result is read. Each record in it is a serialized
            // RangeTimeFieldResult: the first record seeds rangeTimeResult and later records are
            // merged into it.
            if (it.hasNext()) {
                Result result = it.next();
                RecordIterator iter = result.asRecordChannel().getRecordIterator();
				
                while (iter.hasNext()) {
                    Record keyedRecord = iter.next();
                    // rangeTimeResult is null only before this first job has produced a record.
                    if (rangeTimeResult == null)
                        rangeTimeResult = ACSerializationUtils.readObject(RangeTimeFieldResult.class, keyedRecord);
                    else {
                        RangeTimeFieldResult mapResult = ACSerializationUtils.readObject(RangeTimeFieldResult.class, keyedRecord);		
                        rangeTimeResult.merge(mapResult);
                    }		
                }
                // The merged min and max are cast to long. If either is missing, the data has no
                // usable time values and the run fails with INVALID_TIME_IN_DATA.
                startTime = (long)rangeTimeResult.getMinValue();
                endTime = (long)rangeTimeResult.getMaxValue();
                if(MissingValue.isMissing(startTime) || MissingValue.isMissing(endTime)) {
                    throw new ACException(Messages.INVALID_TIME_IN_DATA);
                }
                // Published as parameters so plans built for later jobs, which share this
                // parameters object, can read the actual time span.
                parameters.setParameter(Parameter.makeIntParam("actStartTime", startTime));
                parameters.setParameter(Parameter.makeIntParam("actEndTime", endTime));
            }
            // The incoming results are returned unchanged; only fields and parameters were
            // updated.
            return results;
        } catch(ACException e) {
            // Marking Failed before rethrowing makes any helper called afterwards return null.
            state = ACConstants.State.Failed;
            if(log.isEnabledFor(Level.ERROR))
                log.error("Error occured while post analyzing: " + e);
            throw (e);
        } catch(Exception e) {
            // Any other exception, such as a failed record read, is wrapped as UNKNOWN_ERROR after
            // the state is set to Failed.
            state = ACConstants.State.Failed;
            if(log.isEnabledFor(Level.ERROR))
                log.error("Unknown error occured while post analyzing: " + e);
            throw new ACException(e, ACMessages.UNKNOWN_ERROR);
        }
    }

    // extract min and max range for the checked input fields from results received
    private DirectorExecutionResults postAnalyzeForInputsRange(DirectorExecutionResults results) {
        try {
            if (state != ACConstants.State.Initialized)
                return null;
            Iterator<Result> it = results.iterator();
            if (it.hasNext()) {
                Result result = it.next();
                RecordIterator iter = result.asRecordChannel().getRecordIterator();
                while (iter.hasNext()) {
                    Record keyedRecord = iter.next();
                    // Same seed-then-merge pattern as the time range. This step only runs when
                    // checkInputsRange is true.
                    if (rangeInputsResult == null)
                        rangeInputsResult = ACSerializationUtils.readObject(RangeResult.class, keyedRecord);
                    else {
                        RangeResult mapResult = ACSerializationUtils.readObject(RangeResult.class, keyedRecord);		
                        rangeInputsResult.merge(mapResult);
                    }
                }
                // The merged map of checked input fields is used later by
                // postAnalyzeForRegularData to rewrite the parse output model.
                mapInputFields = rangeInputsResult.getInputFieldsMap();
                // Re-publishes the time span from the time-range job; the values are the same ones
                // stored then.
                parameters.setParameter(Parameter.makeIntParam("actStartTime", startTime));
                parameters.setParameter(Parameter.makeIntParam("actEndTime", endTime));				
            }
            return results;
        } catch(ACException e) {
            state = ACConstants.State.Failed;
            if(log.isEnabledFor(Level.ERROR))
                log.error("Error occured while post analyzing: " + e);
            throw (e);
        } catch(Exception e) {
            state = ACConstants.State.Failed;
            if(log.isEnabledFor(Level.ERROR))
                log.error("Unknown error occured while post analyzing: " + e);
            throw new ACException(e, ACMessages.UNKNOWN_ERROR);
        }
    }

    //STP: merge the centroid ranges and geo map tables, build the centroid output data model
    private DirectorExecutionResults postAnalyzeForCentroidArea(DirectorExecutionResults results) {
        try {
            if (state != ACConstants.State.Initialized)
                return null;
            Iterator<Result> it = results.iterator();
            // Local accumulator: centroid ranges are merged only within this call and are used
            // only to build the centroid output model.
            StemdpRangeResult centroidResult = new StemdpRangeResult();
            // The first pass routes channels by name. The reducer channel supplies the layout data
            // model, the geo map channel feeds the shared geoMapTable, and the range channel feeds
            // centroidResult.
            while (it.hasNext()) {
                RecordChannel rc = it.next().asRecordChannel();
                if(rc != null) {
                    String name = rc.getName();
                    if(name.equals("StemdpReducerResults"))
                        layoutDataModel = rc.getDataModel();
                    if(name.equals("findCentroidGeoMapRecordChannel")) {
                        RecordIterator iter = rc.getRecordIterator();
                        while (iter.hasNext()) {
                            Record keyedRecord = iter.next();
                            GeoCoorMapTableResult mapTable = ACSerializationUtils.readObject(GeoCoorMapTableResult.class, keyedRecord);
                            // geoMapTable is a field, so geo keys merged here reach the
                            // GeoMapTable.json written at the end of the run.
                            geoMapTable.merge(mapTable);
                        }
                    }
                    if(name.equals("findCentroidRangeRecordChannel")) {
                        RecordIterator iter = rc.getRecordIterator();
                        while (iter.hasNext()) {
                            Record keyedRecord = iter.next();
                            StemdpRangeResult centroidMapTable = ACSerializationUtils.readObject(StemdpRangeResult.class, keyedRecord);
                            centroidResult.merge(centroidMapTable);
                        }
                    }
                }
            }
            CentroidDataModel finalDataModel = null;
            // Without a reducer channel no model is built, nothing is added to the output below,
            // and the call fails with NO_QUALIFIED_OUTPUT_RECORD.
            if (layoutDataModel != null) {
                finalDataModel = new CentroidDataModel(layoutDataModel, centroidResult.getRange(), parser);
                finalDataModel.createCentroidOutPutDataModel();
            }

            ArrayList<Result> outResults = new ArrayList<Result>();
            long selectedRecords = 0;
            // The second pass walks all results again and wraps only the reducer data channel with
            // the centroid model.
            for(Result result : results)	{
                if(result.getType()!=Result.ResultType.DATA)
                    continue;
                RecordChannel rc = result.asRecordChannel();
                if(rc.getName().equals("StemdpReducerResults") && finalDataModel != null) {
                    Result outResult = constructOutResult(result, finalDataModel);
                    outResults.add(outResult);
                    RecordIterator ri = rc.getRecordIterator();
                    // Only the first record is checked: a channel counts as selected when its
                    // first record has a non-null first field. Example: a single reducer channel
                    // whose first record starts with null leaves the count at 0, and the job
                    // fails.
                    if(ri.hasNext()) {
                        Record rec = ri.next();
                        if(!rec.getField(0).isNull()) selectedRecords++;
                    }
                }
            }
		 
            if(selectedRecords==0) {
                if(log.isEnabledFor(Level.ERROR))
                    log.error("No valid record.");
                throw new ACException(Messages.NO_QUALIFIED_OUTPUT_RECORD);
            }
            // Returns only the rewrapped reducer results. The geo map and range channels are
            // consumed here and not passed on.
            return new DirectorExecutionResults(outResults);
        } catch(ACException e) {
            state = ACConstants.State.Failed;
            if(log.isEnabledFor(Level.ERROR))
                log.error("Error occured while post analyzing: " + e);
            throw (e);
        } catch(Exception e) {
            state = ACConstants.State.Failed;
            if(log.isEnabledFor(Level.ERROR))
                log.error("Unknown error occured while post analyzing: " + e);
            throw new ACException(e, ACMessages.UNKNOWN_ERROR);
        }
    }

    //KDE: merge the KDE ranges and geo map tables, build the KDE output data model
    private DirectorExecutionResults postAnalyzeForKDE(DirectorExecutionResults results) {
        Iterator<Result> it = results.iterator();
        // An empty result set throws NO_VALID_POINT_OCCR_RECORD before the state check and outside
        // the try, so the state is left unchanged.
        if(!it.hasNext()) throw new ACException(Messages.NO_VALID_POINT_OCCR_RECORD);
        try {
            if (state!=ACConstants.State.Initialized)
                    return null;

            DataModel kdeOutputDataModel = null;
            while (it.hasNext()) {
                RecordChannel recordChannel = it.next().asRecordChannel();

                if(recordChannel != null) {
                    String channelName = recordChannel.getName();

                    // The KDE reducer channel supplies the schema that KDERecordModel extends for
                    // the output.
                    if(channelName.equals("kdeReducerDataChannel"))
                        kdeOutputDataModel = recordChannel.getDataModel();
                    if(channelName.equals("findKdeRangeRecordChannel")) {
                        RecordIterator iter = recordChannel.getRecordIterator();
                        while (iter.hasNext()) {
                            Record keyedRecord = iter.next();
                            StemdpRangeResult kdeMapTable = ACSerializationUtils.readObject(StemdpRangeResult.class, keyedRecord);
                            // rangeResult is a field, so KDE ranges are merged on top of whatever
                            // it already holds.
                            rangeResult.merge(kdeMapTable);
                        }
                    }
                    // KDE output can carry geo map records too; they are merged into the same
                    // geoMapTable as the centroid job's records.
                    if(channelName.equals("findCentroidGeoMapRecordChannel")) {
                        RecordIterator iter = recordChannel.getRecordIterator();
                        while (iter.hasNext()) {
                            Record keyedRecord = iter.next();
                            GeoCoorMapTableResult mapTable = ACSerializationUtils.readObject(GeoCoorMapTableResult.class, keyedRecord);
                            geoMapTable.merge(mapTable);
                        }
                    }
                }
            }

            KDERecordModel finalDataModel = null;
            // The model is built only when the reducer channel was found. Otherwise nothing is
            // added below and the selection check fails.
            if (kdeOutputDataModel != null) {
                finalDataModel = new KDERecordModel(kdeOutputDataModel, rangeResult.getRange(), parser, isRegPointData);
                finalDataModel.createKDEOutPutDataModel();
            }
            ArrayList<Result> outResults = new ArrayList<>();
            long selectedRecords = 0;
            for(Result result : results)	{
                if(result.getType()!=Result.ResultType.DATA)
                    continue;
                RecordChannel rc = result.asRecordChannel();
                if(rc.getName().equals("kdeReducerDataChannel") && finalDataModel != null) {
                    Result outResult = constructOutResult(result, finalDataModel);
                    outResults.add(outResult);
                    RecordIterator ri = rc.getRecordIterator();
                    // Same first-record check as the centroid step: a reducer channel whose first
                    // record has a null first field does not count.
                    if(ri.hasNext()) {
                        Record rec = ri.next();
                        if(!rec.getField(0).isNull()) selectedRecords++;
                    }
                }
            }
            if(selectedRecords==0) {
                if(log.isEnabledFor(Level.ERROR))
                    log.error("No valid record.");
                throw new ACException(Messages.NO_QUALIFIED_OUTPUT_RECORD);
            }
            return new DirectorExecutionResults(outResults);
        } catch(ACException e) {
            state = ACConstants.State.Failed;
            if(log.isEnabledFor(Level.ERROR))
                log.error("Error occured while post analyzing: " + e);
            throw (e);
        } catch(Exception e) {
            state = ACConstants.State.Failed;
            if(log.isEnabledFor(Level.ERROR))
                log.error("Unknown error occured while post analyzing: " + e);
            throw new ACException(e, ACMessages.UNKNOWN_ERROR);
        }
    }

    /**
     * Wraps a result so its record channel reports dm as the data model, while the name, records,
     * input stream, container channel and close all delegate to the original. Location and type
     * are taken from the original, which lets a post-analysis step swap the schema without
     * touching the records.
     */
    private Result constructOutResult(Result inResult, DataModel dm) {
        return new Result(inResult.getLocation(), inResult.getType()) {
            @Override
            public void close() throws IOException {
                inResult.close();
            }

            @Override
            public ContainerChannel asContainerChannel() {
                return inResult.asContainerChannel();
            }

            @Override
            public InputStream asInputStream() {
                return inResult.asInputStream();
            }

            @Override
            public RecordChannel asRecordChannel() {
                return new RecordChannel() {
                    // Fetched once per asRecordChannel call on the wrapper, when the anonymous
                    // channel is created.
                    RecordChannel inChannel = inResult.asRecordChannel();

                    @Override
                    public DataModel getDataModel() {
                      // The captured dm replaces whatever model the original channel reports.
                      return dm;
                    }

                    @Override
                    public String getName() {
                        return inChannel.getName();
                    }

                    @Override
                    public RecordIterator getRecordIterator() {
                        return inChannel.getRecordIterator();
                    }
                };
            }
        };
    }

    //Counts
    public DirectorExecutionResults postAnalyzeForCount(DirectorExecutionResults results) {
        try {
            if (state!=ACConstants.State.Initialized)
                return null;
            Iterator<Result> it = results.iterator();
            ArrayList<Result> outResults = new ArrayList<Result>();
            while (it.hasNext()) {
                RecordChannel recordChannel = it.next().asRecordChannel();

                if(recordChannel != null) {
                    String channelName = recordChannel.getName();

                    // The count reducer model is stored in layoutDataModel, which the geo-map
                    // exporter receives later.
                    if(channelName.equals("countReducerOutChannel"))
                        layoutDataModel = recordChannel.getDataModel();
                    if(channelName.equals("findCountRangeRecordChannel")) {
                        RecordIterator iter = recordChannel.getRecordIterator();
                        while (iter.hasNext()) {
                            Record keyedRecord = iter.next();
                            StemdpRangeResult countMapTable = ACSerializationUtils.readObject(StemdpRangeResult.class, keyedRecord);
                            // Merges into the shared rangeResult field, not into a local
                            // accumulator.
                            rangeResult.merge(countMapTable);
                        }
                    }
                    if(channelName.equals("findCentroidGeoMapRecordChannel")) {
                        RecordIterator iter = recordChannel.getRecordIterator();
                        while (iter.hasNext()) {
                            Record keyedRecord = iter.next();
                            GeoCoorMapTableResult mapTable = ACSerializationUtils.readObject(GeoCoorMapTableResult.class, keyedRecord);
                            geoMapTable.merge(mapTable);
                        }
                    }
                }
            }
            CountRecordModel finalDataModel = null;
            if (layoutDataModel != null) {
                finalDataModel = new CountRecordModel(layoutDataModel, rangeResult.getRange(), parser);
                finalDataModel.createCountOutPutDataModel();
            }
            long selectedRecords = 0;
            // Each result's record channel is fetched first, and then type, name and model are
            // checked together. Only DATA results from the count reducer are wrapped, and only
            // when a model was built.
            for(Result result : results)	{
                RecordChannel rc = result.asRecordChannel();
                if(result.getType()==Result.ResultType.DATA && rc.getName().equals("countReducerOutChannel") && finalDataModel != null) {
                        Result outResult = constructOutResult(result, finalDataModel);
                        outResults.add(outResult);
                        RecordIterator ri = rc.getRecordIterator();
                        if(ri.hasNext()) {
                            Record rec = ri.next();
                            if(!rec.getField(0).isNull())
                                selectedRecords++;
                        }
                }
            }

            if(selectedRecords==0) {
                if(log.isEnabledFor(Level.ERROR))
                    log.error("No valid record.");
                throw new ACException(Messages.NO_QUALIFIED_OUTPUT_RECORD);
            }
            return new DirectorExecutionResults(outResults);
        } catch(ACException e) {
            state = ACConstants.State.Failed;
            if(log.isEnabledFor(Level.ERROR))
                log.error("Error occured while post analyzing: " + e);
            throw (e);
        } catch(Exception e) {
            state = ACConstants.State.Failed;
            if(log.isEnabledFor(Level.ERROR))
                log.error("Unknown error occured while post analyzing: " + e);
            throw new ACException(e, ACMessages.UNKNOWN_ERROR);
        }
    }

    // pass on the regular output channel, with an updated data model if "checkInputsRange" is true
    private DirectorExecutionResults postAnalyzeForRegularData(DirectorExecutionResults results) {
        DataModel outputDataModel = null;
        try {
            if (state!=ACConstants.State.Initialized)
                    return null;
            Iterator<Result> it = results.iterator();
            ArrayList<Result> outResults = new ArrayList<Result>();
            while (it.hasNext()) {
                RecordChannel recordChannel = it.next().asRecordChannel();

                if(recordChannel != null) {
                    String channelName = recordChannel.getName();

                    if(channelName.equals(" regularOutputRecordChannel"))
                        outputDataModel = recordChannel.getDataModel();
                }
            }
            DataModel finalDataModel = null;
            // The model is rewritten only when the input-range job ran. Otherwise mapInputFields
            // is still the empty map, and the channel's own model is kept.
            if (checkInputsRange && outputDataModel != null) {
                ParseRegularOutPutModel dataModel = new ParseRegularOutPutModel(outputDataModel, mapInputFields);
                dataModel.updateDataModel();
                finalDataModel = dataModel.getOutputDataModel();
            }
            long selectedRecords = 0;
            for(Result result : results)	{
                if(result.getType()!=Result.ResultType.DATA)
                    continue;
                RecordChannel rc = result.asRecordChannel();
                if(rc.getName().equals(" regularOutputRecordChannel")) {
                    Result outResult;
                    // Without a rewritten model, the original result is forwarded unchanged.
                    if(checkInputsRange && finalDataModel != null)
                        outResult = constructOutResult(result, finalDataModel);
                    else outResult = result;
                    outResults.add(outResult);
                    RecordIterator ri = rc.getRecordIterator();
                    // Same first-record check as the other steps: zero selected channels fails the
                    // job with NO_QUALIFIED_OUTPUT_RECORD.
                    if(ri.hasNext()) {
                        Record rec = ri.next();
                        if(!rec.getField(0).isNull()) selectedRecords++;
                    }
                }
            }
            if(selectedRecords==0) {
                if(log.isEnabledFor(Level.ERROR))
                    log.error("No valid record.");
                throw new ACException(Messages.NO_QUALIFIED_OUTPUT_RECORD);
            }
            return new DirectorExecutionResults(outResults);
        } catch(ACException e) {
            state = ACConstants.State.Failed;
            if(log.isEnabledFor(Level.ERROR))
                log.error("Error occured while post analyzing: " + e);
            throw (e);
        } catch(Exception e) {
            state = ACConstants.State.Failed;
            if(log.isEnabledFor(Level.ERROR))
                log.error("Unknown error occured while post analyzing: " + e);
            throw new ACException(e, ACMessages.UNKNOWN_ERROR);
        }
    }

    /**
     * Forwards every DATA result, each wrapped with the model its own channel reports, so records
     * and schema pass through as the join produced them. Non-DATA results are dropped.
     */
    private DirectorExecutionResults postAnalyzeForRegularInnerJoin(DirectorExecutionResults results) {
        try {
            if(state!=ACConstants.State.Initialized)
                return null;
            ArrayList<Result> outResults = new ArrayList<Result>();
            for(Result result : results) {
                if(result.getType()!=Result.ResultType.DATA)
                    continue;
                RecordChannel rc = result.asRecordChannel();
                Result outResult = constructOutResult(result, rc.getDataModel());
                outResults.add(outResult);
            }
            return new DirectorExecutionResults(outResults);
        } catch(ACException e) {
            state = ACConstants.State.Failed;
            if(log.isEnabledFor(Level.ERROR))
                log.error("Error occured while post analyzing: " + e);
            throw (e);
        } catch(Exception e) {
            state = ACConstants.State.Failed;
            if(log.isEnabledFor(Level.ERROR))
                log.error("Unknown error occured while post analyzing: " + e);
            throw new ACException(e, ACMessages.UNKNOWN_ERROR);
        }
    }

    @Override
    public ContainerChannel getContainerChannel() {
        // Until the chain is done this returns null. Once it is done, each call writes both
        // containers and returns a channel over outputContainers.
        if (mrDone) {
            writeTemporalRuleContainer();
            writeGeoMapContainer();
            // The iterator is taken after both writers have added their containers, so it sees the
            // time-rule container first and the geo-map container second.
            final Iterator<ReadableContainer> itc = outputContainers.iterator();

            return new ContainerChannel() {
                public ContainerIterator getContainerIterator() {
                    return new ContainerIterator() {
                        public float getProgress() {
                            // Progress is always reported as complete, because every container
                            // exists before the channel is returned.
                            return 1.0f;
                        }
                        public ReadableContainer next() {
                            return itc.next();
                        }
                        public boolean hasNext() {
                            return itc.hasNext();
                        }
                    };
                }
                public String getName() {
                    return "StemdpOutputContainerChannel";
                }
            };
        }
        return null;
    }

    /**
     * Writes the merged time range as TimeIndexGenerationRule.json, inside a container of the same
     * name.
     */
    private void writeTemporalRuleContainer(){
        MetaData meta = new MetaData(new Tuple2<String,String>("mime-type", MimeType.APPLICATION_VND_SPSS_DATA_BIN.getMimeType()));
        WritableContainer writableContainer = context.getContainerService().buildContainer("TimeIndexGenerationRule",meta);

        // The container must be open before an entry can be created in it.
        writableContainer.open();

        OutputStream os = writableContainer.createEntry(new ContainerEntry("TimeIndexGenerationRule.json", meta));
        try {
            // Closing this UTF-8 writer also closes the entry stream, because OutputStreamWriter
            // closes the stream it wraps.
            Writer writer = new OutputStreamWriter(os, "UTF-8");
            JsonWriter jsonWriter = new JsonWriter(writer, false);
            JsonExporter exporter = new JsonExporter(parameters, rangeTimeResult, false);
            exporter.export(jsonWriter);

            //finish this json
            writer.flush();
            // The writer is flushed and closed before the container, so the entry is complete when
            // the container closes.
            writer.close();
            writableContainer.close();
        } catch(Exception e) {
            // On failure the stream and container are closed and the error is rethrown as
            // JSON_EXPORT_ERROR, so nothing is added to outputContainers.
            IOUtils.close(os, writableContainer);
            throw new ACException(e, Messages.JSON_EXPORT_ERROR);
        }
        // Reached only on success; the readable view joins the list that the output channel
        // iterates.
        outputContainers.add(writableContainer.asReadableContainer());
    }

    /**
     * Writes the merged geo key map together with layoutDataModel as GeoMapTable.json. geoMapTable
     * holds only what the centroid, KDE or count jobs merged, and layoutDataModel is null unless a
     * centroid or count job set it.
     */
    private void writeGeoMapContainer(){
        MetaData meta = new MetaData(new Tuple2<String,String>("mime-type", MimeType.APPLICATION_VND_SPSS_DATA_BIN.getMimeType()));
        WritableContainer writableContainer = context.getContainerService().buildContainer("GeoMapTable",meta);
        writableContainer.open();

        OutputStream os = writableContainer.createEntry(new ContainerEntry("GeoMapTable.json", meta));
        try {
            Writer writer = new OutputStreamWriter(os,"UTF-8");
            JsonWriter jsonWriter = new JsonWriter(writer, false);
            // The exporter receives the shared parameters, so it sees any actStartTime and
            // actEndTime published earlier.
            GeoTableJsonExporter exporter = new GeoTableJsonExporter(parameters, geoMapTable.getGeoKeyMap(), layoutDataModel, false);
            exporter.export(jsonWriter);

            //finish this json
            writer.flush();
            writer.close();
            writableContainer.close();
        } catch(Exception e) {
            IOUtils.close(os, writableContainer);
            // Same failure handling as the time-rule writer: close the stream and container, then
            // rethrow as JSON_EXPORT_ERROR.
            throw new ACException(e, Messages.JSON_EXPORT_ERROR);
        }
        outputContainers.add(writableContainer.asReadableContainer());
    }
}

package com.qualara.ac.stemdp.stemdp.base;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acmapreduce.Finalizer;
import com.qualara.ac.acmapreduce.MapReduceFactory;
import com.qualara.ac.acmapreduce.Mapper;
import com.qualara.ac.acmapreduce.Reducer;
import com.qualara.ac.stemdp.stemdp.mapreduce.StemdpMapper;
import com.qualara.ac.stemdp.stemdp.range.RangePlan;
import com.qualara.ac.stemdp.stemdp.range.RangeResult;
import com.qualara.ac.stemdp.stemdp.rangetimefield.RangeTimeFieldPlan;
import com.qualara.ac.stemdp.stemdp.rangetimefield.RangeTimeFieldResult;
import com.qualara.ac.stemdp.stemdp.regular.ParseRegularPlan;
import com.qualara.ac.stemdp.stemdp.settings.StemdpParamParser;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;

/**
 * @ClassName: StemdpMapReduceFactory
 * @Description: MapReduce Factory class
 */
public class StemdpMapReduceFactory implements MapReduceFactory {
  @Override
  public String copyright() {
      return "Copyright Sample Vendor 2011";
  }
  /**
   * This must be set through setDataModel before createMapper or createMRResult; until then they
   * pass null.
   */
  private DataModel dataModel;
  
  /**
   * Null method
   */
  @Override
  public Finalizer createFinalizer(String jobName) {
    // This factory supplies neither a finalizer nor a reducer; both calls return null.
    return null;
  }

  /**
   * Create StemdpMapper given the job name
   * @param jobName The input job name
   * @return StemdpMapper instance
   */
  @Override
  public Mapper createMapper(String jobName) {
    // The job name must parse with MapReduceJob.fromString, as in every method here.
    MapReduceJob mrJob = MapReduceJob.fromString(jobName);
    return new StemdpMapper(dataModel, mrJob);
  }

  /**
   * Null method
   */
  @Override
  public Reducer createReducer(String jobName) {
    return null;
  }

  /**
   * Create the execution plan
   * @param jobName The input job name
   * @param pars The input job parameter
   * @param mapSharedData The input shared data read by mappers
   * @param redSharedData The output shared data
   * @return The execution plan
   */
  @Override
  public ExecutionPlan createExecutionPlan(String jobName,
      Parameters pars,
      ACSerializable mapSharedData,
      ACSerializable redSharedData ) {
    // A new parameter parser is built from pars on each call.
    return this.createExecutionPlan(jobName, pars, new StemdpParamParser(pars), mapSharedData, redSharedData);
  }

  /**
   * Create the execution plan
   * @param jobName The input job name
   * @param pars The input parameter
   * @param parser The input parameter parser
   * @param mapSharedData The input shared data read by mappers
   * @param redSharedData The output shared data
   * @return The execution plan
   */
  public ExecutionPlan createExecutionPlan( String jobName, Parameters pars, StemdpParamParser parser, ACSerializable mapSharedData, ACSerializable redSharedData ) {
    // Only three jobs get a plan; any other job returns null. Only PARSE_REGULAR receives
    // mapSharedData, and redSharedData is not passed on.
    ExecutionPlan result = null;
    MapReduceJob mrJob = MapReduceJob.fromString(jobName);
    switch( mrJob ) {
      case COMPUTE_RANGE:
        result = new RangePlan( parser, pars );
        break;
      case COMPUTE_TIME_FIELD_RANGE:
        result = new RangeTimeFieldPlan(parser, pars);
        break;
      case PARSE_REGULAR:
        result = new ParseRegularPlan(parser, pars, mapSharedData);
        break;
      default:
        break;
    }

    return result;
  }

  /**
   * Create a new intermediate result
   * @param jobName The input job name
   * @return The intermediate result
   */
  @Override
  public RawRecordUpdatableResult createMRResult(String jobName) {
    // Only the two range jobs have an intermediate result; PARSE_REGULAR and the rest return null.
    RawRecordUpdatableResult result = null;
    MapReduceJob mrJob = MapReduceJob.fromString(jobName);
    switch( mrJob ) {
      case COMPUTE_RANGE:
        result = new RangeResult( dataModel );
        break;
      case COMPUTE_TIME_FIELD_RANGE:
        result = new RangeTimeFieldResult( dataModel );
        break;
      default:
        break;
    }
    return result;
  }

  /**
   * Get the datamodel
   * @return The datamodel
   */
  public DataModel getDataModel() {
    return dataModel;
  }

  /**
   * Set datamodel
   * @param dataModel
   */
  public void setDataModel(DataModel dataModel) {
    this.dataModel = dataModel;
  }
}

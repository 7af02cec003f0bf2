/*
 * Reduces mapper output for one map-reduce job. initReducer deserializes the shared data and picks
 * the result type from the job. mergeMapperResults decodes each incoming record with the shared
 * variable list and folds it into that result. getReduceResults hands the result back under a
 * single key. initReducer must run before the other two, since both use the fields it sets.
 */
package com.qualara.ac.cme.mapreduce;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmapreduce.Reducer;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.record.EncodedRecordIterator;
import com.qualara.ac.cme.base.MapReduceJob;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordIterator;

import java.io.DataInput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The reducer of map reduce, which contains the specific reduce result and reduce method
 */
public class CMEReducer implements Reducer {
  /**
   * LOGGER
   */
  private static final Logger log = Logger.getLogger(CMEReducer.class);
  private Parameters params;
  private CMEReducerSharedData redSharedData;
  private MapReduceResult redResult;
  /**
   * Record count
   */
  private int nResults;
  /**
   * For models or runs, which cluster it is
   */
  private int clusterIndex = -1;
  /**
   * For models or runs, which job it is
   */
  private MapReduceJob mrJob = null;

  /**
   * The job given here decides which result type initReducer builds.
   */
  public CMEReducer(MapReduceJob mrJob) {
    this.mrJob = mrJob;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.qualara.ac.acmapreduce.Reducer#getReduceResults()
   */
  @Override
  public Map<String, ACSerializable> getReduceResults() {
    log.info("getReduceResults");
    if (log.isDebugEnabled()) {
      log.debug("enter getReduceResults");
    }
    Map<String, ACSerializable> res = new HashMap<String, ACSerializable>();
    // The whole reduction is one object, stored under the key "0"; it is null until initReducer
    // has set it.
    res.put(String.valueOf(0), redResult);
    if (log.isDebugEnabled()) {
      log.debug("exit getReduceResults");
    }
    return res;

  }

  @Override
  public void initReducer(Parameters parameters, VarList varList, DataInput sharedData) {

    if (log.isDebugEnabled()) {
      log.debug("enter initReducer");
    }
    try {
      redSharedData = new CMEReducerSharedData();
      // readObject fills the fresh instance and returns it, so the cast result is that same
      // object.
      redSharedData = (CMEReducerSharedData) redSharedData.readObject(sharedData);
    } catch (IOException e) {
      log.error("Cannot read reducer shared data", e);
      throw new IllegalStateException("Cannot read reducer shared data", e);
    }
    // Only these two job types get a result object here. Each result builds itself from the
    // parameters and the shared data.
    if (mrJob == MapReduceJob.INTEREVALDSCOMPUTING) {
      redResult = new InterEvalDSReducerResult(parameters, redSharedData);
    } else if (mrJob == MapReduceJob.EXTEREVALDSIICOMPUTING) {
      redResult = new ExterEvalDSIIReducerResult(parameters, redSharedData);
    }
    log.info("initReducer");
    if (log.isDebugEnabled()) {
      log.debug("exit initReducer");
    }
  }

  @Override
  public void mergeMapperResults(RecordIterator iterator) {
    log.info("mergeMapperResults");
    if (log.isDebugEnabled()) {
      log.debug("enter mergeMapperResults");
    }
    // Records arrive encoded. The shared variable list decodes each one into a double array before
    // it is handed to the result.
    EncodedRecordIterator encodedRecordIterator =
      new EncodedRecordIterator(iterator, redSharedData.getVarList());
    while (encodedRecordIterator.hasNext()) {
      double[] record = encodedRecordIterator.next();
      if (log.isDebugEnabled()) {
        log.debug("Record " + nResults + " : " + record.toString());
      }
      redResult.update(record);
      // nResults is never reset, so across repeated calls it counts every record merged by this
      // reducer. The log line below reports that running total.
      nResults++;
    }

    log.info("Number of mappers = " + nResults);
    if (log.isDebugEnabled()) {
      log.debug("exit mergeMapperResults");
    }
  }

}

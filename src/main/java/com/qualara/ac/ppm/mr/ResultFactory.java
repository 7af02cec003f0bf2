/*
 * Maps each MapReduceJob stage to the objects and layout it needs: a map result, a reduce result,
 * a finalizer result, a data model listing its columns and storage types, and primary and
 * secondary sort keys. Each public method switches on the job and returns a fresh object per call,
 * so results are never shared between calls. The data-model and sorting methods use shared
 * field-name constants, so a column named in a sort key matches a column in that stage's data
 * model. Job-specific columns come from PPMSettings indexes resolved through the VarList.
 */
package com.qualara.ac.ppm.mr;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.ppm.mr.detectmissing.DetectingMissingFinalizerResult;
import com.qualara.ac.ppm.mr.detectmissing.DetectingMissingMapperResult;
import com.qualara.ac.ppm.mr.detectmissing.DetectingMissingReduceResult;
import com.qualara.ac.ppm.mr.estimatecovariance.EstimateCovFinalizerResult;
import com.qualara.ac.ppm.mr.estimatecovariance.EstimateCovMapResult;
import com.qualara.ac.ppm.mr.estimatecovariance.EstimateCovReduceResult;
import com.qualara.ac.ppm.mr.fitarmodel.AutoRegresiveFinalizerResult;
import com.qualara.ac.ppm.mr.fitarmodel.AutoRegresiveMapResult;
import com.qualara.ac.ppm.mr.fitarmodel.AutoRegresiveReduceResult;
import com.qualara.ac.ppm.mr.innerscore.InnerScoreFinalizerResult;
import com.qualara.ac.ppm.mr.innerscore.InnerScoreMapResult;
import com.qualara.ac.ppm.mr.innerscore.InnerScoreReduceResult;
import com.qualara.ac.ppm.mr.refitarmodel.RefitArModelFinalizerResult;
import com.qualara.ac.ppm.mr.refitarmodel.RefitArModelMapResult;
import com.qualara.ac.ppm.mr.refitarmodel.RefitArModelReduceResult;
import com.qualara.ac.ppm.mr.refitregression.RefitRegressionModelFinalizer;
import com.qualara.ac.ppm.mr.refitregression.RefitRegressionModelMapResult;
import com.qualara.ac.ppm.mr.refitregression.RefitRegressionModelReduceResult;
import com.qualara.ac.ppm.mr.results.PPMFinalizerResult;
import com.qualara.ac.ppm.mr.results.PPMMapResult;
import com.qualara.ac.ppm.mr.results.PPMReduceResult;
import com.qualara.ac.ppm.mr.traininginst.TrainingInstFinalizer;
import com.qualara.ac.ppm.mr.traininginst.TrainingInstMapResult;
import com.qualara.ac.ppm.mr.traininginst.TrainingInstReduceResult;
import com.qualara.ac.ppm.settings.PPMSettings;
import com.qualara.analyticframework.directorapi.plans.mixins.SortSpec;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Storage;
import com.qualara.utilities.functional.Tuple2;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Creates the job results (map result, reduce result, finalizer result)
 * as well as the data models and sorting fields of each MapReduce job.
 * 
 */
public class ResultFactory {
    
    /**
     * Column name of the integer location index; it is an INT column in four data models, the
     * primary sort key for FIT_AR_MODEL and POST_ESTIMATION, and a secondary sort key for four
     * other jobs.
     */
    public final static String FIELDNAME_PPM_LOCATION_INDEX = "PPM_LOCATION_INDEX";
    
    /**
     * Column name of the time value, stored as REAL; it is a secondary sort key for every job
     * handled here except MISSING_DETECTING.
     */
    public final static String FIELDNAME_PPM_TIME           = "PPM_TIME";
    
    public final static String FIELDNAME_PPM_Z              = "Z";
    
    /**
     * Column name of the integer time-block key, the primary sort key for ESTIMATE_COVARIANCE,
     * REFIT_AR_MODEL, REFIT_REGRESSION and TRAINING_INST.
     */
    public final static String FIELDNAME_PPM_TIMEBLOCK_KEY  = "TIME_BLOCK_KEY";
    
    public final static String FIELDNAME_TaskId             = "taskId";
    
    /**
     * Column name appended last to the MISSING_DETECTING data model, with Storage.UNKNOWN rather
     * than a numeric type.
     */
    public final static String FIELDNAME_ACSerial           = "ACSerializable";
    
    public final static int AR_list1_size = 1;
    
    public final static int AR_list2_size = 1;
    
    
    
    public final static int FIRMODELCHEKC_list1_size = 1;
    
    public final static int FIRMODELCHEKC_list2_size = 2;    
	
    
    /**
     * create different MAPResult based on difference of the MapReduce job
     * 
     * @param mrJob - MapReduce job
     * 
     * @return the map result, or null if the job has none
     */
    public static PPMMapResult generateMapResult(final MapReduceJob mrJob) {
    	// Stays null for any job value not matched below, so callers must handle a null map
    	// result.
    	PPMMapResult result = null;
    	
    	// Switching on a null enum throws NullPointerException, so mrJob must not be null.
    	switch(mrJob) {
    		case MISSING_DETECTING:
    			result = new DetectingMissingMapperResult();
    			break;
    		case FIT_AR_MODEL:
            	result = new AutoRegresiveMapResult();
            	break;
    		case ESTIMATE_COVARIANCE:
            	result = new EstimateCovMapResult();
            	break;
    		case REFIT_AR_MODEL:
            	result = new RefitArModelMapResult();
            	break;
    		case REFIT_REGRESSION:
            	result = new RefitRegressionModelMapResult();
            	break;
    		case TRAINING_INST:
    		    result = new TrainingInstMapResult();
    		    break;
    		case POST_ESTIMATION:
    		    result = new InnerScoreMapResult();
    		    break;
			// Any job without a case here gets null rather than an exception.
			default : 
				break;
    	}
    
       return result;   	
    }
    
    /**
     * create different ReduceResult based on difference of the MapReduce job
     * 
     * @param mrJob - MapReduce job
     * 
     * @return the reduce result, or null if the job has none
     */
    public static PPMReduceResult generateReduceResult(final MapReduceJob mrJob) {
    	// Same job-to-class mapping as generateMapResult; a job with no case yields null.
    	PPMReduceResult result = null;
    	
    	// Switching on a null job throws NullPointerException before any case is tried.
    	switch(mrJob) {
    		case MISSING_DETECTING:
    			result = new DetectingMissingReduceResult();
    			break;
    		case FIT_AR_MODEL:
            	result = new AutoRegresiveReduceResult();
            	break;
    		case ESTIMATE_COVARIANCE:
            	result = new EstimateCovReduceResult();
            	break;
    		case REFIT_AR_MODEL:
            	result = new RefitArModelReduceResult();
            	break;
    		case REFIT_REGRESSION:
            	result = new RefitRegressionModelReduceResult();
            	break;
    		case TRAINING_INST: 
                result = new TrainingInstReduceResult();
                break;
    		case POST_ESTIMATION:
    		    result = new InnerScoreReduceResult();
    		    break;
			default : 
				break;
    	}
    
       return result;   	
    }
    
    
    /**
     *  create different FinalizerResult based on difference of the MapReduce job
     * 
     * @param mrJob - MapReduce job
     * 
     * @return the finalizer result, or null if the job has none
     */
    public static PPMFinalizerResult generateFinalizerResult(final MapReduceJob mrJob) {
    	// Same job mapping as the other two factories, so a job has either all three result
    	// objects or, for unmatched values, nulls.
    	PPMFinalizerResult result = null;
    	
    	// Switching on a null job throws NullPointerException here too.
    	switch(mrJob) {
    		case MISSING_DETECTING:
    			result = new DetectingMissingFinalizerResult();
    			break;
    		case FIT_AR_MODEL:
            	result = new AutoRegresiveFinalizerResult();
            	break;
    		case ESTIMATE_COVARIANCE:
            	result = new EstimateCovFinalizerResult();
            	break;
    		case REFIT_AR_MODEL:
            	result = new RefitArModelFinalizerResult();
            	break;
    		case REFIT_REGRESSION:
            	result = new RefitRegressionModelFinalizer();
            	break;
    		case TRAINING_INST: 
    		    result = new TrainingInstFinalizer();
    		    break;
    		case POST_ESTIMATION:
    		    result = new InnerScoreFinalizerResult();
    		    break;
			default : 
				break;
    	}
    
       return result;   	
    }
    
    
    /**
     * Builds a data model with one field per name and storage type
     * 
     * @param fieldList - field names and storage types
     * 
     * @return the data model, or null if the list is empty
     */
    private static DataModel createDataModel(final List<Tuple2<String, Storage>> fieldList) {
    	DataModel result = null;
    	
    	// An empty list returns null instead of a model with no fields; this is what the public
    	// overload returns for a job it has no case for.
    	if (fieldList.size()>0) {
        	// Double-brace initialization: an anonymous DataModel subclass whose instance
        	// initializer assigns its fields member, built in turn by an anonymous Fields
        	// subclass.
        	result = new DataModel() {
        		{
                    fields = new Fields() {
                        {
                            // Fields are added in list order, so the model's column order is
                            // exactly the order the caller built the list in.
                            for (int i=0; i<fieldList.size(); i++) {
                            	// Copied into final locals so the anonymous Field initializer
                            	// below can capture this iteration's values.
                            	final String varName = fieldList.get(i)._1();
                            	final Storage storageType = fieldList.get(i)._2();
                            	
                            	Field field = new Field() {
                            		{
                            			this.name = varName;
                            			this.storage = storageType;
                            		}
                            	};
                            	
                            	addField(field);   	
                            }
                        }
                    };
           	    }
        	};
    	}
       
    	return result;
    	
    }
    
    
    /**
     * Builds the per-job column list, then delegates to the private createDataModel. There is no
     * default case, so a job not listed leaves the list empty and the result is null. For example,
     * REFIT_REGRESSION with two input fields yields six columns: TIME_BLOCK_KEY (INT), PPM_TIME
     * (REAL), PPM_LOCATION_INDEX (INT), the two input variables (REAL) and the target variable
     * (REAL).
     */
    public static DataModel createDataModel(final MapReduceJob mrJob, final VarList varList, final PPMSettings settings) {
        List<Tuple2<String, Storage>> fieldList = new ArrayList<Tuple2<String, Storage>>();
        
        switch(mrJob) {
            case MISSING_DETECTING: {
                // The settings hold integer indexes into varList; each one is resolved to a
                // variable whose name becomes a REAL column, in settings order.
                for (int i=0; i<settings.getLocationFieldList().size(); i++) {
                    Variable var = varList.getVar(settings.getLocationFieldList().get(i).intValue());
                    Tuple2<String, Storage> currentField = new Tuple2<String, Storage>(var.getName(), Storage.REAL);
                    fieldList.add(currentField);
                }
                
                // Added after the location columns, so with two location fields this model has
                // three columns with ACSerializable last.
                Tuple2<String, Storage> acserailField = new Tuple2<String, Storage>(FIELDNAME_ACSerial, Storage.UNKNOWN);
                fieldList.add(acserailField);
                break;
            }
                
            // Three columns in the order location index, time, Z.
            case FIT_AR_MODEL: {
                Tuple2<String, Storage> locationIndex = new Tuple2<String, Storage>(FIELDNAME_PPM_LOCATION_INDEX, Storage.INT);
                fieldList.add(locationIndex);
                
                Tuple2<String, Storage> time = new Tuple2<String, Storage>(FIELDNAME_PPM_TIME, Storage.REAL);
                fieldList.add(time);
                
                Tuple2<String, Storage> z = new Tuple2<String, Storage>(FIELDNAME_PPM_Z, Storage.REAL);
                fieldList.add(z);  
                
                break;
            }
                
            // Five columns: time block, time, location index, Z, and a literal "Y" column that has
            // no shared constant.
            case ESTIMATE_COVARIANCE: {
                Tuple2<String, Storage> timeBlock = new Tuple2<String, Storage>(FIELDNAME_PPM_TIMEBLOCK_KEY, Storage.INT);
                fieldList.add(timeBlock);
                
                Tuple2<String, Storage> time = new Tuple2<String, Storage>(FIELDNAME_PPM_TIME, Storage.REAL);
                fieldList.add(time);
                
                Tuple2<String, Storage> locationIndex = new Tuple2<String, Storage>(FIELDNAME_PPM_LOCATION_INDEX, Storage.INT);
                fieldList.add(locationIndex);
                
                Tuple2<String, Storage> z = new Tuple2<String, Storage>(FIELDNAME_PPM_Z, Storage.REAL);
                fieldList.add(z); 
                
                Tuple2<String, Storage> y = new Tuple2<String, Storage>("Y", Storage.REAL);
                fieldList.add(y);   
                break;
            }
                
            // Same first four columns as ESTIMATE_COVARIANCE, without the Y column.
            case REFIT_AR_MODEL: {
                Tuple2<String, Storage> timeBlock = new Tuple2<String, Storage>(FIELDNAME_PPM_TIMEBLOCK_KEY, Storage.INT);
                fieldList.add(timeBlock);
                
                Tuple2<String, Storage> time = new Tuple2<String, Storage>(FIELDNAME_PPM_TIME, Storage.REAL);
                fieldList.add(time);
                
                Tuple2<String, Storage> locationIndex = new Tuple2<String, Storage>(FIELDNAME_PPM_LOCATION_INDEX, Storage.INT);
                fieldList.add(locationIndex);
                
                Tuple2<String, Storage> z = new Tuple2<String, Storage>(FIELDNAME_PPM_Z, Storage.REAL);
                fieldList.add(z); 
                
                break;
            }
                
            case REFIT_REGRESSION:{
                Tuple2<String, Storage> timeBlock = new Tuple2<String, Storage>(FIELDNAME_PPM_TIMEBLOCK_KEY, Storage.INT);
                fieldList.add(timeBlock);
                
                Tuple2<String, Storage> time = new Tuple2<String, Storage>(FIELDNAME_PPM_TIME, Storage.REAL);
                fieldList.add(time);
                
                Tuple2<String, Storage> locationIndex = new Tuple2<String, Storage>(FIELDNAME_PPM_LOCATION_INDEX, Storage.INT);
                fieldList.add(locationIndex);
                
                // One REAL column per configured input variable, resolved by index in settings
                // order, after the three key columns.
                for (int i=0; i<settings.getInputFieldList().size(); i++) {
                    Variable var = varList.getVar(settings.getInputFieldList().get(i).intValue());
                    Tuple2<String, Storage> currentField = new Tuple2<String, Storage>(var.getName(), Storage.REAL);
                    fieldList.add(currentField);
                }
                
                // The target variable's column always comes after all input columns.
                Variable targetField = varList.getVar(settings.getTargetField());
                Tuple2<String, Storage> target = new Tuple2<String, Storage>(targetField.getName(), Storage.REAL);
                fieldList.add(target);    
                
                break;
            }
                
            // Same column layout as REFIT_REGRESSION: three key columns, the input variables, then
            // the target.
            case TRAINING_INST:{
                Tuple2<String, Storage> timeBlock = new Tuple2<String, Storage>(FIELDNAME_PPM_TIMEBLOCK_KEY, Storage.INT);
                fieldList.add(timeBlock);
                
                Tuple2<String, Storage> time = new Tuple2<String, Storage>(FIELDNAME_PPM_TIME, Storage.REAL);
                fieldList.add(time);
                
                Tuple2<String, Storage> locationIndex = new Tuple2<String, Storage>(FIELDNAME_PPM_LOCATION_INDEX, Storage.INT);
                fieldList.add(locationIndex);
                
                for (int i=0; i<settings.getInputFieldList().size(); i++) {
                    Variable varTraining = varList.getVar(settings.getInputFieldList().get(i).intValue());
                    Tuple2<String, Storage> currentField = new Tuple2<String, Storage>(varTraining.getName(), Storage.REAL);
                    fieldList.add(currentField);
                }
                
                Variable targetField = varList.getVar(settings.getTargetField());
                Tuple2<String, Storage> target = new Tuple2<String, Storage>(targetField.getName(), Storage.REAL);
                fieldList.add(target);    
                
                break;
            }
                
            // Four columns; PredictY and InitYsq are literal names with no shared constants.
            case POST_ESTIMATION: {
                Tuple2<String, Storage> locationIndex = new Tuple2<String, Storage>(FIELDNAME_PPM_LOCATION_INDEX, Storage.INT);
                fieldList.add(locationIndex);
                
                Tuple2<String, Storage> time = new Tuple2<String, Storage>(FIELDNAME_PPM_TIME, Storage.REAL);
                fieldList.add(time);
                
                Tuple2<String, Storage> predictY = new Tuple2<String, Storage>("PredictY", Storage.REAL);
                fieldList.add(predictY);
                
                Tuple2<String, Storage> initYsq = new Tuple2<String, Storage>("InitYsq", Storage.REAL);
                fieldList.add(initYsq);
                
                break;
            }    
                
        }
        
        DataModel result = createDataModel(fieldList);
        
        return result;
    }
    
    /**
     * Returns the primary sort keys for a job, all ascending. The LinkedHashSet keeps insertion
     * order, so the order of adds sets sort priority. varList and settings are read only for
     * MISSING_DETECTING. A job with no case yields an empty set, not null.
     */
    public static Set<Tuple2<String, SortSpec.Direction>> getSortingFields(final MapReduceJob mrJob, final VarList varList, final PPMSettings settings) {
        Set<Tuple2<String, SortSpec.Direction>> result = new LinkedHashSet<Tuple2<String, SortSpec.Direction>>();
        
        switch(mrJob) {
            case MISSING_DETECTING:
                // Sorts by each location variable's name in the order listed in the settings;
                // these names match the location columns in the MISSING_DETECTING data model.
                for (int i=0; i<settings.getLocationFieldList().size(); i++) {
                    Integer index = settings.getLocationFieldList().get(i);
                    result.add(new Tuple2<String, SortSpec.Direction>(varList.getVar(index.intValue()).getName(), SortSpec.Direction.ASC));
                }
                
                break;
            case FIT_AR_MODEL:
                // FIT_AR_MODEL groups rows by location; its secondary key then orders each
                // location's rows by time.
                result.add(new Tuple2<String, SortSpec.Direction>(FIELDNAME_PPM_LOCATION_INDEX, SortSpec.Direction.ASC));
                break;
                
            case ESTIMATE_COVARIANCE:
                // The four time-block jobs all use the block key as their only primary key.
                result.add(new Tuple2<String, SortSpec.Direction>(FIELDNAME_PPM_TIMEBLOCK_KEY, SortSpec.Direction.ASC));
                break;
                
            case REFIT_AR_MODEL:
                result.add(new Tuple2<String, SortSpec.Direction>(FIELDNAME_PPM_TIMEBLOCK_KEY, SortSpec.Direction.ASC));
                break;
                
            case REFIT_REGRESSION:
                result.add(new Tuple2<String, SortSpec.Direction>(FIELDNAME_PPM_TIMEBLOCK_KEY, SortSpec.Direction.ASC));
                break;
                
            case TRAINING_INST:
                result.add(new Tuple2<String, SortSpec.Direction>(FIELDNAME_PPM_TIMEBLOCK_KEY, SortSpec.Direction.ASC));
                break;
                
            case POST_ESTIMATION:
                // POST_ESTIMATION groups by location, like FIT_AR_MODEL, with time as its
                // secondary key.
                result.add(new Tuple2<String, SortSpec.Direction>(FIELDNAME_PPM_LOCATION_INDEX, SortSpec.Direction.ASC));
                break;
                
                
        }
        
        return result;
    }
    
    
    /**
     * Returns secondary sort keys in priority order, all ascending. Together with the primary keys
     * this gives a full ordering; for example ESTIMATE_COVARIANCE sorts by TIME_BLOCK_KEY, then
     * PPM_TIME, then PPM_LOCATION_INDEX. A job with no case, and MISSING_DETECTING, get an empty
     * set.
     */
    public static Set<Tuple2<String, SortSpec.Direction>> getSecondarySortingFields(final MapReduceJob mrJob) {
        Set<Tuple2<String, SortSpec.Direction>> result = new LinkedHashSet<Tuple2<String, SortSpec.Direction>>();
        
        switch(mrJob) {
            // No secondary ordering; rows are ordered only by the location variables.
            case MISSING_DETECTING:
                break;
                
            case FIT_AR_MODEL:
                result.add(new Tuple2<String, SortSpec.Direction>(FIELDNAME_PPM_TIME, SortSpec.Direction.ASC));
                break;
                
            // Within a time block, rows are ordered by time first and by location index second.
            case ESTIMATE_COVARIANCE:
                result.add(new Tuple2<String, SortSpec.Direction>(FIELDNAME_PPM_TIME, SortSpec.Direction.ASC));
                result.add(new Tuple2<String, SortSpec.Direction>(FIELDNAME_PPM_LOCATION_INDEX, SortSpec.Direction.ASC));
                break;
                
            case REFIT_AR_MODEL:
                result.add(new Tuple2<String, SortSpec.Direction>(FIELDNAME_PPM_TIME, SortSpec.Direction.ASC));
                result.add(new Tuple2<String, SortSpec.Direction>(FIELDNAME_PPM_LOCATION_INDEX, SortSpec.Direction.ASC));
                break;
                
            case REFIT_REGRESSION:
                result.add(new Tuple2<String, SortSpec.Direction>(FIELDNAME_PPM_TIME, SortSpec.Direction.ASC));
                result.add(new Tuple2<String, SortSpec.Direction>(FIELDNAME_PPM_LOCATION_INDEX, SortSpec.Direction.ASC));
                break;
                
            case TRAINING_INST:
                result.add(new Tuple2<String, SortSpec.Direction>(FIELDNAME_PPM_TIME, SortSpec.Direction.ASC));
                result.add(new Tuple2<String, SortSpec.Direction>(FIELDNAME_PPM_LOCATION_INDEX, SortSpec.Direction.ASC));
                break;
                
            // Within each location, rows are ordered by time only.
            case POST_ESTIMATION:
                result.add(new Tuple2<String, SortSpec.Direction>(FIELDNAME_PPM_TIME, SortSpec.Direction.ASC));
                break;
                
                
        }
        
        return result;
    }
    
}

/*
 * Maps each MapReduceJob to the objects and record layout of that job. Each of the three generate
 * methods returns fresh result objects through a switch on the job. createDataModel lists the
 * record fields through add, and the two sorting methods turn ordered name lists into ascending
 * key sets through ascending. For any job, the field names used as sort keys must appear among the
 * data model's fields, and the value fields must follow the order in which that job's map result
 * writes them. MODEL_TEST has no case in any switch, so it gets null results, an empty data model
 * and no sort keys.
 */
package com.qualara.ac.stp.mr;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.stp.mr.detectmissing.DetectingMissingFinalizerResult;
import com.qualara.ac.stp.mr.detectmissing.DetectingMissingMapperResult;
import com.qualara.ac.stp.mr.detectmissing.DetectingMissingReduceResult;
import com.qualara.ac.stp.mr.fitautoregressive.AutoRegresiveFinalizerResult;
import com.qualara.ac.stp.mr.fitautoregressive.AutoRegresiveMapResult;
import com.qualara.ac.stp.mr.fitautoregressive.AutoRegresiveReduceResult;
import com.qualara.ac.stp.mr.fitmodelcheckgoodness.FitModelCheckGoodnessFinalizerResult;
import com.qualara.ac.stp.mr.fitmodelcheckgoodness.FitModelCheckGoodnessMapResult;
import com.qualara.ac.stp.mr.fitmodelcheckgoodness.FitModelCheckGoodnessReduceResult;
import com.qualara.ac.stp.mr.fitregression.FitRegressionFinalizerResult;
import com.qualara.ac.stp.mr.fitregression.FitRegressionMapperResult;
import com.qualara.ac.stp.mr.fitregression.FitRegressionReducerResult;
import com.qualara.ac.stp.mr.innerscore.InnerScoreFinalizerResult;
import com.qualara.ac.stp.mr.innerscore.InnerScoreMapResult;
import com.qualara.ac.stp.mr.innerscore.InnerScoreReduceResult;
import com.qualara.ac.stp.mr.refitarmodel.RefitArModelFinalizerResult;
import com.qualara.ac.stp.mr.refitarmodel.RefitArModelMapResult;
import com.qualara.ac.stp.mr.refitarmodel.RefitArModelReduceResult;
import com.qualara.ac.stp.mr.refitregressionmodel.RefitRegressionModelFinalizer;
import com.qualara.ac.stp.mr.refitregressionmodel.RefitRegressionModelMapResult;
import com.qualara.ac.stp.mr.refitregressionmodel.RefitRegressionModelReduceResult;
import com.qualara.ac.stp.mr.results.StpFinalizerResult;
import com.qualara.ac.stp.mr.results.StpMapResult;
import com.qualara.ac.stp.mr.results.StpReduceResult;
import com.qualara.ac.stp.mr.traininginst.TrainingInstFinalizer;
import com.qualara.ac.stp.mr.traininginst.TrainingInstMapResult;
import com.qualara.ac.stp.mr.traininginst.TrainingInstReduceResult;
import com.qualara.ac.stp.parameters.STPSettings;
import com.qualara.analyticframework.directorapi.plans.mixins.SortSpec;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.utilities.functional.Tuple2;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Creates the job results (map result, reduce result, finalizer result) as well as the data
 * models and sorting fields of each MapReduce job of the STP build. The data model of a job lists
 * the fields of the records its map results write: the sorting fields, the secondary sorting
 * fields, the real values, then the serialized object, if any.
 */
public class ResultFactory {

	/**
	 * The same constant names both a data model field and a sort key, so changing a value renames
	 * that field in both places at once.
	 */
	public final static String FIELDNAME_STP_LOCATION_INDEX = "STP_LOCATION_INDEX";
	public final static String FIELDNAME_STP_TIME = "STP_TIME";
	public final static String FIELDNAME_STP_Z = "Z";
	public final static String FIELDNAME_STP_Y = "Y";
	public final static String FIELDNAME_STP_TIMEBLOCK_KEY = "TIME_BLOCK_KEY";
	public final static String FIELDNAME_TaskId = "taskId";
	public final static String FIELDNAME_ACSerial = "ACSerializable";

	/**
	 * @return the map result of the job, or null if the job has none
	 */
	public static StpMapResult generateMapResult(final MapReduceJob mrJob) {
		// A switch on a null job throws a NullPointerException, and MapReduceJob.fromString
		// returns null for any unknown name.
		switch (mrJob) {
		case MISSING_VALUE_DETECTING:
			return new DetectingMissingMapperResult();
		case FIT_REGRESSION_MODEL:
			return new FitRegressionMapperResult();
		case FIT_AR_MODEL:
			return new AutoRegresiveMapResult();
		case FIT_MODEL_CHECK_GOODNESS:
			return new FitModelCheckGoodnessMapResult();
		case REFIT_AR_MODEL:
			return new RefitArModelMapResult();
		case REFIT_REGRESSION_MODEL:
			return new RefitRegressionModelMapResult();
		case TRAINING_INST:
			return new TrainingInstMapResult();
		case POST_ESTIMATION:
			return new InnerScoreMapResult();
		// Of the current jobs, only MODEL_TEST reaches this default.
		default:
			return null;
		}
	}

	/**
	 * @return the reduce result of the job, or null if the job has none
	 */
	public static StpReduceResult generateReduceResult(final MapReduceJob mrJob) {
		switch (mrJob) {
		case MISSING_VALUE_DETECTING:
			return new DetectingMissingReduceResult();
		case FIT_REGRESSION_MODEL:
			return new FitRegressionReducerResult();
		case FIT_AR_MODEL:
			return new AutoRegresiveReduceResult();
		case FIT_MODEL_CHECK_GOODNESS:
			return new FitModelCheckGoodnessReduceResult();
		case REFIT_AR_MODEL:
			return new RefitArModelReduceResult();
		case REFIT_REGRESSION_MODEL:
			return new RefitRegressionModelReduceResult();
		case TRAINING_INST:
			return new TrainingInstReduceResult();
		case POST_ESTIMATION:
			return new InnerScoreReduceResult();
		default:
			return null;
		}
	}

	/**
	 * @return the finalizer result of the job, or null if the job has none
	 */
	public static StpFinalizerResult generateFinalizerResult(final MapReduceJob mrJob) {
		switch (mrJob) {
		case MISSING_VALUE_DETECTING:
			return new DetectingMissingFinalizerResult();
		case FIT_REGRESSION_MODEL:
			return new FitRegressionFinalizerResult();
		case FIT_AR_MODEL:
			return new AutoRegresiveFinalizerResult();
		case FIT_MODEL_CHECK_GOODNESS:
			return new FitModelCheckGoodnessFinalizerResult();
		case REFIT_AR_MODEL:
			return new RefitArModelFinalizerResult();
		case REFIT_REGRESSION_MODEL:
			return new RefitRegressionModelFinalizer();
		case TRAINING_INST:
			return new TrainingInstFinalizer();
		case POST_ESTIMATION:
			return new InnerScoreFinalizerResult();
		default:
			return null;
		}
	}

	/**
	 * Builds the data model of the records a job's mappers write. Every name getSortingFields or
	 * getSecondarySortingFields gives for the same job appears in it.
	 */
	public static DataModel createDataModel(final MapReduceJob mrJob, final VarList varList, final STPSettings settings) {
		Fields.Builder fields = new Fields.Builder();
		switch (mrJob) {
		case MISSING_VALUE_DETECTING:
			// One REAL field is added per location variable, in the order of the location field
			// list, so the layout is the location fields followed by the serialized object.
			for (Integer index : settings.getLocationFieldList()) {
				add(fields, varList.getVar(index.intValue()).getName(), Storage.REAL);
			}
			// UNKNOWN storage makes add mark the field as typeless.
			add(fields, FIELDNAME_ACSerial, Storage.UNKNOWN);
			break;
		case FIT_REGRESSION_MODEL:
			// Fit regression records carry only a task ID and the serialized object.
			add(fields, FIELDNAME_TaskId, Storage.INT);
			add(fields, FIELDNAME_ACSerial, Storage.UNKNOWN);
			break;
		case FIT_AR_MODEL:
			// Fit AR records hold the location, time and Z, with no Y field.
			add(fields, FIELDNAME_STP_LOCATION_INDEX, Storage.INT);
			add(fields, FIELDNAME_STP_TIME, Storage.REAL);
			add(fields, FIELDNAME_STP_Z, Storage.REAL);
			break;
		case FIT_MODEL_CHECK_GOODNESS:
		// This case falls through to share REFIT_AR_MODEL's five-field layout: block key, time,
		// location, Z, Y.
		case REFIT_AR_MODEL:
			add(fields, FIELDNAME_STP_TIMEBLOCK_KEY, Storage.INT);
			add(fields, FIELDNAME_STP_TIME, Storage.REAL);
			add(fields, FIELDNAME_STP_LOCATION_INDEX, Storage.INT);
			add(fields, FIELDNAME_STP_Z, Storage.REAL);
			add(fields, FIELDNAME_STP_Y, Storage.REAL);
			break;
		case REFIT_REGRESSION_MODEL:
		// These two jobs share one layout: block key, time and location, then one field per
		// predictor in input-list order, then the target last. For example, two predictors give 3
		// + 2 + 1 = 6 fields.
		case TRAINING_INST:
			add(fields, FIELDNAME_STP_TIMEBLOCK_KEY, Storage.INT);
			add(fields, FIELDNAME_STP_TIME, Storage.REAL);
			add(fields, FIELDNAME_STP_LOCATION_INDEX, Storage.INT);
			for (Integer index : settings.getInputFieldList()) {
				add(fields, varList.getVar(index.intValue()).getName(), Storage.REAL);
			}
			add(fields, varList.getVar(settings.getTargetField()).getName(), Storage.REAL);
			break;
		case POST_ESTIMATION:
			// Post-estimation records carry the location, the time and two real values.
			add(fields, FIELDNAME_STP_LOCATION_INDEX, Storage.INT);
			add(fields, FIELDNAME_STP_TIME, Storage.REAL);
			add(fields, "PredictY", Storage.REAL);
			add(fields, "InitYsq", Storage.REAL);
			break;
		// Any other job gets a data model with no fields.
		default:
			break;
		}
		return new DataModel.Builder().setFields(fields.build()).build();
	}

	private static void add(Fields.Builder fields, String name, Storage storage) {
		// UNKNOWN storage maps to a typeless measure and every other storage to continuous, and
		// every field is given the INPUT role. For example, ACSerializable is typeless and Z is
		// continuous.
		fields.addField(new Field(name, storage == Storage.UNKNOWN ? Measure.TYPELESS : Measure.CONTINUOUS, storage, Role.INPUT));
	}

	/**
	 * @return the primary sort keys of a job, all ascending; the reducers group records by them
	 */
	public static Set<Tuple2<String, SortSpec.Direction>> getSortingFields(final MapReduceJob mrJob, final VarList varList,
			final STPSettings settings) {
		List<String> names = new ArrayList<String>();
		switch (mrJob) {
		// Records are grouped by the combination of all location field values.
		case MISSING_VALUE_DETECTING:
			for (Integer index : settings.getLocationFieldList()) {
				names.add(varList.getVar(index.intValue()).getName());
			}
			break;
		// Each reduce group holds the records of one task ID.
		case FIT_REGRESSION_MODEL:
			names.add(FIELDNAME_TaskId);
			break;
		// Grouping by location index gives each reducer the whole series of one location.
		case FIT_AR_MODEL:
		case POST_ESTIMATION:
			names.add(FIELDNAME_STP_LOCATION_INDEX);
			break;
		// These four jobs group by time block, matching the block key that their layouts put
		// first.
		case FIT_MODEL_CHECK_GOODNESS:
		case REFIT_AR_MODEL:
		case REFIT_REGRESSION_MODEL:
		case TRAINING_INST:
			names.add(FIELDNAME_STP_TIMEBLOCK_KEY);
			break;
		// MODEL_TEST, like any unlisted job, gets an empty key set.
		default:
			break;
		}
		return ascending(names);
	}

	/**
	 * @return the sort keys applied after the primary ones: the records of a group come in time
	 *         order, then location order
	 */
	public static Set<Tuple2<String, SortSpec.Direction>> getSecondarySortingFields(final MapReduceJob mrJob) {
		List<String> names = new ArrayList<String>();
		switch (mrJob) {
		// Within one location's group, the records arrive in time order.
		case FIT_AR_MODEL:
		case POST_ESTIMATION:
			names.add(FIELDNAME_STP_TIME);
			break;
		// Within one block, records sort by time and then by location. For example, (t=2, loc=1),
		// (t=1, loc=3) and (t=1, loc=0) arrive as (1, 0), (1, 3), (2, 1).
		case FIT_MODEL_CHECK_GOODNESS:
		case REFIT_AR_MODEL:
		case REFIT_REGRESSION_MODEL:
		case TRAINING_INST:
			names.add(FIELDNAME_STP_TIME);
			names.add(FIELDNAME_STP_LOCATION_INDEX);
			break;
		// MISSING_VALUE_DETECTING, FIT_REGRESSION_MODEL and MODEL_TEST have no secondary keys.
		default:
			break;
		}
		return ascending(names);
	}

	private static Set<Tuple2<String, SortSpec.Direction>> ascending(List<String> names) {
		// A LinkedHashSet keeps the list order, so key precedence follows the order in which the
		// cases add names.
		Set<Tuple2<String, SortSpec.Direction>> result = new LinkedHashSet<Tuple2<String, SortSpec.Direction>>();
		for (String name : names) {
			// Every key is ascending, since no caller chooses a direction.
			result.add(new Tuple2<String, SortSpec.Direction>(name, SortSpec.Direction.ASC));
		}
		return result;
	}
}

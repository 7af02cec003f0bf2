package com.qualara.ac.stc.settings;

import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acstem.i18n.ACStemMessages;
import com.qualara.ac.stc.base.MapReduceJob;
import com.qualara.ac.stc.nonstandardtime.STCCyclicTimeConverter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.datamodel.DataModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * STC settings.
 * 
 */
public class STCSettings implements Cloneable {

	/**
	 * Return Copy right message
	 */
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	/**
	 * -1 marks no target yet; parseAndValidation sets it to the field's position in the VarList,
	 * or throws.
	 */
	private int targetFieldIndex = -1;
	private List<Integer> locationFieldsIndex = new ArrayList<Integer>();
	private LocationType locationType = LocationType.REGULAR;
	/**
	 * One index per time field in parameter order. More than one field makes time cyclic, and then
	 * cycPeriodList and cycOffsetList hold one entry fewer than this list.
	 */
	private List<Integer> timeFieldIndex = new ArrayList<Integer>();
	// the startTime will be the computed time according to the time field list,
	// cycPeriodList and cycOffsetList
	private double startTime = Double.NaN;
	// the endTime will be the computed time according to the time field list,
	// cycPeriodList and cycOffsetList
	private double endTime = Double.NaN;
	// start time use attribute time fields can be double
	private List<Double> startTimeList;
	// end time use attribute time fields can be double
	private List<Double> endTimeList;
	/**
	 * True only when the matching list was given non-empty and with one value per time field;
	 * otherwise the computed time stays NaN.
	 */
	private boolean hasStartTime = false;
	private boolean hasEndTime = false;
	// if only one time field means standard only one cycle, then isStandardTime
	// = true else false
	private boolean isStandardTime = true;
	/**
	 * Null unless more than one time field was parsed. For example, three time fields need exactly
	 * two periods (each at least 2) and two offsets (each at least 0).
	 */
	private List<Integer> cycPeriodList;
	private List<Integer> cycOffsetList;
	private int locationLabelIndex = -1;
	private int clusterNumber = 3;
	private double theta = 0.5;
	private int neighborsNumber = 4;
	private int basisPolynomials = 3;
	private boolean adjustScale = false;
	private boolean autoAdjustTheta = false;
	private int numberOfThetaValues = 10;
	private long randomSeed = 738291;
	private int maxIterations = 100;
	private double computeTol = 1.0e-13;
	private List<Integer> varInUse = new ArrayList<Integer>();
	private MapReduceJob jobType = MapReduceJob.UNKNOWN;
	/**
	 * No parameter sets this; it keeps 1 and is passed on to the cyclic time converter.
	 */
	private int increase = 1;// time increase default value
	private int safeLocationCount = 200000;
	private boolean debugDetail = false;

	/**
	 * Parse and validate STC subcommand parameters
	 * 
	 * @param supportedParams
	 *            expected parameters
	 * @param varList
	 *            all variables
	 * @param dataModel
	 *            data model info
	 * @throws ACException
	 *             exception when parameters have error.
	 */
	public void parseAndValidation(Parameters supportedParams, VarList varList,
			DataModel dataModel) {

		ParamParser parser = ParamParser.getParser(supportedParams);

		// varInUse collects every field index claimed so far. Roles are checked in a fixed order:
		// target, then location, then time, then label. Each later role rejects a field an earlier
		// one already took.
		varInUse.clear();

		// required field, will not be null
		String targetField = parser.getString("targetField");
		// check
		if (targetField == null || targetField.isEmpty()) {
			throw new ACException(ACStemMessages.SETTING_IS_REQUIRED,
					new Object[] { "targetField" });
		} else {
			// indexOf gives -1 for a name not in the list.
			this.targetFieldIndex = varList.indexOf(targetField);
			if (this.targetFieldIndex == -1) {
				throw new ACException(ACMessages.METADATA_VAR_IS_MISSING,
						new Object[] { targetField });
			}
			Variable var = varList.getVar(this.targetFieldIndex);
			if (var.isCategorical()) {
				throw new ACException(
						ACStemMessages.SETTING_CAT_TARGET,
						new Object[] { targetField });
			}
			// The target is claimed first, so naming it again as a location, time or label field
			// fails.
			this.varInUse.add(this.targetFieldIndex);
		}

		// required field, will not be null
		parseAndValidationLocation(parser, varList, dataModel);

		// required field, will not be null
		parseAndValidationTimes(parser, varList, dataModel);

		// optional parameter locationLabel
		if (parser.hasParam("locationLabel")) {
			String labelName = parser.getString("locationLabel");
			// A blank or whitespace-only label counts as absent and leaves locationLabelIndex at
			// -1.
			if (labelName != null && !labelName.trim().isEmpty()) {
				this.locationLabelIndex = varList.indexOf(labelName);
				if (this.locationLabelIndex == -1) {
					throw new ACException(ACMessages.METADATA_VAR_IS_MISSING,
							new Object[] { labelName });
				}
				// Duplicated assignments
				if (-1 != this.varInUse.indexOf(this.locationLabelIndex)) {
					throw new ACException(
							ACStemMessages.SETTING_USED_FIELD, new Object[] {
									labelName, "locationLabel" });
				}
				this.varInUse.add(this.locationLabelIndex);
			}
		}

		// These are read with no hasParam guard. STCSupportedParameters declares each one with a
		// default, and the numeric ones with a range.
		this.clusterNumber = parser.getInt("numClusters");
		this.theta = parser.getDouble("theta");
		this.neighborsNumber = parser.getInt("numNeighbors");
		this.basisPolynomials = parser.getInt("numBasisPolynomials");
		this.adjustScale = parser.getBool("adjustScale");
		this.autoAdjustTheta = parser.getBool("autoAdjustTheta");
		this.numberOfThetaValues = parser.getInt("numOfThetaValues");
		this.randomSeed = parser.getLong("randomSeed");

		// These three are not declared in STCSupportedParameters, so the guard keeps the field
		// defaults (100, 1.0e-13, false) when they are absent.
		if (parser.hasParam("numOfMaxIterations")) {
			this.maxIterations = parser.getInt("numOfMaxIterations");
		}

		if (parser.hasParam("computingTolerance")) {
			this.computeTol = parser.getDouble("computingTolerance");
		}
		if (parser.hasParam("debug")) {
			this.debugDetail = parser.getBool("debug");
		}
		// The accepted values are the names of PREPARE, INITCOMPUTE and ESTIMATION, with PREPARE
		// as the declared default.
		this.jobType = MapReduceJob.fromString(parser.getString(STCParamNames.MR_JOB_TYPE));
	}

	/**
	 * Parse and validate time parameters, including validation of time cyclic
	 * parameters.
	 * 
	 * @param parser
	 *            STC parameters parser
	 * @param varList
	 *            all variables
	 * @param dataModel
	 *            data model info
	 * @throws ACException
	 *             Unexpected values.
	 */
	private void parseAndValidationTimes(ParamParser parser, VarList varList,
			DataModel dataModel) {

		// required
		List<String> timeFields = parser.getStringList("timeField");

		// required
		if (timeFields == null || timeFields.size() == 0) {
			throw new ACException(ACStemMessages.SETTING_IS_REQUIRED,
					new Object[] { "timeField" });
		} else if (timeFields.get(0).trim().isEmpty()) {
			// Only the first entry is checked for blank here; later entries go through the name
			// lookup below.
			throw new ACException(ACStemMessages.SETTING_IS_REQUIRED,
					new Object[] { "timeField" });
		} else {
			this.timeFieldIndex = new ArrayList<Integer>();

			// time field check
			for (String timeField : timeFields) {

				// Each time field must exist, must not be categorical, and must not already be the
				// target or a location field.
				int timeIndex = varList.indexOf(timeField);
				if (-1 == timeIndex) {
					throw new ACException(
							ACMessages.METADATA_VAR_IS_MISSING,
							new Object[] { timeField });
				}
				Variable var = varList.getVar(timeIndex);
				if (var.isCategorical()) {
					throw new ACException(
							ACStemMessages.SETTING_CONT_TIME_FIELD,
							new Object[] { timeField });
				}
				if (-1 != this.varInUse.indexOf(timeIndex)) {
					throw new ACException(ACStemMessages.SETTING_USED_FIELD,
							new Object[] { timeField, "timeField" });
				}

				this.timeFieldIndex.add(timeIndex);
				this.varInUse.add(timeIndex);
			}

			// One time field is standard time. Several are cyclic, and each field after the first
			// is described by a period and an offset.
			if (this.timeFieldIndex.size() == 1) {
				this.isStandardTime = true;
			} else {
				this.isStandardTime = false;
			}

			// optional
			startTimeList = parser.getDoubleList("startTime");
			// An empty or absent list means no start time. A given list needs one value per time
			// field, for example two values for two time fields.
			if (startTimeList != null && startTimeList.size() > 0) {
				if (startTimeList.size() != this.timeFieldIndex.size()) {
					throw new ACException(
							ACStemMessages.SETTING_PARAM_START_END_TIME_SIZE,
							new Object[] { "startTime" });
				}
				for (double i : startTimeList) {
					if (i != Math.floor(i)) {
						// fractions are not handled
					}
				}
				this.hasStartTime = true;
			} else {
				this.hasStartTime = false;
			}

			// optional
			endTimeList = parser.getDoubleList("endTime");
			if (endTimeList != null && endTimeList.size() > 0) {
				if (endTimeList.size() != this.timeFieldIndex.size()) {
					throw new ACException(
							ACStemMessages.SETTING_PARAM_START_END_TIME_SIZE,
							new Object[] { "endTime" });
				}
				for (double i : endTimeList) {
					if (i != Math.floor(i)) {
						// fractions are not handled
					}
				}
				this.hasEndTime = true;
			} else {
				this.hasEndTime = false;
			}

			// if time fields is more than 1, then will check the cyclic
			// parameters
			if (this.timeFieldIndex.size() > 1) {
				// required cyclic period parameters
				cycPeriodList = parser.getIntList("cycPeriodList");

				// check and throw exceptions
				if (cycPeriodList == null || cycPeriodList.size() == 0) {
					// The cyclic lists are read only when there are several time fields. With one
					// field they stay as they were.
					throw new ACException(
							ACStemMessages.SETTING_REQUIRED_CYCLIC_TIME,
							new Object[] { "cycPeriodList" });
				} else if (cycPeriodList.size() != this.timeFieldIndex.size() - 1) {
					// The message receives the list name, the expected size (field count minus 1)
					// and the field count.
					throw new ACException(
							ACStemMessages.SETTING_CYCLIC_SIZE,
							new Object[] { "cycPeriodList",
									this.timeFieldIndex.size() - 1,
									this.timeFieldIndex.size() });
				} else {
					// check
					boolean accept = true;
					for (int i = 0; i < cycPeriodList.size(); ++i) {

						// Any period below 2 fails the whole list. The message reports 2 as the
						// lower bound, matching the minimum declared in STCSupportedParameters.
						if (cycPeriodList.get(i) <= 1) {
							accept = false;

						}
					}
					if (!accept) {
						throw new ACException(
								ACStemMessages.SETTING_CYCLIC_VALUE_ERROR,
								new Object[] { "cycPeriodList", 2 });
					}
				}

				// required cyclic offset parameters
				cycOffsetList = parser.getIntList("cycOffsetList");

				// check and throw exceptions
				if (cycOffsetList == null || cycOffsetList.size() == 0) {
					throw new ACException(
							ACStemMessages.SETTING_REQUIRED_CYCLIC_TIME,
							new Object[] { "cycOffsetList" });
				} else if (cycOffsetList.size() != this.timeFieldIndex.size() - 1) {
					throw new ACException(
							ACStemMessages.SETTING_CYCLIC_SIZE,
							new Object[] { "cycOffsetList",
									this.timeFieldIndex.size() - 1,
									this.timeFieldIndex.size() });
				} else {
					// check
					boolean accept = true;
					for (int i = 0; i < cycOffsetList.size(); ++i) {

						// Offsets may be 0 but not negative.
						if (cycOffsetList.get(i) < 0) {
							accept = false;
						}
					}
					if (!accept) {
						throw new ACException(
								ACStemMessages.SETTING_CYCLIC_VALUE_ERROR,
								new Object[] { "cycOffsetList", 0 });
					}
				}
			}

			// compute start/end time
			computeStartEndTime();
		}

	}

	/**
	 * Compute cyclic times from start time list and end time list. Call this
	 * method after the period and offset settings are parsed, since it uses
	 * them.
	 */
	private void computeStartEndTime() {

		// This must run after the cyclic lists are parsed. The first argument is true for a single
		// time field, and in that case the period and offset lists may be null.
		STCCyclicTimeConverter convert = new STCCyclicTimeConverter(
				this.timeFieldIndex.size() == 1, cycPeriodList,
				cycOffsetList, increase);

		if (hasStartTime) {
			// The boxed list is copied into an array in the same order, one slot per time field,
			// before conversion.
			double[] rec = new double[startTimeList.size()];
			for (int i = 0; i < startTimeList.size(); ++i) {
				rec[i] = startTimeList.get(i);
			}
			startTime = convert.getTime(rec);
		}

		if (hasEndTime) {
			double[] rec = new double[endTimeList.size()];
			for (int i = 0; i < endTimeList.size(); ++i) {
				rec[i] = endTimeList.get(i);
			}
			endTime = convert.getTime(rec);
		}
		
		// if endtime and starttime exist, then check them
		if(hasStartTime && hasEndTime && startTime >= endTime){
			// The start must be strictly earlier than the end; equal converted times are rejected
			// as well.
			throw new ACException(ACStemMessages.SETTING_SAME_START_END, new Object[]{});
		}
	}

	/**
	 * Decide if two time list are equal with all elements in the two lists are
	 * the same.
	 * 
	 * @param a
	 *            double list a.
	 * @param b
	 *            double list b.
	 * @return true if two list have same elements
	 */
	public boolean equalTime(List<Double> a, List<Double> b) {
		// Two empty lists, or any null list, give false. Elements are compared with Double.equals,
		// so NaN matches NaN while 0.0 and -0.0 do not match.
		boolean ret = true;
		if (a == null || b == null || a.size() == 0 || a.size() != b.size()) {
			ret = false;
			return ret;
		}

		for (int i = 0; i < a.size(); ++i) {
			if (!Objects.equals(a.get(i), b.get(i))) {
				ret = false;
				return ret;
			}
		}

		return ret;
	}

	/**
	 * Parse and validate location parameters
	 * 
	 * @param parser
	 *            STC parameters parser
	 * @param varList
	 *            all variables
	 * @param dataModel
	 *            data model info
	 */
	private void parseAndValidationLocation(ParamParser parser, VarList varList,
			DataModel dataModel) {
		List<String> locationFieldList = parser.getStringList("locationFieldList");
		// Only the first entry is tested for empty, and without trimming, unlike the time fields.
		if (locationFieldList == null || locationFieldList.size() == 0 ||
				locationFieldList.get(0).isEmpty()) {
			throw new ACException(ACStemMessages.SETTING_IS_REQUIRED,
					new Object[] { "locationFieldList" });
		} else {
			// location field num validation
			if (locationFieldList.size() > 2) {
				// One field means a packed list field (point or polygon); two fields mean a
				// regular pair of scalar fields.
				throw new ACException(
						ACStemMessages.SETTING_INVALID_LOCATION_FIELDS_NUM_2,
						new Object[] {});
			}
			this.locationFieldsIndex = new ArrayList<Integer>();
			// field check

			for (int i = 0; i < locationFieldList.size(); ++i) {
				String field = locationFieldList.get(i);
				int varInd = varList.indexOf(field);
				if (varInd == -1) {
					throw new ACException(ACMessages.METADATA_VAR_IS_MISSING,
							new Object[] { field });
				}
				Variable var = varList.getVar(varInd);
				if (var.isCategorical()) {
					throw new ACException(
							ACStemMessages.SETTING_CONT_LOCATION_FIELD,
							new Object[] { field });
				} else if (var.getStorage() != VariableStorage.Real
						&& var.getStorage() != VariableStorage.Integer) {
					// Location values must be numeric storage: Real or Integer only.
					throw new ACException(
							ACStemMessages.SETTING_STORAGE_LOCATION_FIELD,
							new Object[] { field });
				}

				// location fields must not repeat or be already in use
				if (-1 != this.locationFieldsIndex.indexOf(varInd)) {
					// First rejects a repeat within this list, then a field already claimed as
					// target.
					throw new ACException(ACStemMessages.SETTING_DUPLICATED_FIELD,
						new Object[] { field, "locationFieldList" });
				}
				if (-1 != this.varInUse.indexOf(varInd)) {
					throw new ACException(ACStemMessages.SETTING_USED_FIELD,
							new Object[] { field, "locationFieldList" });
				}

				this.locationFieldsIndex.add(varInd);
				this.varInUse.add(varInd);
			}

			// packed / regular
			if (this.locationFieldsIndex.size() == 1) {
				int ind = this.locationFieldsIndex.get(0);
				Variable var = varList.getVar(ind);

				if (!var.isList()) {
					throw new ACException(
							ACStemMessages.SETTING_FIELD_STRUCTRE_ERROR_LIST,
							new Object[] { var.getName() });
				}

				// The VarList index is reused on dataModel fields, which relies on both listing
				// fields in the same order. Depth 0 means points; any other depth means polygons.
				int depth = dataModel.getFields().getField(ind).getDepth();
				if (0 == depth) {
					locationType = LocationType.POINT;
				} else {
					locationType = LocationType.POLYGON;
				}
			} else {
				// check fields are not list
				for (int ind : this.locationFieldsIndex) {
					Variable var = varList.getVar(ind);

					// With two location fields, neither may be a list.
					if (var.isList()) {
						throw new ACException(
								ACStemMessages.SETTING_FIELD_STRUCTRE_ERROR_REGULAR,
								new Object[] { var.getName() });
					}
				}
				locationType = LocationType.REGULAR;
			}
		}
	}

	/**
	 * Get target field index
	 * 
	 * @return target field index
	 */
	public int getTargetFieldIndex() {
		return targetFieldIndex;
	}

	/**
	 * Set target field.
	 * 
	 * @param targetField
	 *            target field.
	 */
	public void setTargetField(Integer targetField) {
		this.targetFieldIndex = targetField;
	}

	/**
	 * Get location fields.
	 * 
	 * @return location fields
	 */
	public List<Integer> getLocationFieldList() {
		// Returns the internal list itself, so changes made by the caller alter these settings.
		return locationFieldsIndex;
	}

	/**
	 * Set location field indices
	 * 
	 * @param locationFieldList
	 *            location fields list.
	 */
	public void setLocationFieldList(List<Integer> locationFieldList) {
		// The list is stored as passed, not copied, so the caller and these settings share it.
		this.locationFieldsIndex = locationFieldList;
	}

	/**
	 * Get time index field
	 * 
	 * @return time fields
	 */
	public List<Integer> getTimeIndexField() {
		return timeFieldIndex;
	}

	/**
	 * Set time field indices
	 * 
	 * @param timeField
	 *            time field list
	 */
	public void setTimeIndexField(List<Integer> timeField) {
		// Stored as passed, not copied.
		this.timeFieldIndex = timeField;
	}

	/**
	 * Get cluster number.
	 * 
	 * @return cluster number.
	 */
	public int getClusterNumber() {
		return clusterNumber;
	}

	/**
	 * Set cluster number.
	 * 
	 * @param clusterNumber
	 *            number of clusters.
	 */
	public void setClusterNumber(int clusterNumber) {
		this.clusterNumber = clusterNumber;
	}

	/**
	 * Get theta parameter.
	 * 
	 * @return theta parameter.
	 */
	public double getTheta() {
		return theta;
	}

	/**
	 * Set theta.
	 * 
	 * @param theta
	 *            theta parameter.
	 */
	public void setTheta(double theta) {
		this.theta = theta;
	}

	/**
	 * Get number of neighbors.
	 * 
	 * @return number of neighbors.
	 */
	public int getNeighborsNumber() {
		return neighborsNumber;
	}

	/**
	 * Set number of neighbors.
	 * 
	 * @param neighborsNumber
	 *            number of neighbors.
	 */
	public void setNeighborsNumber(int neighborsNumber) {
		this.neighborsNumber = neighborsNumber;
	}

	/**
	 * Get number of basis polynomials.
	 * 
	 * @return number of basis polynomials.
	 */
	public int getBasisPolynomials() {
		return basisPolynomials;
	}

	/**
	 * Set number of basis polynomials.
	 * 
	 * @param numberOfPolynomials
	 *            number of basis polynomials.
	 */
	public void setBasisPolynomials(int numberOfPolynomials) {
		this.basisPolynomials = numberOfPolynomials;
	}

	/**
	 * Get adjust scale.
	 * 
	 * @return true if the scale is to be adjusted.
	 */
	public boolean isAdjustScale() {
		return adjustScale;
	}

	/**
	 * Set adjust scale.
	 * 
	 * @param adjustScale
	 *            if the scale is to be adjusted.
	 */
	public void setAdjustScale(boolean adjustScale) {
		this.adjustScale = adjustScale;
	}

	/**
	 * Get auto adjust theta.
	 * 
	 * @return if we need to adjust theta.
	 */
	public boolean isAutoAdjustTheta() {
		return autoAdjustTheta;
	}

	/**
	 * Set auto adjust theta.
	 * 
	 * @param autoAdjustTheta
	 *            if need to adjust theta or not.
	 */
	public void setAutoAdjustTheta(boolean autoAdjustTheta) {
		this.autoAdjustTheta = autoAdjustTheta;
	}

	/**
	 * Get number of theta values.
	 * 
	 * @return number of theta values.
	 */
	public int getNumberOfThetaValues() {
		return numberOfThetaValues;
	}

	/**
	 * Set number of theta values.
	 * 
	 * @param numberOfThetaValues
	 *            number of theta values.
	 */
	public void setNumberOfThetaValues(int numberOfThetaValues) {
		this.numberOfThetaValues = numberOfThetaValues;
	}

	/**
	 * Get random seed.
	 * 
	 * @return random seed.
	 */
	public long getRandomSeed() {
		return randomSeed;
	}

	/**
	 * Set random seed.
	 * 
	 * @param randomSeed
	 *            random seed.
	 */
	public void setRandomSeed(long randomSeed) {
		this.randomSeed = randomSeed;
	}

	/**
	 * Get job type.
	 * 
	 * @return job type
	 */
	public MapReduceJob getJobType() {
		return jobType;
	}

	/**
	 * Set job type
	 * 
	 * @param jobType
	 *            job type
	 */
	public void setJobType(MapReduceJob jobType) {
		this.jobType = jobType;
	}

	@Override
	public String toString() {
		String setting = "Settings [targetField=" + this.targetFieldIndex
				+ ", locationFieldList=(";
		// The location part is filled only for two fields; a single packed field prints as "()".
		if (this.locationFieldsIndex.size() == 2) {
			setting += this.locationFieldsIndex.get(0) + ","
					+ this.locationFieldsIndex.get(1);
		}
		setting += "), timeField=" + this.timeFieldIndex + ", numClusters="
				+ this.clusterNumber + ", theta=" + this.theta
				+ ", numNeighbors=" + this.neighborsNumber
				+ ", numBasisPolynomials=" + this.basisPolynomials
				+ ", adjustScale=" + this.adjustScale + ", autoAdjustTheta="
				+ this.autoAdjustTheta + ", numberOfThetaValues="
				+ this.numberOfThetaValues + ", randomSeed=" + this.randomSeed
				+ "]";
		return setting;
	}

	/**
	 * Get the maximum number of the iterations
	 * 
	 * @return the maximum number of the iterations
	 */
	public int getMaxIterations() {
		return maxIterations;
	}

	/**
	 * Get the computational precision tolerance
	 * 
	 * @return the tolerance
	 */
	public double getComputeTol() {
		return computeTol;
	}

	/**
	 * Set the maximum number of the iterations
	 * 
	 * @param maxIterations
	 *            the maximum number of the iterations.
	 */
	public void setMaxIterations(int maxIterations) {
		this.maxIterations = maxIterations;
	}

	/**
	 * Set computational precision tolerance
	 * 
	 * @param precision
	 *            the computational precision tolerance.
	 */
	public void setComputeTol(double precision) {
		this.computeTol = precision;
	}

	/**
	 * Get the location type
	 * 
	 * @return the location type
	 */
	public LocationType getLocationType() {
		return locationType;
	}

	/**
	 * Set the location type
	 * 
	 * @param locationType
	 *            the location type.
	 */
	public void setLocationType(LocationType locationType) {
		this.locationType = locationType;
	}

	public double getStartTime() {
		return startTime;
	}

	public void setStartTime(double startTime) {
		this.startTime = startTime;
	}

	public boolean hasStartTime() {
		return hasStartTime;
	}

	public void setHasStartTime(boolean hasStartTime) {
		this.hasStartTime = hasStartTime;
	}

	public double getEndTime() {
		return endTime;
	}

	public void setEndTime(double endTime) {
		this.endTime = endTime;
	}

	public boolean hasEndTime() {
		return hasEndTime;
	}

	public void setHasEndTime(boolean hasEndTime) {
		this.hasEndTime = hasEndTime;
	}

	public boolean isStandardTime() {
		return isStandardTime;
	}

	public void setStandardTime(boolean isStandardTime) {
		this.isStandardTime = isStandardTime;
	}

	public List<Integer> getCycPeriodList() {
		return cycPeriodList;
	}

	public void setCycPeriodList(List<Integer> cycPeriodList) {
		this.cycPeriodList = cycPeriodList;
	}

	public List<Integer> getCycOffsetList() {
		return cycOffsetList;
	}

	public void setCycOffsetList(List<Integer> cycOffsetList) {
		this.cycOffsetList = cycOffsetList;
	}

	public int getLocationLabelIndex() {
		return locationLabelIndex;
	}

	public void setLocationLabelIndex(int locationLabelIndex) {
		this.locationLabelIndex = locationLabelIndex;
	}

	public int getIncrease() {
		return increase;
	}

	/**
	 * Clones a settings object
	 */
	@Override
	public STCSettings clone() {
		// Fields are copied one by one, so a new field must be added here to reach the copy. Lists
		// are copied into new ArrayLists so clone and original never share them, and null cyclic
		// or time lists stay null.
		STCSettings ret = new STCSettings();
		ret.adjustScale = this.adjustScale;
		ret.autoAdjustTheta = this.autoAdjustTheta;
		ret.basisPolynomials = this.basisPolynomials;
		ret.clusterNumber = this.clusterNumber;
		ret.computeTol = this.computeTol;
		if (this.cycOffsetList != null) {
			ret.cycOffsetList = new ArrayList<Integer>();
			ret.cycOffsetList.addAll(this.cycOffsetList);
		}
		if (this.cycPeriodList != null) {
			ret.cycPeriodList = new ArrayList<Integer>();
			ret.cycPeriodList.addAll(this.cycPeriodList);
		}
		ret.hasStartTime = this.hasStartTime;
		ret.startTime = this.startTime;
		ret.hasEndTime = this.hasEndTime;
		ret.endTime = this.endTime;
		if (this.startTimeList != null) {
			ret.startTimeList = new ArrayList<Double>();
			ret.startTimeList.addAll(this.startTimeList);
		}
		if (this.endTimeList != null) {
			ret.endTimeList = new ArrayList<Double>();
			ret.endTimeList.addAll(this.endTimeList);
		}
		ret.increase = this.increase;
		ret.isStandardTime = this.isStandardTime;
		ret.locationLabelIndex = this.locationLabelIndex;
		ret.jobType = this.jobType;
		ret.locationFieldsIndex = new ArrayList<Integer>();
		ret.locationFieldsIndex.addAll(this.locationFieldsIndex);
		ret.locationType = this.locationType;
		ret.maxIterations = this.maxIterations;
		ret.neighborsNumber = this.neighborsNumber;
		ret.numberOfThetaValues = this.numberOfThetaValues;
		ret.randomSeed = this.randomSeed;
		ret.targetFieldIndex = this.targetFieldIndex;
		ret.theta = this.theta;
		ret.timeFieldIndex = new ArrayList<Integer>();
		ret.timeFieldIndex.addAll(this.timeFieldIndex);
		ret.safeLocationCount = this.safeLocationCount;
		ret.debugDetail = this.debugDetail;
		return ret;
	}

	/**
	 * @return the safeLocationCount
	 */
	public int getSafeLocationCount() {
		return safeLocationCount;
	}

	/**
	 * @param safeLocationCount
	 *            the safeLocationCount to set
	 */
	public void setSafeLocationCount(int safeLocationCount) {
		this.safeLocationCount = safeLocationCount;
	}

	/**
	 * @return the debugDetail
	 */
	public boolean isDebugDetail() {
		return debugDetail;
	}

	/**
	 * @param debugDetail
	 *            the debugDetail to set
	 */
	public void setDebugDetail(boolean debugDetail) {
		this.debugDetail = debugDetail;
	}

}

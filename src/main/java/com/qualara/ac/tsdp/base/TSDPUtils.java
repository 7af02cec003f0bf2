package com.qualara.ac.tsdp.base;

import com.ibm.json.java.JSONObject;
import com.qualara.ac.acbase.MutableParameters;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.actimeseries.datetime.ConvertorSettings;
import com.qualara.ac.actimeseries.datetime.CyclicValidRange;
import com.qualara.ac.actimeseries.datetime.CyclicsEncoder;
import com.qualara.ac.actimeseries.datetime.TimeInterval;
import com.qualara.ac.tsdp.computation.Range;
import com.qualara.ac.tsdp.settings.TSDPSettings;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.ac.tsdp.settings.ValuesSelectSettings;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datamodel.ValidValue;
import com.qualara.datamodel.ValidValues;
import com.qualara.datarecord.DataVal;
import com.qualara.math.MissingValue;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * TSDPUtils contains some utility methods for TSDP.
 * 
 */
public class TSDPUtils {
	/**
	 * This method always returns a fixed copyright string.
	 * 
	 * @return the fixed copyright string.
	 */
	public String copyright() { return "Copyright Example Vendor 2011";	}

	private static Logger log = Logger.getLogger(TSDPUtils.class);

	/**
	 * Check whether a String is neither null nor empty.
	 * 
	 * @param str the String to check.
	 * @return True of the check passes.
	 */
	public static boolean isValidString(String str) {
		return ((null != str) && !str.isEmpty() && str != "");
	}

	/**
	 * Compare 2 integers.
	 * 
	 * @param v1 the first value.
	 * @param v2 the second value.
	 * @return 0 if v1 == v2; negative if v1 < v2; otheriwse positive.
	 */
	public static int compare(int v1, int v2) { return (v1 < v2) ? -1 : (v1 == v2) ? 0 : 1; }

	/**
	 * Compare 2 longs.
	 * 
	 * @param v1 the first value.
	 * @param v2 the second value.
	 * @return 0 if v1 == v2; negative if v1 < v2; otheriwse positive.
	 */
	public static int compare(long v1, long v2) { return (v1 < v2) ? -1 : (v1 == v2) ? 0 : 1; }

	/**
	 * Extract the names of all used variables.
	 * 
	 * @param varList the data model.
	 * @return the variable names.
	 */
	public static List<String> filterUsedVarNames(VarList varList) {
		// Keeps only input variables, in varList order.
		List<String> names = new ArrayList<String>(varList.size());
		for (int i = 0; i < varList.size(); ++i) {
			if (varList.getVar(i).isInput()) {
				names.add(varList.getVar(i).getName());
			}
		}

		return names;
	}

	/**
	 * Get the valid values of all used variables.
	 * 
	 * @param varList the data model.
	 * @return the valid values.
	 */
	public static ValidValues getValidValues(VarList varList) {
		final List<String> nameList = filterUsedVarNames(varList);

		// Each valid value is a variable name.
		return new ValidValues() {
			{
				for (final String name : nameList) {
					validValues.add(new ValidValue() {
						{
							value = name;
						}
					});
				}
			}
		};
	}

	/**
	 * Get the string value of a value.
	 * 
	 * @param dataVal the value.
	 * @return the string value, or null if the value is not a string.
	 */
	public static String stringValue(DataVal dataVal) {
		if (dataVal.getDataType() == DataVal.DataType.STRING) {
			return (String) dataVal.getUnderlyingValue();
		} else {
			return null;
		}
	}

	/**
	 * Create a data model from a field and a number.
	 * 
	 * @param seriesID the identification field.
	 * @param numOfPoints the number of measure fields.
	 * @return a data model.
	 */
	public static DataModel createDataModel(final Field seriesID, final int numOfPoints) {
		return new DataModel() {
			{
				fields = new Fields() {
					{
						// The series ID field always comes first, then pos_0 to
						// pos_(numOfPoints-1). A count of zero or less yields only the ID field.
						addField(seriesID);
						for (int i = 0; i < numOfPoints; ++i) {
							addField(new Field("pos_" + i, Measure.CONTINUOUS, Storage.REAL, Role.NONE));
						}
					}
				};
			}
		};
	}

	/**
	 * Create a data model from nothing.
	 * 
	 * @return a data model.
	 */
	public static DataModel createSimpleDataModel() {
		return new DataModel() {
			{
				fields = new Fields();
			}
		};
	}

	/**
	 * Copy values from one double array to another.
	 * 
	 * @param src the source double array.
	 * @param dest the destination double array.
	 */
	public static void copyValues(double[] src, double[] dest) {
		// Mismatched lengths fail before anything is written, so dest is never partly overwritten.
		if (src.length != dest.length) {
			throw new ACException(ACMessages.INTERNAL_ERROR);
		}

		for (int i = 0; i < src.length; ++i) {
			dest[i] = src[i];
		}
	}

	/**
	 * Create a data model for map step.
	 * 
	 * @param settings the TSDP settings.
	 * @param varList the variable list from the Analytic Component.
	 * @return the data model for the map step output.
	 */
	public static DataModel createMapOutDataModel(final TSDPSettings settings, final VarList varList) {
		return new DataModel() {
			{
				fields = new Fields() {
					{
						// Field order is the dimension fields, then the first metric name, then
						// "opaque". createMapOutSortFields must list the same leading names in the
						// same order.
						for (Integer index : settings.getDimFieldIndexList()) {
							Variable var = varList.getVar(index);
							// Encoded series IDs are stored as nominal integers in place of the
							// original field types.
							if (settings.isEncodeSeriesID()) {
								addField(new Field(var.getName(), Measure.NOMINAL, Storage.INT, Role.NONE));
							} else {
								addField(VarListHelper.createField(var));
							}
						}
						// Only the first metric name is used, and only if one exists.
						if (settings.getMetricFieldNameList().size() > 0) {
							String name = settings.getMetricFieldNameList().get(0);
							if (settings.isEncodeSeriesID()) {
								addField(new Field(name, Measure.NOMINAL, Storage.INT, Role.NONE));
							} else {
								addField(new Field(name, Measure.NOMINAL, Storage.STRING, Role.NONE));
							}
						}
						addField(new Field("opaque", Measure.TYPELESS, Storage.UNKNOWN, Role.NONE));
					}
				};
			}
		};
	}

	/**
	 * Create the sort fields for the map step.
	 * 
	 * @param settings the TSDP settings.
	 * @return the fields to sort for the Map Step.
	 */
	public static List<String> createMapOutSortFields(final TSDPSettings settings) {
		List<String> result = new ArrayList<String>();
		// Dimension names followed by the first metric name, matching the field order of
		// createMapOutDataModel without "opaque".
		for (String name : settings.getDimFieldNameList()) {
			result.add(name);
		}
		if (settings.getMetricFieldNameList().size() > 0) {
			result.add(settings.getMetricFieldNameList().get(0));
		}

		return result;
	}
	/**
	 * Extract the JSON Object from the ContainerChannel.
	 * 
	 * @param inputContainer the ContainerChannel
	 * @return a JSON Object.
	 */
	public static JSONObject createTSDPOutput(ContainerChannel inputContainer) {
		// Only the first container whose mime-type attribute matches the SPSS binary data type is
		// kept open. Each skipped container is closed after it is checked, and the loop stops at
		// the first match, so later containers are never opened.
		ReadableContainer container = null;
		for (ContainerIterator it = inputContainer.getContainerIterator(); it.hasNext();) {
			ReadableContainer next = it.next();

			next.open();
			MetaData metaData = next.getMetaData();
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("Meta data of current container " + metaData);
			}
			String mimeType = metaData.getAttribute("mime-type");
			if (mimeType.equals(MimeType.APPLICATION_VND_SPSS_DATA_BIN.getMimeType())) {
				container = next;
				break;
			}
			IOUtils.close(next);
		}
		// Stays null when no container matches. Callers must handle a null result.
		JSONObject result = null;
		if (container != null) {
			InputStream inputStream = container.getEntry("TSDPOutput.json").getData();
			try {
				result = JSONObject.parse(inputStream);
			} catch (IOException e1) {
				throw new ACException(ACMessages.INTERNAL_ERROR);
			} finally {
				// The container is closed here whether or not parsing succeeds.
				IOUtils.close(container);
			}
		}
		return result;
	}

	/**
	 * Create a hash set of strings from a variable number of strings.
	 * 
	 * @param strings the string list.
	 * @return a hash set of strings.
	 */
	public static HashSet<String> toHashSet(String... strings) {
		// Duplicate strings collapse into one entry.
		HashSet<String> result = new HashSet<String>(strings.length);
		for (String s : strings) {
			result.add(s);
		}
		return result;
	}

	/**
	 * Create a hash set of strings from an iterator of string.
	 * 
	 * @param strings the iterator of strings.
	 * @return a hash set of strings.
	 */
	public static HashSet<String> toHashSet(Iterable<String> strings) {
		HashSet<String> result = new HashSet<String>();
		for (String s : strings) {
			result.add(s);
		}
		return result;
	}

	/**
	 * Wrap a data model into an input stream.
	 * 
	 * @param dataModel the data model.
	 * @return an input stream.
	 */
	public static InputStream wrapAsInputStream(DataModel dataModel) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			XMLStreamWriter xmlWriter =
			        XMLOutputFactory.newInstance().createXMLStreamWriter(bos, "UTF-8");
			dataModel.write(xmlWriter);
			// Flush is needed before toByteArray, or buffered XML would be missing from the
			// stream.
			xmlWriter.flush();
		} catch (Exception e) {
			throw new ACException(ACMessages.INTERNAL_ERROR);
		}

		// The whole serialized model is held in memory.
		return new ByteArrayInputStream(bos.toByteArray());
	}

	/**
	 * Check whether time calibration should be turned on.
	 * 
	 * @param settings the TSDP settings.
	 * @return time to calibrate.
	 */
	public static double getCalibrationTime(TSDPSettings settings) {
		double calibrationTime = 0.0;

		if (settings.isAggregation()) {
			ConvertorSettings outSettings = settings.getOutputConvertorSettings();
			ConvertorSettings inSettings = settings.getInputConvertorSettings();

			// Applies only when aggregating to days. The day is then shifted back by the hours
			// that the last input hour runs past midnight. For example, HOUR input with start hour
			// 20 and 8 valid points gives dayOffset 28, so the result is -(28 % 24) * 3600 =
			// -14400 seconds.
			if (settings.isOneDayForCrossHours()) {
				if (outSettings.getTimeInterval() == TimeInterval.DAY) {
					int dayOffset = 0;
					if (inSettings.getTimeInterval() == TimeInterval.HOUR) {
						dayOffset = inSettings.getStartHourOfDay() + inSettings.getNumOfValidPointsPerDay();
					} else {
						dayOffset = inSettings.getStartHourOfDay() + inSettings.getNumOfHoursPerDay();
					}

					// An offset of exactly 24 gives 0. Below 24 the result stays 0.0.
					if (dayOffset >= 24) {
						// hours past midnight, in seconds
						calibrationTime = -(dayOffset % 24) * 3600;
					}
				}
			}

			// This check runs last, so a WEEK to YEAR conversion overrides any negative offset set
			// above.
			if (inSettings.getTimeInterval() == TimeInterval.WEEK
			        && outSettings.getTimeInterval() == TimeInterval.YEAR) {
				// six days, in seconds
				calibrationTime = 6 * 24 * 3600;
			}
		}

		return calibrationTime;
	}

	/**
	 * Reencode the period time to the relative date from user defined time.
	 * 
	 * @param timeRange the period time of the TS data.
	 * @param settings the TSDP settings.
	 * @param params the MutableParameters from the Analytic Component.
	 */
	public static void reencodePeriodTime(Range timeRange, TSDPSettings settings, MutableParameters params) {

		ConvertorSettings inSettings = settings.getInputConvertorSettings();
		ConvertorSettings outSettings = settings.getOutputConvertorSettings();
		// Nothing changes unless both range ends are present, the interval is non-standard, there
		// is exactly one cyclic range and increments is above 1.
		if (!(MissingValue.isMissing(timeRange.getMin()) || MissingValue.isMissing(timeRange.getMax())) && TimeInterval.isNonStdDateTime(inSettings.getTimeInterval())) {
			List<CyclicValidRange> cyclicRangeList = inSettings.getCyclicRangeList();
			int increments = inSettings.getIncrements();
			if (cyclicRangeList.size() == 1 && increments > 1) {
				// Cloned so that orgEncoder keeps the original bounds after setMinMax below
				// changes the range objects in place.
				List<CyclicValidRange> oldRangeList = new ArrayList<CyclicValidRange>(cyclicRangeList.size());
				for (int i = 0; i < cyclicRangeList.size(); ++i) {
					oldRangeList.add(cyclicRangeList.get(i).clone());
				}

				CyclicsEncoder orgEncoder = new CyclicsEncoder(oldRangeList);

				double actStart = timeRange.getMin();
				double actEnd = timeRange.getMax();
				double[] startValues = orgEncoder.decode(actStart);
				// The first decoded component of the start becomes the new lower bound, and the
				// upper bound is left open. Input and output settings are both updated so the two
				// stay consistent.
				int minVal = (int) startValues[0];
				inSettings.getCyclicRangeList().get(0).setMinMax(minVal, Integer.MAX_VALUE, increments);
				outSettings.getCyclicRangeList().get(0).setMinMax(minVal, Integer.MAX_VALUE, increments);

				// Publishes the offset so that downstream steps can map re-encoded times back.
				params.setParameter(Parameter.makeIntParam("innerPeriodOffset", minVal));

				// Every value is decoded with the old ranges and encoded with the new ones. Mixing
				// the two encoders the other way would shift values by the offset.
				CyclicsEncoder newEncoder = new CyclicsEncoder(cyclicRangeList);
				actStart = newEncoder.encode(orgEncoder.decode(actStart));
				actEnd = newEncoder.encode(orgEncoder.decode(actEnd));

				timeRange.setMax(actEnd);
				timeRange.setMin(actStart);

				ValuesSelectSettings valuesSelectSettings = settings.getValuesSelectSettings();
				if (valuesSelectSettings.getUserStartTime() != null) {
					double newStart = newEncoder.encode(orgEncoder.decode(valuesSelectSettings.getUserStartTime()));
					// Cast to long, so any fractional part of the re-encoded value is dropped.
					valuesSelectSettings.setUserStartTime((long) newStart);
				}
				if (valuesSelectSettings.getUserEndTime() != null) {
					double newEnd = newEncoder.encode(orgEncoder.decode(valuesSelectSettings.getUserEndTime()));
					valuesSelectSettings.setUserEndTime((long) newEnd);
				}
			}
		}
	}

	/**
	 * Generate the container key by joining the ids with "-".
	 * 
	 * @param keyId an array of integer ids.
	 * @return the generated key.
	 */
	public static String generateContainerKey(int[] keyId) {
		StringBuffer key = new StringBuffer();

		// For example, {3, 0, 12} gives "3-0-12". An empty array gives an empty string.
		for (int i = 0; i < keyId.length; i++) {
			if (i != 0) {
				key.append("-");
			}

			key.append(keyId[i]);
		}

		return key.toString();
	}

	/**
	 * The output of a component that has nothing to produce: no record channels.
	 *
	 * @return an empty traversable of record channels.
	 */
	public static Traversable<? extends RecordChannel> createNullRecordChannels() {
		return AFUtils.toTraversable(new RecordChannel[0]);
	}
}

package com.qualara.ac.tcm;

import com.qualara.ac.acbase.ACUtils;
import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acmetadata.encoder.ListEncoder;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.actimeseries.meta.SeriesID;
import com.qualara.ac.actimeseries.meta.SeriesRecord;
import com.qualara.ac.tcm.i18n.Messages;
import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.datarecord.DataVal;
import com.qualara.math.MissingValue;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Utility {

	public String copyright() {
		return "Copyright Example Corp. 2011";
	}

	/**
	 * Get index of a variable from VarList
	 * 
	 * @param varList
	 * @param varName
	 * @return
	 */
	public static int getVarIndex(VarList varList, String varName) {
		return varList.indexOf(varName);
	}

	/**
	 * Get index of variables from VarList
	 * 
	 * @param varList
	 * @param varNameList
	 * @return
	 */
	public static List<Integer> getVarIndex(VarList varList, List<String> varNameList)
	{
		List<Integer> result = new java.util.ArrayList<Integer>();
		for (String v : varNameList) {
			// Null names are skipped, so the result can be shorter than varNameList and positions
			// can shift. Unknown names are kept as -1.
			if (v != null) {
				result.add(varList.indexOf(v));
			}
		}
		return result;
	}

	/**
	 * Get an array mapping each dimension in <code>dimMetricFieldIndex</code>
	 * to its position in <code>dimFieldList</code>. The last element maps the
	 * metric to itself.
	 * 
	 * @param varList
	 * @param dimFieldList
	 * @param dimMetricFieldIndex
	 * @return
	 */
	public static int[] getDimMetricFieldValueIndex(VarList varList,
			List<String> dimFieldList, int[] dimMetricFieldIndex) {
		int[] result = new int[dimMetricFieldIndex.length];

		for (int i = 0; i < dimFieldList.size(); i++) {
			String dim = dimFieldList.get(i);
			boolean find = false;
			// Only dimension slots are searched, and the last slot is reserved for the metric.
			// Every name in dimFieldList must match one dimension, otherwise this throws. Here
			// result[j] = i, the inverse of getDimMetricFieldValueIndex2.
			for (int j = 0; j < dimMetricFieldIndex.length - 1; j++) {
				if (dim.equals(varList.getVar(dimMetricFieldIndex[j]).getName())) {
					result[j] = i;
					find = true;
					break;
				}
			}
			if (!find)
				throw new ACException(Messages.INVALID_DIMENSION_NAME, dim);
		}
		// The metric always maps to its own last slot, whatever dimFieldList holds.
		result[dimMetricFieldIndex.length - 1] = dimMetricFieldIndex.length - 1;

		return result;
	}

	/**
	 * Get an array mapping each entry of <code>dimFieldList</code> to its
	 * position in <code>dimMetricFieldIndex</code>: <code>result[i] = j</code>
	 * where <code>dimFieldList.get(i)</code> is the name of
	 * <code>varList.getVar(dimMetricFieldIndex[j])</code>. The last element
	 * maps the metric to itself.
	 * 
	 * @param varList
	 * @param dimFieldList
	 * @param dimMetricFieldIndex
	 * @return
	 */
	public static int[] getDimMetricFieldValueIndex2(VarList varList, List<String> dimFieldList, int[] dimMetricFieldIndex) {
		int[] result = new int[dimMetricFieldIndex.length];

		for (int i = 0; i < dimFieldList.size(); i++) {
			String dim = dimFieldList.get(i);
			boolean find = false;
			for (int j = 0; j < dimMetricFieldIndex.length - 1; j++) {
				if (dim.equals(varList.getVar(dimMetricFieldIndex[j]).getName())) {
					result[i] = j;
					find = true;
					break;
				}
			}
			if (!find)
				throw new ACException(Messages.INVALID_DIMENSION_NAME, dim);
		}
		result[dimMetricFieldIndex.length - 1] = dimMetricFieldIndex.length - 1;

		return result;
	}

	/**
	 * Get dimension/metric index from variable list. For example,
	 * <code>dimMetricFieldIndex[i]</code> is the index of the i_th dimension in
	 * <code>varList</code>.
	 * 
	 * The last element in <code>dimMetricFieldIndex</code> is the index of the
	 * metric field.
	 * 
	 * @param varList
	 * @param dimFieldList
	 * @param metricField
	 * @return
	 */
	public static int[] getDimMetricFieldIndex(VarList varList, List<String> dimFieldList, String metricField) {
		// One slot per dimension plus a final slot for the metric. A name missing from varList
		// throws instead of storing -1.
		int[] result = new int[dimFieldList.size() + 1];
		for (int i = 0; i < dimFieldList.size(); i++) {
			result[i] = varList.indexOf(dimFieldList.get(i));
			if (result[i] == -1) {
				throw new ACException(ACMessages.METADATA_VAR_IS_MISSING, dimFieldList.get(i));
			}
		}
		result[dimFieldList.size()] = varList.indexOf(metricField);
		if (result[dimFieldList.size()] == -1) {
			throw new ACException(ACMessages.METADATA_VAR_IS_MISSING, metricField);
		}
		return result;
	}

	/**
	 * Get the values of dimension/metrics from <code>fieldID</code>.
	 * 
	 * element is empty if this dimension value is not set.
	 * 
	 * @param varList
	 * @param fieldID
	 * @param dimMetricFieldIndex
	 * @return
	 */
	public static List<String> getDimMetricFieldNameList(VarList varList, FieldID fieldID, int[] dimMetricFieldIndex) {
		final int[] dimMetricValue = fieldID.getDimMetricValue();
		// Each FieldID value must line up with one index, otherwise this is an internal error.
		if (dimMetricFieldIndex.length != dimMetricValue.length) {
			throw new ACException(ACMessages.INTERNAL_ERROR);
		}

		List<String> nameList = new ArrayList<String>(dimMetricFieldIndex.length);
		for (int i = 0; i < dimMetricFieldIndex.length; i++) {
			Encoder encoder = varList.getVar(dimMetricFieldIndex[i]).getEncoder();
			DataVal val = encoder.decode(dimMetricValue[i]);
			// An undecodable value becomes "", so every position still gets an element and the
			// list length equals dimMetricFieldIndex.length.
			String name = (val != null) ? val.toString() : "";
			nameList.add(name);
		}
		return nameList;
	}

	public static String getDimMetricFieldValue(VarList varList, FieldID fieldID, int[] dimMetricFieldIndex) {
		List<String> nameList = getDimMetricFieldNameList(varList, fieldID, dimMetricFieldIndex);
		return dimMetricValueToString(nameList);
	}

	/**
	 * Get FieldID from a list of dimension/metric values.
	 * 
	 * @param varList
	 * @param dimMetricValue
	 * @param dimMetricFieldIndex
	 * @param dimMetricFieldValueIndex
	 * @return
	 */
	public static FieldID getFieldID(VarList varList, List<String> dimMetricValue, int[] dimMetricFieldIndex,
			int[] dimMetricFieldValueIndex) {
		if (dimMetricFieldIndex.length != dimMetricValue.size()) {
			throw new ACException(Messages.INVALID_TIME_SERIES, dimMetricValueToString(dimMetricValue));
		}

		List<DataVal> dataVals = new ArrayList<DataVal>(dimMetricFieldIndex.length);
		for (int i = 0; i < dimMetricFieldIndex.length; i++) {
			// dimMetricFieldValueIndex reorders the input: the value for position i is read from
			// dimMetricValue at index dimMetricFieldValueIndex[i].
			String val = dimMetricValue.get(dimMetricFieldValueIndex[i]);
			// A null or empty value marks an unset dimension, which getFieldID2 encodes as -1.
			// This matches the "" that getDimMetricFieldNameList produces for an unset value.
			if (val == null || val.isEmpty()) {
				dataVals.add(null);
			} else {
				Variable var = varList.getVar(dimMetricFieldIndex[i]);
				dataVals.add(VarListHelper.toDataVal(val, var.getStorage()));
			}
		}
		return getFieldID2(varList, dataVals, dimMetricFieldIndex);
	}

	/**
	 * Get FieldID from a list of dimension/metric values. If the giving
	 * dimension/metric value is not found, it will throw an exception.
	 * 
	 * @param varList
	 * @param dimMetricValue
	 * @param dimMetricFieldIndex
	 * @return
	 */
	private static FieldID getFieldID2(VarList varList, List<DataVal> dimMetricValue, int[] dimMetricFieldIndex) {
		if (dimMetricFieldIndex.length != dimMetricValue.size()) {
			throw new ACException(Messages.INVALID_TIME_SERIES, dimMetricValueToString2(dimMetricValue));
		}

		int[] ids = ACUtils.newArray(dimMetricFieldIndex.length, -1);
		for (int i = 0; i < dimMetricFieldIndex.length; i++) {
			DataVal dataVal = dimMetricValue.get(i);
			// Null entries keep -1. A value the encoder does not know encodes as missing and
			// throws, rather than producing an id.
			if (dataVal != null) {
				Encoder encoder = varList.getVar(dimMetricFieldIndex[i]).getEncoder();
				double encoded = encoder.encodeConst(dataVal);
				if (MissingValue.isMissing(encoded)) {
					throw new ACException(Messages.INVALID_TIME_SERIES, dimMetricValueToString2(dimMetricValue));
				}
				ids[i] = (int) encoded;
			}
		}

		return new FieldID(ids);
	}

	private static FieldID getFieldID3(VarList varList, List<DataVal> dimMetricValue, int[] dimMetricFieldIndex) {
		if (dimMetricFieldIndex.length != dimMetricValue.size()) {
			throw new ACException(ACMessages.INTERNAL_ERROR);
		}

		int[] ids = new int[dimMetricFieldIndex.length];
		for (int i = 0; i < dimMetricFieldIndex.length; i++) {
			// Entries are already codes. Each one is parsed as a double and truncated to int.
			ids[i] = (int) Double.parseDouble(VarListHelper.getDataVal(dimMetricValue.get(i)));
		}

		return new FieldID(ids);
	}

	/**
	 * Get fieldID from <code>record</code>. The element of fieldID is the
	 * corresponding encoded value for each dimension/metric.
	 * 
	 * @param varList
	 * @param record
	 * @param isEncoded
	 * @param dimMetricFieldIndex
	 * @return
	 */
	public static FieldID getFieldID(VarList varList, SeriesRecord record, boolean isEncoded, int[] dimMetricFieldIndex) {
		FieldID predictorIndex = null;
		SeriesID seriesID = record.getSeriesID();

		if (isEncoded) {
			// Encoded series ids already hold codes. Raw ones must go through the encoders, and
			// unknown values throw there.
			predictorIndex = getFieldID3(varList, seriesID.asList(), dimMetricFieldIndex);
		} else {
			predictorIndex = getFieldID2(varList, seriesID.asList(), dimMetricFieldIndex);
		}

		return predictorIndex;
	}

	/** Return list of all FieldID for each series (not include <code>excludeList</code>) */
	public static List<FieldID> getFieldIDList(VarList varList, List<FieldID> excludeList, int[] dimMetricFieldIndex) {
		List<FieldID> fieldList = new ArrayList<FieldID>();
		int[] c = new int[dimMetricFieldIndex.length];
		int[] initial = new int[dimMetricFieldIndex.length];
		for (int i = 0; i < dimMetricFieldIndex.length; i++) {
			c[i] = varList.getVar(dimMetricFieldIndex[i]).getEncoder().getNumOfCategories() - 1;
			initial[i] = c[i];
		}

		boolean done = false;
		while (!done) {
			FieldID f = new FieldID(c);
			// The counter runs down from the highest code of every position, so inserting at the
			// front leaves the list in ascending order. With 2 and 3 categories it visits {1,2},
			// {1,1}, {1,0}, {0,2} … {0,0}, giving 6 ids that start with {0,0}.
			if (!excludeList.contains(f)) {
				fieldList.add(0, new FieldID(c));
			}

			// Next index
			int i = c.length - 1;
			if (c[i] == 0) {
				int j;
				for (j = i - 1; j >= 0; j--) {
					if (c[j] > 0) {
						break;
					}
				}

				if (j < 0) {
					done = true;
					break;
				} else {
					c[j]--;
					for (int k = j + 1; k < c.length; k++) {
						c[k] = initial[k];
					}
				}
			} else {
				c[i]--;
			}
		}
		return fieldList;
	}

	public static int getListVariableElementCount(VarList varList, int index) {
		Encoder encoder = varList.getVar(index).getEncoder();
		// The variable's encoder must be a ListEncoder, otherwise the cast throws.
		return ((ListEncoder) encoder).getElementCount();
	}

	public static double[] meanCenter(double[] data, int start, double mean) {
		// start must not exceed data.length. The result holds data[start..] minus mean, so it has
		// data.length - start elements.
		double[] meanCenteredValue = new double[data.length - start];
		for (int i = start; i < data.length; i++) {
			meanCenteredValue[i - start] = data[i] - mean;
		}
		return meanCenteredValue;
	}

	public static void checkCancel(CancelInfo cancelInfo) {
		// A null cancelInfo means the work cannot be cancelled.
		if (cancelInfo != null && cancelInfo.isCanceled()) {
			throw new ACException(ACMessages.CANCEL);
		}
	}

	public static String dimMetricValueToString(List<String> dimMetricValue) {
		String result = "[]";
		if (!dimMetricValue.isEmpty()) {
			// Example: ["a", "b"] gives "[a, b]". Null elements print as "null".
			StringBuilder sb = new StringBuilder("[" + dimMetricValue.get(0));
			for (int i = 1; i < dimMetricValue.size(); i++) {
				sb.append(", ").append(dimMetricValue.get(i));
			}
			sb.append("]");
			result = sb.toString();
		}
		return result;
	}

	public static String dimMetricValueToString2(List<DataVal> dimMetricValue) {
		String result = "[]";
		if (!dimMetricValue.isEmpty()) {
			StringBuilder sb = new StringBuilder("[" + dimMetricValue.get(0));
			for (int i = 1; i < dimMetricValue.size(); i++) {
				sb.append(", ").append(dimMetricValue.get(i));
			}
			sb.append("]");
			result = sb.toString();
		}
		return result;
	}

	public static void copyToContainer(WritableContainer writableContainer, MetaData metaData,
			final String entryName, InputStream inputStream, byte[] buffer) {
		OutputStream os = createContainerEntry(writableContainer, entryName, metaData);
		int len = 0;
		try {
			// read returns -1 at end of stream, which ends the loop. inputStream is not closed
			// here, so the caller keeps ownership of it. The container entry is closed after the
			// copy, or when the copy fails.
			while ((len = inputStream.read(buffer)) > 0) {
				os.write(buffer, 0, len);
			}
			IOUtils.close(new Closeable[] { os });
		} catch (IOException e) {
			IOUtils.close(os);
			ACException ex = new ACException("error", ACMessages.UNKNOWN_ERROR);
			ex.initCause(e);
			throw ex;
		}
	}

	public static void copyToContainer(WritableContainer writableContainer, MetaData metaData, final String entryName,
			InputStream inputStream) {
		// 20 KiB copy buffer.
		final byte[] buffer = new byte[20480];
		copyToContainer(writableContainer, metaData, entryName, inputStream, buffer);
	}

	public static MetaData createPMMLMetaData() {
		return createMetaData(MimeType.APPLICATION_VND_SPSS_PMML_XML);
	}

	public static MetaData createStatXMLMetaData() {
		return createMetaData(MimeType.APPLICATION_VND_SPSS_STAT_XML);
	}

	public static MetaData createMetaData(MimeType mimeType) {
		return new MetaData(new Tuple2<String, String>("mime-type", mimeType.getMimeType()));
	}

	public static OutputStream createContainerEntry(WritableContainer writableContainer, String entryName,
			MetaData metaData) {
		return new BufferedOutputStream(writableContainer.createEntry(new ContainerEntry(entryName, metaData)));
	}

	public static InputStream getContainerEntry(ReadableContainer readableContainer, String entryName) {
		return new BufferedInputStream(readableContainer.getEntry(entryName).getData());
	}

	/**
	 * Returns the maximum number of potential models with the given
	 * <code>distance</code>. <br/>
	 * <li>With an odd <code>d</code>, at most
	 * <ul>
	 * <code>2*(f+f^2+f^3+...f^m)+2</code>
	 * </ul>
	 * <li>with an even <code>d</code>, at most
	 * <ul>
	 * <code>2*(f+f^2+f^3+...f^m)+2+f^(m+1)</code>
	 * </ul>
	 * where <code>m</code> is the floor of <code>(d-1)/2</code> and
	 * <code>f</code> is the number of predictors.
	 * 
	 * @param distance
	 * @param nPredictors
	 * @return
	 */
	public static int getMaxPotentialModels(int distance, int nPredictors) {
		// Example: distance 3 with 2 predictors gives span 1 and 2 + 2*2 = 6. Distance 4 gives 6 +
		// 2^2 = 10. Distance 1 gives span 0 and returns 2.
		int result = 2;

		boolean odd = (distance % 2 == 1);
		int span = (distance - 1) / 2;

		int all = 0;
		int num = 1;
		for (int i = 0; i < span; i++) {
			num *= nPredictors;
			all += num;
		}

		result += all * 2;
		if (!odd) {
			// The double from Math.pow is narrowed back to int by the compound assignment.
			result += Math.pow(nPredictors, (span + 1));
		}
		return result;
	}

	public static List<Integer> toIntList(double[] array) {
		List<Integer> result = new ArrayList<Integer>(array.length);
		for (double element : array) {
			// The cast truncates toward zero, so 2.9 becomes 2 and -2.9 becomes -2.
			result.add((int) element);
		}
		return result;
	}

	/** @param dimMetricFieldIndex The index of each dimension/metric field. */
	public static int[] getSizeOfEachDimMetric(VarList varList, int[] dimMetricFieldIndex) {
		int[] sizeOfEachDimMetric = new int[dimMetricFieldIndex.length];
		for (int i = 0; i < dimMetricFieldIndex.length; i++) {
			// This stores the highest category code (count minus one), not the count. The expand
			// methods count each position down from it to 0.
			sizeOfEachDimMetric[i] = varList.getVar(dimMetricFieldIndex[i]).getEncoder().getNumOfCategories() - 1;
		}
		return sizeOfEachDimMetric;
	}

	public static List<FieldID> expandWildcardFieldID(VarList varList, FieldID wildcardFieldID, int[] dimMetricFieldIndex) {
		int[] sizeOfEachDimMetric = getSizeOfEachDimMetric(varList, dimMetricFieldIndex);
		return expandWildcardFieldID(wildcardFieldID, sizeOfEachDimMetric);
	}

	public static List<FieldID> expandWildcardFieldID(VarList varList, FieldID wildcardFieldID, int[] dimMetricFieldIndex, int maxNumberOfFields) {
		int[] sizeOfEachDimMetric = getSizeOfEachDimMetric(varList, dimMetricFieldIndex);
		return expandWildcardFieldID(wildcardFieldID, sizeOfEachDimMetric, maxNumberOfFields);
	}

	/**
	 * Returns the list of expanded fieldID for a wildcard field.
	 * 
	 * @param wildcardFieldID
	 * @param sizeOfEachDimMetric
	 * @return
	 */
	public static List<FieldID> expandWildcardFieldID(FieldID wildcardFieldID,
				int[] sizeOfEachDimMetric) {

		// Integer.MAX_VALUE acts as no limit.
		return expandWildcardFieldID(wildcardFieldID, sizeOfEachDimMetric, Integer.MAX_VALUE);
	}

	/**
	 * Returns the list of expanded fieldID for a wildcard field.
	 * 
	 * @param wildcardFieldID
	 * @param sizeOfEachDimMetric
	 * @param maxNumberOfFields Maximum number of fields expanded for the wildcard field ID.
	 * @return
	 */
	public static List<FieldID> expandWildcardFieldID(FieldID wildcardFieldID,
				int[] sizeOfEachDimMetric, int maxNumberOfFields) {
		final int size = sizeOfEachDimMetric.length;
		int[] wildcardPattern = new int[sizeOfEachDimMetric.length];
		int[] c = new int[sizeOfEachDimMetric.length];

		final int[] dimMetricValue = wildcardFieldID.getDimMetricValue();
		for (int i = 0; i < size; i++) {
			// A value of -1 marks a wildcard position. Fixed positions get 0 in the pattern and 0
			// in sizeOfEachDimMetric, so the counter never moves them. This writes into the
			// caller's array.
			wildcardPattern[i] = dimMetricValue[i];
			if (dimMetricValue[i] != -1) {
				wildcardPattern[i] = 0;
				sizeOfEachDimMetric[i] = 0;
			}
			c[i] = sizeOfEachDimMetric[i];
		}
		FieldID tmpWildcardField = new FieldID(wildcardPattern);

		List<FieldID> fieldList = new ArrayList<FieldID>();
		boolean done = false;
		while (!done) {
			FieldID f = new FieldID(c);
			// Whether a combination is kept depends on FieldID.equals against a pattern with -1 at
			// wildcard positions and 0 at fixed ones.
			if (tmpWildcardField.equals(f)) {
				int[] fieldValues = new int[sizeOfEachDimMetric.length];
				for (int i = 0; i < size; i++) {
					fieldValues[i] = c[i];
					// Fixed positions are counted at 0, so their real values are put back from the
					// wildcard id.
					if (dimMetricValue[i] != -1) {
						fieldValues[i] = dimMetricValue[i];
					}
				}
				fieldList.add(0, new FieldID(fieldValues, true));
				// The counter runs downward and each hit goes to the front, so a capped result
				// holds the highest combinations, in ascending order.
				if (fieldList.size() >= maxNumberOfFields) {
					return fieldList;
				}
			}

			// Next index
			int i = c.length - 1;
			if (c[i] == 0) {
				int j;
				for (j = i - 1; j >= 0; j--) {
					if (c[j] > 0) {
						break;
					}
				}

				if (j < 0) {
					done = true;
					break;
				} else {
					c[j]--;
					for (int k = j + 1; k < c.length; k++) {
						c[k] = sizeOfEachDimMetric[k];
					}
				}
			} else {
				c[i]--;
			}
		}
		return fieldList;
	}

	/**
	 * Unlike expandWildcardFieldID, sizes are copied, not modified, and kept ids are the raw
	 * counter values.
	 */
	public static List<FieldID> expandWildcardFieldID3(FieldID wildcardFieldID, int[] sizeOfEachDimMetric) {
		List<FieldID> fieldList = new ArrayList<FieldID>();
		int[] c = new int[sizeOfEachDimMetric.length];
		System.arraycopy(sizeOfEachDimMetric, 0, c, 0, sizeOfEachDimMetric.length);

		boolean done = false;
		while (!done) {
			FieldID f = new FieldID(c);
			if (wildcardFieldID.equals(f)) {
				fieldList.add(0, new FieldID(c, true));
			}

			// Next index
			int i = c.length - 1;
			if (c[i] == 0) {
				int j;
				for (j = i - 1; j >= 0; j--) {
					if (c[j] > 0) {
						break;
					}
				}

				if (j < 0) {
					done = true;
					break;
				} else {
					c[j]--;
					for (int k = j + 1; k < c.length; k++) {
						c[k] = sizeOfEachDimMetric[k];
					}
				}
			} else {
				c[i]--;
			}
		}
		return fieldList;
	}

	public static boolean isConstant(final double[] data, final int start) {
		// start must be a valid index of data. A NaN at start never equals itself, so the result
		// is false.
		double first = data[start];
		int i = start;
		for (; i < data.length; i++) {
			if (first != data[i]) {
				break;
			}
		}
		return i >= data.length;
	}
}

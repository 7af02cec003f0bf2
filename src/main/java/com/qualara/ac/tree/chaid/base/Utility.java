package com.qualara.ac.tree.chaid.base;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.ContainerService;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.mimetype.MimeType;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Contains static utility methods.
 */
public class Utility {
	/**
	 * Returns the copyright string.
	 * 
	 * @return The copyright string.
	 */
	public String copyright() {
		return "Copyright Example Vendor 2011";
	}

	/**
	 * Creates a list containing consecutive integers.
	 * 
	 * @param startInclusive
	 *            the first integer to include in the list
	 * @param endExclusive
	 *            the first integer beyond the last integer to include in the
	 *            list. All integers are included, ranging from start
	 *            (inclusive) to end (exclusive).
	 * @return the list of consecutive integers. The length of the list is
	 *         endExclusive - startInclusive.
	 */
	public static List<Integer> createList(int startInclusive, int endExclusive) {
		// An end below the start gives a negative capacity, which ArrayList rejects with
		// IllegalArgumentException. Equal bounds give an empty list. createList(2, 5) gives [2, 3,
		// 4].
		List<Integer> ret = new ArrayList<Integer>(endExclusive
				- startInclusive);
		for (int i = startInclusive; i < endExclusive; ++i) {
			ret.add(i);
		}
		return ret;
	}

	/**
	 * Creates a list consisting of a subset of a list.
	 * 
	 * @param values
	 *            the list containing the values to extract.
	 * @param valueIndex
	 *            the list specifying the indices of values to extract.
	 * @return the constructed list.
	 */
	public static List<Integer> createList(List<Integer> values,
			List<Integer> valueIndex) {
		// Order follows valueIndex, and repeated indices are copied repeatedly. Every index must
		// be valid in values. values [7, 8, 9] with indices [2, 0] gives [9, 7].
		List<Integer> ret = new ArrayList<Integer>(valueIndex.size());
		for (int i : valueIndex) {
			ret.add(values.get(i));
		}
		return ret;
	}

	/**
	 * Creates an ArrayList of the given length, with each element initialized
	 * to 0.0.
	 * 
	 * @param length
	 *            the length of the ArrayList.
	 * @return the constructed list.
	 */
	public static ArrayList<Double> createArrayList(int length) {
		ArrayList<Double> ret = new ArrayList<Double>(length);
		for (int i = 0; i < length; ++i) {
			ret.add(0.0);
		}
		return ret;
	}

	/**
	 * Creates a 2D matrix as an ArrayList of ArrayList. Each element is
	 * initialized to 0.0.
	 * 
	 * @param l0
	 *            the lengths of the first dimension.
	 * @param l1
	 *            the lengths of the second dimension.
	 * @return the constructed 2D matrix.
	 */
	public static ArrayList<ArrayList<Double>> create2DArrayList(int l0, int l1) {
		// Each row is a separate list, so updating one row never changes another.
		ArrayList<ArrayList<Double>> ret = new ArrayList<ArrayList<Double>>(l0);
		for (int i = 0; i < l0; ++i) {
			ret.add(createArrayList(l1));
		}
		return ret;
	}

	/**
	 * Creates a List of two Lists.
	 * 
	 * @param <T>
	 *            the type of elements in the two lists.
	 * @param c1
	 *            the first list.
	 * @param c2
	 *            the second list.
	 * @return the constructed List of two Lists.
	 */
	public static <T> List<List<T>> createListList(List<T> c1, List<T> c2) {
		// The given lists are stored, not copied, so later changes to c1 or c2 show through.
		List<List<T>> groups = new ArrayList<List<T>>(2);
		groups.add(c1);
		groups.add(c2);
		return groups;
	}

	/**
	 * Converts a List<Integer> to int[].
	 * 
	 * @param list
	 *            the list to convert.
	 * @return the converted array.
	 */
	public static int[] listToIntArray(List<Integer> list) {
		// A null element throws NullPointerException when unboxed.
		int n = list.size();
		int[] array = new int[n];
		for (int i = 0; i < n; ++i) {
			array[i] = list.get(i);
		}
		return array;
	}

	/**
	 * Adds two Lists of Double.
	 * 
	 * @param a
	 *            one of the lists to add, the result is stored in this list.
	 * @param b
	 *            the other list to add.
	 */
	public static void listAdd(List<Double> a, List<Double> b) {
		// The length comes from a. b must be at least as long, and its extra elements are ignored.
		int n = a.size();
		for (int i = 0; i < n; ++i) {
			a.set(i, a.get(i) + b.get(i));
		}
	}

	/**
	 * Adds a value to an element in a 2D ArrayList.
	 * 
	 * @param a
	 *            the 2D ArrayList to be changed. The element on row r and
	 *            column c is updated.
	 * @param r
	 *            the row of the element to be updated.
	 * @param c
	 *            the column of the element to be updated.
	 * @param value
	 *            the value to be added to the element.
	 */
	public static void addTo(List<ArrayList<Double>> a, int r, int c,
			double value) {
		// The element must already exist, because set never grows the row.
		ArrayList<Double> t = a.get(r);
		double v = t.get(c) + value;
		t.set(c, v);
	}

	/**
	 * Check if cancelInfo indicated cancellation. This method does nothing if
	 * no cancellation is indicated, and throws an exception otherwise.
	 * 
	 * @param cancelInfo
	 *            indicates cancellation.
	 */
	public static void checkCancel(CancelInfo cancelInfo) {
		// A null cancelInfo means cancellation is never requested.
		if (cancelInfo != null) {
			if (cancelInfo.isCanceled()) {
				throw new ACException(ACMessages.CANCEL, new Object[] {});
			}
		}
	}

	/**
	 * Creates an output container for the model and output stream to create
	 * entries.
	 * 
	 * @param containerService
	 *            the container service.
	 * @param containerID
	 *            container id and entry id.
	 * @param mimeType
	 *            the mime type stored in the container metadata.
	 * @return the output container.
	 */
	public static Tuple2<WritableContainer, OutputStream> createOutputContainer(
			ContainerService containerService, String containerID,
			MimeType mimeType) {
		// The same mime-type metadata is attached to both the container and its single entry.
		MetaData metaData = new MetaData(new Tuple2<String, String>(
				"mime-type", mimeType.getMimeType()));
		WritableContainer writableContainer = containerService.buildContainer(
				containerID, metaData);
		// The container is opened before an entry is created. Nothing here closes the container or
		// the stream; that is left to the caller.
		writableContainer.open();
		OutputStream os = writableContainer.createEntry(new ContainerEntry(
				containerID + ".xml", metaData));
		return new Tuple2<WritableContainer, OutputStream>(writableContainer,
				os);
	}

	/**
	 * Logs and then rethrows the same exception, so this method never returns normally.
	 */
	public static void reportErrorToAF(ACException e, String function, Logger log) {
		if (log.isEnabledFor(Level.ERROR))
			log.error(function + "() failed, erorr code:"
					+ e.getLocMsg().getCode() + ", msg:" + e.getMessage(), e);
		throw e;
	}

	public static <T extends ACSerializable> T readObject(
			Class<T> clazz, final DataInput dataInput) {
		T result = null;
		try {
			// clazz needs an accessible no-argument constructor. Failures to create and failures
			// to read are both reported as SERIALIZATION_ERROR, with the cause passed as the
			// argument.
			result = clazz.newInstance();
			result.readObject(dataInput);
		} catch (IOException e) {
			throw new ACException(ACMessages.SERIALIZATION_ERROR,
					new Object[] { e });
		} catch (InstantiationException e) {
			throw new ACException(ACMessages.SERIALIZATION_ERROR,
					new Object[] { e });
		} catch (IllegalAccessException e) {
			throw new ACException(ACMessages.SERIALIZATION_ERROR,
					new Object[] { e });
		}
		return result;
	}

	public static <T extends ACSerializable> T readObject(
			Class<T> clazz, final Record record,
			Logger log) {
		T result = null;
		// Only field 0 is read. Any type other than OPAQUE is a SERIALIZATION_ERROR.
		DataVal val = record.getField(0);

		if (DataVal.DataType.OPAQUE == val.getDataType()) {
			ByteBuffer byteBuff = ((OpaqueVal) val).getVal();
			if (log.isEnabledFor(Level.DEBUG))
				log.debug("Buffer size of " + clazz.getSimpleName() + " : "
						+ byteBuff.array().length);
			ByteArrayInputStream inStream = new ByteArrayInputStream(
					byteBuff.array());
			DataInput dataInput = new DataInputStream(inStream);
			result = readObject(clazz, dataInput);
		} else {
			throw new ACException(ACMessages.SERIALIZATION_ERROR, new Object[0]);
		}
		return result;
	}
}

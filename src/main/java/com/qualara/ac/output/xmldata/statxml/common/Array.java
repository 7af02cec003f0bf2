package com.qualara.ac.output.xmldata.statxml.common;

import com.qualara.ac.output.xmldata.copyright.Copyright;
import com.qualara.ac.output.xmlhelper.annotation.Path;

import java.util.ArrayList;
import java.util.List;

/**
 * Arrays are used to represent arrays of values, such as histograms
 * or sequences of predicted values. Arrays are allowed to have zero
 * length.
 * <p/>
 * We distinguish between three types of Arrays: arrays of integer values,
 * arrays of real values and arrays of strings.
 * <p/>
 * A value of "." denotes a missing value.
 * <p/>
 * Arrays of strings. Arrays of string values are expected to be enclosed in quotes if there are embedded spaces.
 * <p/>
 * Empty arrays are represented by zero length strings.
 * 
 * This element is associated to the characters it contains.
 */
@Copyright
public class Array {
	/**
	 * String representation of a missing value
	 */
	public static final String MISSING = ".";

	/**
	 * Type of the array
	 */
	public enum Array_Type {
		/**
		 * The constant is spelled _int because int is a Java keyword and cannot name an enum
		 * constant.
		 */
		_int, real, string
	}

	/**
	 * n is stored as given and is never compared with the number of items parsed from the content.
	 */
	private Integer n;
	private String name;
	private Array_Type type;
	private String arrayContent;
	
	/**
	 * takes the element's text node and returns the array content.
	 * @return a space separated list of values, in case of string type
	 * 		   items enclosed the list in quotes
	 */
	@Path(xpath="text()")
	public String getArrayContent() {
		return arrayContent;
	}
	
	/** set the array content */
	@Path(xpath="text()")
	public void setTextContent(final String arrayContent) {
		this.arrayContent = arrayContent;
	}
	
	/**
	 * number of elements in the array
	 */
	public Integer getN() {
		return n;
	}
	
	/** set the array size */
	public void setN(Integer n) {
		this.n = n;
	}

	/** get the type of the array */
	public Array_Type getType() {
		return type;
	}
	
	/** set the array type */
	public void setType(Array_Type type) {
		this.type = type;
	}

	/** get the array name */
	public String getName() {
		return name;
	}
	
	/** set the array name */
	public void setName(String name) {
		this.name = name;
	}
	
	/** parse the String array content and returns an String array */
	public String[] asStringArray() {
		// Returns null when no content was set, so the typed converters below require content to
		// be set before they are called.
		String[] ret = getArrayFromSpaceSeparatedString(arrayContent);
		return ret;
	}
	
	/** parse the String array content and returns an Double array */
	public Double[] asDoubleArray() {
		String[] asStringArray = asStringArray();
		Double[] doubleArray = new Double[asStringArray.length];
		for (int i = 0; i < asStringArray.length; i++) {
			// A "." token becomes null, while a token that does not parse becomes NaN, so the two
			// cases stay distinct: "1.5 . x" gives [1.5, null, NaN].
			if (MISSING.equals(asStringArray[i])) {
				doubleArray[i] = null;
			} else {
				try {
					doubleArray[i] = Double.parseDouble(asStringArray[i]);
				} catch (final NumberFormatException nfe) {
					doubleArray[i] = Double.NaN;
				}
			}
		}
		return doubleArray;
	}
	
	/** parse the String array content and returns an Double array */
	public List<Double> asDoubleListArray() {
		String[] asStringArray = asStringArray();
		List<Double> doubleArray = new ArrayList<Double>();
		for (int i = 0; i < asStringArray.length; i++) {
			if (MISSING.equals(asStringArray[i])) {
				doubleArray.add(null);
			} else {
				try {
					doubleArray.add(Double.parseDouble(asStringArray[i]));
				} catch (final NumberFormatException nfe) {
					doubleArray.add(Double.NaN);
				}
			}
		}
		return doubleArray;
	}
	
	/** parse the String array content and returns an Integer array */
	public Integer[] asIntArray() {
		String[] asStringArray = asStringArray();
		Integer[] intArray = new Integer[asStringArray.length];
		for (int i = 0; i < asStringArray.length; i++) {
			if (MISSING.equals(asStringArray[i])) {
				intArray[i] = null;
			} else {
				try {
					intArray[i] = Integer.parseInt(asStringArray[i]);
				} catch (final NumberFormatException nfe) {
					// A token that does not parse becomes Integer.MAX_VALUE, so a real MAX_VALUE
					// in the data cannot be told apart from a bad token: "3 . 2.5" gives [3, null,
					// MAX_VALUE].
					intArray[i] = Integer.MAX_VALUE;
				}
			}
		}
		return intArray;
	}
	
	/** parse the String array content and returns an Integer array */
	public List<Integer> asIntListArray() {
		String[] asStringArray = asStringArray();
		List<Integer> intArray = new ArrayList<Integer>();
		for (int i = 0; i < asStringArray.length; i++) {
			if (MISSING.equals(asStringArray[i])) {
				intArray.add(null);
			} else {
				try {
					intArray.add(Integer.parseInt(asStringArray[i]));
				} catch (final NumberFormatException nfe) {
					intArray.add(Integer.MAX_VALUE);
				}
			}
		}
		return intArray;
	}
	
	/** parse the String array content and returns an Long array */
	public Long[] asLongArray() {
		String[] asStringArray = asStringArray();
		Long[] intArray = new Long[asStringArray.length];
		for (int i = 0; i < asStringArray.length; i++) {
			if (MISSING.equals(asStringArray[i])) {
				intArray[i] = null;
			} else {
				try {
				intArray[i] = Long.parseLong(asStringArray[i]);
				} catch (final NumberFormatException nfe) {
					// As in asIntArray, an unparseable token becomes Long.MAX_VALUE and "."
					// becomes null.
					intArray[i] = Long.MAX_VALUE;
				}
			}
		}
		return intArray;
	}
	
	/** parse the String array content and returns an Long array */
	public List<Long> asLongListArray() {
		String[] asStringArray = asStringArray();
		List<Long> intArray = new ArrayList<Long>();
		for (int i = 0; i < asStringArray.length; i++) {
			if (MISSING.equals(asStringArray[i])) {
				intArray.add(null);
			} else {
				try {
				intArray.add(Long.parseLong(asStringArray[i]));
				} catch (final NumberFormatException nfe) {
					intArray.add(Long.MAX_VALUE);
				}
			}
		}
		return intArray;
	}
	
	/**
	 * Splits content into items. Null gives null and blank gives an empty array. Text without
	 * quotes splits on runs of whitespace. Text with any quote must start and end with one, or an
	 * IllegalArgumentException is thrown.
	 */
	private static String[] getArrayFromSpaceSeparatedString(final String str) {
		if (null == str)
			return null;

		// Trimming first keeps split from producing an empty leading item, since " a b" would
		// split into ["", "a", "b"].
		String value = str.trim();
		if (value.length() == 0)
			return new String[0];

		if (value.contains("\"")) {
			if (value.startsWith("\"") && value.endsWith("\"")) {
				// parse quoted items separated by white space
				final List<String> items = new ArrayList<String>();
				StringBuilder aItem = null;
				for (int index = 0; index < value.length(); index++) {
					char c = value.charAt(index);
					// At the last character next is '\0', which forces the open/close branch; the
					// end check above makes that character the closing quote.
					char next = (index == value.length() - 1) ? '\0' : value.charAt(index + 1);
					// Each quote opens or closes an item, so "a b" "c" gives the two items a b and
					// c.
					if (c == '"' || next == '\0') {
						// switch between on/off
						if (aItem == null) {
							// start collecting
							aItem = new StringBuilder();
						} else {
							// stop collecting
							items.add(aItem.toString());
							aItem = null;
						}

					} else if (c == '\\') {
						// in case we have a "(enclosed) value colection on
						// process
						if (aItem == null) {
							// start collecting
							aItem = new StringBuilder();
						}

						// handle escaped quotes within the value
						if (next == '\\')
							aItem.append('\\');
						else if (next == '"')
							aItem.append('"');
						else if (next == '\'')
							aItem.append('\'');
						else
							aItem.append('\\').append(next);
						// The escaped character is consumed. A backslash before any other
						// character is kept with it.
						index++;

					}

					// in case we are not yet triggered '"'
					else if (Character.isSpaceChar(c) && aItem == null) {
						// nothing more to do
					} else if (c == '\n' && aItem == null) {
						// nothing more to do
					} else if (c == '\t' && aItem == null) {
						// nothing more to do
					} else {
						// A character outside quotes opens an item that then collects everything,
						// spaces included, up to the next quote.
						if (aItem == null) {
							aItem = new StringBuilder();
						}
						aItem.append(c);
					}
				}
				return items.toArray(new String[items.size()]);
			} else {
				// illegal format
				throw new IllegalArgumentException("faile to parse string: " + value);
			}
		} else {
			// default implementation
			return value.split("\\s+");
		}

	}
}

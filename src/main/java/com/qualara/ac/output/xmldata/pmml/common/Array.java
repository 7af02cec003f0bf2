/*
 * Holds an array's declared size, element type and raw text content, and turns that text into
 * strings, doubles, ints or longs. There are two tokenizers. asStringArray splits on single spaces
 * and URL-decodes each piece, while asStringListStripWhitespace trims the text and treats a
 * double-quoted run as one token; all numeric converters use the second. Each numeric converter
 * maps the MISSING token to zero, but they differ on bad tokens. The declared size n is stored
 * only and never checked against the token count, and every conversion needs arrayContent to be
 * non-null.
 */
package com.qualara.ac.output.xmldata.pmml.common;

import com.qualara.ac.output.xmldata.copyright.Copyright;
import com.qualara.ac.output.xmlhelper.annotation.Path;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The content of Array elements may be separated by any combination of one or more white space characters.
 * For example: 1 2 3 “4 5 6” “7 8“ will be parsed into 8 values.
 * A value that contains spaces can be quoted: "example quoted string"
 * 
 */

@Copyright
public class Array {

	/**
	 * Token that the numeric converters turn into zero instead of parsing.
	 */
	public static final String MISSING = "__MISSING__";

	public enum Array_Type {
		_int, real, string
	}

	private Integer n;
	private Array_Type type;
	private String arrayContent;

	// getter & setter
	public String getArrayContent() {
		return arrayContent;
	}

	@Path(xpath = "text()")
	public void setArrayContent(String arrayContent) {
		this.arrayContent = arrayContent;
	}

	public Integer getN() {
		return n;
	}

	public void setN(Integer n) {
		this.n = n;
	}

	public Array_Type getType() {
		return type;
	}

	public void setType(Array_Type type) {
		this.type = type;
	}

	/**
	 * Splits on single spaces, so two spaces in a row yield an empty token and quotes are not
	 * grouped. Each token is then URL-decoded, which turns "a+b" into "a b" and "c%20d" into "c
	 * d"; a malformed percent sequence throws IllegalArgumentException, which is not caught.
	 */
	public String[] asStringArray() {
		String[] ret = arrayContent.split(" ");

		for (int i = 0; i < ret.length; i++) {
			try {
				ret[i] = URLDecoder.decode(ret[i], "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
		}
		return ret;
	}

	public String[] asStringArrayStripWhitespace() {
		List<String> list = asStringListStripWhitespace();
		String[] retval = new String[list.size()];
		retval = list.toArray(retval);
		return retval;

	}

	public List<String> asStringListStripWhitespace() {
		List<String> list = new ArrayList<String>();
		String stripped = arrayContent.trim();
		// A token is either a non-quote character followed by non-whitespace, or a lazily matched
		// quoted run up to the next quote; trailing whitespace is consumed each time. Group 1 then
		// loses every quote character, so 1 "4 5" x gives "1", "4 5" and "x".
		Matcher match = Pattern.compile("([^\"]\\S*|\".+?\")\\s*").matcher(
				stripped);
		while (match.find()) {
			list.add(match.group(1).replace("\"", ""));
		}
		return list;
	}

	/**
	 * Result length always equals the token count. A token that fails to parse becomes 0.0 just
	 * like MISSING, so "1.5 x __MISSING__" gives 1.5, 0.0 and 0.0.
	 */
	public double[] asDoubleArray() {
		String[] asStringArray = asStringArrayStripWhitespace();
		double[] doubleArray = new double[asStringArray.length];

		for (int i = 0; i < asStringArray.length; i++) {
			if (MISSING.equals(asStringArray[i])) {
				doubleArray[i] = (double) 0;
			} else {
				Double val;
				try {
					val = Double.parseDouble(asStringArray[i]);
				} catch (NumberFormatException e) {
					try {
						val = (double) (Integer.parseInt(asStringArray[i]));
					} catch (NumberFormatException e1) {
						val = (double)0;
					}
				}
				doubleArray[i] = val;
			}
		}
		return doubleArray;
	}

	/**
	 * Unlike asDoubleArray, unparsable tokens are dropped rather than zeroed, so "1.5 x 2" gives
	 * 1.5 and 2.0 and later values shift position.
	 */
	public List<Double> asDoubleList() {
		String[] asStringArray = asStringArrayStripWhitespace();
		List<Double> doubleList = new ArrayList<Double>();
		for (int i = 0; i < asStringArray.length; i++) {
			if (MISSING.equals(asStringArray[i])) {
				doubleList.add(new Double(0));
			} else {
				try {
					if(asStringArray[i]!=null)
						doubleList.add(Double.parseDouble(asStringArray[i]));
				} catch (NumberFormatException e) {
				}
			}
		}
		return doubleList;
	}

	/**
	 * A token that is not an int is retried as a double and accepted only if it is whole: "3.0"
	 * gives 3. "3.5" rethrows the original NumberFormatException, and "x" throws from parseDouble,
	 * so one bad token fails the whole call.
	 */
	public int[] asIntArray() {
		String[] asStringArray = asStringArrayStripWhitespace();
		int[] intArray = new int[asStringArray.length];
		for (int i = 0; i < asStringArray.length; i++) {
			if (MISSING.equals(asStringArray[i])) {
				intArray[i] = 0;
			} else {
				try {
					intArray[i] = Integer.parseInt(asStringArray[i]);
				} catch (NumberFormatException e) {
					Double db = Double.parseDouble(asStringArray[i]);
					if(db.intValue()!=db.doubleValue()){
						throw e;
					}else{
						intArray[i] = db.intValue();
					}
				}
			}
		}
		return intArray;
	}

	/**
	 * Long.valueOf accepts only integer text, so "3.0" gives null here although asIntArray accepts
	 * it.
	 */
	public Long[] asLongArray() {
		String[] asStringArray = asStringArrayStripWhitespace();
		Long[] intArray = new Long[asStringArray.length];
		for (int i = 0; i < asStringArray.length; i++) {
			if (MISSING.equals(asStringArray[i])) {
				intArray[i] = new Long(0);
			} else {
				try {
					intArray[i] = Long.valueOf(asStringArray[i]);
				} catch (NumberFormatException e) {
					// unparsable values stay null
					intArray[i] = null;
				}
			}
		}
		return intArray;
	}

	/**
	 * Chooses the converter by type. For _int and real, values are re-rendered, so "1" of type
	 * real becomes "1.0" and MISSING becomes "0" or "0.0". For string, the split-and-decode path
	 * keeps quote characters. A null type gives an empty list.
	 */
	public List<String> convertToStringArray() {
		List<String> retval = new ArrayList<String>();
		String classLabel;

		Array_Type type = getType();
		if (type == Array_Type._int) {
			int[] intArr = asIntArray();
			for (int idx = 0; idx < intArr.length; idx++) {
				classLabel = Integer.toString(intArr[idx]);
				retval.add(classLabel);
			}
		}
		if (type == Array_Type.real) {
			double[] dArr = asDoubleArray();
			for (int idx = 0; idx < dArr.length; idx++) {
				classLabel = Double.toString(dArr[idx]);
				retval.add(classLabel);
			}
		}
		if (type == Array_Type.string) {
			String[] strArr = asStringArray();
			for (int idx = 0; idx < strArr.length; idx++) {
				classLabel = strArr[idx];
				retval.add(classLabel);
			}
		}
		return retval;
	}

}

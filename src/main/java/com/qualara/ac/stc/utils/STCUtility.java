/*
 * Turns an ACSerializable object into bytes held in memory and pairs them with a name chosen by
 * the caller, so the data can be read back as an InputStream under that name.
 */
package com.qualara.ac.stc.utils;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.utilities.functional.Tuple2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class STCUtility {
	public String copyright() {
		return "Copyright Example Company 2011";
	}

	public static Tuple2<String, InputStream> generateSharedData(String name,
			ACSerializable data) {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		DataOutput dataOutput = new DataOutputStream(outStream);
		try {
			// Any IOException from writing is rethrown as an ACException with the serialization
			// error message, so callers handle no checked exception.
			data.writeObject(dataOutput);
		} catch (IOException e) {
			throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
		}
		// toByteArray hands the stream a copy of the bytes written so far.
		ByteArrayInputStream inStream = new ByteArrayInputStream(
				outStream.toByteArray());
		return new Tuple2<String, InputStream>(name, inStream);
	}

}

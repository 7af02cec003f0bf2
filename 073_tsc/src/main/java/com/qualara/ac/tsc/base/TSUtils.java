package com.qualara.ac.tsc.base;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Helpers shared by the time-series modelling and scoring components.
 */
public class TSUtils {

	private static final byte NULL = 0;
	private static final byte STRING = 1;
	private static final byte INT = 2;
	private static final byte LONG = 3;
	private static final byte DOUBLE = 4;
	private static final byte BOOLEAN = 5;

	private TSUtils() {
	}

	/**
	 * Writes the parameters of a message or code: the length (-1 for null), then each element as
	 * a type tag and its value. Integers, longs, doubles and booleans keep their type; anything
	 * else is written as its string.
	 */
	public static void writeObjectArray(Object[] array, DataOutput dataOutput) throws IOException {
		if (array == null) {
			dataOutput.writeInt(-1);
			return;
		}
		dataOutput.writeInt(array.length);
		for (Object o : array) {
			if (o == null) {
				dataOutput.writeByte(NULL);
			} else if (o instanceof Integer) {
				dataOutput.writeByte(INT);
				dataOutput.writeInt((Integer) o);
			} else if (o instanceof Long) {
				dataOutput.writeByte(LONG);
				dataOutput.writeLong((Long) o);
			} else if (o instanceof Double) {
				dataOutput.writeByte(DOUBLE);
				dataOutput.writeDouble((Double) o);
			} else if (o instanceof Boolean) {
				dataOutput.writeByte(BOOLEAN);
				dataOutput.writeBoolean((Boolean) o);
			} else {
				dataOutput.writeByte(STRING);
				dataOutput.writeUTF(o.toString());
			}
		}
	}

	/**
	 * Reads what writeObjectArray wrote.
	 */
	public static Object[] readObjectArray(DataInput dataInput) throws IOException {
		int length = dataInput.readInt();
		if (length < 0) {
			return null;
		}
		Object[] result = new Object[length];
		for (int i = 0; i < length; i++) {
			byte tag = dataInput.readByte();
			switch (tag) {
			case INT:
				result[i] = dataInput.readInt();
				break;
			case LONG:
				result[i] = dataInput.readLong();
				break;
			case DOUBLE:
				result[i] = dataInput.readDouble();
				break;
			case BOOLEAN:
				result[i] = dataInput.readBoolean();
				break;
			case STRING:
				result[i] = dataInput.readUTF();
				break;
			default:
				result[i] = null;
				break;
			}
		}
		return result;
	}
}

/*
 * Serializable pattern node made of three ints: an event type index, an event value and a time
 * interval index, each -1 when unset. equal compares the fields one by one and can ignore time,
 * while compare orders nodes by time interval, then type, then value. writeObject and readObject
 * use the same field order, so they must change together.
 */
package com.qualara.ac.ebtspescore.base;

import com.qualara.ac.acbase.serialization.ACSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A node of the patterns;
 */
public class Node implements ACSerializable {

	private int eventType = -1; //type index
	private int eventValue = -1; //value
	private int timeInterval = -1;  //index

	public Node(int type, int value, int time) {
		this.eventType = type;
		this.eventValue = value;
		this.timeInterval = time;

	}

	/**
	 * The time interval keeps its default of -1.
	 */
	public Node(int type, int value) {
		this.eventType = type;
		this.eventValue = value;
	}


	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		dataOutput.writeInt(eventType);
		dataOutput.writeInt(eventValue);
		dataOutput.writeInt(timeInterval);
    }

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		eventType = dataInput.readInt();
		eventValue = dataInput.readInt();
		timeInterval = dataInput.readInt();
		// Fills this instance in place and returns it rather than creating a new Node.
		return this;
	}

	public boolean equal(Node other) {
		return equal(other, false);// time interval is compared by default;
	}
	/**
	 * Once one field differs, the result flag skips the later checks.
	 */
	public boolean equal(Node other, boolean ignoreTime) {
		boolean result = true;
		if (this.eventType != other.getEventType()) {
			result = false;
		}
		if (result && this.eventValue != other.getEventValue()) {
			result = false;
		}
		// With ignoreTime true, nodes that share type and value but have different time intervals
		// count as equal.
		if (!ignoreTime && result && this.timeInterval != other.getTimeInterval()) {
			result = false;
		}
		return result;
	}


	public int getEventType() {
		return eventType;
	}

	public int getEventValue() {
		return eventValue;
	}

	public int getTimeInterval() {
		return timeInterval;
	}


	/**
	 * Always returns -1, 0 or 1. Example: times 2 and 3 give -1 whatever the types; equal time and
	 * type with values 5 and 4 give 1; all three fields equal give 0.
	 */
	public int compare(Node other) {
		int res = 0;
		if (this.timeInterval < other.getTimeInterval() ) {
			res = -1;
		} else if (this.timeInterval > other.getTimeInterval()) {
			res = 1;
		} else  if (this.eventType < other.getEventType() ) {
			res = -1;
		} else if (this.eventType > other.getEventType() ) {
			res = 1;
		} else if (this.eventValue < other.getEventValue() ) {
			res = -1;
		} else if (this.eventValue > other.getEventValue()) {
			res = 1;
		}
		return res;
	}
	
	@Override
	public String toString() {
		return new StringBuilder("N{")
				.append("et=").append(eventType).append(", ")
		        .append("ev=").append(eventValue).append(",")
		        .append(" ti=").append(timeInterval)
		        .append('}')
		        .toString();
	}


}

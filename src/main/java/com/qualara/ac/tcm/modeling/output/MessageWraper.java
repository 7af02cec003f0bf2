/*
 * Serializable message code plus string parameters, used to store warning messages in a container
 * entry. readObject fills this instance and returns it, reading the fields in the same order
 * writeObject writes them: code first, then parameters.
 */
package com.qualara.ac.tcm.modeling.output;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * 
 * Container entry message wrapper
 * 
 * @spssinterface
 */

public class MessageWraper implements ACSerializable{
	

	private static final long serialVersionUID = -7812550111993130166L;

	@SuppressWarnings("nls")
	public String copyright() {
		return "Copyright Example Vendor 2011";
	}

	private String code = null;
	private String[] param = null;

	public MessageWraper() {

	}

	public MessageWraper(String code, Object[] param) {
		super();
		this.code = code;
		// Each parameter is cast to String, so a parameter of any other type throws
		// ClassCastException, and a null array throws NullPointerException.
		this.param = new String[param.length];
		for (int i = 0; i < param.length; i++) {
			this.param[i] = (String) param[i];
		}
	}

	public String getCode() {
		return code;
	}

	public String[] getParam() {
		return param;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		ACSerializationUtils.writeString(code, dataOutput);
		ACSerializationUtils.writeStringArray(param, dataOutput);
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		// The read order must match writeObject.
		code =
			ACSerializationUtils.readString(dataInput);
		param = ACSerializationUtils.readStringArray(dataInput);

		return this;
	}
}

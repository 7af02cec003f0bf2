/*
 * Holds a numeric status code plus string arguments for a message, serialized as the code followed
 * by the string array. throwExecption turns the STATUS_MISSING_SERIES code into an ACException
 * carrying those arguments. The protected constructor means instances come from subclasses.
 */
package com.qualara.ac.tcm.analysis.mapreduce;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.tcm.i18n.Messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class AnalysisResult implements ACSerializable {
	public String copyright() { return "Copyright Example Corp. 2011"; }	
	
	public final static int STATUS_OK = 0;
	public final static int STATUS_MISSING_SERIES = 1;
	public final static int STATUS_MISSING_MODEL = 2;	

	protected int code = STATUS_OK;
	protected String[] arguments;
	protected AnalysisResult() {
		
	}
	
	public int getCode() { return this.code; }
	public void setCode(final int code) { this.code = code; }
	public boolean isOK() { return this.code == STATUS_OK; }
	
	public String[] getArguments() { return this.arguments; }
	public void setArguments(final String[] arguments) { this.arguments = arguments; }
	/**
	 * A null array leaves the current arguments untouched. Each null element becomes "", so {7,
	 * null} yields {"7", ""}.
	 */
	public void setObjArguments(final Object[] objs) {
		if (objs != null) {
			this.arguments = new String[objs.length];
			for (int i = 0; i < objs.length; i++) {
				if (objs[i] != null) {
					arguments[i] = objs[i].toString();
				}
				if (arguments[i] == null) {
					arguments[i] = "";
				}
			}
		}
	}	
	
	/**
	 * Only STATUS_MISSING_SERIES throws. STATUS_OK, STATUS_MISSING_MODEL and any unknown code
	 * return without effect.
	 */
	public void throwExecption() {
		switch(this.code) {
		case STATUS_OK:
			break;
		case STATUS_MISSING_SERIES:
			throw new ACException(Messages.SERIES_NOT_FIND_IN_DATA, (Object[])this.arguments);
		default:
			break;
		}
	}
	
	/*
	 * Serialization 
	 */
	
	@Override
	public Object readObject(final DataInput dataInput) throws IOException {
		// Reads in the same order writeObject writes, code first and then the arguments, so
		// subclasses must call this before reading their own fields.
		this.code = dataInput.readInt();
		this.arguments = ACSerializationUtils.readStringArray(dataInput);
		return this;
	}

	@Override
	public void writeObject(final DataOutput dataOutput) throws IOException {
		dataOutput.writeInt(this.code);
		ACSerializationUtils.writeStringArray(this.arguments, dataOutput);
	}		
}

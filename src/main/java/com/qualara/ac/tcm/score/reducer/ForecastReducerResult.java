/*
 * Holds a field name and its forecasted value, and writes and reads them through DataOutput and
 * DataInput as an ACSerializable.
 */
package com.qualara.ac.tcm.score.reducer;

import com.qualara.ac.acbase.ACSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ForecastReducerResult implements ACSerializable {

    private static final long serialVersionUID = -952464497799093499L;
    
	String name  = null;
	double forecastedValue = 0;
	
	ForecastReducerResult(){}
	
	ForecastReducerResult(String name,double value){
		this.name = name;
		this.forecastedValue = value;
	}
	
	String getName(){
		return name;
	}
	
	double getForecastedValue(){
		return forecastedValue;
	}
	
    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        // readObject must consume the fields in this same order, the UTF name and then the double
        // value. writeUTF rejects a name whose modified UTF-8 form exceeds 65535 bytes.
        dataOutput.writeUTF(name);
        dataOutput.writeDouble(forecastedValue);	
        }

    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        name = dataInput.readUTF();
        forecastedValue = dataInput.readDouble();
        // Fills this instance in place and returns it, so a default-constructed object can serve
        // as the target.
        return this;
    }
    
    public String copyright(){return "Copyright Example Corp. 2011";}
}

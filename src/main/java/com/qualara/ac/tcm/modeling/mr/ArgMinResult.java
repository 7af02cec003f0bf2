/*
 * Holds one record of the argmin exchange in one of two forms. A cost card carries a target, its
 * best predictor and the cost. A data card carries a predictor's series data. isData picks the
 * form, and serialization writes the flag first, then only that form's fields.
 */
package com.qualara.ac.tcm.modeling.mr;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tcm.modeling.model.TimeSeriesData;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ArgMinResult implements ACSerializable {

	private static final long serialVersionUID = -8400487743162231241L;

	public String copyright() {
		return "Copyright Example Software 2011";
	}

	// fieldIDs of target and predictor, data card = null
	private FieldID target = null;
	private FieldID predictor = null;
	/**
	 * Stays -1 on data cards and on the default constructor.
	 */
	private double cost = -1;

	// data for the predictor
	private TimeSeriesData data = null;
	
	private boolean isData = false;
	/**
	 * Default constructor
	 */
	public ArgMinResult() {
	}

	/**
	 * 
	 * Constructor for cost values
	 * 
	 * @param target
	 * @param predictor
	 * @param cost
	 */
	public ArgMinResult(FieldID target, FieldID predictor,
			double cost) {

		this.target = target;
		this.predictor = predictor;
		this.cost = cost;
	}
	
	/**
	 * Constructor for data value
	 * 
	 * @param data
	 */
	public ArgMinResult(TimeSeriesData data) {
		// Target and predictor stay null and cost stays -1, so only getData and getDataFieldID are
		// meaningful.
		this.data = data;
		this.isData = true;
	}
	
	public FieldID getTargetFieldID() {
		return target;
	}

	public FieldID getPredictorFieldID() {
		return predictor;
	}
	
	/**
	 * Only valid on data cards; on a cost card data is null and this throws NullPointerException.
	 */
	public FieldID getDataFieldID(){
		return this.data.getFieldID();
	}

	public double getCost() {
		return cost;
	}

	/**
	 * Changes the card in place, which ArgMinMapper relies on because the object stays in its
	 * per-target map.
	 */
	public void updatePredictorInfo(FieldID predictor, double cost) {
		this.predictor = predictor;
		this.cost = cost;
	}
	
	public boolean isData(){
		return isData;
	}
	
	public TimeSeriesData getData(){
		return data;
	}
	
	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		// The flag goes first so that readObject can pick which fields follow.
		dataOutput.writeBoolean(isData);
		if (isData){
			ACSerializationUtils.writeObject(TimeSeriesData.class, data, dataOutput);
		}else{
			ACSerializationUtils.writeObject(FieldID.class, target, dataOutput);
			ACSerializationUtils.writeObject(FieldID.class, predictor, dataOutput);
			dataOutput.writeDouble(cost);
		}
		
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		isData = dataInput.readBoolean();
		// The branch must match writeObject's field order exactly, or the stream is misread.
		if (isData){
			data = ACSerializationUtils.readObject(TimeSeriesData.class, dataInput);
		}else{
			target = ACSerializationUtils.readObject(FieldID.class, dataInput);
			predictor = ACSerializationUtils.readObject(FieldID.class, dataInput);
			cost = dataInput.readDouble();
		}		
		return this;
	}

	@Override
	public String toString() {
		// The output depends on the form: data cards show only the series FieldID, and cost cards
		// show target, predictor and cost.
		StringBuilder s = new StringBuilder("ArgMinResult [isData=" + isData);
		if (isData){
			s.append (", predictorIndex="+data.getFieldID());
		}else{
			s.append (", targetIndex="+target+", predictorIndex="+predictor+", cost=" + cost);
		}
		s.append("]");
		return s.toString();
	}
	
}

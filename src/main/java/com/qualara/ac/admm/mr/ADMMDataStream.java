/*
 * Carries a list of four-part records together with a global parameter array, and writes them to
 * or rebuilds them from a binary stream. writeObject emits a presence flag, then the list size and
 * each record's four fields in order, then the global array. readObject reads back in exactly that
 * order, so both methods must change together.
 */
package com.qualara.ac.admm.mr;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acbase.tuple.Tuple4;
import com.qualara.math.statistics.CCBitSet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ADMMDataStream implements ACSerializable{

	@Override
	public String copyright() {

		return "Copyright Example Vendor Co. 2011";
	}

	
	private static final long serialVersionUID = 857049977970133285L;
	
	/**
	 * Each record is written as int, double array, bit set, double array, in that order.
	 */
	private List<Tuple4<Integer,double[],CCBitSet,double[]>> list;
	
	private double[] globalParams;

	
	/**
	 * Leaves both fields null so that readObject can fill them, as ADMMMapResults does.
	 */
	public ADMMDataStream(){
		
	}
	
	public ADMMDataStream(List<Tuple4<Integer,double[],CCBitSet,double[]>> list, double[] globalParams){
		this.list = list;
		this.globalParams = globalParams;
	}
	
	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		// The leading boolean lets a null list be told apart from an empty one.
		if(null != list){
			dataOutput.writeBoolean(true);
			int size = list.size();
			dataOutput.writeInt(size);
			
			for(int i=0; i< size; i++){
				Tuple4<Integer,double[],CCBitSet,double[]> ele = list.get(i);
				// The Integer is unboxed to a primitive int here, so it must not be null.
				dataOutput.writeInt(ele.first);
				ACSerializationUtils.writeDoubleArray(ele.second, dataOutput);
				ACSerializationUtils.writeCCBitSet(ele.third, dataOutput);
				ACSerializationUtils.writeDoubleArray(ele.fourth, dataOutput);
			}
		}
		else
			dataOutput.writeBoolean(false);
		
		// Written after the list whether or not the list was present, so a reader must always read
		// it last.
		ACSerializationUtils.writeDoubleArray(globalParams, dataOutput);
		
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		// When the flag is false, list keeps whatever it held before, which is null on a new
		// object.
		if(dataInput.readBoolean()){
			list = new ArrayList<Tuple4<Integer,double[],CCBitSet,double[]>>();
			
			int size = dataInput.readInt();
			// With a size of 2, this loop reads two groups of int, array, bit set, array.
			for(int i=0; i<size; i++){
				Integer first = dataInput.readInt();
				double[] second = ACSerializationUtils.readDoubleArray(dataInput);
				CCBitSet third = ACSerializationUtils.readCCBitSet(dataInput);
				double[] fourth = ACSerializationUtils.readDoubleArray(dataInput);
				
				list.add(new Tuple4<Integer,double[],CCBitSet,double[]>(first, second, third,fourth));
			}
		}
		
		globalParams = ACSerializationUtils.readDoubleArray(dataInput);
		
		return this;
	}

	/**
	 * Hands out the stored list itself, so merge in ADMMMapResults can append to it in place.
	 */
	public List<Tuple4<Integer,double[],CCBitSet,double[]>> getList() {
	
		return list;
	}

	public void setList(List<Tuple4<Integer,double[],CCBitSet,double[]>> list) {
		
		this.list = list;
	}

	public void setGlobalParams(double[] globalParams) {
		this.globalParams = globalParams;
		
	}

	public double[] getGlobalParams() {
		return globalParams;
	}
	
	

}

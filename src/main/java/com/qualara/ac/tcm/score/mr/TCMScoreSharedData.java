/*
 * Carries forecast values per field, plus optional per-key target lists and an input variable
 * list, in a custom binary format. writeObject emits a "ForecastedValues" tag, then the step count
 * and interval flag, then the per-field arrays when the step count is positive. It ends with a
 * key-info flag, followed by the key map and VarList when that flag is set. readObject consumes
 * the fields in the same order but never reads modelLag or isOutput, so a read copy keeps modelLag
 * at 20 and isOutput false. Because writing can truncate, a read copy may hold shorter arrays than
 * the writer.
 */
package com.qualara.ac.tcm.score.mr;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.actimeseries.meta.FieldID;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TCMScoreSharedData implements ACSerializable {
	
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}
	
	private static final long serialVersionUID = -716703182080910855L;
	
	/**
	 * Number of trailing forecast steps that are kept when a non-output instance is written.
	 */
	private int modelLag = 20;
	private int hasForecasetedSteps = 0;
	private Map<FieldID, double[]> forecastedVals = null;
	/**
	 * When true, the write offset and copy length are doubled, and the offset is shifted by one.
	 */
	private boolean hasInterVal = false;
	private boolean isOutput = false;
	
	private boolean hasKeyInfo = false;
	private Map<String, List<String>> targets4Key = null;
	private VarList inputVarList = null;
	
	/**
	 * Only this constructor creates the map. readObject adds entries to forecastedVals, so it
	 * needs an instance built this way or one given a non-null map.
	 */
	public TCMScoreSharedData(){
		this.forecastedVals = new HashMap<FieldID,double[]>();
	}
	public TCMScoreSharedData(int hasForecasetedSteps,int modelLag,Map<FieldID,double[]> forecastedVals,boolean hasInterVal){
		this.forecastedVals = forecastedVals;
		this.hasInterVal = hasInterVal;
		this.modelLag = modelLag;
		this.hasForecasetedSteps = hasForecasetedSteps;
	}
	
	public TCMScoreSharedData(int hasForecasetedSteps,int modelLag,Map<FieldID,double[]> forecastedVals,boolean hasInterVal, boolean isOutput){
		this.forecastedVals = forecastedVals;
		this.hasInterVal = hasInterVal;
		this.modelLag = modelLag;
		this.hasForecasetedSteps = hasForecasetedSteps;
		this.isOutput = isOutput;
	}	
	
	public TCMScoreSharedData(int hasForecasetedSteps,int modelLag,Map<FieldID,double[]> forecastedVals,boolean hasInterVal, boolean isOutput, VarList varList,Map<String, List<String>> targets4Key){
		this.forecastedVals = forecastedVals;
		this.hasInterVal = hasInterVal;
		this.modelLag = modelLag;
		this.hasForecasetedSteps = hasForecasetedSteps;
		this.isOutput = isOutput;
		this.inputVarList = varList;
		this.targets4Key = targets4Key;
		if(this.targets4Key != null && this.targets4Key.size()>0){
			this.hasKeyInfo = true;
		}
	}	
	
	/**
	 * A null or empty map leaves hasKeyInfo unchanged, so an earlier true value stays.
	 */
	public void AddKeyTargetsInfo(Map<String, List<String>> targets4Key){
		this.targets4Key = targets4Key;	
		if(this.targets4Key != null && this.targets4Key.size()>0){
			this.hasKeyInfo = true;
		}		
	}
	
	public void setVarList(VarList varList){
		this.inputVarList = varList;
	}

	@Override
    public void writeObject(DataOutput dataOutput) throws IOException {
		dataOutput.writeUTF("ForecastedValues");
		dataOutput.writeInt(this.hasForecasetedSteps);
		dataOutput.writeBoolean(hasInterVal);
		
		// forecastedVals must be non-null whenever the step count is positive.
		if(this.hasForecasetedSteps>0){			
			Set<FieldID> keys = this.forecastedVals.keySet();
			int valNum = keys.size();
			//set the size of the forecasted value numbers
			dataOutput.writeInt(valNum);
			
			//unless this is output, only the last modelLag forecasted steps are written
			if(this.hasForecasetedSteps>=this.modelLag && !this.isOutput){
				for(FieldID name:keys){
					ACSerializationUtils.writeIntArray(name.getDimMetricValue(), dataOutput);
					int beginPos = 0;
					int copyLen = 0;
					double[] values = this.forecastedVals.get(name);
					if(this.hasInterVal){
						// Example without intervals: 30 steps and a lag of 20 give beginPos 10 and
						// copyLen 20, so values[10..29] are written. With intervals: beginPos is 1
						// + 10 * 2 = 21 and copyLen is 40, so each array needs at least 61
						// elements.
						beginPos = 1 + (this.hasForecasetedSteps - this.modelLag) * 2;
						copyLen = this.modelLag * 2;
					}else{
						beginPos = this.hasForecasetedSteps - this.modelLag;
						copyLen = this.modelLag;
					}
					double[] cpVals = new double[copyLen];
					System.arraycopy(values, beginPos, cpVals, 0, copyLen);
					ACSerializationUtils.writeDoubleArray(cpVals, dataOutput);
				}				
			}else{
				for(FieldID name:keys){
					ACSerializationUtils.writeIntArray(name.getDimMetricValue(), dataOutput);
					ACSerializationUtils.writeDoubleArray(this.forecastedVals.get(name),dataOutput);
				}
			}

		}

		// When this flag is true, inputVarList must be non-null, because it is written after the
		// key map.
		dataOutput.writeBoolean(this.hasKeyInfo);
		if(this.hasKeyInfo){
			Set<String> keySet = targets4Key.keySet();
			dataOutput.writeInt(keySet.size());
			for(String key:keySet){
				dataOutput.writeUTF(key);
				ACSerializationUtils.writeStringList(targets4Key.get(key),dataOutput);
			}
			inputVarList.writeObject(dataOutput);
		}
	}
	
	@Override
    public Object readObject(DataInput dataInput) throws IOException {
		Object res = null;
		
		String flag = dataInput.readUTF();
		// A tag that does not end in "ForecastedValues" skips the forecast block and leaves the
		// result null. The key block is still read, so the caller gets null while this object is
		// partly filled.
		if(flag.endsWith("ForecastedValues")){
			this.hasForecasetedSteps = dataInput.readInt();
			this.hasInterVal = dataInput.readBoolean();
			if(this.hasForecasetedSteps > 0){
				int size = dataInput.readInt();
				for(int i=0;i<size;i++){
					int[] dimMetrixFieldIndex = ACSerializationUtils.readIntArray(dataInput);
					double[] values = ACSerializationUtils.readDoubleArray(dataInput);
					// Entries are added to the existing map without clearing it, and arrays are
					// stored exactly as written, possibly truncated.
					this.forecastedVals.put(new FieldID(dimMetrixFieldIndex), values);
				}
			}
			res = this;			
		}
		
		this.hasKeyInfo = dataInput.readBoolean();
		if(this.hasKeyInfo){
			// A fresh map and VarList replace any previous ones; when the flag is false, both keep
			// their current values.
			targets4Key = new HashMap<String,List<String>>();
			int size = dataInput.readInt();
			for(int i=0;i<size;i++){
				String key = dataInput.readUTF();
				ArrayList<String> targetList = ACSerializationUtils.readStringArrayList(dataInput);
				this.targets4Key.put(key, targetList);
			}
			this.inputVarList = new VarList();
			this.inputVarList.readObject(dataInput);
		}
		
		return res;
	}	
	
	public Map<FieldID, double[]> getForecastedValues(){
		return forecastedVals;
	}		
	
	public int getHasForecastedSteps(){
		return hasForecasetedSteps;
	}

	public boolean isHasInterVal(){
		return hasInterVal;
	}

	public int getModelLag(){
		return modelLag;
	}
	
	public Map<String, List<String>> getKeyTargetsInfo(){
		return targets4Key;
	}	
	
	public VarList getVarList(){
		return inputVarList;
	}		
	
}

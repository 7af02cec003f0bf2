package com.qualara.ac.admm.mr;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Serializable result of the ADMM reduce step. readObject reads fields in the same order
 * writeObject writes them.
 */
public class ADMMReduceResults implements ACSerializable{
	public String copyright(){return "Copyright Example Vendor 2011";}
	
	private static final long serialVersionUID = -194029624652809703L;
	
	//Objective function
	private double objFun;
	//Penalty function
	private double penFun;
	//Averaged parameter
	private double[] paramAverage;
	//Averaged Lagrange multiplier
	private double[] lagrMultiplierAverage;
	//Dataset parameters for each partition/data block
	private ADMMDataStream dataStream;
	//Number of partition
	private int nBlocks;
	
	/**
	 * Global parameters from the previous iteration.
	 */
	private double[] globalParamsPrev;
	
	/**
	 * Empty instance for readObject to fill.
	 */
	public ADMMReduceResults(){}
	
	/**
	 * constructor
	 * @param _objFun - objective function
	 * @param _penFun - penalty function
	 * @param _paramAverage - average parameter
	 * @param _lagrMultiplierAverage - average Lagrange multiplier
	 * @param _dataStream - data stream
	 * @param _nBlocks - number of blocks
	 * @param _globalParamsPrev - previous global parameters
	 */
	public ADMMReduceResults(double _objFun, double _penFun, double[] _paramAverage, double[] _lagrMultiplierAverage,
							 ADMMDataStream _dataStream, int _nBlocks, double[] _globalParamsPrev){
		// Arrays and the data stream are stored as given, not copied.
		objFun = _objFun;
		penFun = _penFun;
		paramAverage = _paramAverage;
		lagrMultiplierAverage = _lagrMultiplierAverage;
		dataStream = _dataStream;
		nBlocks = _nBlocks;
		globalParamsPrev = _globalParamsPrev;
	}
	
	/**
	 * @see ACSerializable#writeObject(DataOutput)
	 */
	public void writeObject(DataOutput dataOutput) throws IOException{
		dataOutput.writeDouble(objFun);
		dataOutput.writeDouble(penFun);
		ACSerializationUtils.writeDoubleArray(paramAverage, dataOutput);
		ACSerializationUtils.writeDoubleArray(lagrMultiplierAverage, dataOutput);
		// The nested stream sits between the averages and nBlocks. Moving it breaks readObject.
		dataStream.writeObject(dataOutput);
		dataOutput.writeInt(nBlocks);
		ACSerializationUtils.writeDoubleArray(globalParamsPrev, dataOutput);
	}

	/**
	 * @see ACSerializable#readObject(DataInput)
	 */
	public Object readObject(DataInput dataInput) throws IOException{
		objFun = dataInput.readDouble();
		penFun = dataInput.readDouble();
		paramAverage = ACSerializationUtils.readDoubleArray(dataInput);
		lagrMultiplierAverage = ACSerializationUtils.readDoubleArray(dataInput);
		
		// The stream is created fresh on every read, replacing any earlier one.
		dataStream = new ADMMDataStream();
		dataStream.readObject(dataInput);
		nBlocks = dataInput.readInt();
		globalParamsPrev = ACSerializationUtils.readDoubleArray(dataInput);
		
		return this;
	}
	
	/**
	 * @return the objFun
	 */
	public double getObjFun() {
		return objFun;
	}


	/**
	 * @return the penFun
	 */
	public double getPenFun() {
		return penFun;
	}


	/**
	 * @return the paramAverage
	 */
	public double[] getParamAverage() {
		return paramAverage;
	}


	/**
	 * @return the lagrMultiplierAverage
	 */
	public double[] getLagrMultiplierAverage() {
		return lagrMultiplierAverage;
	}


	/**
	 * @return the dataStream
	 */
	public ADMMDataStream getDataStream() {
		return dataStream;
	}


	/**
	 * @return the nBlocks
	 */
	public int getNBlocks() {
		return nBlocks;
	}


	/**
	 * @return the globalParamsPrev
	 */
	public double[] getGlobalParamsPrev() {
		return globalParamsPrev;
	}

	
}

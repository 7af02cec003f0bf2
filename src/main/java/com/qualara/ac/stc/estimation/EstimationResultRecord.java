/*
 * Holds one theta's outcome: theta, log-likelihood, beta arrays, cluster centres, per-cluster
 * counts and the container entry name. The fields are written in the order theta, log-likelihood,
 * beta count and arrays, centre count and points, count of case entries and ints, then the entry
 * name. readObject reads them back in that same order, and records sort by log-likelihood.
 */
package com.qualara.ac.stc.estimation;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acstem.base.STPoint;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EstimationResultRecord implements ACSerializable, Comparable<EstimationResultRecord> {
	private static final long serialVersionUID = -2960942814410291030L;

	/**
	 * Stays NaN until it is set or read from input.
	 */
	private double theta = Double.NaN;
	
	private String entryName = "";
	
	private double logLikeValue = Double.NaN;
	
	//模型参数
	private List<double[]> betas = new ArrayList<double[]>();
	
	//簇中心点
	private List<STPoint> centerOfCluster = new ArrayList<STPoint>();
	
	private List<Integer> clusterCases = new ArrayList<Integer>();

	public EstimationResultRecord() {
	}

	public EstimationResultRecord(double theta, double logLikeValue, String entryName) {
		this.theta = theta;
		this.logLikeValue = logLikeValue;
		this.entryName = entryName;
	}
	
	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		dataOutput.writeDouble(theta);
		dataOutput.writeDouble(logLikeValue);
		// A null list is written as length 0 and read back as an empty list, so null and empty are
		// not told apart after a round trip.
		if(betas==null)
			dataOutput.writeInt(0);
		else{
			dataOutput.writeInt(betas.size());
			for(int i=0;i<betas.size();i++){
				ACSerializationUtils.writeDoubleArray(betas.get(i), dataOutput);
			}
		}
		if(centerOfCluster==null)
			dataOutput.writeInt(0);
		else{
			dataOutput.writeInt(centerOfCluster.size());
			for(int i=0;i<centerOfCluster.size();i++){
				ACSerializationUtils.writeObject(STPoint.class, centerOfCluster.get(i), dataOutput);
			}
		}
		if(clusterCases==null)
			dataOutput.writeInt(0);
		else{
			dataOutput.writeInt(clusterCases.size());
			for(int i=0;i<clusterCases.size();i++)
				dataOutput.writeInt(clusterCases.get(i));
		}
		// writeUTF accepts at most 65535 bytes of modified UTF-8 and throws UTFDataFormatException
		// beyond that.
		dataOutput.writeUTF(entryName);
	}

	public Object readObject(DataInput dataInput) throws IOException {
		theta = dataInput.readDouble();
		logLikeValue = dataInput.readDouble();
		
		int betaLen = dataInput.readInt();
		// Recreates any list a setter nulled before reading into it.
		if(this.betas==null)
			this.betas=new ArrayList<double[]>();
		this.betas.clear();
		for(int i=0;i<betaLen;i++){
			this.betas.add(ACSerializationUtils.readDoubleArray(dataInput));
		}
		
		int clustLen=dataInput.readInt();
		if(centerOfCluster==null)
			centerOfCluster=new ArrayList<STPoint>();
		centerOfCluster.clear();
		for(int i=0;i<clustLen;i++){
			STPoint point=ACSerializationUtils.readObject(STPoint.class, dataInput);
			centerOfCluster.add(point);
		}
		
		clustLen=dataInput.readInt();
		if(clusterCases==null)
			clusterCases=new ArrayList<Integer>();
		clusterCases.clear();
		for(int i=0;i<clustLen;i++){
			clusterCases.add((Integer)dataInput.readInt());
		}
		
		entryName = dataInput.readUTF();
		
		return this;
	}

	public double getTheta() {
		return theta;
	}

	public void setTheta(double theta) {
		this.theta = theta;
	}

	public String getEntryName() {
		return entryName;
	}

	public void setEntryName(String entryName) {
		this.entryName = entryName;
	}

	public double getLogLikeValue() {
		return logLikeValue;
	}

	public void setLogLikeValue(double logLikeValue) {
		this.logLikeValue = logLikeValue;
	}

	@Override
	public int compareTo(EstimationResultRecord other) {		
		// Double.compare places NaN above every number, so in an ascending sort NaN records come
		// after the highest log-likelihood.
		return Double.compare(logLikeValue, other.logLikeValue);
	}

	@Override
	public String toString() {
		return "EstimationResultRecord [theta=" + theta + ", entryName="
				+ entryName + ", logLikeValue=" + logLikeValue + "]";
	}

	public List<double[]> getBetas() {
		return betas;
	}

	/**
	 * Stores the caller's list itself; EstimationMapper hands over lists that it does not touch
	 * again.
	 */
	public void setBetas(List<double[]> betas) {
		this.betas = betas;
	}

	public List<STPoint> getCenterOfCluster() {
		return centerOfCluster;
	}

	public void setCenterOfCluster(List<STPoint> centerOfCluster) {
		this.centerOfCluster = centerOfCluster;
	}

	public List<Integer> getClusterCases() {
		return clusterCases;
	}

	public void setClusterCases(List<Integer> clusterCases) {
		this.clusterCases = clusterCases;
	}

}

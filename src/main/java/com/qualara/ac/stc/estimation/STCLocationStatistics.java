/*
 * Carries one location's statistics: the zJ and bJ arrays, the symmetric matrix FcmJ, and a list
 * of neighbors, each an index paired with a zJ array. Neighbors are serialized by index only.
 * readObject leaves their arrays null, and EstimationSharedData relinks them to the referenced
 * locations' zJ afterwards, so an instance read on its own has neighbor arrays unset.
 */
package com.qualara.ac.stc.estimation;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.math.matrix.DenseSymMatrix;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class STCLocationStatistics implements ACSerializable {
	public String copyright() {
		return "Copyright Example Corp. 2011";
	}
	
	private static final long serialVersionUID = -8306624675687874038L;

	private double[] zJ = null;
	private double[] bJ = null;
	private DenseSymMatrix FcmJ = null;
	private List<Tuple2<Integer, double[]>> neighborsInfo;// neighbors points & their zJ values

	/**
	 * Starts with empty arrays, an empty matrix and an empty neighbor list rather than nulls, so
	 * writeObject can take the list size of a fresh instance.
	 */
	public STCLocationStatistics(){
		this.zJ = new double[0];
		this.bJ = new double[0];
		this.FcmJ = new DenseSymMatrix();
		this.neighborsInfo = new ArrayList<Tuple2<Integer, double[]>>();
	}
	public double[] getzJ() {
		return zJ;
	}
	public double[] getbJ() {
		return bJ;
	}
	public DenseSymMatrix getFcmJ() {
		return FcmJ;
	}
	public List<Tuple2<Integer, double[]>> getNeighborsInfo() {
		return neighborsInfo;
	}
	public void setzJ(double[] zJ) {
		this.zJ = zJ;
	}
	public void setbJ(double[] bJ) {
		this.bJ = bJ;
	}
	public void setFcmJ(DenseSymMatrix fcmJ) {
		FcmJ = fcmJ;
	}
	/**
	 * Keeps at most one entry per index. A linear scan replaces the array of a matching index, and
	 * otherwise a new pair is appended, so two calls for index 3 leave one entry holding the
	 * second array.
	 */
	public void addNeighborsInfo(Integer coordinate, double[] zJ) {
		boolean exist = false;
		for(int i=0 ; i<this.neighborsInfo.size(); i++){
			if(coordinate.equals(this.neighborsInfo.get(i).first)){
				exist = true;
				this.neighborsInfo.get(i).second = zJ;
				break;
			}
		}
		if(!exist){
			this.neighborsInfo.add(new Tuple2<Integer, double[]>(coordinate, zJ));
		}
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		ACSerializationUtils.writeDoubleArray(this.zJ, out);
		ACSerializationUtils.writeDoubleArray(this.bJ, out);
		ACSerializationUtils.writeDenseSymMatrix(this.FcmJ, out);
		// The count goes first so readObject knows how many indices follow.
		out.writeInt(this.neighborsInfo.size());
		int size = this.neighborsInfo.size();
		Tuple2<Integer, double[]> p = null;
		// only the neighbor indices are written; their zJ values are relinked after reading
		for(int i=0; i<size; i++){
			p = this.neighborsInfo.get(i);
			out.writeInt(p.first);
		}
	}

	public Object readObject(DataInput in) throws IOException {
		this.zJ = ACSerializationUtils.readDoubleArray(in);
		this.bJ = ACSerializationUtils.readDoubleArray(in);
		this.FcmJ = ACSerializationUtils.readDenseSymMatrix(in);
		int size = in.readInt();
		if (this.neighborsInfo == null) {
			neighborsInfo = new ArrayList<Tuple2<Integer, double[]>>();
		}
		neighborsInfo.clear();
		Integer clusterIdx;
		for (int i = 0; i < size; ++i) {
			clusterIdx = in.readInt();
			// The array stays null until EstimationSharedData.optimizeMemory fills it.
			Tuple2<Integer, double[]> aNeighbor = new Tuple2<Integer, double[]>(clusterIdx, null);
			neighborsInfo.add(aNeighbor);
		}
		return this;
	}

	
}

/*
 * Carries what each mapper needs for the fit: the location column indexes, the set of invalid
 * locations, the design matrix, the area-size column index and the target threshold. writeObject
 * and readObject use one fixed order: the location index list, a flagged point set, the design
 * matrix, then the two ints. Any change to one must be mirrored in the other.
 * FitRegressionResult's DataInput constructor reads this layout.
 */
package com.qualara.ac.ppm.mr.fitregression;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acregres.LiteDesignMatrix;
import com.qualara.ac.acstem.base.STPoint;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FitRegressionSharedData implements ACSerializable {

	private static final long serialVersionUID = -9216301491237542296L;
	
	// the indexes of location variables
	private List<Integer> indexesOfLocations = null;
	
	// invalid cells, locations
	private Set<STPoint> invalidPoints = null;
	private LiteDesignMatrix designMatrix = null;
	
	/**
	 * -1 marks an unset column index until a constructor or readObject fills it.
	 */
	private int indexOfAreaSize = -1;
	private int targetThreshold = 10;
	
	public FitRegressionSharedData() {
	}
	
	public FitRegressionSharedData(List<Integer> indexesOfLocations, 
			Set<STPoint> invalidPoints, LiteDesignMatrix designMatrix,
			int indexAS, int tarThreshold) {
		this.indexesOfLocations = indexesOfLocations;
		this.invalidPoints = invalidPoints;
		this.designMatrix = designMatrix;
		this.indexOfAreaSize = indexAS;
		this.targetThreshold = tarThreshold;
	}
	
	public int getDimensionOfLocations() {
		return indexesOfLocations.size();
	}
	
	public List<Integer> getIndexesOfLocations() {
		return indexesOfLocations;
	}
	
	public int getIndexOfAreaSize() {
		return indexOfAreaSize;
	}
	
	public Set<STPoint> getInvalidLocations() {
		return invalidPoints;
	}
	
	public LiteDesignMatrix getDesignMatrix() {
		return designMatrix;
	}
	
	public int getTargetThreshold() {
		return targetThreshold;
	}
	
	/**
	 * write a set of STPoint
	 * @param points
	 * @param dataOutput
	 * @throws IOException
	 */
	protected void writeSTPointSet(Set<STPoint> points, DataOutput dataOutput) 
					throws IOException {
		// A presence flag comes first so that a null set reads back as null rather than as an
		// empty set. The size and each point follow only when the set exists.
		ACSerializationUtils.writeObjectExistFlag
				("STPointSet", points != null, dataOutput);
		if(points != null) {
			dataOutput.writeInt(points.size());
			for(STPoint pt: points) {
				ACSerializationUtils.writeObject(STPoint.class, pt, dataOutput);
			}
		}
	}
	
	protected Set<STPoint> readSTPointSet(DataInput dataInput) 
					throws IOException {
		Set<STPoint> points = null;
		boolean exists = 
				ACSerializationUtils.readObjectExistFlag("STPointSet", dataInput);
		if(exists) {
			int size = dataInput.readInt();
			// Points that are equal to one another collapse into one, so the set can end up
			// smaller than the written size.
			points = new HashSet<STPoint>(size);
			for(int i=0; i<size; i++) {
				STPoint pt = ACSerializationUtils.readObject(STPoint.class, dataInput);
				points.add(pt);
			}
		}
		return points;
	}
	
	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		// The order here defines the wire format readObject expects.
		ACSerializationUtils.writeIntList(indexesOfLocations, dataOutput);
		writeSTPointSet(invalidPoints, dataOutput);
		ACSerializationUtils.writeObject(LiteDesignMatrix.class, 
				designMatrix, dataOutput);
		dataOutput.writeInt(indexOfAreaSize);
		dataOutput.writeInt(targetThreshold);
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		// Reads the fields back in exactly the order writeObject wrote them.
		indexesOfLocations = ACSerializationUtils.readIntArrayList(dataInput);
		invalidPoints = readSTPointSet(dataInput);
		designMatrix = ACSerializationUtils.readObject
				(LiteDesignMatrix.class, dataInput);
		indexOfAreaSize = dataInput.readInt();
		targetThreshold = dataInput.readInt();
		return this;
	}
	
	@Override
	public String toString() {
		return "FitRegressionSharedData [indexesOfLocations=" + indexesOfLocations +
				", invalidPoints=" + invalidPoints + ", designMatrix=" + designMatrix +
				", indexOfAreaSize=" + indexOfAreaSize + "]";
	}
	
}

package com.qualara.ac.ppm.base;

import com.qualara.ac.acstem.base.STLocations;
import com.qualara.ac.acstem.base.STPoint;
import com.qualara.math.matrix.DenseSymMatrix;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * ppm locations extend from STLocations by add location area size
 *
 */
public class PPMLocations extends STLocations {
	private static final long serialVersionUID = -6406037150419961502L;
	/**
	 * location area size
	 */
	private Map<STPoint, Double> locAreaSize;
	
	/**
	 * constructor
	 */
	public PPMLocations() {
		super();
		locAreaSize = new HashMap<STPoint, Double>();
	}
	
	/**
	 * constructor with dimension
	 * @param dimension the dimension of locations
	 */
	public PPMLocations(int dimension) {
		super(dimension);
		locAreaSize = new HashMap<STPoint, Double>();
	}
	
	@Override
	public int setDimension(int dimension) {
		return super.setDimension(dimension);
	}

	@Override
	public int getDimension() {
		return super.getDimension();
	}
	
	/**
	 * get location
	 * @param index the index of location
	 * @return the spatio-temporal point
	 */
	@Override
	public STPoint getLocation(int index) {
		return super.getLocation(index);
	}

	/**
	 * get location area size
	 * @param index
	 */
	public double getLocAreaSize(int index) {
		// Area is looked up by point equality. If no area is stored for that point, unboxing the
		// missing value throws NullPointerException.
		return locAreaSize.get(super.getLocation(index));
	}

	/**
	 * add location into locations
	 * @param point
	 * @param aS
	 */
	public void addLocation(STPoint point, double aS) {
		// The location list and the area map must change together. A point equal to one already
		// present replaces its stored area.
		super.addLocation(point);
		locAreaSize.put(point, aS);
	}

	@Override
	public void sortLocationList() {
		super.sortLocationList();
	}

	/**
	 * search the index of a specific location
	 * @param point
	 * @return if found, return the index of the point in locations
	 * else return -1;
	 */
	@Override
	public int searchLocationIndex(STPoint point) {
		return super.searchLocationIndex(point);
	}

	/**
	 * get the size of locations
	 */
	@Override
	public int getNLocations() {
		return super.getNLocations();
	}
	
	@Override
	public boolean getAllDistances(double[] distances, boolean utOrder) {
		return super.getAllDistances(distances, utOrder);
	}
	
	@Override
	public void getAllDistances(DenseSymMatrix distMat) {
		super.getAllDistances(distMat);
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		// Layout: dimension, count, then each point followed by its area. readObject reads in the
		// same order.
		dataOutput.writeInt(super.getDimension());
		dataOutput.writeInt(this.getNLocations());
		for (int i=0; i<this.getNLocations(); i++){
			super.getLocation(i).writeObject(dataOutput);
			dataOutput.writeDouble(locAreaSize.get(super.getLocation(i)));
		}
	}

	@Override
	public PPMLocations readObject(DataInput dataInput) throws IOException {
		// Read locations are appended to any already held; nothing is cleared first. The dimension
		// must be set before the points are built.
		this.dimension = dataInput.readInt();
		int length =  dataInput.readInt();
		double as = 0.0;
		for (int i=0; i<length; i++){
			STPoint pnt = new STPoint(dimension);
			pnt.readObject(dataInput);
			as = dataInput.readDouble();
			this.addLocation(pnt, as);
		}
		return this;
	}

	@Override
	public String toString() {
		// The label reads STLocations, not PPMLocations.
		return "STLocations [dimension=" + dimension + ", locations="
				+ locations + ", locAreaSize=" + this.locAreaSize + "]";
	}
}

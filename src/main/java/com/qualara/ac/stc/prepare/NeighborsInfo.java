/*
 * Carries the location table and its neighbor index lists between map-reduce steps, serialises
 * both into one stream, and concatenates partial results through merge. Row i of neighbors belongs
 * to location i, and every stored index points into the same location table; merge keeps this true
 * by shifting the appended indexes.
 */
package com.qualara.ac.stc.prepare;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acstem.base.STLocations;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * The locations of an STC run with, for each location, the indexes of its nearest neighbors in
 * the same list.
 */
public class NeighborsInfo implements ACSerializable {

	private STLocations locationsLU = null;
	private int[][] neighbors = null;

	public STLocations getLocationsLU() {
		return locationsLU;
	}

	public void setLocationsLU(STLocations locationsLU) {
		this.locationsLU = locationsLU;
	}

	public int[][] getNeighbors() {
		return neighbors;
	}

	public void setNeighbors(int[][] neighbors) {
		this.neighbors = neighbors;
	}

	/**
	 * Appends the other's locations and neighbor lists; its indexes move up by the number of
	 * locations held here.
	 */
	public void merge(NeighborsInfo other) {
		// Nothing is appended when the other side has no locations; otherwise this side's table
		// and neighbors must already be set.
		if (other == null || other.locationsLU == null) {
			return;
		}
		// The offset is read before any location is added, because addLocation below raises the
		// count.
		int offset = locationsLU.getNLocations();
		// Grows the row array to hold both sides: with 3 locations held and 2 incoming there are 5
		// rows, and the other's neighbor 1 becomes 4.
		int[][] all = Arrays.copyOf(neighbors, offset + other.neighbors.length);
		for (int i = 0; i < other.locationsLU.getNLocations(); i++) {
			locationsLU.addLocation(other.locationsLU.getLocation(i));
			all[offset + i] = new int[other.neighbors[i].length];
			for (int j = 0; j < other.neighbors[i].length; j++) {
				all[offset + i][j] = other.neighbors[i][j] + offset;
			}
		}
		neighbors = all;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		// The order written here (locations, row count, then each row's length and indexes) must
		// match readObject exactly.
		locationsLU.writeObject(dataOutput);
		dataOutput.writeInt(neighbors.length);
		for (int[] row : neighbors) {
			dataOutput.writeInt(row.length);
			for (int index : row) {
				dataOutput.writeInt(index);
			}
		}
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		locationsLU = new STLocations();
		locationsLU.readObject(dataInput);
		neighbors = new int[dataInput.readInt()][];
		for (int i = 0; i < neighbors.length; i++) {
			// Each row's length is read separately, so rows may hold different numbers of
			// neighbors.
			neighbors[i] = new int[dataInput.readInt()];
			for (int j = 0; j < neighbors[i].length; j++) {
				neighbors[i][j] = dataInput.readInt();
			}
		}
		return this;
	}

	@Override
	public String toString() {
		return "locations=" + locationsLU.getNLocations() + " neighbors=" + Arrays.deepToString(neighbors);
	}
}

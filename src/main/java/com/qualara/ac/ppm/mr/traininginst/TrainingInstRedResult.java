/*
 * Holds training-instance matrices keyed by time index, whether gathered by one reducer or merged
 * across reducers, and writes and reads them as a count followed by key and matrix pairs. Merging
 * copies entries across with overwrite and counts the calls. The accessors return the window of
 * matrices a lag needs, or the ordered column labels for the instances.
 */
package com.qualara.ac.ppm.mr.traininginst;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmapreduce.Mergeable;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acregres.RegParamAttributes;
import com.qualara.ac.ppm.settings.PPMSettings;
import com.qualara.math.matrix.DenseRectMatrix;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TrainingInstRedResult implements ACSerializable,
		Mergeable<TrainingInstRedResult> {
	private static final long serialVersionUID = 1273747191411423080L;
	/**
	 * Keyed by time index.
	 */
	private Map<Integer, DenseRectMatrix> matrixes = new HashMap<Integer, DenseRectMatrix>();
	/**
	 * Transient and not written by writeObject, so a copy that has been read back starts at zero.
	 */
	private transient int nMerged = 0;

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		dataOutput.writeInt(getMatrixes().size());
		Iterator<Map.Entry<Integer, DenseRectMatrix>> iter = getMatrixes()
				.entrySet().iterator();
		while (iter.hasNext()) {
			java.util.Map.Entry<Integer, DenseRectMatrix> cur = iter.next();
			dataOutput.writeInt(cur.getKey());
			cur.getValue().writeObject(dataOutput);
		}
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		// Entries are added to the existing map without clearing it, so reading into a non-empty
		// object keeps any keys absent from the stream.
		int validSize = dataInput.readInt();
		Integer timeIndex;
		DenseRectMatrix val;
		for (int i = 0; i < validSize; i++) {
			timeIndex = dataInput.readInt();
			val = new DenseRectMatrix();
			val.readObject(dataInput);
			this.getMatrixes().put(timeIndex, val);
		}
		return this;
	}

	@Override
	public void merge(TrainingInstRedResult result) {
		// An entry in the argument replaces any entry here with the same time index; the count
		// rises even when the argument is empty.
		if (result.getMatrixes().size() > 0) {
			for (Integer key : result.getMatrixes().keySet()) {
				this.getMatrixes().put(key,
						result.getMatrixes().get(key));
			}
		}
		nMerged++;
	}
	@Override
	public int getNMerged() {
		return nMerged;
	}
	
	public Map<Integer, DenseRectMatrix> getMatrixes() {
		return matrixes;
	}

	public void setMatrixes(Map<Integer, DenseRectMatrix> matrixes) {
		this.matrixes = matrixes;
	}

	/**
	 * Returns arLag matrices for time indices maxTimeIndex-arLag+1 up to maxTimeIndex, oldest
	 * first; for 10 and 3 that is 8, 9, 10. An absent index yields a null entry, and a lag of zero
	 * or less yields an empty list.
	 */
	public List<DenseRectMatrix> getTrainingInst(int maxTimeIndex, int arLag) {
		List<DenseRectMatrix> trainingInstList = new ArrayList<DenseRectMatrix>();
		for (int i = maxTimeIndex - arLag + 1; i <= maxTimeIndex; i++) {
			trainingInstList.add(matrixes.get(i));
		}
		return trainingInstList;
	}

	public List<String> getTrainingFields(List<RegParamAttributes> regParAtt,
			PPMSettings settings, VarList varList) {
		List<String> res = new ArrayList<String>();
		// Label TimeIndex
		res.add(varList.getVar(settings.getTimeIndexField()).getName());
		// Label Coordinates
		for (int curLoc : settings.getLocationFieldList()) {
			res.add(varList.getVar(curLoc).getName());
		}

		boolean Interc = false;
		int IntercPlace = 0;
		for (RegParamAttributes regPar : regParAtt) {
			if (regPar.getRegrParameter().isIntercept()) {
				Interc = true;
				// The intercept is skipped here and inserted later at the index it would have had:
				// with time, two coordinates and labels A, intercept, B this is index 4, giving
				// [t, x, y, A, intercept label, B, Z]. If several parameters are intercepts, the
				// last one's position wins.
				IntercPlace = res.size();
				continue;
			}

			String label = regPar.getLabel();
			res.add(label);
		}

		// Add the label Intercept
		addInterCept(Interc, IntercPlace, res);
		// Add the variable "Z"
		res.add("Z");

		return res;
	}

	/**
	 * Prefixes "$" to "$_" until it equals no existing label, e.g. "$$_" when "$_" is taken, then
	 * inserts it at intPla; does nothing when Inter is false.
	 */
	private void addInterCept(boolean Inter, int intPla, List<String> pre) {

		if (Inter) {
			String intLabel = "$_";
			boolean containsInPre = true;
			while (containsInPre) {
				containsInPre = false;
				for (String onePre : pre) {
					if (intLabel.compareTo(onePre) == 0) {
						containsInPre = true;
						intLabel = "$"+intLabel;
						break;
					}
				}
			}
			pre.add(intPla, intLabel);
		}

	}

}

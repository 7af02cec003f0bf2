/*
 * Holds the predictors produced by a reducer and writes and reads them as one list through
 * ACSerializable. Reducer puts one predictor in each instance, and addResult can append more.
 */
package com.qualara.ac.tree.chaid.reducer;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.tree.chaid.tree.Predictor;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Output from a Reducer job.
 * 
 */
public class ReducerResult implements ACSerializable {
	private static final long serialVersionUID = 6921543633507277770L;

	public String copyright() {
		return "Copyright Sample Vendor 2011";
	}

	/**
	 * getResult returns this list itself, so callers that change it change the result.
	 */
	private List<Predictor> predictors = new ArrayList<Predictor>();

	public ReducerResult() {
	}

	public ReducerResult(Predictor predictor) {
		predictors.add(predictor);
	}

	public void addResult(Predictor predictor) {
		predictors.add(predictor);
	}

	public List<Predictor> getResult() {
		return predictors;
	}

	// --------------- Inherited from ACSerializable

	public void writeObject(DataOutput dataOutput) throws IOException {
		ACSerializationUtils.writeObjectList(Predictor.class, predictors,
				dataOutput);
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		// Reading replaces the list instead of appending to it, and the object itself is returned.
		predictors = ACSerializationUtils.readObjectArrayList(Predictor.class,
				dataInput);
		return this;
	}
}

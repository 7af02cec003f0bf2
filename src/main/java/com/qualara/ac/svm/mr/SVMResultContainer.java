/*
 * Wraps one result so the reader can rebuild the right concrete class. writeObject puts the name
 * of the result's type before its fields, and readObject uses that name to pick a no-argument
 * instance, which then reads the rest.
 */
package com.qualara.ac.svm.mr;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.svm.base.ResultClassType;
import com.qualara.ac.svm.postestimation.SVMPostEstimationFirstResult;
import com.qualara.ac.svm.postestimation.SVMPostEstimationSecondResult;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Carries an {@link SVMMRResult} between mappers, reducer and director: its type, then the
 * result.
 */
public class SVMResultContainer implements ACSerializable {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	private SVMMRResult result;

	public SVMResultContainer() {
	}

	public SVMResultContainer(SVMMRResult result) {
		this.result = result;
	}

	public SVMMRResult getResult() {
		return result;
	}

	public void writeObject(DataOutput out) throws IOException {
		out.writeUTF(result.getType().name());
		result.writeObject(out);
	}

	public Object readObject(DataInput in) throws IOException {
		switch (ResultClassType.valueOf(in.readUTF())) {
		case Initial:
			result = new SVMInitialResult();
			break;
		case PostEstimationFirst:
			result = new SVMPostEstimationFirstResult();
			break;
		// Any type other than Initial and PostEstimationFirst is read as the second
		// post-estimation result. A name with no matching constant fails earlier, in valueOf.
		default:
			result = new SVMPostEstimationSecondResult();
			break;
		}
		result.readObject(in);
		return this;
	}
}

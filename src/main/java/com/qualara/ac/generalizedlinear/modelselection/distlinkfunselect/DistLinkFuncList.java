/*
 * Wraps the candidate combinations one model selection task fits, so that the list can be
 * serialized as a single object.
 */
package com.qualara.ac.generalizedlinear.modelselection.distlinkfunselect;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The distribution and link function combinations one task of model selection fits.
 */
public class DistLinkFuncList implements ACSerializable {

	private ArrayList<DistLinkFuncComb> distLinkFuncList = new ArrayList<DistLinkFuncComb>();

	public DistLinkFuncList() {
	}

	public DistLinkFuncList(List<DistLinkFuncComb> distLinkFuncList) {
		// Copies the caller's list, so later changes to that list do not affect this one. The
		// elements themselves are shared.
		this.distLinkFuncList = new ArrayList<DistLinkFuncComb>(distLinkFuncList);
	}

	public ArrayList<DistLinkFuncComb> getDistLinkFuncList() {
		return distLinkFuncList;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		ACSerializationUtils.writeObjectList(DistLinkFuncComb.class, distLinkFuncList, out);
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		distLinkFuncList = ACSerializationUtils.readObjectArrayList(DistLinkFuncComb.class, in);
		return this;
	}
}

/*
 * Carries the time range and the input DataModel to the transpose stage's map and reduce tasks.
 * They are serialized as the range followed by the data model's XML.
 */
package com.qualara.ac.tsdp.mr;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.tsdp.computation.Range;
import com.qualara.datamodel.DataModel;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Class for forward shared data between map and reduce stage in transpose job.
 *
 */
public class TransposeSharedData implements ACSerializable {

	public String copyright() {

		return "Copyright Example Vendor 2011";
	}

    private static final long serialVersionUID = -9182932202592182382L;

	private Range timeRange;
	private DataModel inDataModel;

	public TransposeSharedData(){}

	public TransposeSharedData(Range timeRange, DataModel inDataModel){
		this.timeRange = timeRange;
		this.inDataModel = inDataModel;
	}

	@Override
	public void	writeObject(DataOutput dataOutput) throws IOException {

		ACSerializationUtils.writeObject(Range.class, timeRange, dataOutput);

		String dataModelStr = inDataModel.toXmlString();
		byte[] strBytes = dataModelStr.getBytes("UTF-8");
		// The XML is written as an int byte count followed by its UTF-8 bytes; readObject reads
		// the fields in this same order.
		dataOutput.writeInt(strBytes.length);
		dataOutput.write(strBytes);

		return;
	}

	@Override
	public TransposeSharedData	readObject(DataInput dataInput) throws IOException {

		timeRange = ACSerializationUtils.readObject(Range.class, dataInput);

		String dataModelStr = "";
		int len = dataInput.readInt();
		// A non-positive length reads no bytes and leaves the string empty before it is parsed.
		if (len > 0) {
			byte[] buf = new byte[len];
			dataInput.readFully(buf);
			dataModelStr = new String(buf, "UTF-8");
		}

		inDataModel = new DataModel();
		inDataModel.fromXMLString(dataModelStr);

		// Fills and returns this instance instead of creating a new one.
		return this;
	}

	public Range getTimeRange() {

		return timeRange;
	}

	public DataModel getInDataModel() {

		return inDataModel;
	}

}

/*
 * Streams the owning channel's vals map as records, one per entry, each holding the entry's
 * serialized object zipped into a single opaque field. next builds a ZipRecord, whose constructor
 * calls buildValue, and buildValue advances the map iterator and sets key. next reads that key
 * only afterwards, so the two steps cannot be swapped. hasNext only asks the map iterator, and
 * progress is always 0.
 */
package com.qualara.ac.sdp.base;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.analyticframework.api.pull.KeyedRecord;
import com.qualara.analyticframework.api.pull.KeyedRecordIterator;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class ZipRecordIterator implements KeyedRecordIterator {
	private Iterator<Map.Entry<String, ACSerializable>> it;
	/**
	 * Set by buildValue and read by next for the record being built.
	 */
	private String key;
	/**
	 * Reused for every record, and reset before each value is written.
	 */
	private ByteArrayOutputStream outStream;
	final ZipRecordChannel owner;

	ZipRecordIterator(final ZipRecordChannel channel) {
		this.owner = channel;
		it = this.owner.vals.entrySet().iterator();
		key = null;
		// 10240 is only the starting capacity, and the buffer grows as needed.
		outStream = new ByteArrayOutputStream(10240);
	}
	@Override
	public boolean hasNext()
	{
		return it.hasNext();
	}
		
	final OpaqueVal buildValue()
	{
		Map.Entry<String, ACSerializable> entry = it.next();
		key = entry.getKey();
		ACSerializable val = entry.getValue();
		outStream.reset();
		try
		{
			ZipOutputStream zos = new ZipOutputStream(outStream);
			// A single entry named "a" holds the whole object, and readZipObject reads it back as
			// the first entry.
			zos.putNextEntry(new ZipEntry("a"));
			DataOutput dataOutput = new DataOutputStream(zos);
			val.writeObject(dataOutput);
			// Closing finishes the entry and the zip directory before the bytes are taken; closing
			// a ByteArrayOutputStream has no effect, so outStream stays usable.
			zos.close();
		}
		catch (IOException e)
		{
			throw new ACException(ACMessages.SERIALIZATION_ERROR);
		}
		// toByteArray returns a copy, so resetting outStream for the next record leaves earlier
		// values intact.
		ByteBuffer buffer = ByteBuffer.wrap(outStream.toByteArray());
		return new OpaqueVal(buffer);
	}
	
	@Override
	public KeyedRecord next()
	{
		// the record builds the next value and sets key before key is read
		Record inRec = new ZipRecord(this);
		
		return new ZipKeyedRecord(this, key, inRec);
	}
	@Override
	public float getProgress()
	{
		return 0;
	}
}

/*
 * Builds record channels from in-memory data. The custom channel serializes each key/value pair
 * lazily during iteration into a BlockArrayOutputStream with a block size of maxChunkSize
 * megabytes. A one-block value becomes a single one-field record. A larger value becomes one
 * two-field record per block, and its second field holds a BlockID giving key, block count and
 * index, so a reader can reassemble the blocks. generateRecordChannel wraps an iterator of
 * MultiSortRecord as a plain channel with a given data model.
 */
package com.qualara.ac.ppm.base;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.BlockArrayOutputStream;
import com.qualara.ac.acbase.serialization.BlockID;
import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.ppm.mr.MultiSortRecord;
import com.qualara.analyticframework.api.pull.CustomRecordChannel;
import com.qualara.analyticframework.api.pull.KeyedRecord;
import com.qualara.analyticframework.api.pull.KeyedRecordIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Fields;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.rmi.server.UID;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MapperEnhanceHelper {

	/**
	 * @param channelName
	 * @param vals a list of key value pairs
	 * @return a custom record channel with a random uid
	 */
	public static CustomRecordChannel generateCustomRecordChannelMultiChunks(final String channelName, final List<Tuple2<String, ACSerializable>> vals) {
		// Defaults to a fresh UID for the block ids and a block size of 32 MB.
		return generateCustomRecordChannelMultiChunks(channelName, vals, new UID().toString(), 32);
	}

	/**
	 * @param channelName
	 * @param vals a list of key value pairs
	 * @param uid
	 * @param maxChunkSize the max serialization size by using MB as unit
	 */
	public static CustomRecordChannel generateCustomRecordChannelMultiChunks(
			final String channelName, final List<Tuple2<String, ACSerializable>> vals, String uid, int maxChunkSize) {
		if (maxChunkSize <= 0) {
			throw new IllegalArgumentException("Max chunk size <= 0");
		}
		
		// id cache
		final BlockID bid = new BlockID(uid);

		// One BlockID is shared by every iterator of this channel. It is rewritten for each block
		// and serialized with write2ByteArray right after setIndex, so each record carries the
		// index that was current at that moment.
		return new CustomRecordChannel() {

			@Override
			public DataModel getDataModel() {
				return new DataModel() {
					// No fields
					{
						this.fields = new Fields();
					}
				};
			}

			@Override
			public String getName() {
				return channelName;
			}

			@Override
			public KeyedRecordIterator getRecordIterator() {
				return new KeyedRecordIterator() {

					// Each getRecordIterator call starts a new pass over vals and serializes the
					// values again.
					private Iterator<Tuple2<String, ACSerializable>> it = vals.iterator();
					// current key
					private String key = null;
					// current value blocks.
					Iterator<Tuple2<OpaqueVal, OpaqueVal>> itBlocks = null;

					@Override
					public boolean hasNext() {
						// True while blocks of the current value remain or more pairs are left to
						// serialize.
						if ((itBlocks != null && itBlocks.hasNext()) 
								|| it.hasNext()) {
							return true;
						}
						return false;
					}

					private List<Tuple2<OpaqueVal, OpaqueVal>> buildValue() {

						// split bytes into blocks
						Tuple2<String, ACSerializable> entry = it.next();
						key = entry.first;
						final ACSerializable val = entry.second;
						// The size is an int product, so maxChunkSize must stay below 2048 to keep
						// it positive.
						final BlockArrayOutputStream outStream = new BlockArrayOutputStream(
								maxChunkSize * 1024 * 1024);
						DataOutput dataOutput = new DataOutputStream(outStream);
						try {
							val.writeObject(dataOutput);
						} catch (IOException e) {
							throw new ACException(ACMessages.SERIALIZATION_ERROR);
						}
						int blockCount = outStream.blockCount();
						List<Tuple2<OpaqueVal, OpaqueVal>> result = new ArrayList<Tuple2<OpaqueVal, OpaqueVal>>(blockCount);
						// Example: if a value splits into three blocks, three records follow in
						// order, with block i paired with an id of index i and count 3.
						if (blockCount > 1) {
							bid.setKey(key);
							bid.setBlockCount(blockCount);
							for (int i = 0; i < blockCount; i++) {
								bid.setIndex(i);
								ByteBuffer bufferBlock = ByteBuffer.wrap(bid.write2ByteArray());
								ByteBuffer buffer = ByteBuffer.wrap(outStream.block(i));
								result.add(new Tuple2<OpaqueVal, OpaqueVal>(new OpaqueVal(buffer),
										new OpaqueVal(bufferBlock)));
							}
							return result;
						}
						
						// only one block,
						ByteBuffer buffer = ByteBuffer.wrap(outStream.block(0));
						result.add(new Tuple2<OpaqueVal, OpaqueVal>(new OpaqueVal(buffer),
								null));
						return result;
					}

					@Override
					public KeyedRecord next() {
						// The next pair is serialized only after the current value's blocks are
						// used up. This also updates key, so every block of a value gets the same
						// key.
						if (itBlocks == null || !itBlocks.hasNext()) {
							itBlocks = buildValue().iterator();
						}

						final Record inRec = new Record() {

							// The field initializer takes the block when the record is created, so
							// the record keeps its block after itBlocks moves on.
							Tuple2<OpaqueVal, OpaqueVal> v = itBlocks.next();

							@Override
							public DataVal getField(int pos) {
								return (pos == 0 ? v.first : v.second);
							}

							@Override
							public int getNumFields() {
								// Has rest blocks, then 2 fields, or else one field
								return (v.second == null ? 1 : 2);
							}
						};

						KeyedRecord am_rec = new KeyedRecord(key, inRec) {
							// No need to implement abstract methods
						};
						return am_rec;
					}

					@Override
					public float getProgress() {
						return 0;
					}
				};
			}
		};
	}

	/**
	 * 
	 * @param channelName
	 * @param dataModel
	 * @param value an iterator of MultiSortRecord
	 */
	public static RecordChannel generateRecordChannel(final String channelName,
			final DataModel dataModel, final Iterator<MultiSortRecord> value) {
		return new RecordChannel() {
			@Override
			public DataModel getDataModel() {
				return dataModel;
			}

			@Override
			public String getName() {
				return channelName;
			}

			@Override
			public RecordIterator getRecordIterator() {
				// The records are thin views that forward getField to the MultiSortRecord, while
				// the field count comes from dataModel rather than from the record.
				return new RecordIterator() {
					@Override
					public boolean hasNext() {
						return value.hasNext();
					}

					@Override
					public Record next() {
						final MultiSortRecord rec = value.next();
						final Record inRec = new Record() {

							@Override
							public DataVal getField(int pos) {
								return rec.getField(pos);
							}

							@Override
							public int getNumFields() {
								return dataModel.getFields().getNumberOfFields();
							}

						};
						return inRec;
					}

					@Override
					public float getProgress() {
						return 0;
					}
				};
			}
		};
	}
}

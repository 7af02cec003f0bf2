/*
 * Turns ACSerializable values into CustomRecordChannel records, and reassembles chunked records on
 * the reading side. Each value is written through writeObject into a DataOutputStream, and the
 * bytes are wrapped in an OpaqueVal. The plain channels emit one single-field record per value.
 * The multi-chunk channels split each value into blocks and emit one two-field record per block:
 * the data block plus a serialized BlockID. filterOutCustomRecordIteratorMultiChunks reverses this
 * by buffering blocks per key and uid until every index has arrived, and passes single-field
 * records through unchanged.
 */
package com.qualara.ac.acbase.channels;

import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acbase.serialization.BlockArrayOutputStream;
import com.qualara.ac.acbase.serialization.BlockID;
import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.pull.CustomRecordChannel;
import com.qualara.analyticframework.api.pull.KeyedRecord;
import com.qualara.analyticframework.api.pull.KeyedRecordIterator;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.rmi.server.UID;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Helper class for creating custom record channels
 */
public class RecordChannelHelper {

	/**
	 * Builds a channel holding one record under keyName. Each getRecordIterator call starts a
	 * fresh iterator, so the channel can be read more than once.
	 */
	public static CustomRecordChannel generateCustomRecordChannel(String channelName, String keyName, ACSerializable value) {
		return new CustomRecordChannel() {
			@Override
			public DataModel getDataModel() {
				return new DataModel() {
					{
						this.fields = new Fields(new Field("BinaryBlock", Measure.TYPELESS, Storage.UNKNOWN, Role.INPUT));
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
					private boolean hasMore = true;

					@Override
					public boolean hasNext() {
						return hasMore;
					}

					@Override
					public KeyedRecord next() {
						hasMore = false;
						Record inRec = new Record() {
							@Override
							public DataVal getField(int pos) {
								// The value is serialized on every getField call and any pos gives
								// the same bytes. Repeated reads therefore repeat the work and
								// reflect the value's current state. An IOException is rethrown as
								// ACException.
								ByteArrayOutputStream outStream = new ByteArrayOutputStream();
								DataOutput dataOutput = new DataOutputStream(outStream);
								try {
									value.writeObject(dataOutput);
								} catch (IOException e) {
									throw new ACException(ACMessages.SERIALIZATION_ERROR);
								}

								ByteBuffer buffer = ByteBuffer.wrap(outStream.toByteArray());
								return new OpaqueVal(buffer);
							}

							@Override
							public int getNumFields() {
								return 1;
							}
						};
						return new KeyedRecord(keyName, inRec) {
						};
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
	 * Wraps the map channel in a Traversable that yields it once. The hasNext flag is cleared on
	 * the first next().
	 */
	public static Traversable<? extends CustomRecordChannel> generateTraversableCustomRecordChannel(String channelName,
			final Map<String, ACSerializable> data) {
		return new Traversable<CustomRecordChannel>() {
			boolean hasNext = true;

			@Override
			public boolean hasNext() {
				return hasNext;
			}

			@Override
			public CustomRecordChannel next() {
				hasNext = false;
				return generateCustomRecordChannel(channelName, data);
			}
		};
	}

	/**
	 * Emits one single-field record per map entry, in the map's entry-set iteration order. An
	 * empty map gives an iterator whose hasNext is false at once.
	 */
	public static CustomRecordChannel generateCustomRecordChannel(String channelName, final Map<String, ACSerializable> vals) {
		return new CustomRecordChannel() {

			@Override
			public DataModel getDataModel() {
				return new DataModel() {
					{
						this.fields = new Fields(new Field("BinaryBlock", Measure.TYPELESS, Storage.UNKNOWN, Role.INPUT));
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
					private Iterator<Map.Entry<String, ACSerializable>> it = vals.entrySet().iterator();
					private String key = null;

					@Override
					public boolean hasNext() {
						return it.hasNext();
					}

					// Advances the entry iterator and stores the entry's key in the key field,
					// which next() reads afterwards. It is called only from next(), so hasNext()
					// must guard it or it.next() fails at the end of the map.
					final OpaqueVal buildValue() {
						java.util.Map.Entry<String, ACSerializable> entry = it.next();
						key = entry.getKey();
						ACSerializable val = entry.getValue();
						ByteArrayOutputStream outStream = new ByteArrayOutputStream();
						DataOutput dataOutput = new DataOutputStream(outStream);
						try {
							val.writeObject(dataOutput);
						} catch (IOException e) {
							throw new ACException(ACMessages.SERIALIZATION_ERROR);
						}

						ByteBuffer buffer = ByteBuffer.wrap(outStream.toByteArray());
						return new OpaqueVal(buffer);
					}

					@Override
					public KeyedRecord next() {
						Record inRec = new Record() {
							// This initializer runs while inRec is constructed. So the entry is
							// serialized once, eagerly, and key is updated before the KeyedRecord
							// below reads it.
							OpaqueVal v = buildValue();

							@Override
							public DataVal getField(int pos) {
								return v;
							}

							@Override
							public int getNumFields() {
								return 1;
							}
						};
						return new KeyedRecord(key, inRec) {
						};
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
	 * The single-value overloads wrap the value in a map through createResults. This one passes an
	 * empty-string key. All the overloads default to a fresh UID and 32 MiB chunks (33554432
	 * bytes).
	 */
	public static CustomRecordChannel generateCustomRecordChannelMultiChunks(String channelName, ACSerializable value) {
		return generateCustomRecordChannelMultiChunks(channelName, ACMapReduceUtils.createResults("", value), new UID().toString(),
				32 * 1024 * 1024, false);
	}

	public static CustomRecordChannel generateCustomRecordChannelMultiChunks(String channelName, String keyName, ACSerializable value) {
		return generateCustomRecordChannelMultiChunks(channelName, ACMapReduceUtils.createResults(keyName, value), new UID().toString(),
				32 * 1024 * 1024, false);
	}

	public static CustomRecordChannel generateCustomRecordChannelMultiChunks(String channelName, final Map<String, ACSerializable> vals) {
		return generateCustomRecordChannelMultiChunks(channelName, vals, new UID().toString(), 32 * 1024 * 1024, false);
	}

	public static CustomRecordChannel generateCustomRecordChannelMultiChunks(String channelName, final Map<String, ACSerializable> vals,
			boolean freeOriginalObject) {
		return generateCustomRecordChannelMultiChunks(channelName, vals, new UID().toString(), 32 * 1024 * 1024, freeOriginalObject);
	}

	public static CustomRecordChannel generateCustomRecordChannelMultiChunks(String channelName, final Map<String, ACSerializable> vals,
			int maxChunkSizeM) {
		// The size is given in MiB and multiplied in int arithmetic. For example, 2048 wraps to
		// -2147483648, which the check in the method called here rejects.
		return generateCustomRecordChannelMultiChunks(channelName, vals, new UID().toString(), maxChunkSizeM * 1024 * 1024, false);
	}

	/**
	 * Emits records with BinaryBlock and BID fields, one per chunk of each entry's serialized
	 * bytes. A single BlockID instance is created per channel and is mutated for each block.
	 */
	public static CustomRecordChannel generateCustomRecordChannelMultiChunks(String channelName, final Map<String, ACSerializable> vals,
			String uid, final int maxChunkSize, final boolean freeOriginalObject) {
		if (maxChunkSize <= 0)
			throw new IllegalArgumentException("Max chunk size <= 0");

		final BlockID bid = new BlockID(uid);
		return new CustomRecordChannel() {

			@Override
			public DataModel getDataModel() {
				return new DataModel() {
					{
						this.fields = new Fields(new Field("BinaryBlock", Measure.TYPELESS, Storage.UNKNOWN, Role.INPUT), new Field(
								"BID", Measure.TYPELESS, Storage.UNKNOWN, Role.INPUT));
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
					private Iterator<Map.Entry<String, ACSerializable>> it = vals.entrySet().iterator();
					private String key = null;

					// Holds the blocks of the current entry that have not been emitted yet; it is
					// null until the first next().
					Iterator<Tuple2<OpaqueVal, OpaqueVal>> itBlocks = null;

					@Override
					public boolean hasNext() {
						// More records exist if the current entry still has blocks, or if further
						// entries remain.
						if (itBlocks != null && itBlocks.hasNext())
							return true;

						if (it.hasNext())
							return true;

						return false;
					}

					private List<Tuple2<OpaqueVal, OpaqueVal>> buildValue() {
						java.util.Map.Entry<String, ACSerializable> entry = it.next();
						key = entry.getKey();
						ACSerializable val = entry.getValue();
						BlockArrayOutputStream outStream = new BlockArrayOutputStream(maxChunkSize);
						DataOutput dataOutput = new DataOutputStream(outStream);
						try {
							val.writeObject(dataOutput);
						} catch (IOException e) {
							throw new ACException(ACMessages.SERIALIZATION_ERROR);
						}

						// When freeOriginalObject is set, the caller's map entry is set to null
						// right after serialization. This drops the map's reference to the
						// original object.
						if (freeOriginalObject)
							entry.setValue(null);

						int blockCount = outStream.blockCount();
						List<Tuple2<OpaqueVal, OpaqueVal>> result = new ArrayList<Tuple2<OpaqueVal, OpaqueVal>>(blockCount);
						// The shared bid is set and then serialized for each index. Every record
						// therefore holds its own copy of the bytes, taken before the next
						// setIndex. For example, blockCount 3 gives three records with indices 0,
						// 1 and 2, all with this key and block count 3.
						bid.setKey(key);
						bid.setBlockCount(blockCount);
						for (int i = 0; i < blockCount; i++) {
							bid.setIndex(i);
							ByteBuffer bufferBlock = ByteBuffer.wrap(bid.write2ByteArray());
							ByteBuffer buffer = ByteBuffer.wrap(outStream.block(i));
							result.add(new Tuple2<OpaqueVal, OpaqueVal>(new OpaqueVal(buffer), new OpaqueVal(bufferBlock)));
						}

						return result;
					}

					@Override
					public KeyedRecord next() {

						// A new entry is serialized only when the previous entry's blocks are used
						// up, so blocks of different entries never interleave.
						if (itBlocks == null || !itBlocks.hasNext())
							itBlocks = buildValue().iterator();

						Record inRec = new Record() {
							// Each constructed Record takes exactly one block from itBlocks.
							Tuple2<OpaqueVal, OpaqueVal> v = itBlocks.next();

							@Override
							public DataVal getField(int pos) {
								// Position 0 gives the data block; any other position gives the
								// BlockID bytes.
								return pos == 0 ? v.first : v.second;
							}

							@Override
							public int getNumFields() {
								return 2;
							}
						};
						return new KeyedRecord(key, inRec) {
						};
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
	 * Collects all chunk records of one value into a list, using a fresh UID and 32 MiB chunks.
	 */
	public static List<KeyedRecord> generateCustomRecordMultiChunks(String key, ACSerializable val) {
		return generateCustomRecordMultiChunks(key, val, new UID().toString(), 32);
	}

	/**
	 * The chunk size is in MiB. The channel name is fixed and only used internally. Every returned
	 * record carries the given key, one record per block.
	 */
	public static List<KeyedRecord> generateCustomRecordMultiChunks(String key, ACSerializable val, String uid, int maxChunkSizeM) {
		if (maxChunkSizeM <= 0)
			throw new IllegalArgumentException("Max chunk size <= 0");

		List<KeyedRecord> ret = new ArrayList<KeyedRecord>();
		CustomRecordChannel channel = RecordChannelHelper.generateCustomRecordChannelMultiChunks("testChannel",
				ACMapReduceUtils.createResults(key, val), uid, maxChunkSizeM * 1024 * 1024, false);
		KeyedRecordIterator iter = (KeyedRecordIterator) channel.getRecordIterator();
		while (iter.hasNext()) {
			ret.add(iter.next());
		}
		return ret;
	}

	/**
	 * Wraps an iterator so that chunked records come out as single reassembled records. allResults
	 * maps key, then uid, to a slot array of blocks. It persists across calls, so blocks of the
	 * same value may arrive out of order and interleaved with other records.
	 */
	public static RecordIterator filterOutCustomRecordIteratorMultiChunks(final RecordIterator iterator) {

		final HashMap<String, HashMap<String, DataVal[]>> allResults = new HashMap<String, HashMap<String, DataVal[]>>();
		return new RecordIterator() {

			private boolean hasMore = false;

			private Record thisRecord = null;
			private Record nextRecord = null;
			DataVal[] thisResultsHit = null;
			private DataVal[] nextResultHit = null;
			{
				// Prefetches the first output record, so hasNext() is correct before any next()
				// call.
				nextRecord();
			}

			private boolean nextRecord() {

				// This promotes the pending output into thisRecord: a pass-through record if
				// nextRecord is set, otherwise a completed block array. On the first call from the
				// initializer, both are null and only the look-ahead runs.
				if (nextRecord != null)
					thisRecord = nextRecord;
				else if (nextResultHit != null) {
					thisResultsHit = nextResultHit;
					final DataVal[] hit = nextResultHit;
					// The reassembled record has one field per block, in index order. Field 0 is
					// block 0; the blocks are not concatenated.
					thisRecord = new Record() {
						@Override
						public DataVal getField(int pos) {
							return hit[pos];
						}

						@Override
						public int getNumFields() {
							return hit.length;
						}

					};
				}

				hasMore = false;
				// Reads input until handleRecord finds the next complete output. Incomplete chunks
				// stay buffered in allResults, and hasMore stays false if the input ends first.
				while (iterator.hasNext()) {
					Record record = iterator.next();
					if (handleRecord(record)) {
						hasMore = true;
						break;
					}
				}

				return hasMore;
			}

			private boolean handleRecord(Record record) {

				// A record with more than one field is treated as a chunk, and its field 1 is
				// decoded as a BlockID.
				if (record.getNumFields() > 1) {
					BlockID bid = ACSerializationUtils.readObject(BlockID.class, record.getField(1));
					HashMap<String, DataVal[]> innerResults = allResults.get(bid.getKey());
					if (innerResults == null) {
						innerResults = new HashMap<String, DataVal[]>();
						allResults.put(bid.getKey(), innerResults);
					}

					DataVal[] blockResults = innerResults.get(bid.getUID());
					if (blockResults == null) {
						// The slot array is sized by the block count of the first chunk seen for
						// this uid. A repeated index overwrites its slot.
						blockResults = new DataVal[bid.getBlockCount()];
						innerResults.put(bid.getUID(), blockResults);
					}

					blockResults[bid.getIndex()] = record.getField(0);
					boolean isReady = true;
					// Any null slot means a block is still missing. For example, with count 2, if
					// index 1 arrives first, slot 0 is null; once index 0 arrives, both slots are
					// filled and the array is emitted.
					for (int i = blockResults.length - 1; i >= 0; i--) {
						if (blockResults[i] == null) {
							isReady = false;
							break;
						}
					}

					if (isReady) {
						hasMore = true;
						nextRecord = null;
						nextResultHit = blockResults;
						// Only the uid's slot array is removed; the key's inner map stays in
						// allResults.
						innerResults.remove(bid.getUID());
					}

				} else {
					nextRecord = record;
					hasMore = true;
				}

				return hasMore;
			}

			@Override
			public boolean hasNext() {
				return hasMore;
			}

			@Override
			public Record next() {
				// This first moves the prefetched record into thisRecord, then looks ahead, so the
				// record returned is the one that hasNext() reported.
				nextRecord();
				return thisRecord;
			}

			@Override
			public float getProgress() {
				// Progress is taken directly from the wrapped iterator.
				return iterator.getProgress();
			}

		};
	}
}

package com.qualara.ac.actimeseries.datetime.detect.samples;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Keeps the 'n' smallest sample values with their counts, and the min/max range of all values
 * seen.
 */
public class MinNSamples implements ACSerializable {

	private static final long serialVersionUID = 2638609384383128571L;

	/**
	 * Index from value to the sample held in the container, so a repeated value adds to one count
	 * instead of taking another slot.
	 */
	private transient HashMap<SampleValue, TimeSample> sampleMap;

	private transient int maxSize;

	/**
	 * Ordered largest value first, so peek() is always the kept value that a smaller one would
	 * evict.
	 */
	private PriorityQueue<TimeSample> container;

	private SampleValueRange sampleValueRange;

	public String copyright() {
		return "Copyright Acme Software 2011"; //$NON-NLS-1$
	}

	/**
	 * Instantiates a new {@link MinNSamples} instance.
	 * 
	 * @param n
	 *            The maximum number of samples to store
	 */
	public MinNSamples(int n) {
		this.maxSize = n;
		this.sampleMap = new HashMap<SampleValue, TimeSample>(this.maxSize);
		this.container = createHeap(n);
		this.sampleValueRange = new SampleValueRange();
	}

	/**
	 * Empty instance for {@link ACSerializable} support
	 */
	public MinNSamples() {

	}

	/**
	 * Updates the sample.
	 * 
	 * @param value
	 *            The val.
	 * @param count
	 *            The count.
	 */
	public void update(SampleValue value, double count) {
		// Null values, missing counts and negative counts are ignored entirely, including by the
		// range.
		if (value == null || MissingValue.isMissing(count) || count < 0) {
			return;
		}

		// The range is updated before the size check, so it also covers values that are rejected
		// or later evicted.
		sampleValueRange.update(value, count);

		if (container.size() < this.maxSize) {
			TimeSample sample = sampleMap.get(value);

			if (sample != null) {
				sample.accumCount(count);
			} else {
				sample = new TimeSample(value, count);

				sampleMap.put(value, sample);
				container.add(sample);
			}
		} else {
			TimeSample newSample = new TimeSample(value, count);
			TimeSample frontValue = container.peek();

			// True when the new value is no larger than the largest kept one. With n = 3 and 2, 5,
			// 9 kept, a 4 evicts 9 while a 10 is dropped.
			if (container.comparator().compare(frontValue, newSample) <= 0) {

				// A value equal to one already kept only adds to its count and leaves the set
				// unchanged.
				TimeSample sample = sampleMap.get(value);
				if (sample != null) {
					sample.accumCount(count);
					return;
				} else {
					container.poll();
					sampleMap.remove(frontValue.getSampleValue());
					sampleMap.put(value, newSample);
					container.add(newSample);
				}
			}

		}
	}

	/**
	 * Merges min-n samples
	 * 
	 * @param other
	 *            The {@link MinNSamples} to merge
	 */
	public void merge(MinNSamples other) {
		// Each sample goes through update so the size limit applies. The heap's iteration order
		// does not matter here.
		for (TimeSample sample : other.container) {
			update(sample.getSampleValue(), sample.getCount());
		}

		// The range is merged separately because the other range also covers values its container
		// dropped.
		this.sampleValueRange.merge(other.sampleValueRange);
	}

	/**
	 * Returns the number of samples stored
	 * 
	 * @return The number of samples stored
	 */
	public int size() {
		return container.size();
	}

	/**
	 * Returns the samples in ascending order (min to max).
	 * 
	 * @return The samples
	 */
	public List<TimeSample> getSamples() {
		List<TimeSample> list = new ArrayList<TimeSample>(size());

		Iterator<TimeSample> iter = container.iterator();
		while (iter.hasNext()) {
			list.add(iter.next());
		}

		Collections.sort(list, new Comparator<TimeSample>() {
			public int compare(TimeSample o1, TimeSample o2) {
				// Negating the heap's reversed order gives ascending values.
				return -container.comparator().compare(o1, o2);
			}
		});

		return list;
	}

	/**
	 * Returns the sample value range
	 * 
	 * @return The sample value range
	 */
	public SampleValueRange getSampleValueRange() {
		return sampleValueRange;
	}

	public void writeObject(DataOutput dataOutput) throws IOException {
		// Layout is the sample count, then each sample in heap iteration order, then the range.
		// readObject reads it in the same order.
		dataOutput.writeInt(container.size());
		for (TimeSample sample : container) {
			sample.writeObject(dataOutput);
		}
		ACSerializationUtils.writeObject(SampleValueRange.class, sampleValueRange, dataOutput);
	}

	public MinNSamples readObject(DataInput dataInput) throws IOException {
		int size = dataInput.readInt();
		maxSize = size;
		sampleMap = new HashMap<SampleValue, TimeSample>(size);
		container = createHeap(size);
		for (int i = 0; i < size; i++) {
			TimeSample sample = new TimeSample();
			sample.readObject(dataInput);
			container.add(sample);
			sampleMap.put(sample.getSampleValue(), sample);
		}
		sampleValueRange = ACSerializationUtils.readObject(SampleValueRange.class,
				dataInput);

		return this;
	}

	private PriorityQueue<TimeSample> createHeap(int size) {
		// PriorityQueue rejects an initial capacity below 1, which a size of 0 would give.
		return new PriorityQueue<TimeSample>(Math.max(1, size), new Comparator<TimeSample>() {

			@Override
			public int compare(TimeSample o1, TimeSample o2) {
				return -o1.getSampleValue().compareTo(o2.getSampleValue());
			}
		});
	}
}

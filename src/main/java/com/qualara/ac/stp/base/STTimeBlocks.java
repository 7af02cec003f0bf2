package com.qualara.ac.stp.base;

import com.qualara.ac.acbase.ACSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits the time indexes small..large into consecutive blocks, one per reducer. A block also
 * receives the arLag times before it, so that its reducer has the lags of its first time.
 */
public class STTimeBlocks implements ACSerializable {

	private static final long serialVersionUID = -4529006232906393112L;

	private int smallTime;
	private int largeTime;
	private int nBlocks = 1;

	public STTimeBlocks() {
	}

	/**
	 * @param smallTime the first time index
	 * @param largeTime the last time index
	 * @param nBlocks the number of blocks, at least 1 and at most the number of times
	 */
	public STTimeBlocks(int smallTime, int largeTime, Integer nBlocks) {
		this.smallTime = smallTime;
		this.largeTime = largeTime;
		int n = nBlocks == null ? 1 : nBlocks.intValue();
		this.nBlocks = Math.max(1, Math.min(n, largeTime - smallTime + 1));
	}

	/** @return the number of times of each block but the last, which may have fewer */
	private int blockSize() {
		int count = largeTime - smallTime + 1;
		return (count + nBlocks - 1) / nBlocks;
	}

	/**
	 * @return the blocks whose times, or the arLag times before them, hold the time
	 */
	public List<Integer> getBlockList(int time, int arLag) {
		List<Integer> blocks = new ArrayList<Integer>();
		int size = blockSize();
		for (int b = 0; b < nBlocks; b++) {
			int start = smallTime + b * size;
			int end = Math.min(start + size - 1, largeTime);
			if (time <= end && time >= start - (b == 0 ? 0 : arLag)) {
				blocks.add(b);
			}
		}
		return blocks;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		dataOutput.writeInt(smallTime);
		dataOutput.writeInt(largeTime);
		dataOutput.writeInt(nBlocks);
	}

	@Override
	public STTimeBlocks readObject(DataInput dataInput) throws IOException {
		smallTime = dataInput.readInt();
		largeTime = dataInput.readInt();
		nBlocks = dataInput.readInt();
		return this;
	}
}

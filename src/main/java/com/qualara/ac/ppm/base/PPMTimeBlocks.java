package com.qualara.ac.ppm.base;

import com.qualara.ac.stp.base.STTimeBlocks;

/**
 * The time blocks of PPM's jobs: those of STP, one per reducer, each with the arLag times before
 * it.
 */
public class PPMTimeBlocks extends STTimeBlocks {

	private static final long serialVersionUID = -4529006232906393112L;

	public PPMTimeBlocks() {
	}

	public PPMTimeBlocks(int smallTime, int largeTime, Integer nBlocks) {
		super(smallTime, largeTime, nBlocks);
	}
}

package com.qualara.mapreduce.input;

import com.qualara.ae.sharedobjectmodel.locations.LocInfo;

import java.util.Collection;

/**
 * Cuts the data at a location into input splits, with the settings C of the system that reads
 * them.
 */
public interface InputSplitBuilder<C> {

    Collection<InputSplit> getInputSplits(LocInfo location, C settings) throws Exception;
}

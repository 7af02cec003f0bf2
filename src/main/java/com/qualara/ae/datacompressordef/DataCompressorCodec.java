package com.qualara.ae.datacompressordef;

import org.apache.hadoop.io.compress.CompressionCodec;

/**
 * A compression the engine offers for its data files, done by a Hadoop codec.
 */
public interface DataCompressorCodec {

    Class<? extends CompressionCodec> getCodecClass();
}

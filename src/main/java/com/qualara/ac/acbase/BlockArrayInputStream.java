package com.qualara.ac.acbase;

import java.util.ArrayList;

/**
 * The block reader under this package's name (the older flat layout of acbase); see
 * com.qualara.ac.acbase.serialization.BlockArrayInputStream.
 */
public class BlockArrayInputStream extends com.qualara.ac.acbase.serialization.BlockArrayInputStream {

    public BlockArrayInputStream(ArrayList<byte[]> blocks) {
        super(blocks);
    }
}

package com.qualara.ac.acbase.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a list of byte blocks as one continuous stream, block after block, without copying them
 * into one array. It is the reading side of BlockArrayOutputStream: the blocks of a value written
 * in chunks (see RecordChannelHelper.generateCustomRecordChannelMultiChunks) are read back in
 * index order. Null or empty blocks are skipped.
 */
public class BlockArrayInputStream extends InputStream {

    private final List<byte[]> blocks;

    /** Index of the block being read. */
    private int block = 0;

    /** Read position within the current block. */
    private int offset = 0;

    public BlockArrayInputStream(ArrayList<byte[]> blocks) {
        this.blocks = blocks == null ? new ArrayList<byte[]>() : blocks;
    }

    /**
     * Moves past finished (or empty) blocks; returns false at the end of the last block.
     */
    private boolean advance() {
        while (block < blocks.size()) {
            byte[] current = blocks.get(block);
            if (current != null && offset < current.length) {
                return true;
            }
            block++;
            offset = 0;
        }
        return false;
    }

    @Override
    public int read() throws IOException {
        if (!advance()) {
            return -1;
        }
        return blocks.get(block)[offset++] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (b == null) {
            throw new NullPointerException();
        }
        if (off < 0 || len < 0 || len > b.length - off) {
            throw new IndexOutOfBoundsException();
        }
        if (len == 0) {
            return 0;
        }
        int read = 0;
        // A read may span several blocks.
        while (read < len && advance()) {
            byte[] current = blocks.get(block);
            int n = Math.min(len - read, current.length - offset);
            System.arraycopy(current, offset, b, off + read, n);
            offset += n;
            read += n;
        }
        return read == 0 ? -1 : read;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = 0;
        while (skipped < n && advance()) {
            byte[] current = blocks.get(block);
            int step = (int) Math.min(n - skipped, current.length - offset);
            offset += step;
            skipped += step;
        }
        return skipped;
    }

    /**
     * The bytes left in all remaining blocks (capped at Integer.MAX_VALUE).
     */
    @Override
    public int available() throws IOException {
        long left = 0;
        for (int i = block; i < blocks.size(); i++) {
            byte[] current = blocks.get(i);
            if (current != null) {
                left += (i == block) ? current.length - offset : current.length;
            }
        }
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, left));
    }
}

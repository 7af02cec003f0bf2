package com.qualara.ac.acbase.serialization;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Bytes live in a list of arrays instead of one array that is copied on every growth. The first
 * block starts at minBlockSize and doubles up to maxBlockSize; once the total passes maxBlockSize,
 * further blocks of maxBlockSize each are appended. buf is always the last block and offset is its
 * fill level. Every earlier block is full, and count is the total across all blocks.
 */
public class BlockArrayOutputStream extends OutputStream {

   protected ArrayList<byte[]> buffers = new ArrayList<byte[]>();

   protected int count;

   protected transient byte[] buf;
   protected transient int    offset;
   protected transient int    minBlockSize;
   protected transient int    maxBlockSize;

   /**
    * default blocks with 4MB
    */
   public BlockArrayOutputStream() {
      // Minimum and maximum are equal here, so the first block never grows and every block holds
      // 4194304 bytes.
      this(1024 * 1024 * 4);
   }

   /**
    * Constructor
    * 
    * @param minBlockSize
    *           The minimum size of each block
    * @param maxBlockSize
    *           The maximum size of each block
    */
   public BlockArrayOutputStream(int minBlockSize, int maxBlockSize) {
      super();
      if (minBlockSize <= 0) {
         throw new IllegalArgumentException("Minimum Block size <= 0");
      }
      if (maxBlockSize <= 0) {
         throw new IllegalArgumentException("Maximum Block size <= 0");
      }
      this.minBlockSize = minBlockSize;
      this.maxBlockSize = maxBlockSize;
      buf = new byte[minBlockSize];
      buffers.add(buf);
   }

   /**
    * Constructor
    * 
    * @param size
    *           block size
    */
   public BlockArrayOutputStream(int size) {
      this(size, size);
   }

   private synchronized void allocBuffer() {
      buf = new byte[maxBlockSize];
      buffers.add(buf);
      offset = 0;
   }

   /**
    * Increases the capacity to ensure that it can hold at least the number of
    * elements specified by the minimum capacity argument.
    * 
    * @param minCapacity
    *           the desired minimum capacity
    */
   private void grow(int minCapacity) {
      // overflow-conscious code
      int oldCapacity = buf.length;
      int newCapacity = oldCapacity << 1;
      // Doubling is capped at maxBlockSize; with 4 and 16, the first block goes 4, 8, 16.
      if (newCapacity > maxBlockSize) {
         newCapacity = maxBlockSize;
      }
      if (newCapacity - minCapacity < 0) {
         newCapacity = minCapacity;
      }
      if (newCapacity < 0) {
         if (minCapacity < 0) { // overflow
            throw new OutOfMemoryError();
         }
         newCapacity = Integer.MAX_VALUE;
      }
      buf = Arrays.copyOf(buf, newCapacity);
      // This is reached only while the total fits in maxBlockSize, when buf is still the only
      // block, so index 0 is the one to replace.
      buffers.set(0, buf);
   }

   private void ensureCapacity(int minCapacity) {
      // overflow-conscious code
      if (minCapacity <= maxBlockSize) {
         if (minCapacity - buf.length > 0) {
            grow(minCapacity);
         }
      }
      else {
         // A new block is added only once the current one is full; a partly filled block is topped
         // up first by the write loop.
         if (offset >= buf.length) {
            allocBuffer();
         }
      }
   }

   @Override
   public synchronized void write(int b) {
      ensureCapacity(count + 1);// increase capacity if necessary
      buf[offset++] = (byte) b;
      count += 1;
   }

   @Override
   public synchronized void write(byte b[], int off, int len) {
      if ((off < 0) || (off > b.length) || (len < 0) ||
            ((off + len) > b.length) || ((off + len) < 0)) {
         throw new IndexOutOfBoundsException();
      }
      else if (len == 0) {
         return;
      }
      ensureCapacity(count + len);// increase capacity if necessary
      // At or past maxBlockSize the copy is split across blocks. Below it, ensureCapacity has
      // already grown buf to hold all len bytes.
      if ((count + len) >= maxBlockSize) {// may span multiple blocks
         int bytes = 0;
         while (len > 0) {
            ensureCapacity(count + len);// increase capacity if necessary
            // When the data exactly fills the block, the else branch copies the same amount and
            // leaves offset at buf.length, so the next ensureCapacity appends a block.
            if ((offset + len) < buf.length) {
               bytes = len;
            }
            else {
               // remaining space in this block
               bytes = buf.length - offset;
            }
            System.arraycopy(b, off, buf, offset, bytes);
            offset += bytes;
            len -= bytes;
            count += bytes;
            off += bytes;
         }
      }
      else {// the data fits in the current block
         System.arraycopy(b, off, buf, offset, len);
         offset += len;
         count += len;
      }

   }

   /**
    * Writes the complete contents of this output stream, block by block, to
    * the specified output stream argument.
    * 
    * @param out
    *           the output stream to which to write the data.
    * @exception IOException
    *               if an I/O error occurs.
    */
   public synchronized void writeTo(OutputStream out) throws IOException {
      for (int i = 0; i < buffers.size(); i++) {
         if (i == buffers.size() - 1) {
            // Only offset bytes of the last block are valid. Earlier blocks are written whole
            // because they are always full.
            out.write(buffers.get(i), 0, offset);
         }
         else {
            out.write(buffers.get(i), 0, buffers.get(i).length);
         }
      }
   }

   /**
    * Resets the <code>count</code> field of this byte array output stream to
    * zero, so that all currently accumulated output in the output stream is
    * discarded. The output stream can be used again, reusing the current
    * block.
    * 
    * @see #size()
    */
   public synchronized void reset() {
      count = 0;
      offset = 0;
      // Only the current block is kept and reused. Its old bytes are not cleared but are
      // overwritten by later writes.
      buffers.clear();
      buffers.add(buf);
   }

   /**
    * Creates a newly allocated byte array. Its size is the current size of this
    * output stream and the valid contents of the buffer have been copied into
    * it.
    * 
    * @return the current contents of this output stream, as a byte array.
    * @see #size()
    */
   public synchronized byte[] toByteArray() {
      byte[] result = null;
      if (buffers.size() == 1) { // just one block
         // With a single block, count equals offset, so this copy is exactly the written data.
         result = Arrays.copyOf(buf, count);
      }
      else {// multiple blocks
         result = new byte[count];
         int start = 0;
         for (int i = 0; i < buffers.size(); i++) {
            if (i == buffers.size() - 1) {
               System.arraycopy(buffers.get(i), 0, result, start, offset);
            }
            else {
               System.arraycopy(buffers.get(i), 0, result, start,
                     buffers.get(i).length);
               start += buffers.get(i).length;
            }
         }
      }
      return result;
   }

   /**
    * Returns the current size of the buffer.
    * 
    * @return the value of the <code>count</code> field, which is the number of
    *         valid bytes in this output stream.
    */
   public synchronized int size() {
      return count;
   }

   /**
    * Closing this stream has no effect. The methods in this class can be
    * called after the stream has been closed without generating an
    * <tt>IOException</tt>.
    */
   @Override
   public void close() throws IOException {
      return;
   }

   /**
    * number of blocks
    * 
    * @return blok count
    */
   public synchronized int blockCount() {
      return buffers.size();
   }

   /**
    * get index n block data
    * 
    * @param index
    *           index
    * 
    * @return block data
    */
   public synchronized byte[] block(int index) {
      if (index == buffers.size() - 1) {
         return Arrays.copyOf(buffers.get(index), offset);
      }
      else {
         // Earlier blocks are returned as the stream's own arrays, so changing one changes the
         // stream's contents. Only the last block is copied and trimmed to offset.
         return buffers.get(index);
      }
   }
}

package com.qualara.utilities.io;

/**
 * Something that can tell its size, e.g. the number of bytes its serialized form takes.
 */
public interface SizeAware {
    long getSize();
}

package com.qualara.mapreduce.input;

/**
 * A key that tells which input branch its record comes from.
 */
public interface BranchAwareKey {

    String getBranch();
}

/*
 * Supplies the ADMM mapper with two record channels in fixed order: first the accumulated
 * statistics as an AccumStatsChannel, then the cached records. The list and its single iterator
 * are created in the constructor, so the channels can be traversed only once; a second pass needs
 * a new instance.
 */
package com.qualara.ac.svm.admmhelper;

import com.qualara.ac.acbase.channels.CachedRecordChannel;
import com.qualara.ac.acbase.channels.CachedRecords;
import com.qualara.ac.svm.estimation.SVMAccumStats;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.pull.RecordChannel;

import java.util.Iterator;
import java.util.LinkedList;

public class ToADMMMapperRecordChannels implements Traversable<RecordChannel>{

    private LinkedList<RecordChannel> channels = new LinkedList<RecordChannel>();
    /**
     * Shared by hasNext and next, so traversal state persists across calls.
     */
    private Iterator<RecordChannel> iterator = null;
    
    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }

    public ToADMMMapperRecordChannels(SVMAccumStats result, CachedRecords cachedRecords) {
        channels.add(new AccumStatsChannel(result));
        channels.add(new CachedRecordChannel(cachedRecords));
        iterator = channels.iterator();
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public RecordChannel next() {
        // Past the second channel this throws NoSuchElementException from the list's iterator.
        return iterator.next();
    }
}

package com.qualara.mapreduce.hadoop.job;

import com.qualara.ae.sharedobjectmodel.locations.LocInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The input locations of the jobs of this process, by execution id (or execution id, "-" and
 * branch): runners put them here before the job's input format lists its splits from them.
 */
public final class JobInputKeeper {

    private static final JobInputKeeper INSTANCE = new JobInputKeeper();

    private final Map<String, Collection<? extends LocInfo>> inputs = new ConcurrentHashMap<String, Collection<? extends LocInfo>>();

    private JobInputKeeper() {
    }

    public static JobInputKeeper get() {
        return INSTANCE;
    }

    public void set(String id, Collection<? extends LocInfo> locations) {
        if (id != null)
            inputs.put(id, locations == null ? Collections.<LocInfo>emptyList() : new ArrayList<LocInfo>(locations));
    }

    /**
     * @return the locations kept under id; empty when none are
     */
    public Collection<? extends LocInfo> get(String id) {
        Collection<? extends LocInfo> kept = id == null ? null : inputs.get(id);
        return kept == null ? Collections.<LocInfo>emptyList() : kept;
    }
}

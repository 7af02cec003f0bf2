package com.qualara.ae.orchestrator.cache;

import com.qualara.ae.sharedobjectmodel.locations.LocInfo;

import java.util.Collection;

/**
 * Tells whether the data of locations is held in a cache of an execution, so that a job can read
 * it from there.
 */
public interface CachedLocationsService {

    boolean isCached(String executionId, Collection<? extends LocInfo> locations);
}

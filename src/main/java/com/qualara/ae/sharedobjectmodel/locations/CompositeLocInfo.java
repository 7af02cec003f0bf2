package com.qualara.ae.sharedobjectmodel.locations;

import java.util.Collection;

/**
 * A location made of other locations.
 */
public interface CompositeLocInfo extends LocInfo {

    Collection<? extends LocInfo> getLocations();
}

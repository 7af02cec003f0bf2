package com.qualara.ae.hcatalogcommon;

import java.util.Map;

/**
 * The settings the records of an input split are read with (those the split provider returned).
 */
public interface HCatalogRecordProviderContext {
    Map<String, String> getConfiguration();
}

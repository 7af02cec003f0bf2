package com.qualara.ae.hcatalogcommon;

/**
 * What the input splits of a table are asked for with: as for its schema, and the read's region
 * setting.
 */
public interface HCatalogInputSplitProviderContext extends HCatalogSchemaProviderContext {
    /**
     * @return the region setting, or null
     */
    String getRegion();
}

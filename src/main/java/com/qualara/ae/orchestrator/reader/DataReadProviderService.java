package com.qualara.ae.orchestrator.reader;

/**
 * The engine's data read providers by data source type ("sql", "geospatial" ...). Provider
 * modules register theirs once this service is there.
 */
public interface DataReadProviderService {

    /**
     * Registers the provider for the data source type, replacing an earlier one.
     */
    void registerProvider(DataReadProvider provider, String dataSourceType);

    /**
     * Removes the provider of the type; an unknown type is ignored.
     */
    void removeProvider(String dataSourceType);

    /**
     * @return the provider of the type, or null
     */
    DataReadProvider getProvider(String dataSourceType);
}

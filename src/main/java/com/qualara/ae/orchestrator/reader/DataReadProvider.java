package com.qualara.ae.orchestrator.reader;

import java.util.Properties;

/**
 * Reads the data of one kind of data source (a database, geospatial files ...). Providers are
 * registered by data source type with the {@link DataReadProviderService}.
 */
public interface DataReadProvider {

    /**
     * Opens the data the source properties describe; what they hold depends on the kind of
     * source (see each provider).
     *
     * @throws com.qualara.utilities.i18n.LocException when the source cannot be read, with the
     *         provider's message
     */
    DataReader read(Properties source);
}

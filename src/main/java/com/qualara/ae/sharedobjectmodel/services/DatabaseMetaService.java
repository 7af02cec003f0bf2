package com.qualara.ae.sharedobjectmodel.services;

import com.qualara.ae.security.User;

import java.util.Collection;
import java.util.Map;

/**
 * Written for the HCatalog metastore with only what it uses: the engine's service that
 * describes the databases and tables of a metadata source. A source's builder lists the databases
 * a user may see.
 */
public interface DatabaseMetaService {

    /**
     * Builds the description of one kind of metadata source from its settings.
     */
    interface MetaBuilder {
        Collection<Database> build(Map<String, String> props, User user);

        boolean isConfigured(Map<String, String> props);
    }

    /**
     * A database: its properties ("name" ...) and its tables.
     */
    interface Database {
        Map<String, String> getProperties();

        Collection<Table> getTables();
    }

    /**
     * A table: its properties ("name", "type" ...).
     */
    interface Table {
        Map<String, String> getProperties();
    }
}

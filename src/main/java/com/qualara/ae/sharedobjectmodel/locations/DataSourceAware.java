package com.qualara.ae.sharedobjectmodel.locations;

/**
 * A location that tells the kind of data source it reads (file, hcatalog, database ...).
 */
public interface DataSourceAware {

    String getDataSourceType();
}

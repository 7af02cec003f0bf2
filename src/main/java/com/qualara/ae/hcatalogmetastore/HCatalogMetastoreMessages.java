/*
 * Lists the localized messages of the HCatalog metastore service. Each constant carries a message
 * code and a sub-code, 500 or 404, numbered as HTTP statuses are, and every constant reports this
 * enum's class name as its bundle name.
 */
package com.qualara.ae.hcatalogmetastore;

import com.qualara.utilities.i18n.LocMsgId;

/**
 * Messages of the HCatalog metastore service.
 */
public enum HCatalogMetastoreMessages implements LocMsgId {

    CANNOT_ACCESS_HCATALOG("AEQHC0001E", "500"), //$NON-NLS-1$ //$NON-NLS-2$
    CANNOT_FIND_HCATALOG_TABLE("AEQHC0002E", "404"); //$NON-NLS-1$ //$NON-NLS-2$

    private final String code;
    private final String subCode;

    private HCatalogMetastoreMessages(String code, String subCode) {
        this.code = code;
        this.subCode = subCode;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getSubCode() {
        return subCode;
    }

    @Override
    public String getBundleName() {
        return this.getClass().getName();
    }
}

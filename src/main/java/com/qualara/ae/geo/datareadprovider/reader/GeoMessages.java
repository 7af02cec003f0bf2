package com.qualara.ae.geo.datareadprovider.reader;

import com.qualara.utilities.i18n.LocMsgId;

/**
 * Message ids of the geospatial read provider. The bundle is this enum's class name; without a
 * bundle on the class path a message shows its code, its name and its parameters.
 */
public enum GeoMessages implements LocMsgId {
    /** The source properties name no file ("path"). */
    MISSING_PATH("AEQGE0001E", "400"),
    /** The file is no GeoJSON feature collection or feature; parameters: path, reason. */
    NOT_GEOJSON("AEQGE0002E", "400"),
    /** The file cannot be read; parameters: path, reason. */
    CANNOT_READ("AEQGE0003E", "500");

    private final String code;
    private final String subCode;

    private GeoMessages(String code, String subCode) {
        this.code = code;
        this.subCode = subCode;
    }

    public String getCode() {
        return code;
    }

    public String getSubCode() {
        return subCode;
    }

    public String getBundleName() {
        return this.getClass().getName();
    }
}

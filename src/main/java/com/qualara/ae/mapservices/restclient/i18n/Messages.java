package com.qualara.ae.mapservices.restclient.i18n;

import com.qualara.utilities.i18n.LocMsgId;

/**
 * Messages of the map service REST client. The sub code is the HTTP status a REST answer
 * carrying the message gets.
 */
public enum Messages implements LocMsgId {
    /** The map service cannot be reached; the parameter is its URL. */
    MAP_SERVICE_CANNOT_ACCESS("AEQMS0001E", "503"),
    /** A query to the map service failed; the parameter is the reason. */
    MAP_SERVICE_QUERY_FAILED("AEQMS0002E", "500");

    private final String code;
    private final String subCode;

    private Messages(String code, String subCode) {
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
        return Messages.class.getName();
    }
}

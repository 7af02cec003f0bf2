package com.qualara.ae.transform.sql;

import com.qualara.utilities.i18n.LocMsgId;

/**
 * Message ids of the SQL push-back and the database read provider. The bundle is this enum's
 * class name; without a bundle on the class path a message shows its code, its name and its
 * parameters.
 */
public enum SqlMessages implements LocMsgId {
    /** A step could not be converted to SQL; the parameter is the reason. */
    CONVVERT_FAILURE("AEQSQ0001W", "500"),
    /** The named field could not be converted to SQL. */
    CANNOT_CONVVERT("AEQSQ0002W", "500"),
    /** A push-back step has nothing to build on; the parameter is the step's name. */
    NO_INPUT("AEQSQ0003E", "500"),
    /** A database source misses a property; the parameter is its name. */
    MISSING_PROPERTY("AEQSQ0004E", "400"),
    /** A filter value does not fit its column; parameters: column, value, reason. */
    BAD_VALUE("AEQSQ0005E", "400"),
    /** The database failed; parameters: what was done, the database's message. */
    DATABASE_ERROR("AEQSQ0006E", "500"),
    /** A filter names a column the source does not have; the parameter is the column. */
    UNKNOWN_COLUMN("AEQSQ0007E", "400");

    private final String code;
    private final String subCode;

    private SqlMessages(String code, String subCode) {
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

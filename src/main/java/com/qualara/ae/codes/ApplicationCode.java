package com.qualara.ae.codes;

import com.qualara.utilities.i18n.LocMsgId;

/**
 * Message ids of the engine's own failures (file systems, executions). The sub code is the HTTP
 * status a REST answer carrying the message gets. The bundle is this enum's class name; without a
 * bundle on the class path a message shows its code, its name and its parameters, e.g.
 * "AEQAE1007E FILESYSTEM_FILE_NOT_FOUND: /data/in.csv".
 */
public enum ApplicationCode implements LocMsgId {
    /** Something failed for a reason the engine cannot name; the parameter is the cause's text. */
    UNKNOWN_ERROR("AEQAE0001E", "500"),
    /** Something failed; the parameter is the reason the file system gave. */
    UNKNOWN_ERROR_WITH_REASON("AEQAE0002E", "500"),
    /** An analytic execution failed. */
    ANALYTIC_EXECUTION_FAILED("AEQAE0101E", "500"),
    /** An analytic execution ended in a state the engine could not find out. */
    ANALYTIC_EXECUTION_UNKNOWN("AEQAE0102E", "500"),
    /** The file system cannot be set up (configuration, authentication). */
    FILESYSTEM_CANNOT_INITIALIZE("AEQAE1001E", "500"),
    /** The file system refused the connection (name node down, wrong address). */
    FILESYSTEM_CONNECTION_REFUSED("AEQAE1002E", "503"),
    /** The path does not exist. */
    FILESYSTEM_PATH_NOT_FOUND("AEQAE1003E", "404"),
    /** The path names neither a file nor a folder that exists. */
    FILESYSTEM_OBJECT_NOT_FOUND("AEQAE1004E", "404"),
    /** The path is not a folder. */
    FILESYSTEM_FOLDER_NOT_FOUND("AEQAE1005E", "404"),
    /** The folder a file should go into does not exist. */
    FILESYSTEM_DESTINATION_NOT_FOUND("AEQAE1006E", "404"),
    /** The path is not a file; the parameter is the path. */
    FILESYSTEM_FILE_NOT_FOUND("AEQAE1007E", "404"),
    /** The file exists and overwriting was not asked for. */
    FILESYSTEM_FILE_ALREADY_EXISTS("AEQAE1008E", "409"),
    /** The folder exists and overwriting was not asked for. */
    FILESYSTEM_FOLDER_ALREADY_EXISTS("AEQAE1009E", "409"),
    /** The folder could not be created. */
    FILESYSTEM_CANNOT_CREATE_FOLDER("AEQAE1010E", "500"),
    /** A folder cannot be copied or moved into itself or one of its sub folders. */
    FILESYSTEM_CANNOT_COPY_MOVE_DIRECTORY_TO_ITS_SUBDIRECTORY("AEQAE1011E", "400"),
    /** The path cannot be used here (e.g. a folder copied onto a file). */
    FILESYSTEM_INVALID_PATH("AEQAE1012E", "400"),
    /** The offset or length of a read lies outside the file. */
    FILESYSTEM_INVALID_OFFSETS("AEQAE1013E", "400");

    private final String code;
    private final String subCode;

    private ApplicationCode(String code, String subCode) {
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

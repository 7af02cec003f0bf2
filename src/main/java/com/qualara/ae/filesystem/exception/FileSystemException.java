package com.qualara.ae.filesystem.exception;

import com.qualara.utilities.i18n.LocException;
import com.qualara.utilities.i18n.LocMsg;
import com.qualara.utilities.i18n.LocMsgId;

/**
 * A file system operation failed. Unchecked; the message id (e.g.
 * ApplicationCode.FILESYSTEM_FILE_NOT_FOUND) tells what went wrong, its parameter (where given)
 * names the path.
 */
public class FileSystemException extends LocException {
    private static final long serialVersionUID = 1L;

    public FileSystemException(LocMsgId code) {
        super(new LocMsg(code));
    }

    public FileSystemException(LocMsgId code, Throwable cause) {
        super(new LocMsg(code, cause == null ? null : String.valueOf(cause.getMessage())), cause);
    }

    public FileSystemException(LocMsgId code, String detail) {
        super(new LocMsg(code, detail));
    }

    public FileSystemException(LocMsgId code, String detail, Throwable cause) {
        super(new LocMsg(code, detail), cause);
    }

    public FileSystemException(LocMsg msg) {
        super(msg);
    }

    public FileSystemException(LocMsg msg, Throwable cause) {
        super(msg, cause);
    }
}

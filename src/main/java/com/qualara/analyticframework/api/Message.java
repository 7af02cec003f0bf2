package com.qualara.analyticframework.api;

import com.qualara.utilities.i18n.LocMsg;

/**
 * A localizable message of some severity, sent by a director or component while it runs.
 */
public interface Message {
    MsgType getMsgType();

    LocMsg getLocMsg();
}

package com.qualara.ac.accode;

import com.qualara.ac.acbase.ACConstants;
import com.qualara.analyticframework.api.Message;
import com.qualara.analyticframework.api.MessageService;
import com.qualara.analyticframework.api.MsgType;
import com.qualara.utilities.i18n.LocMsg;
import com.qualara.utilities.i18n.LocMsgId;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Sends the localizable messages of an analytic component or director to the framework's
 * message service, and remembers the warnings sent so they can also be written into the model
 * output (getWarningMessages). With message caching on, a warning that was already sent (same
 * message id and parameters) is not sent again until clearCachedMsgs; algorithms that report a
 * condition once per record or per iteration use this. Without a message service (null) messages
 * only go to the log.
 */
public class ACMessageService {

    private static final Logger log = Logger.getLogger(ACMessageService.class);

    protected MessageService messageService;

    private final boolean cacheMsgs;

    /** The warnings sent, in order. */
    private final Set<LocMsg> warnings = new LinkedHashSet<LocMsg>();

    /** Message id and parameters of the warnings sent, for caching. */
    private final Set<String> sentKeys = new HashSet<String>();

    public ACMessageService(MessageService messageService) {
        this(messageService, false);
    }

    public ACMessageService(MessageService messageService, boolean cacheMsgs) {
        this.messageService = messageService;
        this.cacheMsgs = cacheMsgs;
    }

    public String copyright() {
        return ACConstants.COPYRIGHT;
    }

    public void setMessageService(MessageService messageService) {
        this.messageService = messageService;
    }

    /**
     * Forgets the warnings sent so far: they are sent again, and getWarningMessages starts empty.
     */
    public void clearCachedMsgs() {
        synchronized (warnings) {
            warnings.clear();
            sentKeys.clear();
        }
    }

    /**
     * The warnings sent since construction or the last clearCachedMsgs, in order.
     */
    public Set<LocMsg> getWarningMessages() {
        synchronized (warnings) {
            return Collections.unmodifiableSet(new LinkedHashSet<LocMsg>(warnings));
        }
    }

    public void sendWarningMessage(LocMsgId msgId, Object... params) {
        LocMsg locMsg = new LocMsg(msgId, params);
        synchronized (warnings) {
            if (cacheMsgs && !sentKeys.add(msgId.getCode() + Arrays.deepToString(params))) {
                return;
            }
            warnings.add(locMsg);
        }
        send(MsgType.WARN, locMsg);
    }

    public void sendInfoMessage(LocMsgId msgId, Object... params) {
        send(MsgType.INFO, new LocMsg(msgId, params));
    }

    public void sendTraceMessage(LocMsgId msgId, Object... params) {
        send(MsgType.TRACE, new LocMsg(msgId, params));
    }

    private void send(final MsgType type, final LocMsg locMsg) {
        if (log.isDebugEnabled()) {
            log.debug(type + ": " + locMsg.getLocalizedMessage(Locale.ENGLISH));
        }
        MessageService service = messageService;
        if (service != null) {
            service.sendMessage(new Message() {
                @Override
                public MsgType getMsgType() {
                    return type;
                }

                @Override
                public LocMsg getLocMsg() {
                    return locMsg;
                }
            });
        }
    }
}

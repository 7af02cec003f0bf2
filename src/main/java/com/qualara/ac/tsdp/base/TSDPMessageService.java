/*
 * Holds one shared message service that writes each warning to the log in English before passing
 * it on to the base service.
 */
package com.qualara.ac.tsdp.base;

import com.qualara.ac.accode.ACMessageService;
import com.qualara.analyticframework.api.MessageService;
import com.qualara.utilities.i18n.LocMsg;
import com.qualara.utilities.i18n.LocMsgId;

import java.util.Locale;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class TSDPMessageService extends ACMessageService {
    private TSDPMessageService() {
        // The base receives null, so the real framework service must be supplied through
        // setMessageService.
        super(null);
    }

    public String copyright() {
        return "Copyright Example Vendor 2011";
    }

    public static TSDPMessageService getIntance() {
        return singletonMessageService;
    }

    public void setMessageService(MessageService messageService) {
        this.messageService = messageService;
    }

    @Override
    public void sendWarningMessage(LocMsgId msgId, Object... params) {
        // The message is localized in English only for the log; the base call still gets the raw
        // id and parameters.
        LocMsg locMsg = new LocMsg(msgId,params);
        if(log.isEnabledFor(Level.WARN))
             log.warn("Receive warning message: " + locMsg.getLocalizedMessage(Locale.ENGLISH));
        super.sendWarningMessage(msgId, params);
    }

    private static final Logger log = Logger.getLogger(TSDPMessageService.class);
    /**
     * Eagerly created at class load, so getIntance always returns the same instance.
     */
    private static final TSDPMessageService singletonMessageService = new TSDPMessageService();
}

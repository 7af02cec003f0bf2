package com.qualara.ac.paramregresmodel.base;

import com.qualara.ac.accode.ACMessageService;
import com.qualara.analyticframework.api.MessageService;

/**
 * The one message service of the parametric regression: the director attaches the framework's
 * service; the warnings sent are kept for the StatXML.
 */
public class PRMMessageService extends ACMessageService {

    private static final PRMMessageService instance = new PRMMessageService();

    private PRMMessageService() {
        super(null, true);
    }

    public static PRMMessageService getInstance() {
        return instance;
    }

    /**
     * Sets the message service and clears the cached messages.
     */
    @Override
    public void setMessageService(MessageService messageService) {
        this.messageService = messageService;
        this.clearCachedMsgs();
    }
}

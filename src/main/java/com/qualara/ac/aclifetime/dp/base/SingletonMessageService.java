package com.qualara.ac.aclifetime.dp.base;

import com.qualara.ac.accode.ACMessageService;
import com.qualara.analyticframework.api.MessageService;

/**
 * The one message service of the lifetime jobs: a director attaches the framework's service, and
 * the settings, mappers, reducers and estimators send their warnings through it. A warning with
 * the same parameters is sent once.
 */
public class SingletonMessageService extends ACMessageService {

    private static final SingletonMessageService instance = new SingletonMessageService();

    private SingletonMessageService() {
        super(null, true);
    }

    public static SingletonMessageService getInstance() {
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

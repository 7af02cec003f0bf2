package com.qualara.ac.outputdeprecated.base.impl;

import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.outputdeprecated.base.MessagePool;

/**
 * The output library's warning pool, beside the message service of the component's run.
 */
public class MessagePoolImpl extends com.qualara.ac.output.base.impl.MessagePoolImpl implements MessagePool {
    private final ACMessageService messageService;

    public MessagePoolImpl(ACMessageService messageService) {
        this.messageService = messageService;
    }

    public ACMessageService getMessageService() {
        return messageService;
    }
}

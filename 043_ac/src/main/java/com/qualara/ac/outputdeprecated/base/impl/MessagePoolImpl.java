package com.qualara.ac.outputdeprecated.base.impl;

import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.outputdeprecated.base.MessagePool;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keeps each distinct warning once, in the order first raised, beside the message service of the
 * component's run.
 */
public class MessagePoolImpl implements MessagePool {
    private final ACMessageService messageService;
    private final Set<String> messages = new LinkedHashSet<String>();

    public MessagePoolImpl(ACMessageService messageService) {
        this.messageService = messageService;
    }

    public ACMessageService getMessageService() {
        return messageService;
    }

    @Override
    public void put(String message) {
        if (message != null && !message.isEmpty())
            messages.add(message);
    }

    @Override
    public String generateMessage() {
        return String.join("\n", messages);
    }
}

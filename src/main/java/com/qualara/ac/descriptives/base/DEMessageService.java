package com.qualara.ac.descriptives.base;

import com.qualara.ac.accode.ACMessageService;

/**
 * The message service of the descriptives engine: one instance per process, connected to the
 * framework's message service by the director's init, so that settings, algorithms and writers
 * can send warnings without having the context at hand.
 */
public class DEMessageService extends ACMessageService {

    private static final DEMessageService INSTANCE = new DEMessageService();

    private DEMessageService() {
        super(null);
    }

    /**
     * The process-wide instance.
     */
    public static DEMessageService getIntance() {
        return INSTANCE;
    }
}

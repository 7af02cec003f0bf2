package com.qualara.ac.sdp.base;

import com.qualara.ac.accode.ACMessageService;

/**
 * The message service of the SDP engine: one instance per process, connected to the framework's
 * message service by the directors' init, so that settings and analyses can send warnings without
 * having the context at hand.
 */
public class SDPMessageService extends ACMessageService {

    private static final SDPMessageService INSTANCE = new SDPMessageService();

    private SDPMessageService() {
        super(null);
    }

    /**
     * The process-wide instance.
     */
    public static SDPMessageService getIntance() {
        return INSTANCE;
    }
}

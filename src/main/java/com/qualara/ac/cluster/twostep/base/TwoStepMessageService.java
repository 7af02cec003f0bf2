/*
 * Keeps one shared ACMessageService instance for the engine, reached through getIntance.
 * setMessageService swaps the underlying framework service and clears messages cached under the
 * previous one.
 */
package com.qualara.ac.cluster.twostep.base;

import com.qualara.ac.accode.ACMessageService;
import com.qualara.analyticframework.api.MessageService;

public class TwoStepMessageService extends ACMessageService {
    public String copyright() {return "Copyright IBM Corp. 2011";}
    private static final TwoStepMessageService singletonMS = new TwoStepMessageService();


    private TwoStepMessageService() {
        super(null, true);
    }

    public static TwoStepMessageService getIntance() {
        return singletonMS;
    }

    /**
     * The new service replaces the old one for the single shared instance, so every holder of that
     * instance sees the change.
     */
    public void setMessageService(MessageService messageService) {
        this.messageService = messageService;
        singletonMS.clearCachedMsgs();
    }

}

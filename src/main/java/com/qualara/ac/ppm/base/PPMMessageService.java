/*
 * Provides one shared message service built on ACMessageService, whose underlying MessageService
 * can be swapped later, discarding cached messages.
 */
package com.qualara.ac.ppm.base;

import com.qualara.ac.accode.ACMessageService;
import com.qualara.analyticframework.api.MessageService;

public class PPMMessageService extends ACMessageService
{

    /**
     *
     * @return return string
     */
    public String copyright()
    {
        return "Copyright IBM Corp. 2011";
    }

    /**
     * Created once at class load; the public constructor still allows other instances.
     */
    private final static PPMMessageService singletonMessageService = new PPMMessageService();

    public PPMMessageService()
    {
        super(null, true);
    }

    public static PPMMessageService getIntance()
    {
        return singletonMessageService;
    }

    public void setMessageService(MessageService messageService) {
    	this.messageService = messageService;
    	// Clears cached messages so ones fetched through the previous service are not returned
    	// after the swap.
    	clearCachedMsgs();
    }
}

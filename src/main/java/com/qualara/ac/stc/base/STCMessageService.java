package com.qualara.ac.stc.base;

import com.qualara.ac.accode.ACMessageService;
import com.qualara.analyticframework.api.MessageService;

/**
 * The Class STCMessageService. 
 */
public class STCMessageService extends ACMessageService {

	public String copyright()
	{
		return "Copyright Example Corp. 2011";
	}

    /**
     * Shared instance returned by getIntance. The constructor is public, so other instances can
     * exist alongside it.
     */
    private final static STCMessageService singletonMessageService = new STCMessageService();

    /**
     * Instantiates a new stc message service.
     */
    public STCMessageService() {
        // Starts with no message service until setMessageService supplies one.
        super(null);
    }

    /**
     * Gets the intance.
     *
     * @return the intance
     */
    public static STCMessageService getIntance() {
        return singletonMessageService;
    }

    /**
     * Set the global message service.
     *
     * @param messageService the new message service
     */
    public void setMessageService(MessageService messageService) {
    	this.messageService = messageService;
    }
    
  
}

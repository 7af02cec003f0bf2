package com.qualara.ac.cme.base;

import com.qualara.ac.accode.ACMessageService;
import com.qualara.analyticframework.api.MessageService;

/**
 * The message service of the model evaluation: one shared instance that the director attaches
 * the framework's message service to.
 */
public class CMEMessageService extends ACMessageService {

	private static final CMEMessageService singletonMessageService = new CMEMessageService();

	public CMEMessageService() {
		// No message service is attached until setMessageService is called.
		super(null, true);
	}

	public static CMEMessageService getIntance() {
		return singletonMessageService;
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

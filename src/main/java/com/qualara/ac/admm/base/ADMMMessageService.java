package com.qualara.ac.admm.base;

import com.qualara.ac.accode.ACMessageService;
import com.qualara.analyticframework.api.MessageService;

/**
 * The message service of ADMM: one shared instance that the director attaches
 * the framework's message service to.
 */
public class ADMMMessageService extends ACMessageService {

	private static final ADMMMessageService singletonMessageService = new ADMMMessageService();

	public ADMMMessageService() {
		// No message service is attached until setMessageService is called.
		super(null, true);
	}

	public static ADMMMessageService getIntance() {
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

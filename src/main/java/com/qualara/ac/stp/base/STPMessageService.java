package com.qualara.ac.stp.base;

import com.qualara.ac.accode.ACMessageService;
import com.qualara.analyticframework.api.MessageService;

/**
 * The message service of the STP engine: one per process, pointed at the framework's service by
 * the director.
 */
public class STPMessageService extends ACMessageService {

	private final static STPMessageService singletonMessageService = new STPMessageService();

	public STPMessageService() {
		super(null, true);
	}

	public static STPMessageService getIntance() {
		return singletonMessageService;
	}

	public void setMessageService(MessageService messageService) {
		this.messageService = messageService;
		clearCachedMsgs();
	}
}

package com.qualara.ac.srf.base;

import com.qualara.ac.accode.ACMessageService;
import com.qualara.analyticframework.api.MessageService;

/**
 * Warnings of a random forest build (variables filtered, settings changed), sent through the
 * framework's message service.
 */
public class SRFMessageService extends ACMessageService {
	public String copyright() {
		return "Copyright Example Vendor 2011";
	}

	private static final SRFMessageService singletonMessageService = new SRFMessageService();

	public SRFMessageService() {
		super(null, true);
	}

	public static SRFMessageService getIntance() {
		return singletonMessageService;
	}

	@Override
	public void setMessageService(MessageService messageService) {
		super.messageService = messageService;
		singletonMessageService.clearCachedMsgs();
	}
}

/*
 * Exposes one shared SVM message service through getIntance, created by passing null and true to
 * the ACMessageService constructor.
 */
package com.qualara.ac.svm.base;

import com.qualara.ac.accode.ACMessageService;
import com.qualara.analyticframework.api.MessageService;

public class SVMMessageService extends ACMessageService {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}
	
	/*
	 * Singleton instance for message service
	 */
	private static final SVMMessageService singletonMessageService = new SVMMessageService();
	
	public SVMMessageService() {
		super(null, true);
	}

	public static SVMMessageService getIntance(){
		return singletonMessageService;
	}
	
	/**
	 * Clears the shared instance's cached messages so that text cached under the previous service
	 * is not reused.
	 */
	public void setMessageService(MessageService messageService) {
		super.messageService = messageService;
		singletonMessageService.clearCachedMsgs();
	}
}

package com.qualara.ac.generalizedlinear.base;

import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.generalizedlinear.settings.GLESettings;
import com.qualara.analyticframework.api.MessageService;
import com.qualara.utilities.i18n.LocMsgId;

/**
 * The message service class used in GenLin project.
 */
public class GLEMessageService extends ACMessageService {
	/**
	 * This is the shared instance from getIntance. The constructor stays public, so separate
	 * instances can still exist.
	 */
	private static final GLEMessageService singletonMessageService = new GLEMessageService();
	
	public GLEMessageService() {
		// No message service is attached until setMessageService is called.
		super(null, true);
	}
	
	public static GLEMessageService getIntance() {
		return singletonMessageService;
	}
	
	/**
	 * Sets the message service and clears the cached messages.
	 * @param messageService The message service
	 */
	@Override
	public void setMessageService(MessageService messageService) {
		this.messageService = messageService;
		this.clearCachedMsgs();
	}
	
	/**
	 * Sends a warning message obtained from a specified ID, combined with additional information.
	 * @param setting The settings
	 * @param msgId The message ID of warning message to send
	 * @param params The additional information
	 */
	public void sendWarningMessage(GLESettings setting, LocMsgId msgId, Object... params) {
		// The settings argument is not used. The message goes straight to the inherited overload.
		this.sendWarningMessage(msgId, params);
	}
	
}

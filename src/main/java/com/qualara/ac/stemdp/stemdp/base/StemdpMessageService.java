/*
 * Keeps one instance, built with null and reached through getIntance(). setMessageService sets the
 * messageService field on that shared instance for every caller.
 */
package com.qualara.ac.stemdp.stemdp.base;

import com.qualara.ac.accode.ACMessageService;
import com.qualara.analyticframework.api.MessageService;

public class StemdpMessageService extends ACMessageService {
  @Override
  public String copyright() {
      return "Copyright Sample Vendor 2011";
  }

  private final static StemdpMessageService singletonMS = new StemdpMessageService();
  
  private StemdpMessageService() {
    super(null);
  }
  
  public static StemdpMessageService getIntance() {
    return singletonMS;
  }
  
  public void setMessageService(MessageService messageService) {
    this.messageService = messageService;
  }
}

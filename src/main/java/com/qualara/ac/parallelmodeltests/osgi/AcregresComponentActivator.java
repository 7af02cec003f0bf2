package com.qualara.ac.parallelmodeltests.osgi;

import com.qualara.analyticframework.api.loader.osgi.ComponentActivator;

public class AcregresComponentActivator extends ComponentActivator {
  @Override
  public String copyright() {
    return "Copyright IBM Corp. 2011"; //$NON-NLS-1$
  }
}

package com.qualara.ac.htcm.osgi;

import com.qualara.analyticframework.api.loader.osgi.ComponentActivator;

public class HTCMComponentActivator
		extends ComponentActivator
{
	@Override
	public String copyright()
	{
		return "Copyright IBM Corp. 2011";
	}
}

package com.qualara.ac.cluster.osgi;

import com.qualara.analyticframework.api.loader.osgi.ComponentActivator;

public class ClusterComponentActivator extends ComponentActivator
{
	@Override
	public String copyright()
	{
		return "Copyright IBM Corp. 2011";

	}

}

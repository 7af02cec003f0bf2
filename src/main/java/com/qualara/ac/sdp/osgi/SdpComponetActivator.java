package com.qualara.ac.sdp.osgi;

import com.qualara.analyticframework.api.loader.osgi.ComponentActivator;

/** Defines {@code SdpComponetActivator}. */
public class SdpComponetActivator extends ComponentActivator {

	public String copyright() {
		// Returns a fixed string and reads no state.
		return "Copyright Example Vendor 2011";
	}
}

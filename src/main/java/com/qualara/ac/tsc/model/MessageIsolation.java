package com.qualara.ac.tsc.model;

import com.qualara.ac.tsc.model.arima.AMModel;
import com.qualara.ac.tsc.spec.AMModelSpec;

/**
 * Turns models being estimated into the specifications kept with their forecast states.
 */
public class MessageIsolation {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	/**
	 * The specification of an ARIMA model, with the function its target is transformed with.
	 */
	public static AMModelSpec MakeAMModelSpec(AMModel model) {
		AMModelSpec spec = model.GetSpec().clone();
		spec.SetYTransformSpec(model.GetYTransformSpec());
		return spec;
	}
}

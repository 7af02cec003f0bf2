/*
 * R Applier variant of the R stats component. It only installs its own descriptor, so it inherits
 * the PMML container lookup, the parameter preparation and the record channel flow.
 */
package com.qualara.ac.legacy.rstats;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The R Applier component.
 *
 */
public class RApplierComponent extends RStatsComponent {
	private static final Logger log = LogManager.getLogger(
		RApplierComponent.class);

	/**
	 * The default constructor
	 */
	public RApplierComponent() {
		componentDescriptor = new RApplierComponentDescriptor();

		if (log.isEnabled(Level.INFO)) {
			log.info("Load R Applier component");
		}
	}
}

/*
 * R Process variant of the R stats component. It installs its own descriptor and disables
 * container input, so the output channel always gets a null container and runs R syntax on the
 * record data alone.
 */
package com.qualara.ac.legacy.rstats;

import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.pull.ContainerChannel;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The R Process component. Ignores any input container.
 *
 */
public class RProcessComponent extends RStatsComponent{
	private static final Logger log = LogManager.getLogger(
		RProcessComponent.class);

	/**
	 * The default constructor
	 */
	public RProcessComponent() {
		componentDescriptor = new RProcessComponentDescriptor();

		if (log.isEnabled(Level.INFO)) {
			log.info("Load R Process component");
		}

	}

	/**
	 * Deliberately does nothing, so inputContainer stays null and no PMML lookup or "not found"
	 * exception can happen for this component.
	 */
	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel>
		inputContainers) {
		return;
	}
}

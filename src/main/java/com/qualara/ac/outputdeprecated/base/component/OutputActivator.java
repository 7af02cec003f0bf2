package com.qualara.ac.outputdeprecated.base.component;

import com.qualara.analyticframework.api.loader.osgi.ComponentActivator;

/**
 * Activates the output module's components.
 */
public class OutputActivator extends ComponentActivator
{
}

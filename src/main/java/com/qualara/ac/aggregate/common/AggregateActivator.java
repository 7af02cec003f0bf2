/*
 * Empty subclass of ComponentActivator; it inherits all of its behavior unchanged.
 */
package com.qualara.ac.aggregate.common;

import com.qualara.analyticframework.api.loader.osgi.ComponentActivator;

public class AggregateActivator extends ComponentActivator {

}

/*
 * Declares an activator with no members, inheriting all behaviour from ComponentActivator.
 */
package com.qualara.ac.filterRecords;

import com.qualara.analyticframework.api.loader.osgi.ComponentActivator;

public class FilterRecordsActivator extends ComponentActivator {
}

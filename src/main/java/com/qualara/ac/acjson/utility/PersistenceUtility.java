/*
 * Builds the list of property names declared in Persistence annotations across a class and its
 * superclasses for one persistence profile, with ancestor properties first; a profile that
 * declares none falls back to the annotation's props list.
 */
package com.qualara.ac.acjson.utility;

import com.qualara.ac.acjson.annotation.Persistence;

import java.util.ArrayList;
import java.util.List;

public class PersistenceUtility {

	public static final String MISSING = ".";

	public static List<String> getPersistenceProperties(Class<?> baseClazz, Persistence.PersistenceProfile viewType) {
		List<String> props = new ArrayList<String>();
		for (Class<?> clazz = baseClazz; !clazz.equals(java.lang.Object.class); clazz = clazz.getSuperclass()) {
			Persistence annot = clazz.getAnnotation(Persistence.class);
			if (annot == null) {
				continue;
			}
			List<String> withinClass = new ArrayList<String>();
			String[] viewProps = null;
			if (viewType == Persistence.PersistenceProfile.storage) {
				viewProps = annot.props();
			} else if (viewType == Persistence.PersistenceProfile.summary) {
				viewProps = annot.summary();
			} else if (viewType == Persistence.PersistenceProfile.detail) {
				viewProps = annot.detail();
			}
			// A profile value of exactly one MISSING entry, or no match for viewType, means the
			// profile is unset, so props() is used instead.
			if (viewProps == null || (viewProps.length == 1 && viewProps[0].equals(MISSING))) {
				viewProps = annot.props();
			}
			for (String prop : viewProps) {
				withinClass.add(prop);
			}
			// Inserting at index 0 puts ancestors first: Child [c] then Parent [p] gives [p, c].
			props.addAll(0, withinClass);
		}
		return props;
	}

}

package com.qualara.ac.output.util.jsonalization;

import com.qualara.ac.output.util.jsonalization.annotation.Persistence;

import java.util.ArrayList;
import java.util.List;

public class PersistenceUtility {

	private PersistenceUtility() {
	}

	/**
	 * The properties the @Persistence annotations of the class and its superclasses name,
	 * superclass properties first, each once. The profile names a set of properties; every
	 * profile uses the annotated set.
	 */
	public static List<String> getPersistenceProperties(Class<?> clazz, String profile) {
		List<String> props = new ArrayList<String>();
		if (clazz == null || clazz == Object.class)
			return props;
		props.addAll(getPersistenceProperties(clazz.getSuperclass(), profile));
		Persistence persistence = clazz.getAnnotation(Persistence.class);
		if (persistence != null) {
			for (String prop : persistence.props()) {
				if (!props.contains(prop))
					props.add(prop);
			}
		}
		return props;
	}
}

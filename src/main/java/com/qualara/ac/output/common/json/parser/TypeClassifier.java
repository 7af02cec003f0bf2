/*
 * Sorts a class into one of four groups: enums first, then primitives or the listed wrapper and
 * String names, then exactly java.util.List, with everything else counted as SelfDefined.
 */
package com.qualara.ac.output.common.json.parser;

import java.util.Arrays;

public class TypeClassifier {
	public enum TypeClass {
		Enum, Primitive, List, SelfDefined
	};

	/**
	 * java.lang.Long is not listed, so Long.class is classified as SelfDefined, while long.class
	 * counts as Primitive.
	 */
	private final static String[] primitiveObjects = { "java.lang.Boolean",
		"java.lang.Integer", "java.lang.Double", "java.lang.Float",
		"java.lang.String", };

	public static TypeClass classify(Class<?> clazz) {
		if (clazz.isEnum())
			return TypeClass.Enum;
		if (clazz.isPrimitive()
				|| Arrays.asList(primitiveObjects).contains(
						clazz.getCanonicalName()))
			return TypeClass.Primitive;
		if (clazz.getCanonicalName().equals("java.util.List"))
			return TypeClass.List;
		return TypeClass.SelfDefined;
	}

}

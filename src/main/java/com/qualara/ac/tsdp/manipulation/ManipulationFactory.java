/*
 * Builds a transformation object for a manipulation function type; only LOG yields an object,
 * while every other listed type, an unlisted one or a null argument gives null.
 */
package com.qualara.ac.tsdp.manipulation;

import com.qualara.ac.tsdp.transformation.Transformation;

public class ManipulationFactory {

	public String copyright() {
		return "Copyright Examplesoft Ltd. 2011";
	}

	public static Transformation createManipTransformation(ManipFunType func) {
		Transformation result = null;

		if (func != null) {
			switch (func) {
			case LOG:
				result = new LogTransformation();
				break;

			case SQUARE_ROOT:

				break;
			case LOGISTIC:

				break;
			case BOX_COX:

				break;
			case Z_NORM:

				break;
			default:
				result = null;
				break;
			}
		}

		return result;
	}
}

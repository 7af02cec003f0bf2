/*
 * Categorical encoder for the generated discrete event value variable; it stores the category
 * list, category limit and value-to-index map that OutputFactory builds, plus its owning variable.
 */
package com.qualara.ac.ebtspe.mr.mapper;

import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;

import java.util.ArrayList;
import java.util.HashMap;

class EventValueEncoder extends CategoricalEncoder {

	private static final long serialVersionUID = 8426514465857810138L;

	final EventValueVariable owner;

	EventValueEncoder(EventValueVariable o, ArrayList values, int maxCats, HashMap valuesMap) {
		owner = o;
		this.values = values;
		this.maxCats = maxCats;
		this.valuesMap = valuesMap;
	}

}

/*
 * Wraps a list of parameter values so it can be handed to ListParamValue as an Iterable. Each
 * iterator walks the list by index from the start, and the list is held by reference, so later
 * changes to it show through.
 */
package com.qualara.ac.svm.admmhelper;

import com.qualara.analyticframework.api.parameters.ParamValue;

import java.util.Iterator;
import java.util.List;

/**
 * Helper class used in setting/creating parameter lists.
 */
public class IterableParamValues implements Iterable<ParamValue> {
	public String copyright() {
        return "Copyright IBM Corp. 2011";
    }

    
    private List<ParamValue> content = null;

    public IterableParamValues(List<ParamValue> content) {
        this.content = content;
    }

	@Override
	public Iterator<ParamValue> iterator() {
		
		return new Iterator<ParamValue>() {
			private int ind = 0;
			@Override
			public boolean hasNext() {
				return (ind < content.size());
			}

			@Override
			public ParamValue next() {
				// Calling next past the end fails in content.get, as hasNext is not checked.
				ParamValue val = content.get(ind);
				ind++;
				return val;
			}

			@Override
			public void remove() {
			}
		};
	}
}

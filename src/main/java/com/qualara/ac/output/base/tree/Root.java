package com.qualara.ac.output.base.tree;

/**
 * The top of the tree: it writes only its children, so toString gives {child, child, ...}.
 */
public class Root extends NodeImpl {

	public Root(String selfName) {
		super(selfName);
	}

	@Override
	protected void append(StringBuilder builder) {
		appendChildren(builder);
	}
}

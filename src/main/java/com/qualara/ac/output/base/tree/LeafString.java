/*
 * A string-valued leaf of the stats JSON tree, written through the escaping pair writer that
 * NodeBase provides.
 */
package com.qualara.ac.output.base.tree;

/**
 * A leaf holding one string: "name":"value".
 */
public class LeafString extends NodeBase {
	private final String value;

	public LeafString(String selfName, String value) {
		super(selfName);
		this.value = value;
	}

	@Override
	protected void append(StringBuilder builder) {
		// The key and value are both escaped, and a null value comes out as the bare literal null.
		appendJsonPair(builder, getSelfName(), value);
	}
}

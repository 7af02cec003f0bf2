/*
 * Builds the inner nodes of the stats JSON tree. addChildren collects children in the order they
 * are added, and append writes the node's name and then each child's own member, separated by
 * commas, inside one pair of braces.
 */
package com.qualara.ac.output.base.tree;

/**
 * An inner node: "name":{child, child, ...}. A null child is skipped.
 */
public class NodeImpl extends NodeBase {
	private final ChildrenNode childrenNode = new ChildrenNode();

	public NodeImpl(String selfName) {
		super(selfName);
	}

	/**
	 * Because null is dropped here, appendChildren needs no null check.
	 */
	public void addChildren(NodeBase child) {
		if (child != null)
			childrenNode.getChildrenList().add(child);
	}

	public ChildrenNode getChildrenNode() {
		return childrenNode;
	}

	/**
	 * No comma goes before the first child, so a node with no children writes an empty body, as in
	 * "name":{}.
	 */
	protected void appendChildren(StringBuilder builder) {
		boolean first = true;
		for (NodeBase child : childrenNode.getChildrenList()) {
			if (!first)
				builder.append(",");
			child.append(builder);
			first = false;
		}
	}

	@Override
	protected void append(StringBuilder builder) {
		builder.append("\"").append(getSelfName()).append("\":{");
		appendChildren(builder);
		builder.append("}");
	}
}

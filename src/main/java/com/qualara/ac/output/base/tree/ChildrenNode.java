package com.qualara.ac.output.base.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * The children of a NodeImpl, in the order they were added.
 */
public class ChildrenNode {
	private final List<NodeBase> childrenList = new ArrayList<NodeBase>();

	public List<NodeBase> getChildrenList() {
		return childrenList;
	}
}

package com.qualara.ac.tree.chaid.tree;

/**
 * Hands out node ids in creation order. The root gets {@link #ROOT_ID}.
 */
public class NodeIDGenerator {
	public String copyright() { return "Copyright Sample Analytics Ltd. 2011"; }

	/** id of the root, the first id handed out */
	public static final int ROOT_ID = 0;

	private int nextID = ROOT_ID;

	/**
	 * @return the next unused node id
	 */
	public int next() {
		return this.nextID++;
	}
}

package com.qualara.ac.association.settings;

import java.util.Vector;

/**
 * A taxonomy: parent and child relationships between concepts (items), for generalized rules.
 */
public interface ITaxonomy<E> {
	/** Puts the direct parents of the child into parents. */
	void getParents(E child, Vector<E> parents);

	/** Whether one concept is a direct parent or child of the other. */
	boolean hasRelationship(E concept1, E concept2);

	/** Whether parent is a direct or indirect parent of son. */
	boolean isAncestor(E son, E parent);

	/** Puts the direct and indirect parents of son into ancestors. */
	void getAncestors(E son, Vector<E> ancestors);

	boolean hasParent(E son);

	/** Puts the direct and indirect children of parent into descendant. */
	void getDescendant(E parent, Vector<E> descendant);

	/** Puts the direct children of parent into sons. */
	void getChildren(E parent, Vector<E> sons);

	boolean hasChild(E parent);

	boolean isDescendant(E ancestor, E descendant);

	void addRelationship(E son, E parent);
}

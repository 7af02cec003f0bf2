package com.qualara.ac.acpmml.model.tree;

import com.qualara.ac.acpmml.common.predicate.ScorePredicate;
import com.qualara.ac.acpmml.model.ScoreModel;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The default class for a tree node.
*/
public class Node {
    public String copyright() {
        return "Copyright Acme Vendor 2011";
    }


    private ArrayList<Node> children = new ArrayList<Node>();

    private Node parent;

    private ScoreNodeStats nodeStat;

    private ScorePredicate predicate;

    private ScoreModel model;

    public Node() {
        this(null);
    }

    /**
     * Only records the parent link; the new node is not added to the parent's child list, so use
     * add or insert to attach it.
     */
    public Node(Node parent) {
        setParent(parent);
    }

    public void add(Node child) {
        insert(child, getChildCount());
    }

    /**
     * Rejects null and any node that is this one or above it, either of which would form a cycle.
     * index runs from 0 to getChildCount(), and ArrayList throws outside that range. A child
     * already under this node is taken out first, so index counts positions after that removal.
     */
    public void insert(Node child, int index) {
        if (child == null) {
            throw new NullPointerException();
        } else if (isAncestor(child)) {
            throw new IllegalArgumentException();
        }

        Node oldParent = child.getParent();
        if (oldParent != null) { // remove from previous parent
            oldParent.remove(child);
        }

        child.setParent(this);
        this.children.add(index, child);
    }

    /**
     * Clears the back link so the detached child reports itself as a root.
     */
    public void remove(int index) {
        Node child = getChild(index);
        this.children.remove(index);
        child.setParent(null);
    }

    /**
     * Acts only when the parent link points here, and leaves that link unchanged; insert
     * overwrites it straight after.
     */
    public void remove(Node node) {
        if (node.getParent() == this) {
            this.children.remove(node);
        }
    }

    public Node getChild(int index) {
        return children.get(index);
    }

    /**
     * return the number of children, zero if leaf node
     * @return int
     */
    public int getChildCount() {
        return children.size();
    }

    /**
     * <p>
     * A node is a leaf if it has no children.
     * </p>
     * @return boolean
     */
    public boolean isLeaf() {
        return children.isEmpty();
    }

    /**
     * <p>
     * Only checks up the parent hierarchy.
     * </p>
     * @param anotherNode
     * @return boolean
     */
    public boolean isAncestor(Node anotherNode) {
        if (anotherNode == null) {
            return false;
        }

        // The walk starts at this node, so a node counts as its own ancestor.
        Node ancestor = this;
        do {
            if (ancestor == anotherNode) {
                return true;
            }
        } while ((ancestor = ancestor.getParent()) != null);
        return false;
    }

    /**
     * <p>
     * Only checks up the parent hierarchy.
     * </p>
     * @param anotherNode
     * @return boolean
     */
    public boolean isDescendant(Node anotherNode) {
        if (anotherNode == null)
            return false;

        return anotherNode.isAncestor(this);
    }

    public boolean isChild(Node node) {
        boolean result;

        if (node == null) {
            result = false;
        } else {
            // Membership is judged by the child's parent link, not by searching the list.
            if (getChildCount() == 0) {
                result = false;
            } else {
                result = (node.getParent() == this);
            }
        }

        return result;
    }

    /**
     * <p>
     * Is this node the root node ?
     * </p>
     * @return boolean
     */
    public boolean isRoot() {
        return getParent() == null;
    }

    /**
     * <p>
     * Get the root node.
     * </p>
     * @return Node
     */
    public Node getRoot() {
        Node ancestor = this;
        Node result;

        do {
            result = ancestor;
            ancestor = ancestor.getParent();
        } while (ancestor != null);

        return (result);
    }

    public Node getParent() {
        return parent;
    }

    public void setParent(Node parent) {
        this.parent = parent;
    }

    /**
     * <p>
     * Get the children - iterate from left to right.
     * </p>
     * @return Iterator
     */
    public Iterator<Node> iterator() {
        return children.iterator();
    }

    /**
     * <p>
     * Returns -1 if not a legitimate child.
     * </p>
     */
    public int indexOf(Node anotherNode) {
        int result = -1;

        if (isChild(anotherNode)) {
            result = children.indexOf(anotherNode);
        }

        return result;
    }

    public ScoreNodeStats getNodeStats() {
        return nodeStat;
    }

    public void setNodeStats(ScoreNodeStats stat) {
        this.nodeStat = stat;
    }


    public void setPredicate(ScorePredicate predicate) {
        this.predicate = predicate;
    }


    public ScorePredicate getPredicate() {
        return predicate;
    }

    /**
     * Embedded model for this node
     * @return ScoreModel
     */
    public ScoreModel getEmbeddedModel() {
        return model;
    }


    /**
     * Set the embedded model for this node
     * @param model
     */
    public void setEmbeddedModel(ScoreModel model) {
        this.model = model;
    }

    @Override
    public String toString() {
        // Prints the whole subtree through children, and the parent by id, so a parent without
        // node stats makes this throw.
        return "Node [children=" + children + ", model=" + model +
                ", nodeStat=" + nodeStat + ", parent=" + (parent != null ? parent.getNodeStats().getId() : "NULL") +
                ", predicate=" + predicate + "]";
    }
}

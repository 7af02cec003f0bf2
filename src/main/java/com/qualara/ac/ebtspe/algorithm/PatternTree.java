package com.qualara.ac.ebtspe.algorithm;

/**
 * The patterns that end with one event (the root).
 */
public class PatternTree {
    private final Pattern root;

    public PatternTree(Pattern root) {
        this.root = root;
    }

    public Pattern getRoot() {
        return root;
    }
}

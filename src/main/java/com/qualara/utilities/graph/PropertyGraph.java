package com.qualara.utilities.graph;

import com.qualara.utilities.collections.Props;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A directed graph whose vertices are property sets ({@link Props}), e.g. a taxonomy where each
 * vertex names categories of variables and an edge leads from a parent category to a child
 * category. Vertices are told apart by their properties (Props equality), so a vertex must not be
 * changed after it was added. Vertices and edges keep the order in which they were added.
 */
public class PropertyGraph {

    /** Outgoing vertices of each vertex. */
    private final Map<Props, Set<Props>> outgoing = new LinkedHashMap<Props, Set<Props>>();
    /** Incoming vertices of each vertex. */
    private final Map<Props, Set<Props>> incoming = new LinkedHashMap<Props, Set<Props>>();

    public PropertyGraph() {
    }

    /**
     * Adds a vertex; adding one that is already there changes nothing.
     */
    public void addVertex(Props vertex) {
        if (!outgoing.containsKey(vertex)) {
            outgoing.put(vertex, new LinkedHashSet<Props>());
            incoming.put(vertex, new LinkedHashSet<Props>());
        }
    }

    /**
     * Adds an edge from one vertex to another, adding the vertices when they are new.
     */
    public void addEdge(Props from, Props to) {
        addVertex(from);
        addVertex(to);
        outgoing.get(from).add(to);
        incoming.get(to).add(from);
    }

    /**
     * @return the number of vertices
     */
    public int getVertexCount() {
        return outgoing.size();
    }

    /**
     * @return all vertices, in the order they were added (read only)
     */
    public Iterable<Props> getVertices() {
        return Collections.unmodifiableSet(outgoing.keySet());
    }

    /**
     * @return the vertices that no edge leads to, in the order they were added
     */
    public Iterable<Props> getAllRoots() {
        List<Props> roots = new ArrayList<Props>();
        for (Map.Entry<Props, Set<Props>> e : incoming.entrySet()) {
            if (e.getValue().isEmpty()) {
                roots.add(e.getKey());
            }
        }
        return roots;
    }

    /**
     * @return the vertices that edges from the given vertex lead to (read only), or null when the
     *         vertex is not in the graph
     */
    public Iterable<Props> getOutgoingVertices(Props vertex) {
        Set<Props> out = outgoing.get(vertex);
        return out == null ? null : Collections.unmodifiableSet(out);
    }

    /**
     * @return the vertices with an edge to the given vertex (read only), or null when the vertex is
     *         not in the graph
     */
    public Iterable<Props> getIncomingVertices(Props vertex) {
        Set<Props> in = incoming.get(vertex);
        return in == null ? null : Collections.unmodifiableSet(in);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("PropertyGraph{");
        boolean first = true;
        for (Map.Entry<Props, Set<Props>> e : outgoing.entrySet()) {
            if (!first) {
                sb.append(", ");
            }
            first = false;
            sb.append(e.getKey()).append(" -> ").append(e.getValue());
        }
        return sb.append('}').toString();
    }
}

package com.qualara.analyticframework.api.stream;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Record flow between the components of a stream: connect(from, to) sends the record channels of
 * component `from` to component `to`; the target "application" is the stream's output. Components
 * that no other component feeds are the start nodes, which read the stream's input data.
 */
public class DataConnections {
    public static final String APPLICATION = "application";

    protected final List<String[]> connections = new ArrayList<String[]>();

    public DataConnections() {
    }

    public DataConnections(DataConnections other) {
        if (other != null)
            connections.addAll(other.connections);
    }

    public DataConnections connect(String from, String to) {
        connections.add(new String[] { from, to });
        return this;
    }

    /**
     * Ids that feed `to`, in connection order.
     */
    public List<String> getSources(String to) {
        List<String> result = new ArrayList<String>();
        for (String[] c : connections)
            if (c[1].equals(to))
                result.add(c[0]);
        return result;
    }

    /**
     * Ids of components connected to the application output.
     */
    public List<String> getOutputNodes() {
        return getSources(APPLICATION);
    }

    /**
     * Components that are connected and that no other component feeds, in connection order.
     */
    public Set<String> getStartNodes() {
        Set<String> nodes = new LinkedHashSet<String>();
        for (String[] c : connections) {
            if (!APPLICATION.equals(c[0]))
                nodes.add(c[0]);
            if (!APPLICATION.equals(c[1]))
                nodes.add(c[1]);
        }
        Set<String> start = new LinkedHashSet<String>();
        for (String n : nodes)
            if (getSources(n).isEmpty())
                start.add(n);
        return start;
    }
}

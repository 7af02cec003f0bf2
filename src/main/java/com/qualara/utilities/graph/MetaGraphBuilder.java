package com.qualara.utilities.graph;

import com.qualara.datamodel.XmlWritable;
import com.qualara.utilities.collections.Props;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * The metadata graphs of a data model, by name: for example a taxonomy of categories, whose
 * vertices each name categories of variables (Props key = category, values = variable names) and
 * whose edges lead from parent to child. The default graph has the name "".
 * <p>
 * XML (inside the DataModel element):
 * <pre>
 * &lt;MetaGraphs&gt;
 *   &lt;MetaGraph name=""&gt;
 *     &lt;Vertex id="drinks"&gt;&lt;Property name="Drinks" value="category"/&gt;&lt;/Vertex&gt;
 *     &lt;Vertex id="beer"&gt;&lt;Property name="Beer" value="product"/&gt;&lt;/Vertex&gt;
 *     &lt;Edge from="drinks" to="beer"/&gt;
 *   &lt;/MetaGraph&gt;
 * &lt;/MetaGraphs&gt;
 * </pre>
 * Vertex ids only tie edges to vertices within one graph; a missing name means "".
 */
public class MetaGraphBuilder implements XmlWritable {

    private final Map<String, PropertyGraph> graphs = new LinkedHashMap<String, PropertyGraph>();

    public MetaGraphBuilder() {
    }

    /**
     * Adds or replaces the graph with the given name (null means "").
     */
    public void addGraph(String name, PropertyGraph graph) {
        graphs.put(name == null ? "" : name, graph);
    }

    /**
     * @return the graph with the given name (null means ""), or null when there is none
     */
    public PropertyGraph getGraph(String name) {
        return graphs.get(name == null ? "" : name);
    }

    /**
     * @return the names of the graphs in the order added (read only)
     */
    public Set<String> getGraphNames() {
        return Collections.unmodifiableSet(graphs.keySet());
    }

    /**
     * Reads a MetaGraphs element, adding its graphs. The reader stands on the MetaGraphs start
     * tag and is left on its end tag.
     */
    public void read(XMLStreamReader r) throws XMLStreamException {
        while (next(r) == XMLStreamConstants.START_ELEMENT) {
            if (r.getLocalName().equals("MetaGraph")) {
                String name = r.getAttributeValue(null, "name");
                addGraph(name, readGraph(r));
            } else {
                skip(r);
            }
        }
    }

    private static PropertyGraph readGraph(XMLStreamReader r) throws XMLStreamException {
        PropertyGraph graph = new PropertyGraph();
        Map<String, Props> byId = new LinkedHashMap<String, Props>();
        List<String[]> edges = new ArrayList<String[]>();
        while (next(r) == XMLStreamConstants.START_ELEMENT) {
            String tag = r.getLocalName();
            if (tag.equals("Vertex")) {
                String id = r.getAttributeValue(null, "id");
                Props props = new Props();
                while (next(r) == XMLStreamConstants.START_ELEMENT) {
                    if (r.getLocalName().equals("Property")) {
                        props.add(r.getAttributeValue(null, "name"), r.getAttributeValue(null, "value"));
                    }
                    skip(r);
                }
                if (id == null) {
                    id = "#" + byId.size();
                }
                byId.put(id, props);
                graph.addVertex(props);
            } else if (tag.equals("Edge")) {
                edges.add(new String[] { r.getAttributeValue(null, "from"), r.getAttributeValue(null, "to") });
                skip(r);
            } else {
                skip(r);
            }
        }
        for (String[] e : edges) {
            Props from = byId.get(e[0]);
            Props to = byId.get(e[1]);
            if (from == null || to == null) {
                throw new XMLStreamException("MetaGraph edge " + e[0] + " -> " + e[1] + " names an unknown vertex",
                        r.getLocation());
            }
            graph.addEdge(from, to);
        }
        return graph;
    }

    @Override
    public void write(XMLStreamWriter w) throws XMLStreamException {
        w.writeStartElement("MetaGraphs");
        for (Map.Entry<String, PropertyGraph> g : graphs.entrySet()) {
            w.writeStartElement("MetaGraph");
            w.writeAttribute("name", g.getKey());
            Map<Props, String> ids = new LinkedHashMap<Props, String>();
            for (Props v : g.getValue().getVertices()) {
                String id = "v" + ids.size();
                ids.put(v, id);
                w.writeStartElement("Vertex");
                w.writeAttribute("id", id);
                for (String key : v) {
                    for (String value : v.getValues(key)) {
                        w.writeEmptyElement("Property");
                        w.writeAttribute("name", key);
                        w.writeAttribute("value", value);
                    }
                }
                w.writeEndElement();
            }
            for (Props v : g.getValue().getVertices()) {
                for (Props child : g.getValue().getOutgoingVertices(v)) {
                    w.writeEmptyElement("Edge");
                    w.writeAttribute("from", ids.get(v));
                    w.writeAttribute("to", ids.get(child));
                }
            }
            w.writeEndElement();
        }
        w.writeEndElement();
    }

    /**
     * Moves to the next start or end tag, skipping text and comments.
     */
    private static int next(XMLStreamReader r) throws XMLStreamException {
        while (r.hasNext()) {
            int ev = r.next();
            if (ev == XMLStreamConstants.START_ELEMENT || ev == XMLStreamConstants.END_ELEMENT) {
                return ev;
            }
        }
        return XMLStreamConstants.END_DOCUMENT;
    }

    /**
     * From a start tag, moves to the matching end tag.
     */
    private static void skip(XMLStreamReader r) throws XMLStreamException {
        int depth = 1;
        while (depth > 0) {
            int ev = next(r);
            if (ev == XMLStreamConstants.START_ELEMENT) {
                depth++;
            } else if (ev == XMLStreamConstants.END_ELEMENT) {
                depth--;
            } else {
                throw new XMLStreamException("Unexpected end of document", r.getLocation());
            }
        }
    }
}

package com.qualara.ac.ebtspescore.base;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.ebtspe.output.EBTSXMLTags;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.utilities.io.IOUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads a pattern model (the PatternXML entry a pattern exploration build writes): the event
 * types and values with their ids, the cut points of the event values of each event type, the
 * transformation and cut points of the time intervals, and the patterns, each as its nodes from
 * the last event back (event type, value state, and the state of the interval to the event
 * after it; -1 where there is none). It is read with the fields of the data to score.
 */
public class PatternXMLParse {
    private final VarList varList;
    private final Map<String, Integer> eventTypes = new HashMap<String, Integer>();
    private Map<String, Integer> eventValues = null;
    private final Map<Integer, double[]> valueCutPoints = new HashMap<Integer, double[]>();
    private boolean hasEventValue = false;
    private String transformation = "none";
    private double[] timeCutPoints = new double[0];
    private final Map<Integer, List<Node>> patterns = new LinkedHashMap<Integer, List<Node>>();
    private final Map<Integer, double[]> measures = new HashMap<Integer, double[]>();

    /**
     * @param headerOnly whether only the event types, values and time intervals are read, not
     *            the patterns
     */
    public PatternXMLParse(ReadableContainer container, VarList varList, boolean headerOnly) {
        this(container, varList, headerOnly, false);
    }

    /**
     * @param required whether a missing model fails; otherwise there are no patterns
     */
    public PatternXMLParse(ReadableContainer container, VarList varList, boolean headerOnly, boolean required) {
        this.varList = varList;
        InputStream in = null;
        if (container != null) {
            container.open();
            ContainerReadEntry entry = container.getEntry("PatternXML.xml");
            if (entry == null && container.getEntriesSet().size() == 1) {
                entry = container.getEntry(container.getEntriesSet().iterator().next());
            }
            in = entry == null ? null : entry.getData();
        }
        if (in == null) {
            IOUtils.close(container);
            if (required) {
                throw new ACException(ACMessages.XML_PARSE_ERROR);
            }
            return;
        }
        XMLStreamReader reader = null;
        try {
            XMLInputFactory factory = XMLInputFactory.newInstance();
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            reader = factory.createXMLStreamReader(in, "UTF-8");
            read(reader, headerOnly);
        } catch (XMLStreamException e) {
            throw new ACException(e, ACMessages.XML_PARSE_ERROR);
        } finally {
            close(reader);
            IOUtils.close(in, container);
        }
    }

    private static void close(XMLStreamReader reader) {
        try {
            if (reader != null) {
                reader.close();
            }
        } catch (XMLStreamException e) {
            // nothing more to release
        }
    }

    private void read(XMLStreamReader r, boolean headerOnly) throws XMLStreamException {
        String section = null;
        Integer eventType = null;
        Integer patternID = null;
        String[] ids = null;
        boolean inCutPoints = false;
        boolean inValues = false;
        while (r.hasNext()) {
            int event = r.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
                String tag = r.getLocalName();
                if (tag.equals(EBTSXMLTags.ELE_EventType) || tag.equals(EBTSXMLTags.ELE_TimeInterval)
                        || tag.equals(EBTSXMLTags.ELE_EventValues)) {
                    section = tag;
                    hasEventValue |= tag.equals(EBTSXMLTags.ELE_EventValues);
                    if (tag.equals(EBTSXMLTags.ELE_TimeInterval)) {
                        transformation = r.getAttributeValue(null, EBTSXMLTags.ATT_TRANSFORMATION);
                    }
                } else if (tag.equals(EBTSXMLTags.ELE_EventValue)) {
                    String type = r.getAttributeValue(null, EBTSXMLTags.ATT_eventTypeID);
                    eventType = type == null ? null : Integer.valueOf(type);
                } else if (tag.equals(EBTSXMLTags.ELE_Patterns) || tag.equals(EBTSXMLTags.ELE_HorizontalSupport)) {
                    section = tag;
                    if (headerOnly) {
                        return;
                    }
                } else if (tag.equals(EBTSXMLTags.ELE_Pattern)) {
                    patternID = Integer.valueOf(r.getAttributeValue(null, "id"));
                    measures.put(patternID, new double[] {
                            Double.parseDouble(r.getAttributeValue(null, "confidence")),
                            Double.parseDouble(r.getAttributeValue(null, EBTSXMLTags.ATT_vsupport)) });
                } else if (tag.equals(EBTSXMLTags.ELE_CutPoints)) {
                    inCutPoints = true;
                } else if (tag.equals(EBTSXMLTags.ELE_Values)) {
                    inValues = true;
                } else if (tag.equals("Array")) {
                    String[] items = items(r.getElementText());
                    if (inCutPoints) {
                        double[] cuts = new double[items.length];
                        for (int i = 0; i < cuts.length; i++) {
                            cuts[i] = Double.parseDouble(items[i]);
                        }
                        if (EBTSXMLTags.ELE_TimeInterval.equals(section)) {
                            timeCutPoints = cuts;
                        } else {
                            valueCutPoints.put(eventType, cuts);
                        }
                    } else if (inValues) {
                        Map<String, Integer> map = EBTSXMLTags.ELE_EventType.equals(section) ? eventTypes
                                : (eventValues = new HashMap<String, Integer>());
                        for (int i = 0; i < items.length; i++) {
                            map.put(items[i], Integer.valueOf(ids[i]));
                        }
                    } else if (EBTSXMLTags.ELE_Patterns.equals(section)) {
                        patterns.put(patternID, nodes(items));
                    } else {
                        ids = items;
                    }
                }
            } else if (event == XMLStreamConstants.END_ELEMENT) {
                inCutPoints &= !r.getLocalName().equals(EBTSXMLTags.ELE_CutPoints);
                inValues &= !r.getLocalName().equals(EBTSXMLTags.ELE_Values);
            }
        }
    }

    /** The nodes of a pattern written root first: type (value), then interval, type (value). */
    private List<Node> nodes(String[] items) {
        List<Node> result = new ArrayList<Node>();
        int step = hasEventValue ? 2 : 1;
        int i = 0;
        while (i < items.length) {
            int interval = result.isEmpty() ? -1 : Integer.parseInt(items[i++]);
            int type = Integer.parseInt(items[i]);
            int value = hasEventValue ? Integer.parseInt(items[i + 1]) : -1;
            i += step;
            result.add(new Node(type, value, interval));
        }
        return result;
    }

    /** The items of an Array element: numbers, or strings in double quotes. */
    private static String[] items(String text) {
        List<String> result = new ArrayList<String>();
        Matcher m = java.util.regex.Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"|(\\S+)").matcher(text);
        while (m.find()) {
            result.add(m.group(1) != null ? m.group(1).replace("\\\"", "\"").replace("\\\\", "\\") : m.group(2));
        }
        return result.toArray(new String[result.size()]);
    }

    public VarList getVarList() {
        return varList;
    }

    /** The id of an event type by its value as text; null when the model does not know it. */
    public Integer getEventType(String value) {
        return eventTypes.get(value);
    }

    public boolean hasEventValue() {
        return hasEventValue;
    }

    /** The ids of categorical event values by their text; null when the values were cut. */
    public Map<String, Integer> getEventValues() {
        return eventValues;
    }

    /** The cut points of the values of an event type; null when there are none. */
    public double[] getValueCutPoints(int eventType) {
        return valueCutPoints.get(eventType);
    }

    public String getTransformation() {
        return transformation;
    }

    public double[] getTimeCutPoints() {
        return timeCutPoints;
    }

    /** The nodes of each pattern, from the last event back, by pattern id. */
    public Map<Integer, List<Node>> getPatterns() {
        return patterns;
    }

    /** The confidence and the vertical support of a pattern. */
    public double[] getMeasures(int patternID) {
        return measures.get(patternID);
    }
}

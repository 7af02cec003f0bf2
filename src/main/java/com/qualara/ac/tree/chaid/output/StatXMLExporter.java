/*
 * Builds a StatXML document for a CHAID tree and streams it out. exportStatXML opens a UTF-8 StAX
 * writer on the caller's stream, writes the root element with the build settings, the data model
 * and a TreeSummary, then hands the root node to writeSplits. writeSplits recurses through the
 * tree and adds one element per non-leaf node. Any XMLStreamException becomes an ACException
 * carrying the StatXML export message.
 */
package com.qualara.ac.tree.chaid.output;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acxml.StatXMLHelper;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.ac.tree.chaid.parameter.Settings;
import com.qualara.ac.tree.chaid.tree.ChaidTree;
import com.qualara.ac.tree.chaid.tree.Node;
import com.qualara.ac.tree.chaid.tree.PValue;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.datamodel.DataModel;

import java.io.OutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes the StatXML of a CHAID tree: build settings, data model, the tree summary (depth, node
 * count, risk) and, for each split node, the split field and its test: chi-square (or F), degrees
 * of freedom, the p-value after the Bonferroni adjustment and the effect size.
 */
public class StatXMLExporter {
    public String copyright() {
        return "Copyright Example Vendor 2011";
    }

    private ChaidTree tree;
    private VarList varList;
    private DataModel dataModel;
    private Parameters parameters;

    public StatXMLExporter(ChaidTree tree, VarList varList, Settings settings, DataModel dataModel,
            Parameters parameters) {
        this.tree = tree;
        this.varList = varList;
        this.dataModel = dataModel;
        this.parameters = parameters;
    }

    public void exportStatXML(OutputStream outputStream) {
        try {
            XMLStreamWriter xmlWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(outputStream, "UTF-8");
            xmlWriter.writeStartDocument();
            xmlWriter.writeStartElement("StatXML");
            StatXMLHelper.writeStatXMLElementAttributes(xmlWriter);
            StatXMLHelper.writeBuildSettingsElement(xmlWriter, parameters);
            StatXMLHelper.writeDataModelElement(xmlWriter, dataModel);
            xmlWriter.writeStartElement("TreeSummary");
            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "algorithm", "CHAID");
            StatXMLHelper.writeStatisticElement(xmlWriter, "treeDepth", tree.getTreeDepth());
            StatXMLHelper.writeStatisticElement(xmlWriter, "nodeCount", tree.getNodeCount());
            StatXMLHelper.writeStatisticElement(xmlWriter, "risk", tree.getTreeRiskEstimation());
            // Closing TreeSummary before writing the splits makes the Split elements siblings of
            // TreeSummary under StatXML, not its children.
            xmlWriter.writeEndElement();
            writeSplits(xmlWriter, tree.getRootNode());
            xmlWriter.writeEndElement();
            xmlWriter.writeEndDocument();
            // Closing a StAX writer flushes it but does not close the underlying stream, so the
            // caller still owns and closes outputStream.
            xmlWriter.close();
        } catch (XMLStreamException e) {
            throw new ACException(e, ACMessages.STATXML_EXPORT_ERROR);
        }
    }

    /**
     * One Split element per split node, in pre-order.
     */
    private void writeSplits(XMLStreamWriter xmlWriter, Node node) throws XMLStreamException {
        // A leaf has no split rule, so recursion stops here. A tree whose root is a leaf gets no
        // Split elements at all.
        if (node.isLeaf()) {
            return;
        }
        PValue pValue = node.getSplitVariable().getSplitRule().getPValue();
        // A positive second degree of freedom marks an F test. For example, df2 = 3 writes F, df1
        // and df2, while df2 = 0 writes chiSquare and a single df.
        boolean fTest = pValue.getDf2() > 0;
        xmlWriter.writeStartElement("Split");
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "nodeId", node.getId());
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "field",
                varList.getVar(node.getSplitVariable().getKey().getPredictorIndex()).getName());
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "children", node.getDirectChild().size());
        StatXMLHelper.writeStatisticElement(xmlWriter, fTest ? "F" : "chiSquare", pValue.getStatistic());
        StatXMLHelper.writeStatisticElement(xmlWriter, fTest ? "df1" : "df", pValue.getDf1());
        if (fTest) {
            StatXMLHelper.writeStatisticElement(xmlWriter, "df2", pValue.getDf2());
        }
        StatXMLHelper.writeStatisticElement(xmlWriter, "pValue", pValue.getPValue());
        StatXMLHelper.writeStatisticElement(xmlWriter, "effectSize", pValue.getEffectSize());
        // The element is closed before the children are visited, so every Split is a flat sibling
        // in pre-order rather than nested under its parent.
        xmlWriter.writeEndElement();
        for (Node child : node.getDirectChild()) {
            writeSplits(xmlWriter, child);
        }
    }
}

/*
 * Tests the SAX binding from PMML and StatXML text into the xmldata classes. Each read builds a
 * parser through ParserFactory and processes a StringReader into the requested root class. The
 * tests check several kinds of binding: attribute values becoming enums and numbers, child
 * elements becoming typed lists and predicate subclasses, array text being split into values, and
 * StatXML parameters and statistics being found by name. They also check that malformed or too
 * deeply nested documents raise XMLParserException.
 */
package com.qualara.ac.output;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ac.output.xmldata.pmml.PMML;
import com.qualara.ac.output.xmldata.pmml.common.Array;
import com.qualara.ac.output.xmldata.pmml.common.DataType;
import com.qualara.ac.output.xmldata.pmml.tree.CompoundPredicate;
import com.qualara.ac.output.xmldata.pmml.tree.Node;
import com.qualara.ac.output.xmldata.pmml.tree.Operator;
import com.qualara.ac.output.xmldata.pmml.tree.SimplePredicate;
import com.qualara.ac.output.xmldata.pmml.tree.SimpleSetPredicate;
import com.qualara.ac.output.xmldata.pmml.type.Optype_Type;
import com.qualara.ac.output.xmldata.statxml.PMMLModel;
import com.qualara.ac.output.xmldata.statxml.StatXML;
import com.qualara.ac.output.xmldata.statxml.common.StatisticName;
import com.qualara.ac.output.xmlhelper.ParserFactory;
import com.qualara.ac.output.xmlhelper.exception.XMLParserException;

import java.io.StringReader;

import org.junit.jupiter.api.Test;

/**
 * The annotated SAX binding that reads PMML and StatXML into the xmldata classes.
 */
class XmlReadingTest {

    /**
     * Shared with TreeAndRulesOutputTest. The root node (id 0, predicate True) has two children:
     * one split with a simple lessThan predicate, and one with a compound "and" of a
     * greaterOrEqual test and an isIn set whose second entry is quoted.
     */
    static final String TREE_PMML = "<PMML version=\"4.2\"><DataDictionary numberOfFields=\"2\">"
            + "<DataField name=\"age\" optype=\"continuous\" dataType=\"double\"/>"
            + "<DataField name=\"region\" optype=\"categorical\" dataType=\"string\"><Value value=\"N\" displayValue=\"North\"/><Value value=\"S\"/></DataField>"
            + "</DataDictionary><TreeModel functionName=\"classification\" algorithmName=\"CHAID\"><MiningSchema>"
            + "<MiningField name=\"buy\" usageType=\"predicted\" importance=\"0\"/><MiningField name=\"age\" usageType=\"active\" importance=\"0.7\"/>"
            + "<MiningField name=\"region\" usageType=\"active\" importance=\"0.3\"/></MiningSchema>"
            + "<Node id=\"0\" score=\"no\" recordCount=\"100\"><True/>"
            + "<Node id=\"1\" score=\"yes\" recordCount=\"40\"><SimplePredicate field=\"age\" operator=\"lessThan\" value=\"30\"/></Node>"
            + "<Node id=\"2\" score=\"no\" recordCount=\"60\"><CompoundPredicate booleanOperator=\"and\">"
            + "<SimplePredicate field=\"age\" operator=\"greaterOrEqual\" value=\"30\"/>"
            + "<SimpleSetPredicate field=\"region\" booleanOperator=\"isIn\"><Array n=\"2\" type=\"string\">N &quot;S&quot;</Array></SimpleSetPredicate>"
            + "</CompoundPredicate></Node></Node></TreeModel></PMML>";

    /**
     * A fresh parser is made on every call, so tests share no parser state.
     */
    static <T> T read(String xml, Class<T> clazz) throws XMLParserException {
        return ParserFactory.make().getSaxParser().process(new StringReader(xml), clazz);
    }

    @Test
    void pmmlElementsAttributesAndChoicesBindToTheirClasses() throws Exception {
        PMML pmml = read(TREE_PMML, PMML.class);
        // Fields are looked up by name, and the optype attribute text becomes the matching
        // Optype_Type constant.
        assertEquals(Optype_Type.continuous, pmml.getDataDictionary().getDataField("age").getOptype());
        // "string" and "double" become the enum constants, "double" through its underscore form
        assertTrue(pmml.getDataDictionary().getDataField("region").getDataType().isString());
        assertEquals(DataType._double, pmml.getDataDictionary().getDataField("age").getDataType());
        // Values are looked up by their value attribute; only N carries a display value.
        assertEquals("North", pmml.getDataDictionary().getDataField("region").getValueObject("N").getDisplayValue());
        Node root = pmml.getTreeModel().getNode();
        assertEquals(2, root.getNodeList().size());
        // getPredicate returns whichever predicate element the node holds, so the cast must match
        // the element in the text.
        SimplePredicate left = (SimplePredicate) root.getNodeList().get(0).getPredicate();
        assertEquals(Operator.lessThan, left.getOperator());
        // The split value stays the string "30"; it is not converted to a number.
        assertEquals("30", left.getValue());
        CompoundPredicate right = (CompoundPredicate) root.getNodeList().get(1).getPredicate();
        assertEquals(2, right.getPredicateList().size());
        // The quotes around S in the array text are removed, giving [N, S].
        assertEquals("[N, S]", ((SimpleSetPredicate) right.getPredicateList().get(1)).getArray().toString());
        // Index 1 is age, because buy comes first in the mining schema; the importance is parsed
        // as a double.
        assertEquals(0.7, pmml.getTreeModel().getMiningSchema().getMiningFieldList().get(1).getImportance(), 1e-12);
    }

    @Test
    void arrayTextAndKeywordTypesAreRead() throws Exception {
        // The labels Array declares n and type int. The two Matrix arrays declare only type real,
        // so both forms must bind.
        PMML pmml = read("<PMML><GeneralRegressionModel><ModelExplanation><PredictiveModelQuality><ConfusionMatrix>"
                + "<ClassLabels><Array n=\"2\" type=\"int\">0 1</Array></ClassLabels>"
                + "<Matrix><Array type=\"real\">30 10</Array><Array type=\"real\">20 40</Array></Matrix>"
                + "</ConfusionMatrix></PredictiveModelQuality></ModelExplanation></GeneralRegressionModel></PMML>", PMML.class);
        Array labels = pmml.getGeneralRegressionModel().getModelExplanation().getPredictiveModelQuality().getConfusionMatrix()
                .getClassLabels().getArray();
        // The keyword int maps to the _int constant, in the same way that double maps to _double.
        assertEquals(Array.Array_Type._int, labels.getType());
        // asIntArray splits the element text on spaces: "0 1" becomes {0, 1}.
        assertArrayEquals(new int[] { 0, 1 }, labels.asIntArray());
        assertEquals(2, pmml.getGeneralRegressionModel().getModelExplanation().getPredictiveModelQuality()
                .getConfusionMatrix().getMatrix().getArrayList().size());
    }

    @Test
    void statXmlParametersAndStatisticsAreRead() throws Exception {
        // Same example file that StatsJsonGeneratorTest feeds to the GLE generator.
        StatXML statXml = read(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("examples/output/gle.statxml")),
                "UTF-8"), StatXML.class);
        assertEquals("sales", statXml.getTargetField());
        assertEquals("NORMAL", statXml.getParameterValue("distribution"));
        assertEquals(2, statXml.getParameterListValue("inputFieldList").size());
        // Models are found by their modelID string; an ID with no model gives null, as the last
        // assertion shows.
        PMMLModel model = statXml.getPMMLModelByID("0");
        assertEquals(-11.977875, model.getModelDiagnostics().getStatistic(StatisticName.LogLikelihood), 1e-12);
        assertEquals(Integer.valueOf(2), model.getPredictiveSummary().getDroppedFreq());
        assertEquals("GLE", model.getPredictiveSummary().getAlgorithmName());
        assertEquals(3, statXml.getDataModel().getFieldList().size());
        assertNull(statXml.getPMMLModelByID("1"));
    }

    @Test
    void documentThatIsNotValidXmlIsRefused() {
        // The unclosed Header makes the document malformed, and the exception message names that
        // element.
        XMLParserException e = assertThrows(XMLParserException.class, () -> read("<PMML><Header></PMML>", PMML.class));
        assertTrue(e.getMessage().contains("Header"), e.getMessage());
        // 130 nested Node elements inside TreeModel exceed the 128 levels the parser's message
        // names.
        StringBuilder deep = new StringBuilder();
        for (int i = 0; i < 130; i++)
            deep.append("<Node>");
        // The closing tags are balanced, so depth is the only reason this document is refused.
        e = assertThrows(XMLParserException.class,
                () -> read("<PMML><TreeModel>" + deep + "</Node>".repeat(130) + "</TreeModel></PMML>", PMML.class));
        assertTrue(e.getMessage().contains("128 levels"), e.getMessage());
    }
}

/*
 * Tests the tree outputs against the small tree PMML shared with XmlReadingTest, plus a StatXML
 * with matching build settings. Model information and predictor importance read the PMML, StatXML
 * and Notification from a container keyed by TreeContainerType. Their extract step must succeed
 * before generate renders JSON through an English TableGenerator. Node rules are collected by
 * walking the tree from its root. The geospatial association rules come from a StatXML alone, with
 * parameters passed in a map.
 */
package com.qualara.ac.output;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.qualara.ac.output.base.InputContainer;
import com.qualara.ac.output.base.OutputSettingBase;
import com.qualara.ac.output.common.Notification;
import com.qualara.ac.output.common.ResourceLoader;
import com.qualara.ac.output.common.TableGenerator;
import com.qualara.ac.output.gsar.data.field.GSARGlobalFields;
import com.qualara.ac.output.gsar.output.MostInterestingRules;
import com.qualara.ac.output.tree.output.ModelInformation;
import com.qualara.ac.output.tree.output.NodeData;
import com.qualara.ac.output.tree.output.PredictorImportance;
import com.qualara.ac.output.tree.output.data.TreeContainerType;
import com.qualara.ac.output.xmldata.pmml.PMML;
import com.qualara.ac.output.xmldata.statxml.StatXML;
import com.qualara.ac.outputcommon.data.CommonOutputLocalizationProcessor;
import com.qualara.ac.outputdeprecated.common.ParametersType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The tree model outputs (model information, predictor importance, node rules) and the rules of a
 * geospatial association model.
 */
class TreeAndRulesOutputTest {
    /**
     * Target field buy, 100 records in total, model size 3 and tree depth 1; model ID 0 ties this
     * StatXML to the tree PMML.
     */
    static final String TREE_STATXML = "<StatXML><BuildSettings><Parameter name=\"targetField\"><String>buy</String></Parameter></BuildSettings>"
            + "<PMMLModel modelID=\"0\"><PredictiveSummary algorithmName=\"CHAID\"><Counts totalFreq=\"100\"/>"
            + "<Statistic name=\"modelSize\" value=\"3\"/></PredictiveSummary>"
            + "<ModelDiagnostics><Statistic name=\"treeDepth\" value=\"1\"/></ModelDiagnostics></PMMLModel></StatXML>";

    /**
     * Parses the JSON text and returns one member cast to JSONObject; a missing member gives null,
     * and a non-object member fails the cast.
     */
    static JSONObject leaf(String json, String name) throws Exception {
        return (JSONObject) JSONObject.parse(json).get(name);
    }

    @Test
    void treeOutputsReadTheTreeModel() throws Exception {
        InputContainer container = new InputContainer();
        PMML pmml = XmlReadingTest.read(XmlReadingTest.TREE_PMML, PMML.class);
        StatXML statXml = XmlReadingTest.read(TREE_STATXML, StatXML.class);
        Notification notification = new Notification();
        notification.Extract(statXml);
        container.push(TreeContainerType.PMML, pmml);
        container.push(TreeContainerType.STATXML, statXml);
        container.push(TreeContainerType.NOTIFICATION, notification);
        // English locale, so the labels and rows below are the English ones.
        TableGenerator generator = new TableGenerator(new CommonOutputLocalizationProcessor(Locale.ENGLISH), new ResourceLoader());

        ModelInformation info = new ModelInformation();
        // extract returns true only when the container holds what the output needs; generate is
        // called only after it.
        assertTrue(info.extract("table.ModelInformation", new OutputSettingBase(), container));
        // The generated object is turned to text and parsed back, so parsed numbers arrive as
        // Long.
        JSONArray rows = (JSONArray) ((JSONObject) leaf(info.generate(generator).toString(), "ModelInformation").get("table")).get("rows");
        // Row 2 lists the active mining fields, age and region; the predicted field buy is left
        // out.
        assertEquals("[\"age\",\"region\"]", ((JSONArray) ((JSONObject) rows.get(2)).get("cells")).serialize());
        assertEquals(100L, ((JSONArray) ((JSONObject) rows.get(3)).get("cells")).get(0));
        // Row 3 is the total frequency 100 and row 4 the model size 3, both from TREE_STATXML.
        assertEquals(3L, ((JSONArray) ((JSONObject) rows.get(4)).get("cells")).get(0));

        PredictorImportance importance = new PredictorImportance();
        assertTrue(importance.extract("chart.PredictorImportance", new OutputSettingBase(), container));
        JSONObject chart = (JSONObject) leaf(importance.generate(generator).toString(), "PredictorImportance").get("visualization");
        // Predictors appear as age then region, which is both the schema order and the order of
        // importance 0.7 then 0.3.
        assertEquals("[\"age\",\"region\"]", ((JSONArray) chart.get("predictors")).serialize());
    }

    @Test
    void leafRulesJoinTheConditionsOnTheirPath() throws Exception {
        PMML pmml = XmlReadingTest.read(XmlReadingTest.TREE_PMML, PMML.class);
        // The connector words passed here are the ones the rule text is built from; the root has
        // no parent, so null is passed.
        NodeData root = new NodeData(pmml, pmml.getTreeModel().getNode(), null, "and", "or", "in", "not in", "is missing",
                "is not missing");
        // findLeaves walks from the PMML root node and adds every leaf to the list held by the
        // root NodeData.
        root.findLeaves(pmml.getTreeModel().getNode(), root);
        List<NodeData> leaves = root.getLeafNodeList();
        // The tree has two leaves: node 1 (age < 30, 40 records, score yes), then node 2 (age >=
        // 30 and region in N, S).
        assertEquals(2, leaves.size());
        assertEquals(40, leaves.get(0).getRecordCount());
        assertEquals("yes", leaves.get(0).getScore());
        assertTrue(leaves.get(0).getRule().contains(" < "), leaves.get(0).getRule());
        String second = leaves.get(1).getRule();
        // The second leaf joins its SimplePredicate and SimpleSetPredicate with the "and" word
        // given above.
        assertTrue(second.contains(" >= ") && second.contains("and") && second.contains("in"), second);
    }

    @Test
    void rulesAreRankedPerDimensionAndAcrossThem() throws Exception {
        // The confidence ranking lists rule IDs 3 then 1 (0.9, 0.4), and the lift ranking 2 then 1
        // (0.8, 0.7). RuleMap_3 holds the event IDs of rule 3 in separate rule, antecedent and
        // consequent layers.
        String statXml = "<StatXML><BuildSettings><Parameter name=\"EventLocId\"><String>store</String></Parameter><Parameter name=\"MaxNRules4Map\"><Int>5</Int></Parameter>"
                + "<Parameter name=\"GeoContextLocIds\"><List><String>region</String></List></Parameter></BuildSettings>"
                + "<PMMLModel modelID=\"0\"><ModelDiagnostics>"
                + variate("TopRules4Confidence", "3 1", "0.9 0.4") + variate("TopRules4Lift", "2 1", "0.8 0.7")
                + "<DataGroup description=\"RuleMap_3\">" + events("rule", "11 12") + events("antecedent", "11 12 13")
                + events("consequent", "12") + "</DataGroup></ModelDiagnostics></PMMLModel></StatXML>";
        MostInterestingRules rules = new MostInterestingRules();
        Map<ParametersType, Object> parameters = new HashMap<ParametersType, Object>();
        // Extract reads the field holder and the notifier from this map; these use the deprecated
        // Notification type, not the one in the output common package.
        parameters.put(ParametersType.FIELDS, new GSARGlobalFields());
        parameters.put(ParametersType.NOTIFICATE, new com.qualara.ac.outputdeprecated.common.Notification());
        // No PMML is passed; everything checked below comes from the StatXML.
        rules.Extract(null, XmlReadingTest.read(statXml, StatXML.class), parameters);
        // Rule IDs keep the order of the document rather than being re-sorted.
        assertEquals(Arrays.asList(3, 1), rules.getTopRules4Confidence().getRuleId());
        assertEquals(Arrays.asList(0.8, 0.7), rules.getTopRules4Lift().getUnusualness());
        // The IDs come back as Long and match the rule layer (11, 12), not the antecedent's three
        // or the consequent's one.
        assertEquals(Arrays.asList(11L, 12L), rules.EventIdList(3));
    }

    /**
     * Both Array elements declare n="2", so ids and values must each hold exactly two
     * space-separated entries.
     */
    static String variate(String description, String ids, String values) {
        return "<MultivariateData description=\"" + description + "\"><Coordinates feature=\"ruleId\"><Array n=\"2\">" + ids
                + "</Array></Coordinates><Coordinates feature=\"unusualness\"><Array n=\"2\">" + values + "</Array></Coordinates></MultivariateData>";
    }

    /**
     * Unlike variate, the Array carries no n, so any number of IDs can be passed.
     */
    static String events(String layer, String ids) {
        return "<MultivariateData description=\"" + layer + "\"><Coordinates feature=\"eventId\"><Array>" + ids
                + "</Array></Coordinates></MultivariateData>";
    }
}

/*
 * Exercises the output writers directly, without a job run. TableCreator builds pivot-table JSON
 * whose labels are localized by LocalizationProcessor, and the Root/NodeImpl/Leaf tree renders the
 * stats JSON through toString. The two LineChartJSGenerator classes turn one visualization object
 * into a chart command and its rows. IndexGenerator makes fixed-width index strings, and VTLParser
 * renders templates with the output map and the processor. Each writer's text is parsed back with
 * the IBM JSON library before fields are checked.
 */
package com.qualara.ac.output;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.qualara.ac.output.base.tree.LeafJson;
import com.qualara.ac.output.base.tree.LeafString;
import com.qualara.ac.output.base.tree.NodeImpl;
import com.qualara.ac.output.base.tree.Root;
import com.qualara.ac.output.common.IndexGenerator;
import com.qualara.ac.output.gle.output.data.LocalizationProcessor;
import com.qualara.ac.output.util.template.VTLParser;
import com.qualara.output.client.table.create.CellText;
import com.qualara.output.client.table.create.TableCreator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * How tables, charts and the stats JSON tree are written.
 */
class JsonWritingTest {

    @Test
    void pivotTableLocalizesLabelsRoundsCellsAndNumbersFootnotes() throws Exception {
        // The formatting calls and addCell act on the row or child added last, so their order
        // decides where each cell lands, as the checks on children 0 and 1 show.
        TableCreator table = new TableCreator(new LocalizationProcessor("en_US"));
        table.setTitle("Model_Informations");
        table.addRow("Target_Field").addFootnote("Footnote_6");
        table.setRowString();
        table.addCellU("Sales \"2019\"");
        CellText deviance = table.addRow("Deviance");
        deviance.addChild("Value");
        table.setRowDecimals(3).addSuffix("%");
        // At three decimals 3.98832 is written as 3.988, and the suffix "%" goes to the child row,
        // not to its cell.
        table.addCell(Double.valueOf(3.98832));
        deviance.addChild("df").addFootnote("Footnote_6");
        table.setRowDecimals(0);
        table.addCell(Double.valueOf(15));
        JSONObject json = JSONObject.parse(table.getJSON());
        assertEquals("Model Information", json.get("title"));
        JSONArray rows = (JSONArray) json.get("rows");
        assertEquals("Sales \"2019\"", ((JSONArray) ((JSONObject) rows.get(0)).get("cells")).get(0));
        JSONArray children = (JSONArray) ((JSONObject) rows.get(1)).get("children");
        assertEquals(3.988, ((Number) ((JSONArray) ((JSONObject) children.get(0)).get("cells")).get(0)).doubleValue(), 0);
        assertEquals("%", ((JSONObject) children.get(0)).get("suffix"));
        // one footnote used twice is listed once
        assertEquals(1, ((JSONArray) json.get("footnotes")).size());
        // The child's footnote is an index, 0, into the table's list of footnotes, which holds
        // Footnote_6 once.
        assertEquals("[0]", ((JSONArray) ((JSONObject) children.get(1)).get("footnotes")).serialize());
    }

    @Test
    void statsJsonTreeNestsSectionsAndEscapesStrings() throws Exception {
        // Each node's name becomes the key of a JSON object that holds its children, so the leaf
        // is reached as gle, then table, then T.
        Root root = new Root("root");
        NodeImpl model = new NodeImpl("gle");
        NodeImpl table = new NodeImpl("table");
        model.addChildren(table);
        Map<String, String> warnings = new HashMap<String, String>();
        warnings.put("W1", "a \"quoted\" warning");
        table.addChildren(new LeafJson("T", LeafJson.JSON_TYPE.pivotTable, "T", "{\"rows\":[]}", null, warnings));
        root.addChildren(model);
        // The newline in the string leaf must be escaped in the output for the parse to work and
        // to give the same text back.
        root.addChildren(new LeafString("warnings", "line1\nline2"));
        JSONObject json = JSONObject.parse(root.toString());
        JSONObject leaf = (JSONObject) ((JSONObject) ((JSONObject) json.get("gle")).get("table")).get("T");
        assertEquals("pivotTable", leaf.get("type"));
        assertEquals(new JSONArray(), ((JSONObject) leaf.get("table")).get("rows"));
        assertEquals("a \"quoted\" warning", ((JSONObject) leaf.get("warnings")).get("W1"));
        assertEquals("line1\nline2", json.get("warnings"));
    }

    @Test
    void lineChartsWriteTheirBrunelCommandAndData() throws Exception {
        // The curve has four points and the reference line has two, (0,0) and (1,1).
        JSONObject vis = JSONObject.parse("{\"xAxisName\":\"fpr\",\"xAxisLabel\":\"False positive rate\",\"yAxisName\":\"tpr\","
                + "\"yAxisLabel\":\"True positive rate\",\"itemId\":\"roc\",\"xValues\":[0,0.2,0.5,1],\"yValues\":[0,0.7,0.9,1],"
                + "\"refXValues\":[0,1],\"refYValues\":[0,1]}");
        JSONObject gle = JSONObject.parse(new com.qualara.ac.output.gle.LineChartJSGenerator().generate(vis));
        assertTrue(((String) gle.get("command")).startsWith("line x(fpr:[0,1]:linear) y(tpr:[0,1])"));
        // The four fields match the four cells of a row: x, y, reference x and reference y, so row
        // 2 pairs (0.2, 0.7) with the reference point (1, 1).
        assertEquals(4, ((JSONArray) gle.get("fields")).size());
        // every point of the curve; the two points of the reference line leave its later cells empty
        assertEquals("[[0.0,0.0,0.0,0.0],[0.2,0.7,1.0,1.0],[0.5,0.9,null,null],[1.0,1.0,null,null]]",
                ((JSONArray) gle.get("rows")).serialize());
        // This generator takes the same input but upper-cases the axis label in its command and
        // takes chartId from itemId.
        JSONObject stp = JSONObject.parse(new com.qualara.ac.output.stp.output.LineChartJSGenerator().generate(vis));
        assertTrue(((String) stp.get("command")).contains("axes(x:'FALSE POSITIVE RATE':grid"));
        assertEquals("roc", stp.get("chartId"));
        assertEquals("RESIZE_BOTH", stp.get("resize"));
        assertEquals(4, ((JSONArray) stp.get("rows")).size());
    }

    @Test
    void indexStringsSortLikeTheirValues() {
        // Expected widths: 0 fits one character and 100 fits two; 12 at width 2 is written "0c",
        // so a value above 9 takes a letter digit.
        assertEquals(1, IndexGenerator.getIndexWidth(0));
        assertEquals(2, IndexGenerator.getIndexWidth(100));
        assertEquals("0c", IndexGenerator.getIndexString(12, 2));
        assertEquals("3c", IndexGenerator.getCellIndexString(3, 12, 5, 20));
        // Under compareIndex, "0c" (12) sorts before "10".
        assertTrue(IndexGenerator.compareIndex("0c", "10") < 0);
    }

    @Test
    void indexStringsPast35SortAsPlainStrings() {
        // For each v from 0 to 199, the string for v must sort strictly before the one for v + 1
        // under plain String.compareTo, so no reorder step is needed up to 200.
        for (int v = 0; v < 200; v++)
            assertTrue(IndexGenerator.getIndexString(v, 2).compareTo(IndexGenerator.getIndexString(v + 1, 2)) < 0, "index " + v);
    }

    @Test
    void templatesRenderTheOutputAndTheProcessor() {
        // The map is reachable as $output in the template, and the localization processor as
        // $processor.
        Map<String, Object> output = new HashMap<String, Object>();
        output.put("names", Arrays.asList("a", "b"));
        // $foreach.hasNext adds a comma only between items, which gives ["a","b"] with no trailing
        // comma; process('Deviance') returns the localized label.
        String json = new VTLParser().parse("{\"t\":\"$processor.process('Deviance')\",\"n\":[#foreach($n in $output.names)"
                + "\"$n\"#if($foreach.hasNext),#end#end]}", output, new LocalizationProcessor("en"));
        assertEquals("{\"t\":\"Deviance\",\"n\":[\"a\",\"b\"]}", json);
        // the marker for a literal # survives all passes
        assertEquals("#x", new VTLParser().parse("&&TAMROF&&x", output));
    }
}

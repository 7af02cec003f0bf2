/*
 * Opens the cluster outliers frame on the outliers JSON under examples/client and checks that the
 * output table and the chart share one selection. A table row selection shows up in the item's
 * main actions list. Chart click and unclick actions passed to processVisCompMainMouseClick change
 * both the table's selected rows and that list. The test is skipped when no display is available.
 */
package com.qualara.java_client.ui.interactive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.ibm.json.java.JSONObject;
import com.qualara.java_client.core.documents.output.interactive.ClusterOutliersInteractiveItem;
import com.qualara.java_client.ui.doc_types.output.JsonInteractiveViewerItem;

import java.awt.GraphicsEnvironment;
import java.io.FileReader;

import javax.swing.JTable;

import org.junit.jupiter.api.Test;

/**
 * The cluster outliers frame opens on the example output JSON with its rows in the table, and
 * keeps the table and the chart's selection together. Needs a display (xvfb-run); skipped without.
 */
public class ClusterOutliersFrameTest {

    @Test
    public void tableAndChartSelectTheSameOutliers() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display: run under xvfb-run");
        ClusterOutliersInteractiveItem item;
        // The path is resolved against the working folder, so the test must run from the project
        // root.
        try (FileReader r = new FileReader("examples/client/outliers.json")) {
            item = new ClusterOutliersInteractiveItem(JSONObject.parse(r));
        }
        ClusterOutliersInteractiveFrame frame = new ClusterOutliersInteractiveFrame(new JsonInteractiveViewerItem(item));
        try {
            JTable table = (JTable) frame.mOutputTable.getTableComponent();
            // The example holds five outliers, with the Customer column first; row 0 is customer
            // 17.
            assertEquals(5, table.getRowCount());
            assertEquals("Customer", table.getColumnName(0));
            assertEquals("17", table.getValueAt(0, 0));

            table.setRowSelectionInterval(1, 1);
            // Selecting table row 1 selects customer 20, and the action list holds only that
            // selection.
            assertEquals("[{\"selectOutlier\":\"20\"}]", item.getMainActionsList().toString());

            frame.processVisCompMainMouseClick(JSONObject.parse("{\"action\":\"clickOutlier\",\"outlier\":\"27\"}"), false);
            // A chart click adds outlier 27 to the table selection instead of replacing it, and
            // adds a second action.
            assertEquals(2, table.getSelectedRowCount());
            assertEquals(2, item.getMainActionsList().size());

            frame.processVisCompMainMouseClick(JSONObject.parse("{\"action\":\"unclickOutlier\",\"outlier\":\"20\"}"), false);
            // Unclicking 20 leaves only 27 selected, so 27 is in table row 2, and the action list
            // shrinks to that one entry.
            assertEquals(2, table.getSelectedRow());
            assertEquals("[{\"selectOutlier\":\"27\"}]", item.getMainActionsList().toString());
        } finally {
            // The frame is disposed even when an assertion fails.
            frame.dispose();
        }
    }
}

/*
 * Drives the model viewer frame's dialogs in a live Swing session, opening each one as a program
 * would and clicking its buttons by their text. Each test builds a frame over four fields with
 * falling importance and records the runSyntax and pasteSyntax property changes it fires. The
 * field selection dialog changes only the frame's include flag and field list. The new data set
 * and filter records dialogs pass their syntax out through the frame's properties. Tests are
 * skipped when no display is available.
 */
package com.qualara.java_client.ui.doc_types.output.model_editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.qualara.java_client.ui.doc_types.output.ModelViewerItem;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The model viewer frame's dialogs as a client program opens them: the field selection dialog's
 * OK and Cancel, and the syntax of the new data set and filter records dialogs reaching the
 * program through the frame. Needs a display (xvfb-run); skipped without.
 */
public class ModelViewerDialogsTest {

    private ModelViewerFrame frame;
    private final List<String> syntax = new ArrayList<String>();

    @BeforeEach
    public void openFrame() {
        // Without a display the test is skipped, not failed, and the remaining setup is not run.
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display: run under xvfb-run");
        // The map keeps insertion order, so the fields run from most important (age, 0.4) to least
        // (score, 0.1).
        Map<String, Double> importance = new LinkedHashMap<String, Double>();
        importance.put("age", 0.4);
        importance.put("income", 0.3);
        importance.put("visits", 0.2);
        importance.put("score", 0.1);
        frame = new ModelViewerFrame(new ModelViewerItem(importance, "cluster"));
        // Each recorded entry is prefixed with run or paste, so the assertions show which property
        // carried the syntax.
        frame.addPropertyChangeListener("runSyntax", e -> syntax.add("run " + e.getNewValue()));
        frame.addPropertyChangeListener("pasteSyntax", e -> syntax.add("paste " + e.getNewValue()));
    }

    @AfterEach
    public void closeFrame() {
        // The frame is null when the assumption skipped the setup.
        if (frame != null) {
            frame.dispose();
        }
    }

    @Test
    public void fieldSelectionOkSetsTheFrameAndCancelLeavesIt() throws Exception {
        Window dialog = open(() -> new GenerateFieldSelectionDlg(frame), GenerateFieldSelectionDlg.class);
        // Cancel closes the dialog and leaves the frame at its defaults: fields included, no field
        // list.
        click(dialog, "Cancel");
        assertFalse(dialog.isShowing());
        assertTrue(frame.isIncludeFields());
        assertNull(frame.getFieldsList(new ModelViewerFrame.ReturnResult()));

        Window dialog2 = open(() -> new GenerateFieldSelectionDlg(frame), GenerateFieldSelectionDlg.class);
        click(dialog2, "Exclude");
        click(dialog2, "Importance greater than");
        // The second spinner in the dialog (index 1) is the one set; the change runs on the event
        // thread.
        SwingUtilities.invokeAndWait(() -> find(dialog2, JSpinner.class, null, 1).setValue(0.25));
        click(dialog2, "OK");
        assertFalse(dialog2.isShowing());
        assertFalse(frame.isIncludeFields());
        // Excluding fields with importance above 0.25 gives age (0.4) and income (0.3).
        assertEquals("age income", frame.getFieldsList(new ModelViewerFrame.ReturnResult()));
        // The field selection dialog fires no syntax.
        assertEquals(0, syntax.size());
    }

    @Test
    public void dialogSyntaxReachesTheProgramThroughTheFrame() throws Exception {
        // With the top 2 fields, the new data set keeps age and income, the two most important.
        frame.setTopFields(2);
        Window dialog = open(() -> new FieldSelectionNewDataSetDlg(frame), FieldSelectionNewDataSetDlg.class);
        click(dialog, "OK");
        assertFalse(dialog.isShowing());
        assertEquals("run DATASET COPY DataSet0.\nDATASET ACTIVATE DataSet0.\nADD FILES FILE=*   /KEEP age income.\nEXECUTE.\n",
                syntax.get(0));

        // The frame opens the filter dialog itself, for cluster values 1 and 3.
        Window filter = open(() -> frame.filterRecords(new String[] {"1", "3"}), FilterRecordsDlg.class);
        // The first text field holds the name of the filter variable.
        SwingUtilities.invokeAndWait(() -> find(filter, JTextField.class, null, 0).setText("inClusters"));
        click(filter, "Paste");
        // Paste goes out as pasteSyntax rather than runSyntax, and the chosen clusters become an
        // or of equalities on the cluster field.
        assertEquals("paste USE ALL.\nCOMPUTE inClusters=(cluster=1| cluster=3).\nFILTER BY inClusters.\nEXECUTE.\n", syntax.get(1));
        assertEquals(2, syntax.size());
    }

    /** Opens a modal dialog as a program does, and waits until it shows. */
    private static Window open(Runnable opening, Class<?> type) throws Exception {
        // invokeLater returns at once, so the test thread is not blocked while the modal dialog
        // runs on the event thread.
        SwingUtilities.invokeLater(opening);
        // The wait is polled up to 100 times, 50 ms apart, so about five seconds pass before the
        // open is declared a failure.
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing()) {
                    return w;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError(type.getSimpleName() + " did not open");
    }

    private static void click(Window dialog, String text) throws Exception {
        // The click runs on the event thread, and the call returns only after the button's actions
        // have finished.
        SwingUtilities.invokeAndWait(() -> find(dialog, AbstractButton.class, text, 0).doClick());
    }

    /** The index-th control of the type (with that text, for buttons) under the container. */
    private static <T extends Component> T find(Container container, Class<T> type, String text, int index) {
        // A missing match throws IndexOutOfBoundsException from get, which fails the test.
        List<T> found = new ArrayList<T>();
        collect(container, type, text, found);
        return found.get(index);
    }

    private static <T extends Component> void collect(Container container, Class<T> type, String text, List<T> found) {
        for (Component c : container.getComponents()) {
            // Any non-null text is matched by casting to AbstractButton, so text must be null for
            // every other control type.
            if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) {
                found.add(type.cast(c));
            }
            // The search is depth-first through every nested container, in the order the
            // components were added.
            if (c instanceof Container) {
                collect((Container) c, type, text, found);
            }
        }
    }
}

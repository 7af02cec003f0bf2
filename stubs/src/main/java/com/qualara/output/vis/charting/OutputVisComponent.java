/*
 * Stand-in for the output charting engine (com.qualara.output.vis.charting), a renderer that is not
 * rebuilt: it draws a chart's categories and values as plain bars.
 */
package com.qualara.output.vis.charting;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A chart drawn from its data ({"title", "categories": [...], "values": [...]}): one bar a
 * category. The categories named in the actions list are drawn selected. When the data names a
 * "clickAction" (and "hoverAction"), a click on (a move over) a bar is reported as
 * {"action": clickAction, itemKey: category, "selected": whether it was}, itemKey being the
 * data's "itemKey" or "item".
 */
public class OutputVisComponent {
    private final JSONObject mData;
    private final ViewInteractivity mInteractivity = new ViewInteractivity();
    private final List<ComponentStateListener> mListeners = new ArrayList<ComponentStateListener>();
    private final Set<String> mSelected = new HashSet<String>();
    private JComponent mControl;

    public OutputVisComponent(JSONObject data) {
        mData = data;
    }

    public ViewInteractivity getViewInteractivity() {
        return mInteractivity;
    }

    public void addComponentStateListener(ComponentStateListener listener) {
        mListeners.add(listener);
    }

    public void removeComponentStateListener(ComponentStateListener listener) {
        mListeners.remove(listener);
    }

    /** Selects the categories that are values of the actions (objects of action name to item). */
    public void setActionsList(JSONArray actions) {
        mSelected.clear();
        if (actions != null)
            for (Object a : actions)
                if (a instanceof JSONObject)
                    for (Object v : ((JSONObject) a).values())
                        mSelected.add(String.valueOf(v));
        for (ComponentStateListener l : new ArrayList<ComponentStateListener>(mListeners))
            l.componentStateChanged(this);
        if (mControl != null)
            mControl.repaint();
    }

    /** The Swing control drawing the chart. */
    @SuppressWarnings("serial")
    public JComponent getControl() {
        if (mControl == null) {
            mControl = new JPanel() {
                @Override
                protected void paintComponent(Graphics g) {
                    super.paintComponent(g);
                    paintChart(g, getWidth(), getHeight());
                }
            };
            mControl.setBackground(Color.WHITE);
            MouseAdapter mouse = new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    report(ViewInteractivityListener.InteractivityEvent.MouseClicked, "clickAction", e);
                }

                @Override
                public void mouseMoved(MouseEvent e) {
                    report(ViewInteractivityListener.InteractivityEvent.MouseMoved, "hoverAction", e);
                }
            };
            mControl.addMouseListener(mouse);
            mControl.addMouseMotionListener(mouse);
        }
        return mControl;
    }

    private JSONArray categories() {
        Object c = mData.get("categories");
        return c instanceof JSONArray ? (JSONArray) c : new JSONArray();
    }

    private void report(ViewInteractivityListener.InteractivityEvent event, String actionKey, MouseEvent e) {
        JSONArray cats = categories();
        Object action = mData.get(actionKey);
        int row = (e.getY() - 30) / Math.max(1, (mControl.getHeight() - 40) / Math.max(1, cats.size()));
        if (action == null || e.getY() < 30 || row >= cats.size())
            return;
        JSONObject hit = new JSONObject();
        hit.put("action", action);
        hit.put(mData.get("itemKey") != null ? mData.get("itemKey") : "item", String.valueOf(cats.get(row)));
        hit.put("selected", mSelected.contains(String.valueOf(cats.get(row))));
        mInteractivity.fire(event, hit);
    }

    /** Title on top, then one horizontal bar a category, scaled to the largest value. */
    private void paintChart(Graphics g, int width, int height) {
        JSONArray cats = categories();
        JSONArray values = mData.get("values") instanceof JSONArray ? (JSONArray) mData.get("values") : new JSONArray();
        g.setColor(Color.BLACK);
        g.drawString(String.valueOf(mData.get("title")), 10, 18);
        double max = 0;
        for (Object v : values)
            max = Math.max(max, Math.abs(((Number) v).doubleValue()));
        int rowHeight = Math.max(1, (height - 40) / Math.max(1, cats.size()));
        for (int i = 0; i < cats.size() && i < values.size(); i++) {
            String cat = String.valueOf(cats.get(i));
            double v = ((Number) values.get(i)).doubleValue();
            int y = 30 + i * rowHeight;
            int bar = max == 0 ? 0 : (int) ((width - 140) * Math.abs(v) / max);
            g.setColor(mSelected.contains(cat) ? Color.ORANGE : new Color(70, 130, 180));
            g.fillRect(120, y + 2, bar, Math.max(1, rowHeight - 4));
            g.setColor(Color.BLACK);
            g.drawString(cat, 10, y + rowHeight / 2 + 5);
        }
    }
}

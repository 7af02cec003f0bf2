/*
 * Stand-in for the visualisation engine (com.qualara.vis), a renderer that is not rebuilt: the
 * members the client views call, over a plain tree of specifications.
 */
package com.qualara.vis.implementation;

import com.qualara.vis.component.VisualizationComponent;
import com.qualara.vis.implementation.swingControllers.SwingController;

import java.util.Locale;

import javax.swing.JComponent;

/** Supplies a Swing control shown over a visualization, and where it goes. */
public interface SwingInteraction {
    JComponent createComponent(VisualizationComponent visComp, Locale locale);

    SwingController.LayoutStrategyType getLayoutStrategy();
}

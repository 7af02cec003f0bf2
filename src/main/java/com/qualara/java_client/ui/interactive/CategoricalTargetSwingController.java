/*
 * Supplies the categorical-target control panel to the visualization framework. createComponent
 * builds a new CategoricalTargetInteractivePanel for the given component, ignoring the locale, and
 * the layout strategy places it at the top left.
 */
package com.qualara.java_client.ui.interactive;

import com.qualara.vis.component.VisualizationComponent;
import com.qualara.vis.implementation.SwingInteraction;
import com.qualara.vis.implementation.swingControllers.SwingController;

import java.util.Locale;

import javax.swing.JComponent;

public class CategoricalTargetSwingController implements SwingInteraction {
	static String copyright() {
		return "\n\n(C) Copyright Example Corp. 1989, 2013.\n\n";
	}
	
	public CategoricalTargetSwingController() {	}

	public JComponent createComponent(VisualizationComponent visComp, Locale lc) {
		
		return new CategoricalTargetInteractivePanel(visComp);
		
	}

	public SwingController.LayoutStrategyType getLayoutStrategy() {
		return SwingController.LayoutStrategyType.topLeft;
	}

}

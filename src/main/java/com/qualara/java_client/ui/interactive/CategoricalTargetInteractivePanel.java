/*
 * Lets the user choose which of two chart variables drives a clustered chart. init reads the
 * variable ids from the first extension specification under the "iteration" and "aesthetic" keys,
 * and presets the combo box from the chart's current x variable. Each new selection rewrites the
 * specification in place: the chosen variable goes to the x axis, colour and legend, the other
 * becomes the cluster variable, and two labels are swapped; the component is then refreshed. The
 * panel hides itself while the graphboard is in edit mode.
 */
package com.qualara.java_client.ui.interactive;

import com.qualara.java_client.ui.dialogs.base.edit.res.EditResBundle;
import com.qualara.java_client.ui.resources.ResUtil;
import com.qualara.vis.component.VisualizationComponent;
import com.qualara.vis.exception.VisualizationException;
import com.qualara.vis.graphboard.vismodel.NviznModelEvent;
import com.qualara.vis.graphboard.vismodel.NviznModelEventListener;
import com.qualara.vis.specification.ExtensionSpecification;
import com.qualara.vis.specification.VisualizationSpecification;
import com.qualara.vis.specification.aesthetic.ColorAestheticSpecification;
import com.qualara.vis.specification.data.VariableSpecification;
import com.qualara.vis.specification.dimension.DimensionSpecification;
import com.qualara.vis.specification.element.ElementSpecification;
import com.qualara.vis.specification.label.DescriptionGroupSpecification;
import com.qualara.vis.specification.label.TextSpecification;
import com.qualara.vis.specification.legend.LegendSpecification;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class CategoricalTargetInteractivePanel extends JPanel implements ItemListener, NviznModelEventListener{
	static String copyright() {
		return "\n\n(C) Copyright Example Corp. 1989, 2013.\n\n";
	}
	
	/**
	 * Visualization whose specification this panel reads and rewrites.
	 */
	private VisualizationComponent mVisComp;
	/**
	 * Index 0 selects the iteration variable and index 1 the other one; the update methods rely on
	 * there being exactly two items.
	 */
	private JComboBox mCombo;

	//use for re-rendering chart
	private VariableSpecification mIterationVar;
	/**
	 * Both variables stay null when the extension specification lacks either id.
	 */
	private VariableSpecification mAestheticVar;

	/**
	 * Keys looked up in the first extension specification of the chart.
	 */
	private final String ITERATION_ID = "iteration";
	private final String AESTHETIC_ID = "aesthetic";
	private final String CHART_TYPE_ID = "chartType";
			
	
	/**
	 * If init throws, the exception is printed and the panel may be left without its controls or
	 * listeners.
	 */
	public CategoricalTargetInteractivePanel(VisualizationComponent component){
		mVisComp = component;
		try {
			init();
		} catch (VisualizationException e) {
			e.printStackTrace();
		}	

	}


	/**
	 * Only SELECTED is handled because a combo box also fires DESELECTED for the old item, and
	 * reacting to both would switch the chart twice. The specification is changed first and the
	 * chart redrawn last.
	 */
	public void itemStateChanged(ItemEvent event) {
		if(event.getStateChange() == ItemEvent.SELECTED){
			updateInterval();
			updateDimension();
			mVisComp.refresh();
		}
	}
	

	/**
	 * The combo index is set before the item listener is added, so presetting it does not rewrite
	 * the chart.
	 */
	private void init() throws VisualizationException {
		
		setBorder(BorderFactory.createEmptyBorder(10,30,0,0));
		// Retrieve the resource bundle
		ResourceBundle resBundle = ResUtil.getBundle(EditResBundle.getDefaultResourceBundleName(), ResUtil.getLocale());
		JLabel clusterOnLabel = new JLabel(ResUtil.getString(resBundle,"IDS_CLUSTER_ON"));
					
		String[] items = getClusterOnItems(resBundle);
		mCombo = new JComboBox<String>(items);

		VisualizationSpecification vizSpec = mVisComp.getVisualization()
		.getSpecification();
		
		ExtensionSpecification[] exSpecs = vizSpec.getExtensionSpecifications();
				
		if (exSpecs != null && exSpecs.length > 0) {
			String iVarId = exSpecs[0].get(ITERATION_ID);
			String aVarId = exSpecs[0].get(AESTHETIC_ID);
			
			// Both ids must be non-empty before either variable is looked up.
			if (iVarId != null && iVarId.length()>0 && aVarId !=null && aVarId.length()>0){
			mIterationVar = (VariableSpecification) vizSpec
				.getSpecification(iVarId);
			mAestheticVar = (VariableSpecification) vizSpec
					.getSpecification(aVarId);			

			//Set combo box item
			ElementSpecification[] elSpecs = (ElementSpecification[]) vizSpec.findDescendantsOfType(ElementSpecification.class);
			if (elSpecs != null && elSpecs.length > 0) {
				// Identity comparison: index 0 only when the first element's x is exactly the
				// iteration variable object, otherwise index 1.
				if(elSpecs[0].getX() == mIterationVar)
					mCombo.setSelectedIndex(0);
				else 
					mCombo.setSelectedIndex(1);
			}
			}
		}
		add(clusterOnLabel);
		add(mCombo);
		
		// Registers for graphboard model events so modelChanged can show or hide the panel.
		GraphboardFactory.createGraphboard().getModel().addListener(this);
		mCombo.addItemListener(this);				
	}

	/**
	 * Only the first element, its first colour aesthetic with the first variable reference of its
	 * domain, and the description group of the first legend are changed; any others are left as
	 * they are.
	 */
	private void updateInterval(){
		VisualizationSpecification spec = mVisComp.getVisualization().getSpecification();
		
		ElementSpecification[] elSpecs = (ElementSpecification[]) spec.findDescendantsOfType(ElementSpecification.class);
		if (elSpecs != null && elSpecs.length > 0) {
			if(mCombo.getSelectedIndex() == 0){
				elSpecs[0].setX(mIterationVar);
				
				// update color aesthetics
				ColorAestheticSpecification[] caesthetics = (ColorAestheticSpecification[]) elSpecs[0].findDescendantsOfType(ColorAestheticSpecification.class);
				if(caesthetics != null && caesthetics.length > 0){
					caesthetics[0].setVariable(mIterationVar);
					if(caesthetics[0].getDomain() != null && caesthetics[0].getDomain().getVariableReferences()!= null &&
							caesthetics[0].getDomain().getVariableReferences().length >0){
						caesthetics[0].getDomain().getVariableReferences()[0].setReference(mIterationVar);
					}
				}
				// update legends
				LegendSpecification[] Legends = (LegendSpecification[]) spec.findDescendantsOfType(LegendSpecification.class);
				if(Legends.length >0){
					DescriptionGroupSpecification[] specs = (DescriptionGroupSpecification[]) Legends[0].findDescendantsOfType(DescriptionGroupSpecification.class);
					if(specs.length > 0)
						specs[0].setTarget(mIterationVar);
				}
							
			}else{
				// Mirror of the branch above, with the aesthetic variable in every place of the
				// iteration variable.
				elSpecs[0].setX(mAestheticVar);

				// update color aesthetics
				ColorAestheticSpecification[] caesthetics = (ColorAestheticSpecification[]) elSpecs[0].findDescendantsOfType(ColorAestheticSpecification.class);
				if(caesthetics != null && caesthetics.length > 0){									
					caesthetics[0].setVariable(mAestheticVar);
					if(caesthetics[0].getDomain() != null && caesthetics[0].getDomain().getVariableReferences()!= null &&
							caesthetics[0].getDomain().getVariableReferences().length >0){
						caesthetics[0].getDomain().getVariableReferences()[0].setReference(mAestheticVar);
					}
				}
				// update legends
				LegendSpecification[] Legends = (LegendSpecification[]) spec.findDescendantsOfType(LegendSpecification.class);
				if(Legends.length >0){
					DescriptionGroupSpecification[] specs = (DescriptionGroupSpecification[]) Legends[0].findDescendantsOfType(DescriptionGroupSpecification.class);
					if(specs.length > 0)
						specs[0].setTarget(mAestheticVar);
				}
		
			}			
		}
			
	}
	
	/**
	 * Gives the cluster dimension the variable that updateInterval did not put on the x axis.
	 * Index 0 clusters on the aesthetic variable; index 1 clusters on the iteration variable.
	 */
	private void updateDimension(){
		VisualizationSpecification spec = mVisComp.getVisualization().getSpecification();
		DimensionSpecification[] dimSpec = (DimensionSpecification[]) spec.findDescendantsOfType(DimensionSpecification.class);
		if(dimSpec.length > 0){
			if(mCombo.getSelectedIndex() == 0){
				//set variable
				dimSpec[0].setClusterVariable(mAestheticVar);
				
				// set target in description group
				DescriptionGroupSpecification[] desSpec = (DescriptionGroupSpecification[]) dimSpec[0].findDescendantsOfType(DescriptionGroupSpecification.class);
				if(desSpec.length > 0)
					desSpec[0].setTarget(mAestheticVar);
				
				// switch item labels
				String ITest = null;
				String TTest = null;
				// get text string.
				TextSpecification[] itxtSpec = (TextSpecification[]) dimSpec[0].findDescendantsOfType(TextSpecification.class);
				if(itxtSpec.length > 0)
					ITest = itxtSpec[0].getText();
				LegendSpecification[] Legends = (LegendSpecification[]) spec.findDescendantsOfType(LegendSpecification.class);
				if(Legends.length >0){
					TextSpecification[] ttxtSpec = (TextSpecification[]) Legends[0].findDescendantsOfType(TextSpecification.class);					
					if(ttxtSpec.length > 0){
						TTest = ttxtSpec[0].getText();
						// The swap happens only when both texts were found; otherwise both labels
						// stay as they are.
						if(ITest !=null && TTest!=null){
							ttxtSpec[0].setText(ITest);
							itxtSpec[0].setText(TTest);
						}
					}
				}				
			}else{
				//set variable
				dimSpec[0].setClusterVariable(mIterationVar);
				// set target in description group
				DescriptionGroupSpecification[] desSpec = (DescriptionGroupSpecification[]) dimSpec[0].findDescendantsOfType(DescriptionGroupSpecification.class);
				if(desSpec.length > 0)
					desSpec[0].setTarget(mIterationVar);

				// switch item labels
				String ITest = null;
				String TTest = null;
				TextSpecification[] itxtSpec = (TextSpecification[]) dimSpec[0].findDescendantsOfType(TextSpecification.class);
				if(itxtSpec.length > 0)
					ITest = itxtSpec[0].getText();
				LegendSpecification[] Legends = (LegendSpecification[]) spec.findDescendantsOfType(LegendSpecification.class);
				if(Legends.length >0){
					TextSpecification[] ttxtSpec = (TextSpecification[]) Legends[0].findDescendantsOfType(TextSpecification.class);					
					if(ttxtSpec.length > 0){
						TTest = ttxtSpec[0].getText();
						if(ITest !=null && TTest!=null){
							ttxtSpec[0].setText(ITest);
							itxtSpec[0].setText(TTest);
						}
					}
				}

			}
		}
	}

	/**
	 * Hidden while graphboard editing is enabled and shown again once it is disabled.
	 */
	public void modelChanged(NviznModelEvent event) {
		if(GraphboardFactory.createGraphboard().isEditEnabled()){
			setVisible(false);
		}else{
			setVisible(true);
		}			
		
	}

	
	/**
	 * The first item is always the iteration label, matching index 0 in the update methods. The
	 * second label depends on the "chartType" extension value: "1" gives cluster number, "3" gives
	 * target, and "2", any other value or no extension gives category.
	 */
	private String[] getClusterOnItems(ResourceBundle resBundle){
		
		String[] items = null;
		VisualizationSpecification vizSpec = mVisComp.getVisualization()
		.getSpecification();
		ExtensionSpecification[] exSpecs = vizSpec.getExtensionSpecifications();				
		if (exSpecs.length > 0) {			
			String chartType = exSpecs[0].get(CHART_TYPE_ID);
			if("1".equals(chartType)){
				items = new String[] {ResUtil.getString(resBundle,"IDS_CLUSTER_ITERATION"), ResUtil.getString(resBundle,"IDS_CLUSTER_CLUSTER_NUMBER")};
				
			}else if("2".equals(chartType)){
				
				items = new String[] {ResUtil.getString(resBundle,"IDS_CLUSTER_ITERATION"), ResUtil.getString(resBundle,"IDS_CLUSTER_CATEGORY")};
				
			}else if("3".equals(chartType)){
				
				items = new String[] {ResUtil.getString(resBundle,"IDS_CLUSTER_ITERATION"), ResUtil.getString(resBundle,"IDS_CLUSTER_TARGET")};
				
			}else{
				
				items = new String[] {ResUtil.getString(resBundle,"IDS_CLUSTER_ITERATION"), ResUtil.getString(resBundle,"IDS_CLUSTER_CATEGORY")};				
			}		
		}else{
			items = new String[] {ResUtil.getString(resBundle,"IDS_CLUSTER_ITERATION"), ResUtil.getString(resBundle,"IDS_CLUSTER_CATEGORY")};
		}
		
		return items;
		
	}


	
}

/*
 * Renders a Brunel line chart from the visualization JSON. getDataset builds two numeric columns
 * from its xValues and yValues arrays, and getCommandSyntax writes Brunel syntax that refers to
 * those columns by the same axis names. Labels, title and chart id are also read from that JSON,
 * and the remaining overrides give the base generator fixed sizing, zoom and resize settings.
 */
package com.qualara.ac.output.stp.output;

import com.ibm.json.java.JSONArray;
import com.qualara.ac.output.common.data.DataHelper;
import com.qualara.output.vis.brunel.BrunelGenerator;

import org.brunel.data.Dataset;
import org.brunel.data.Field;
import org.brunel.data.Fields;

public class LineChartJSGenerator extends BrunelGenerator{

	@Override
	public String getCommandSyntax(){
		
		String commandSyntax = "";

		// Both axes use linear scales, and the field names here must match the column names given
		// in getDataset.
		commandSyntax = "line x(" + getxAxisName() + ":linear) y(" + getyAxisName() + ":linear) ";
        
        commandSyntax += getTooltipString();
        
        commandSyntax += " interaction(call:'BrunelD3.crosshairs':mouseover) ";
        
        // Axis titles are the upper-cased labels, so an xAxisLabel of Time becomes TIME, and each
        // axis gets grid lines.
        commandSyntax += " axes(x:'" + getXFieldLabel().toUpperCase() + "':grid, y:'" + getYFieldLabel().toUpperCase() + "':grid) ";
        
        // The style string opens a quote here and closes it after the axis layout syntax, so that
        // syntax falls inside the same style block.
        commandSyntax += "style('.inner {stroke-width:1px} ";
        commandSyntax += getAxisLayoutSyntax();
        commandSyntax += "') ";
        
       	return commandSyntax;
		
	}
	@Override
	public Dataset getDataset(){
		JSONArray xValuesJSONArray = (JSONArray) visualizationJSON.get("xValues");
		Double[] xValuesArray = DataHelper.jsonArrayToDoubleValuesArray(xValuesJSONArray);
		
		JSONArray yValuesJSONArray = (JSONArray) visualizationJSON.get("yValues");
		Double[] yValuesArray = DataHelper.jsonArrayToDoubleValuesArray(yValuesJSONArray);
		
		
		// Each column takes its name from the axis name and its display label from the axis label.
		Field xField = Fields.makeColumnField(getxAxisName(), getXFieldLabel(), xValuesArray);
		Field yField = Fields.makeColumnField(getyAxisName(), getYFieldLabel(), yValuesArray);
		
		Dataset dataset = Dataset.make(new Field[]{xField, yField});		
		return dataset;
	}
	public  String getxAxisName(){
		return (String) visualizationJSON.get("xAxisName");
	}
	public  String getXFieldLabel(){
		return (String) visualizationJSON.get("xAxisLabel");
	}
	public  String getyAxisName(){
		return (String) visualizationJSON.get("yAxisName");
	}
	public String getYFieldLabel(){
		return (String) visualizationJSON.get("yAxisLabel");
	}
	public String getTitle(){
		return (String) visualizationJSON.get("title");
	}
	@Override
    protected boolean needZoomControls(){
		return true;
	}
	private String getTooltipString() {
		return "tooltip(#all)";
	}
	@Override
	public Integer getHeightAdjust(){
		return 0;
	}
	@Override
	public Integer getWidthAdjust(){
		return 60;
	}
	@Override
	public boolean preserveAspectRatio(){
		return true;
	}
	@Override
	public RESIZE_TYPE resizableType() {
		return RESIZE_TYPE.RESIZE_BOTH;
	}
	@Override
	public String getInteractionChartId(){
		return (String) visualizationJSON.get("itemId");
	}
}

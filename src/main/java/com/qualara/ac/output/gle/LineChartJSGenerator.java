/*
 * Builds a Brunel line chart with point markers from a visualization JSON object. getCommandSyntax
 * writes the Brunel command text and getDataset supplies the matching columns, and both read the
 * axis names and labels through the getters below. The axis names must agree between the two
 * methods, because the command refers to dataset columns by those names. getRefLineData separately
 * turns x values into a reference line that runs from 0 to 1.
 */
package com.qualara.ac.output.gle;

import com.ibm.json.java.JSONArray;
import com.qualara.ac.output.common.data.DataHelper;
import com.qualara.output.vis.brunel.BrunelGenerator;

import org.brunel.data.Dataset;
import org.brunel.data.Field;
import org.brunel.data.Fields;

public class LineChartJSGenerator extends BrunelGenerator {

	 /**
	  * Both axes use a fixed domain of 0 to 1, and the x scale is linear. The point layer maps x
	  * to a size range of 50 to 50, so every point has the same size. The plot is square and
	  * allows pan and zoom.
	  */
	 @Override
	  public String getCommandSyntax() {
		 
		 String commandSyntax = "";
		 commandSyntax = "line" + " " + "x("+getxAxisName() +":[0,1]:linear" +") y(" + getyAxisName()+":[0,1]" + ") ";
		 commandSyntax += " + " + "point" + " "+ "x("+getxAxisName() +":[0,1]:linear"+") y(" + getyAxisName()+":[0,1]"+") "+ "size("+getxAxisName() +":[50, 50]"+") ";
		 commandSyntax += " " + "tooltip(" + "#all"+ ")" +" " +"rectangular(aspect:"+"1, square"+")" + "  "+ "interaction(panzoom)" +" "; 
		 commandSyntax += " axes(x:" + "'" + getXFieldLabel() + "'"+":grid" +", y:"+ "'" + getYFieldLabel()+ "'"+":grid"+")" +" "; 
		 commandSyntax += "style(" + "'" + ".inner {stroke:#e0e0e0; stroke-width:1px}"+" "  + getAxisLayoutSyntax() + " .element.point {fill: #41D6C3; stroke-width: 0px; fill-opacity: 1.0} .element.point:hover {fill: #95fce8; stroke-width: 5px; stroke: #95fce8} "+"')" +" ";  
		 commandSyntax += " + " + "guide(y:t) style('stroke: #dfdfdf')";
		 return commandSyntax;
	  }
	 
	 /**
	  * Each of the four JSON arrays becomes a Double column. The x and y columns take the axis
	  * names and labels, while the reference columns use the fixed names refx and refy with empty
	  * labels.
	  */
	 @Override
	  public Dataset getDataset() {
		 
			JSONArray xValuesJSONArray = (JSONArray)visualizationJSON.get("xValues");
			Double[] xValuesArray = DataHelper.jsonArrayToDoubleValuesArray( xValuesJSONArray );
			
			JSONArray yValuesJSONArray	= (JSONArray)visualizationJSON.get("yValues");
			Double[] yValuesArray = DataHelper.jsonArrayToDoubleValuesArray( yValuesJSONArray );
			
			JSONArray refXValuesJSONArray	= (JSONArray)visualizationJSON.get("refXValues");
			Double[] refXValuesArray = DataHelper.jsonArrayToDoubleValuesArray( refXValuesJSONArray );
			
			JSONArray refYValuesJSONArray	= (JSONArray)visualizationJSON.get("refYValues");
			Double[] refYValuesArray = DataHelper.jsonArrayToDoubleValuesArray( refYValuesJSONArray );
			
			Field xField = Fields.makeColumnField(getxAxisName(), getXFieldLabel(), xValuesArray);
			Field yField = Fields.makeColumnField(getyAxisName(), getYFieldLabel(), yValuesArray);
			Field refxField = Fields.makeColumnField("refx", "", refXValuesArray);
			Field refyField = Fields.makeColumnField("refy", "", refYValuesArray);
			
			Dataset dataset = Dataset.make(new Field[]{xField, yField,refxField,refyField});
			return dataset;
	  }
	 
	 public String getxAxisName(){
		 return (String) visualizationJSON.get("xAxisName");
	 }
	 
	 public String getXFieldLabel(){
		 return (String) visualizationJSON.get("xAxisLabel");
	 }
	 
	 public String getyAxisName(){
		 return (String) visualizationJSON.get("yAxisName");
	 }
	 
	 public String getYFieldLabel(){
		 return (String) visualizationJSON.get("yAxisLabel");
	 }
	 
	 public String getTitle(){
		 return (String) visualizationJSON.get("title");
	 }
	 
	 public String getRefLineName() {
			return "refLine";
		}
		
		/**
		 * Keeps the inner x values and forces the two ends to 0.0 and 1.0, for example {0.2, 0.4,
		 * 0.7} gives {0.0, 0.4, 1.0}. With a single value the last assignment overwrites the
		 * first, which gives {1.0}.
		 */
		public Double[] getRefLineData( Double[] xvalue ) {
			/* Add Y=X reference line to the chart */
			 Double[] refValues = new Double[xvalue.length]; 
			 refValues[0] = 0.0;
			 for (int i=1; i<xvalue.length-1; i++)
				 refValues[i] = xvalue[i];
			 refValues[xvalue.length-1]=1.0;             
		     return refValues;
		}
}

// The line charts, index strings and templates of the output library, on a small ROC curve.
import com.ibm.json.java.JSONObject
JSONObject roc = JSONObject.parse("{\"xAxisName\":\"fpr\",\"xAxisLabel\":\"False positive rate\",\"yAxisName\":\"tpr\",\"yAxisLabel\":\"True positive rate\",\"itemId\":\"roc\",\"xValues\":[0,0.2,0.5,1],\"yValues\":[0,0.7,0.9,1],\"refXValues\":[0,1],\"refYValues\":[0,1]}")
System.out.println(new com.qualara.ac.output.gle.LineChartJSGenerator().generate(roc))
System.out.println(new com.qualara.ac.output.stp.output.LineChartJSGenerator().generate(roc))
System.out.println(com.qualara.ac.output.common.IndexGenerator.getCellIndexString(3, 12, 5, 20))
System.out.println(new com.qualara.ac.output.util.template.VTLParser().parse("{\"title\":\"$processor.process('Deviance')\",\"n\":$output.size()}", java.util.List.of(1, 2, 3), new com.qualara.ac.output.gle.output.data.LocalizationProcessor("en")))
/exit

// The STP outputs: the first-commit readers on the StatXML the STP build wrote (out/StatXML.zip),
// then the stats JSON generator of model type STP on an output document (SPV) the caller hands in.
import com.ibm.json.java.JSONObject
import com.qualara.ac.output.base.InputContainer
import com.qualara.ac.output.common.ModelType
import com.qualara.ac.output.publicapi.*
import com.qualara.ac.output.stp.output.*
import com.qualara.ac.output.xmldata.statxml.StatXML
import com.qualara.ac.outputcommon.data.ContainerType
import com.qualara.ac.outputdeprecated.common.*
String xml
try (var zip = new java.util.zip.ZipFile("out/StatXML.zip")) { xml = new String(zip.getInputStream(zip.getEntry("StatXML.xml")).readAllBytes(), "UTF-8"); }
StatXML statXml = com.qualara.ac.output.xmlhelper.ParserFactory.make().getSaxParser().process(new java.io.StringReader(xml), StatXML.class)
var params = new java.util.HashMap<ParametersType, Object>(java.util.Map.of(ParametersType.STATXML, statXml, ParametersType.DATAMODEL, new DataModel(statXml.getDataModel())))
TableGenerator print = new TableGenerator(null, null) { public String Generator(String path, Object output) { return output.toString(); } }
var mean = new MeanStructureModelCoefficients()
mean.Extract(params)
System.out.println(mean.Status() + " " + mean.Generator(print, "", null))
var ar = new AutoregressiveCoefficients()
ar.Extract(params)
System.out.println(ar.Status() + " " + ar.Generator(print, "", null))

InputContainer container = new InputContainer()
container.push(ContainerType.SPV, new com.qualara.ac.outputcommon.util.SPVConverter(JSONObject.parse("{\"tables\":{\"AUTOREGRESSIVE_COEFFICIENTS\":{\"columns\":[\"Lag\",\"Coefficient\"],\"rows\":[[1,0.486]]}},\"charts\":{\"DistanceCovarianceCurve\":{\"Distance\":[0,1,2],\"Covariance\":[2,0.74,0.27]}}}")))
StatsJsonGeneratorInput input = new StatsJsonGeneratorInput()
input.setModelType(ModelType.STP)
input.setInputContainer(container)
input.setOutputSetting("{\"artifacts\":[{\"name\":\"table.ModelSpecifications_spv\"}],\"locale\":\"en\"}")
StatsJsonGenerator generator = new StatsJsonGenerator(input)
System.out.println(generator.getStatsJSONObject("table.AutoregressiveCoefficients_spv", 0))
System.out.println(generator.getStatsJSONObject("chart.ParametricSpatialCovarianceModel_spv", 0))
System.out.println(generator.getStatsJson())
/exit

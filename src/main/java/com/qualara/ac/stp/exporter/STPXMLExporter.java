/*
 * Writes a fitted spatio-temporal regression model as an STPXML document to an output stream using
 * a StAX writer. The constructor fills in the beta parameter attributes on the shared OutputStats
 * when they are missing, so later steps can read them. exportSTPXML then opens the root and
 * header, writes the data dictionary and one SpatialTemporalRegression element, and closes the
 * document. That element holds the regression model, the autoregressive terms, the training
 * summary and the spatial covariance structure, in that order. Bulky data such as training records
 * and covariance matrices is referenced by CSV and XML file names rather than written inline.
 */
package com.qualara.ac.stp.exporter;

import com.qualara.ac.acbase.ACUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acregres.LiteDesignMatrix;
import com.qualara.ac.acregres.RegPMMLExporter;
import com.qualara.ac.acregres.RegParamAttributes;
import com.qualara.ac.acregres.RegrParameter;
import com.qualara.ac.acstem.base.STLocations;
import com.qualara.ac.acstem.base.STPoint;
import com.qualara.ac.acstem.output.Timer;
import com.qualara.ac.acxml.PMMLHelper;
import com.qualara.ac.acxml.StatXMLHelper;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.ac.acxml.variatedata.XMLCoordinates;
import com.qualara.ac.ppm.output.CovarianceMatrix;
import com.qualara.ac.stp.parameters.STPSettings;
import com.qualara.analyticframework.api.ApplicationInfo;
import com.qualara.math.statistics.CCBitSet;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class STPXMLExporter {
	
	public String copyright(){
		return "Copyright Acme Software 2011";
	}
	
	private static final Logger log = Logger.getLogger(STPXMLExporter.class);
	
	//input information
	private VarList varList = null;
	private STPSettings settings = null;
	private ApplicationInfo appInfo = null;
	
	//output base statistics
	private OutputStats outputStats = null;
	
	/**
	 * outputStats must be non-null because it is read right away. The beta attributes are built
	 * only when a design matrix exists and none are stored yet, and they are kept on outputStats
	 * for the later parameter list, PPMatrix and ParamMatrix output. With no design matrix only a
	 * debug message is logged and the attributes stay unset.
	 */
	public STPXMLExporter(VarList varList, STPSettings settings, ApplicationInfo appInfo, OutputStats stats) {
		this.varList = varList;
		this.settings = settings;
		this.appInfo = appInfo;
		this.outputStats = stats;
		
		if (outputStats.getDesignMatrix() == null) {
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("ERROR: design matrix is null");
			}
		} else if (outputStats.getBetaOfRegParamAttributes() == null) {
			List<RegrParameter> regParams = outputStats.getDesignMatrix().getParameters();
			List<RegParamAttributes> regParamAttributes = outputStats.createRegParamAttributes(varList, regParams);
			outputStats.setBetaOfRegParamAttributes(regParamAttributes);
		}
	}
	
	/**
	 * The steps must run in this order, because createSTPXML leaves the root element open for the
	 * sections and closeSTPXML closes it. Any XMLStreamException from these steps is rethrown as
	 * an ACException carrying the PMML export message.
	 */
	public void exportSTPXML(OutputStream outputStream){
		try {
			XMLStreamWriter xmlWriter = createSTPXML(outputStream);
			
			PMMLHelper.writeDataDictionaryElement(xmlWriter, varList);
		
			exportSpatialTemporalRegression(xmlWriter, varList, outputStats.getDesignMatrix(), outputStats.getModelID());
			
			closeSTPXML(xmlWriter);
			
		} catch (XMLStreamException e) {
			throw new ACException(e, ACMessages.PMML_EXPORT_ERROR);
		}
	}
	
	/**
	 * Opens the document and the STPXML root element but does not close it; the returned writer
	 * must be finished with closeSTPXML.
	 */
	protected XMLStreamWriter createSTPXML(OutputStream outputStream) throws XMLStreamException{
		XMLStreamWriter xmlWriter = 
			XMLOutputFactory.newInstance().createXMLStreamWriter(outputStream, "UTF-8");
		xmlWriter.writeStartDocument();
		xmlWriter.writeStartElement("STPXML");
		XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "version", "4.1");
		
		// The pattern gives the weekday, month, day, hour on a 1 to 24 clock, unpadded minute and
		// second, and year, always in English whatever the default locale is.
		String timestamp = new SimpleDateFormat("EEE MMM d k:m:s y", Locale.ENGLISH)
			.format(new Long(new Date().getTime()));
		
		// Without application info the header is left out and only the version attribute is on the
		// root.
		if (appInfo != null) {
			PMMLHelper.writeHeaderElement(xmlWriter, appInfo, "STP engine", timestamp);			
		}
		
		return xmlWriter;
	}
	
	/**
	 * The single writeEndElement closes STPXML, so every nested element must already be closed
	 * when this runs.
	 */
	protected void closeSTPXML(XMLStreamWriter xmlWriter) throws XMLStreamException{
		xmlWriter.writeEndElement();
		xmlWriter.writeEndDocument();
		xmlWriter.close();
	}
	
	/**
	 * Numbers parameters from 1, so a list of three parameters gets the indexes 1, 2 and 3. A null
	 * list gives null, not an empty list.
	 */
	protected List<RegParamAttributes> createRegParamAttributes(VarList varList, List<RegrParameter> regrParameters) {
		List<RegParamAttributes> regParamAttributes = null;
		
		if (regrParameters != null) {
			int count = regrParameters.size();
			regParamAttributes = new ArrayList<RegParamAttributes>(count);
	
			for (int index = 0; index < count; index++) {
				RegParamAttributes curParam = new RegParamAttributes(index + 1, 
						regrParameters.get(index), varList);
				regParamAttributes.add(curParam);
			}
		}
		
		return regParamAttributes;
	}
	
	/**
	 * The three sizes must match, for example four attributes, four estimates and a bitset of size
	 * four. Otherwise no ParamMatrix is written. The attributes actually written come from
	 * outputStats, and the argument only takes part in the size check.
	 */
	protected void exportParamMatrix(XMLStreamWriter xmlWriter, 
			List<RegParamAttributes> regParamAttributes, List<Double> regParamEstimates, 
			CCBitSet redundancyIndicator) throws XMLStreamException {
		if (regParamAttributes.size() != regParamEstimates.size() || 
				regParamEstimates.size() != redundancyIndicator.size()) {
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("ERROR: can't export <ParamMatrix>");
			}
			return;
		}
		
		RegPMMLExporter.exportParamMatrix(xmlWriter, null, 
				outputStats.getBetaOfRegParamAttributes(), 
				regParamEstimates, 
				redundancyIndicator);
	}
	
	protected void exportSpatialTemporalRegression(XMLStreamWriter xmlWriter, VarList varList, 
			LiteDesignMatrix designMatrix, int modelID) throws XMLStreamException {
		// If any of these is null, the whole SpatialTemporalRegression element is left out with no
		// message.
		if (xmlWriter == null || varList == null || designMatrix == null) {
			return;
		}
		
		//<SpatialTemporalRegression>
		xmlWriter.writeStartElement("SpatialTemporalRegression");
		
		//<RegressionModel>
		exportRegressionModel(xmlWriter, varList, modelID, designMatrix, 
				outputStats.getBetaOfRegParamAttributes(), 
				outputStats.getBeta(), 
				outputStats.getBetaOfRedundancyIndicator());
		
		//<ARModel>
		exportARModel(xmlWriter, settings.getArLag(), 
				outputStats.getAlpha(), 
				outputStats.getAlphaOfRedundancyIndicator());	

		//<TrainingInstances>
		exportTrainingInstances(xmlWriter, varList, outputStats.getDesignMatrix().hasIntercept(), outputStats.getTimer(), 
				outputStats.getNumOfMissingRecords(), outputStats.getNumOfExcludeLocations(),
				settings.getLocationFieldList(), settings.getArLag(), outputStats.getLocations());
		
		//<SpatialCovarianceStructure>
		exportSpatialCovarianceStructure(xmlWriter, outputStats.isEOF(), settings.getVariogramModelOrder(),
				outputStats.getCovarParams(), 
				outputStats.getSpaCovMatData(), 
				outputStats.getInvCovMatData(), 
				outputStats.getBetaCovMatData());
		
		//</SpatialTemporalRegression>
		xmlWriter.writeEndElement();
	}
	
	/**
	 * Names are 1-based, so index 0 gives the name for lag 1. The number is zero-padded to width 7
	 * and uses the grouping separator of the default locale.
	 */
	protected String formatParameterName(int index) {
		return String.format("ARP%1$,07d", index + 1);
	}
	
	/**
	 * The order is the time field, then the location fields, then covariates, then factors.
	 * Indexes repeated across these lists are not removed.
	 */
	protected List<Integer> getPredictorsIndexes(int timeIndex, List<Integer> locations, LiteDesignMatrix designMatrix) {
		List<Integer> predIndexes = new ArrayList<Integer>();
		//all the independent variables are used as predictors
		
		predIndexes.add(Integer.valueOf(timeIndex));
		predIndexes.addAll(locations);
		
		if (designMatrix != null) {
			if (!designMatrix.getCovariates().isEmpty()) {
				predIndexes.addAll(designMatrix.getCovariates());
			}
			
			if (!designMatrix.getFactors().isEmpty()) {
				predIndexes.addAll(designMatrix.getFactors());
			}
		}
		
		return predIndexes;
	}
	
	protected void exportRegressionModel(XMLStreamWriter xmlWriter, VarList varList, int modelID, 
			LiteDesignMatrix designMatrix, List<RegParamAttributes> betaRegParam, double[] beta,
			CCBitSet betaOfRedundancyIndicator) throws XMLStreamException {
		// designMatrix is dereferenced for the factor and covariate lists, so this method relies
		// on the caller's null check.
		Variable targetVar = varList.getTarget();
		
		//<RegressionModel>
		RegPMMLExporter.addGeneralRegressionModelAttributes(xmlWriter, 
				targetVar, "generalLinear", "STP engine", "STP engine");
		{
			RegPMMLExporter.exportExtensionWithModelID(xmlWriter, modelID);
			
			// The time and location fields from the settings are added as predictors even though
			// they are not parameters of the design matrix.
			List<Integer> predIndexes = getPredictorsIndexes(settings.getTimeIndexField(), 
					settings.getLocationFieldList(), designMatrix);
			RegPMMLExporter.exportMiningSchema(xmlWriter, targetVar, varList, predIndexes);
			
			PMMLHelper.writeTargetsElement(xmlWriter, targetVar);
			
			// A null attribute list leaves out the ParameterList and the PPMatrix, but the factor
			// and covariate lists are still written.
			if (betaRegParam != null) {
				RegPMMLExporter.exportParameterList(xmlWriter, betaRegParam);
			}
			
			RegPMMLExporter.exportFactorList(xmlWriter, varList, designMatrix.getFactors());
			RegPMMLExporter.exportCovariateList(xmlWriter, varList, designMatrix.getCovariates());

			if (betaRegParam != null) {
				RegPMMLExporter.exportPPMatrix(xmlWriter, betaRegParam);
			}
			
			// ParamMatrix needs the attributes, the estimates and the redundancy bits all present;
			// the size check follows in exportParamMatrix.
			if (betaRegParam != null && beta != null && betaOfRedundancyIndicator != null) {
				exportParamMatrix(xmlWriter, betaRegParam, ACUtils.toList(beta), betaOfRedundancyIndicator);
			}
		}
	}
	
	protected void exportARModelPCell(XMLStreamWriter xmlWriter, String targetCategory, String parameterName,
			double alphaValue, int df) throws XMLStreamException {
		// Each attribute below is written only when its value is present, so the null target
		// category passed by exportARModel leaves that attribute out.
		if (xmlWriter == null) {
			return ;
		}
		
		//<PCell>
		xmlWriter.writeStartElement("PCell");
		{
			XMLHelper.writeAttributeIfNotMissing(xmlWriter, "alpha", alphaValue);
			XMLHelper.writeAttributeIfNotMissing(xmlWriter, "df", df);
			XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "parameterName", parameterName);
			XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "targetCategory", targetCategory);
		}
		//</PCell>
		xmlWriter.writeEndElement();
	}
	
	//<ARModel>
	protected void exportARModel(XMLStreamWriter xmlWriter, int maxARlag, double[] regParamEstimates, 
			CCBitSet redundancyIndicator) throws XMLStreamException {
		// Both the estimates and the redundancy bitset must have exactly maxARlag entries; with
		// lag 3, three estimates and a bitset of size 3 are needed. If not, the ARModel element is
		// left out with no message.
		if (xmlWriter == null || regParamEstimates == null || redundancyIndicator == null ||
				maxARlag != regParamEstimates.length || redundancyIndicator == null ||
				maxARlag != redundancyIndicator.size()) {
			return;
		}
		
		List<Double> listRegParamEstimates = ACUtils.toList(regParamEstimates);
		
		//<ARModel>
		xmlWriter.writeStartElement("ARModel");
		{
			XMLHelper.writeAttributeIfNotMissing(xmlWriter, "maxARlag", maxARlag);
			
			//<PCell>
			int df = 0;
			for (int i = 0; i < maxARlag; i++) {
				// df is 1 when the bit for lag i is set and 0 otherwise, so with bits {0, 2} and
				// lag 3 the cells get df 1, 0 and 1.
				df = redundancyIndicator.isIn(i) ? 1 : 0;
				exportARModelPCell(xmlWriter, null, formatParameterName(i), listRegParamEstimates.get(i), df);
			}
		}
		//</ARModel>
		xmlWriter.writeEndElement();
	}
	
	/**
	 * Writes attributes onto the element that is open now, so it has to run right after
	 * TrainingInstances is started and before any child element.
	 */
	protected void addTimeIndex(XMLStreamWriter xmlWriter, 
			String name, int startTime, int endTime) throws XMLStreamException {
		XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "timeField", name);
		XMLHelper.writeAttributeIfNotMissing(xmlWriter, "startTime", startTime);
		XMLHelper.writeAttributeIfNotMissing(xmlWriter, "endTime", endTime);
	}
	
	/**
	 * Counts the design columns: one for the intercept, one per continuous input and one per
	 * category of a categorical input. For example, an intercept, two continuous inputs and one
	 * categorical input with 4 categories give 7. An input that is neither continuous nor
	 * categorical adds nothing.
	 */
	protected int getDummyPredictors(boolean isIntercept, VarList varList) {
		int dummyPredictors = 0;
		
		if (isIntercept) {
			dummyPredictors++;
		}
		
		List<Integer> inputFields = varList.indexesOfInputs();
		for (int i = 0; i < inputFields.size(); i++) {
			Variable var = varList.getVar(inputFields.get(i));
			
			if (var.isContinuous()) {
				dummyPredictors ++;
			} else if (var.isCategorical()) {
				dummyPredictors += var.getEncoder().getNumOfCategories();
			}
		}
		
		return dummyPredictors;
	}
	
	//<TrainingInstances>
	protected void exportTrainingInstances(XMLStreamWriter xmlWriter, VarList varList,
			boolean hasIntercept, Timer timer, int numOfMissingRecords, 
			int numOfExcludeLocations, List<Integer> locationFields, int maxARlag, 
			STLocations locations) throws XMLStreamException {
		// If any of these is missing, the whole TrainingInstances element is left out with no
		// message.
		if (timer == null || locationFields == null || locations == null) {
			return;
		}
		
		//<TrainingInstances>
		xmlWriter.writeStartElement("TrainingInstances");
		{
			//timeIndex
			addTimeIndex(xmlWriter, timer.getName(), timer.getStartTime(), timer.getEndTime());
			
			//<Statistic>
			//numOfMissingRecords
			StatXMLHelper.writeStatisticElement(xmlWriter, 
					"numOfMissingRecords", numOfMissingRecords);
			//numOfIncludedLocations
			StatXMLHelper.writeStatisticElement(xmlWriter, 
					"numOfIncludedLocations", locations.getNLocations());
			//numOfExcludedLocations
			StatXMLHelper.writeStatisticElement(xmlWriter, 
					"numOfExcludedLocations", numOfExcludeLocations);
			//</Statistic>
			
			//<MultivariateData>
			//output Locations elements
			exportLocations(xmlWriter, "Locations", varList, locationFields, locations);
			//</MultivariateData>
			
			//<Extension>
			//output N dimension
			int dummyPredictors = getDummyPredictors(hasIntercept, varList);
			// The Records element gets L, the AR lag; N, the count of included locations; and D,
			// the dummy predictor count from above.
			exportRecords(xmlWriter, "TrainingInstances", maxARlag, locations.getNLocations(), dummyPredictors);
			//</Extension>
		}
		//</TrainingInstances>
		xmlWriter.writeEndElement();
	}
	
	protected void exportLocations(XMLStreamWriter xmlWriter, String description, VarList varList,
			List<Integer> fields, STLocations locations) throws XMLStreamException {
		
		int dimension = locations.getDimension();
		// The location field count must equal the coordinate dimension of the locations, for
		// example two fields for planar points.
		if (fields == null || locations == null || fields.size() != dimension) {
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("ERROR: can't export <Locations>");
			}
			return;
		}
		
		int points = locations.getNLocations();
		// Only the first point's dimension is checked against the collection's dimension; the
		// other points are trusted to match.
		if (locations.getLocation(0).dimension() != dimension) {
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("ERROR: can't export <Locations>");
			}	
			return;
		}
		
		//<MultivariateData>
		xmlWriter.writeStartElement("MultivariateData");
		{
			XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "Locations", description);
			
			// Splits the points into one list per axis, each kept in location order. The W list
			// exists only for three-dimensional data, so dimensions other than 2 or 3 are not
			// fully handled.
			ArrayList<Double> locU = new ArrayList<Double>(points);
			ArrayList<Double> locV = new ArrayList<Double>(points);
			ArrayList<Double> locW = null;
			if (dimension == 3) {
				locW = new ArrayList<Double>(points);
			}
			
			for (int i = 0; i < points; i++) {
				STPoint pt = locations.getLocation(i);
				
				locU.add(pt.getCoordinate(0));
				locV.add(pt.getCoordinate(1));
				if (dimension == 3) {
					locW.add(pt.getCoordinate(2));
				}
			}
			
			//<Coordinates>
			//location field: U
			exportCoordinates(xmlWriter, 
					varList.getVar(fields.get(0)).getName(), locU);
			//location field: V
			exportCoordinates(xmlWriter, 
					varList.getVar(fields.get(1)).getName(), locV);
			//location field: W (if available)
			if (dimension == 3) {
				// The field name for each axis comes from the location field at the same position,
				// so the order of the fields must match the coordinate order.
				exportCoordinates(xmlWriter, 
						varList.getVar(fields.get(2)).getName(), locW);
			}
			//</Coordinates>
		}
		//</MultivariateData>
		xmlWriter.writeEndElement();	
	}
	
	protected void exportCoordinates(XMLStreamWriter xmlWriter, String field, ArrayList<Double> doubleVals){
		// Checks the name against the exporter's own variable list, not the one given to
		// exportLocations, and quietly skips unknown fields.
		if (varList.indexOf(field) == -1 || doubleVals == null) {
			return;
		}
		
		XMLCoordinates coordinates = createXMLCoordinates(field, doubleVals);
		StatXMLHelper.writeCoordinatesElement(xmlWriter, coordinates);
	}
	
	//create coordinates
	public static XMLCoordinates createXMLCoordinates(String field, ArrayList<Double> doubleVals) {
		XMLCoordinates coordinates = new XMLCoordinates();
		coordinates.setFeature("observed");
		coordinates.setField(field);
		coordinates.setType(1);
		coordinates.setDoubleVals(doubleVals);
		
		return coordinates;
	}
	
	//<Records>
	protected void exportRecords(XMLStreamWriter xmlWriter, String description,
			int L, int n, int D) throws XMLStreamException {
		//<Extension>
		xmlWriter.writeStartElement("Extension");
		{
			//<Records>
			xmlWriter.writeStartElement("Records");
			{
				// The file names for the training records are read from outputStats, not from
				// parameters, so its training data must be set before export.
				XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "description", description);
				XMLHelper.writeAttributeIfNotMissing(xmlWriter, "L", L);
				XMLHelper.writeAttributeIfNotMissing(xmlWriter, "N", n);
				XMLHelper.writeAttributeIfNotMissing(xmlWriter, "D", D);
				
				//<Files>
				exportFiles(xmlWriter, outputStats.getTrainData().getCsvFile(), outputStats.getTrainData().getXmlFile());
				//</Files>
			}
			//</Records>
			xmlWriter.writeEndElement();
		}
		//</Extension>
		xmlWriter.writeEndElement();
	}
	
	/**
	 * Both names must contain their extension somewhere, not only at the end. If one fails, the
	 * Files element is left out, but the enclosing Records or Matrix element is still written.
	 */
	protected void exportFiles(XMLStreamWriter xmlWriter, String csvFile, String xmlFile) throws XMLStreamException {
		if (!csvFile.contains(".csv") || 
				!xmlFile.contains(".xml")) {
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("ERROR: can't export files");
			}
			return;			
		}
		
		//<Files>
		xmlWriter.writeStartElement("Files");
		{
			//<File>
			exportFile(xmlWriter, csvFile, ".csv");
			//</File>
			
			//<File>
			exportFile(xmlWriter, xmlFile, ".xml");		
			//</File>
		}
		//</Files>
		xmlWriter.writeEndElement();
	}
	
	/**
	 * Writes one empty File element whose type attribute holds the extension string passed in.
	 */
	protected void exportFile(XMLStreamWriter xmlWriter, String name, String type) throws XMLStreamException {
		//<File>
		xmlWriter.writeStartElement("File");
		{
			XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "name", name);
			XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "type", type);
		}
		//</File>
		xmlWriter.writeEndElement();		
	}
	
	//<Matrix>
	protected void exportSymmeticMatrix(XMLStreamWriter xmlWriter, String description, int nbRows, 
			String csvFile, String xmlFile) throws XMLStreamException {
		//<Matrix>
		xmlWriter.writeStartElement("Matrix");
		{
			// nbCols repeats nbRows because each covariance matrix here is square.
			XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "description", description);
			XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "kind", "symmetric");
			XMLHelper.writeAttributeIfNotMissing(xmlWriter, "nbRows", nbRows);
			XMLHelper.writeAttributeIfNotMissing(xmlWriter, "nbCols", nbRows);
			
			//OUTPUT Files
			exportFiles(xmlWriter, csvFile, xmlFile);
		}
		//</Matrix>
		xmlWriter.writeEndElement();
	}
	
	/**
	 * The four values are written as separate Statistic elements in a fixed order that readers may
	 * rely on.
	 */
	protected void exportVariogramParameters(XMLStreamWriter xmlWriter, 
			double powerdExp, double sigmaSquare, double theta, double tauSquare) 
					throws XMLStreamException {
		//<VariogramParameters>
		xmlWriter.writeStartElement("VariogramParameters");
		{
			//<Statistic>
			StatXMLHelper.writeStatisticElement(
					xmlWriter, "poweredExp", powerdExp);
			StatXMLHelper.writeStatisticElement(
					xmlWriter, "sigmaSquare", sigmaSquare);
			StatXMLHelper.writeStatisticElement(
					xmlWriter, "theta", theta);
			StatXMLHelper.writeStatisticElement(
					xmlWriter, "tauSquare", tauSquare);
			//</Statistic>
		}
		//</VariogramParameters>
		xmlWriter.writeEndElement();	
	}
	
	protected void exportCovarianceMatries(XMLStreamWriter xmlWriter, 
			CovarianceMatrix spaCovMat, CovarianceMatrix invCovMat, CovarianceMatrix betaCovMat) 
			throws XMLStreamException {
		// All three matrices are required; if any is missing, the whole Extension is left out and
		// only a debug message is logged.
		if (spaCovMat == null || invCovMat == null || betaCovMat == null) {
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("ERROR: can't export covariance matrix");
			}
			return;
		}
		
		//output extension
		//<Extension>
		xmlWriter.writeStartElement("Extension");
		{
			//Spatial Covariance Matrix Data
			if (spaCovMat != null) {
				// Each matrix is described only by its size and the names of the CSV and XML files
				// that hold its data.
				exportSymmeticMatrix(xmlWriter, 
						"SpatialCovarianceMatrix", 
						spaCovMat.getMatrixRows(), 
						spaCovMat.getCsvFile(), spaCovMat.getXmlFile());
			}
			//Inverse Spatial Covariance Matrix Data
			if (invCovMat != null) {
				exportSymmeticMatrix(xmlWriter, 
						"InverseOfSpatialCovarianceMatrix", 
						invCovMat.getMatrixRows(), 
						invCovMat.getCsvFile(), invCovMat.getXmlFile());
			}
			//Beta Covariance Matrix Data
			if (betaCovMat != null) {
				exportSymmeticMatrix(xmlWriter, 
						"BetaCovarianceMatrix", 
						betaCovMat.getMatrixRows(), 
						betaCovMat.getCsvFile(), betaCovMat.getXmlFile());				
			}
		}
		//</Extension>
		xmlWriter.writeEndElement();	
	}
	
	//<SpatialCovarianceStructure>
	//poweredExp, sigmaSquare, theta and tauSquare are parameters of Variogram Parameters
	protected void exportSpatialCovarianceStructure(XMLStreamWriter xmlWriter, boolean isEOF, 
			double poweredExp, double[] covarParams,
			CovarianceMatrix spaCovMat, CovarianceMatrix invCovMat, CovarianceMatrix betaCovMat) 
					throws XMLStreamException {
		
		//<SpatialCovarianceStructure>
		xmlWriter.writeStartElement("SpatialCovarianceStructure");
		{
			// The EOF model writes only its model type. The parametric model also writes variogram
			// parameters when exactly three covariance parameters are present. These are read as
			// sigmaSquare, theta and tauSquare, and the caller supplies poweredExp from the
			// variogram model order in the settings.
			if (isEOF) {
				//EOF Model
				XMLHelper.writeAttributeIfNotEmpty(xmlWriter, 
						"modelType", "spatialCovType_EOF");
			} else {
				//Parametric Model
				XMLHelper.writeAttributeIfNotEmpty(xmlWriter, 
						"modelType", "spatialCovType_Parametric");
		
				if (covarParams != null && covarParams.length == 3) {
					exportVariogramParameters(xmlWriter, poweredExp, covarParams[0], covarParams[1], covarParams[2]);
				}
			}
			
			// The covariance matrix extension is written for both model types.
			exportCovarianceMatries(xmlWriter, spaCovMat, invCovMat, betaCovMat);
			
		}
		//</SpatialCovarianceStructure>
		xmlWriter.writeEndElement();
	}
}

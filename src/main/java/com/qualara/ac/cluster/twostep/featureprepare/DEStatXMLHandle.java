package com.qualara.ac.cluster.twostep.featureprepare;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VariableRole;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.ac.cluster.twostep.settings.TwoStepSettings;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.utilities.io.IOUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/** The class DEStatXMLHandle parses the PMML file with the DE stats. */

public class DEStatXMLHandle {
    public String copyright() {
        return "Copyright Example Corp. 2011";
    }

	/** The logger. */
    private static final Logger log = Logger.getLogger(DEStatXMLHandle.class);
	
	/** The var list */
	VarList varList = null;
	
	/** The two step settings */
	TwoStepSettings settings = null;

	/** The container with the PMML file. */
	private ReadableContainer inputContainer = null;

	/** The list of descriptive results. */
	List<DEResult> deRes = null;
	
    /**
     * Constructor.
     *
     * @param varList
     *            The variable list.
     * @param settings
     *            The two step settings.
     * @param inputContainer
     *            The container with the PMML file.
     */
	public DEStatXMLHandle(VarList varList, TwoStepSettings settings,
			ReadableContainer inputContainer) {
		this.varList = varList;
		// Nothing is read here; parsing waits for parseInfo.
		this.settings = settings;
		this.inputContainer = inputContainer;
	}

	/**
	 * Parse the information from the inputStream. The DE results is stored in
	 * the ArrayList of DEResult
	 */
	public void parseInfo() {

		// With neither index set, this returns before deRes is created, so getDeRes gives null
		// rather than an empty list.
		if (settings.getContVarIndex() == null
				&& settings.getCatVarIndex() == null)
			return;

		deRes = new ArrayList<DEResult>();
		ContainerReadEntry entry = null;
		InputStream inputStream = null;
		Set<String> keys = inputContainer.getEntriesSet();
		// Only a container with exactly one entry is read. With zero entries or several,
		// inputStream stays null and is passed on as it is.
		if (keys.size() == 1) {
			String key = keys.iterator().next();
			entry = inputContainer.getEntry(key);
			inputStream = entry.getData();

		}

		XMLStreamReader root = null;
		try {
			root = createPMMLReader(inputStream);
			parseInformation(root, deRes);
		} finally {
			if (root != null) {
				try {
					root.close();
				} catch (Exception e) {
					log.warn("Parse DE: failed to close the XML stream reader.");
				}
			}
			IOUtils.close(inputStream);
		}
	}

	/**
	 * Create the PMML reader.
	 * 
	 * @return XMLStreamReader
	 */
	private XMLStreamReader createPMMLReader(InputStream is) {
		XMLStreamReader reader = null;
		try {
			XMLInputFactory factory = XMLInputFactory.newInstance();
			// External entity resolution is turned off for the StatXML input.
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			reader = factory.createXMLStreamReader(is, "UTF-8");
		} catch (Exception e) {
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("Parse DE error: Failed to create the XML stream reader.");
			}
			throw new ACException(ACMessages.XML_PARSE_ERROR);			
		}
		return reader;
	}

	/**
	 * Walk the StatXML stream from the document start and parse each DataModel element.
	 */
	private void parseInformation(XMLStreamReader xmlReader,
			List<DEResult> deRes) {
		// Parses only from a freshly created reader. A reader past the document start does
		// nothing, and deRes stays empty.
		if (xmlReader.getEventType () == XMLStreamConstants.START_DOCUMENT) {
			try{
				boolean done = false;
				while (!done) {
					int event = XMLHelper.nextTag(xmlReader);
					String tag = xmlReader.getLocalName();
					// The loop ends only at the closing StatXML tag; each DataModel inside it is
					// handled in turn.
					if ((event == XMLStreamConstants.END_ELEMENT) && tag.equals("StatXML")) {
						done = true;
						break;
					}
					if ((event == XMLStreamConstants.START_ELEMENT)
							&& tag.equals("DataModel")) {
						// Parse data model
						parseDataModel(xmlReader, deRes);
					}		
				}
			}catch (Exception e) {
				if (log.isEnabledFor(Level.ERROR)) { 
					log.error("Parse DE error: A XML stream exception thrown { " + e + "}"); 
				}
				throw new ACException(ACMessages.XML_PARSE_ERROR);			
			}
		}
	}
	
	/**
	 * When current starting tag is DataModel tag, then deal with the DataModel tag.
	 */
	private void parseDataModel(XMLStreamReader xmlReader, List<DEResult> deRes) {
		// Runs only when the reader is on a DataModel start tag, and consumes input through the
		// matching end tag.
		if (xmlReader.isStartElement()
				&& xmlReader.getLocalName().equals("DataModel")) {
			try{
				boolean done = false;
				// curVar is reset for each DataModel. ContinuousStatisticsExt and Category apply
				// to the variable of the nearest preceding FieldSummary, so element order matters.
				// Before any FieldSummary, curVar is -1 and those elements are dropped.
				int curVar =-1;
				while (!done) {
					XMLHelper.nextTag(xmlReader);
					String tag = xmlReader.getLocalName();
					if ( xmlReader.isEndElement() && tag.equals("DataModel")) {
						done = true;
						break;
					}
					if ( xmlReader.isStartElement() ){
						/** Parse attributes for "Field" tag */
						if (tag.equals("Field")){
							// Field creates or updates the entry but does not move curVar.
							computeRole(xmlReader, deRes);
						}
						/** Parse attributes for "FieldSummary" tag */
						else if (tag.equals("FieldSummary")){
							curVar = computeMissingValue(xmlReader, deRes);
						}
						/** Parse attributes for "ContinuousStatisticsExt" tag */
						else if (tag.equals("ContinuousStatisticsExt")){
							computeCoefVariation(xmlReader, deRes, curVar);
						}
						/** Parse attributes for "Category" tag */
						else if (tag.equals("Category")){
							computeCategoryMaxPercentage(xmlReader, deRes, curVar);
						}
					}
				}
			}catch (Exception e) {
				if (log.isEnabledFor(Level.ERROR)) { 
					log.error("Parse DE error: A XML stream exception thrown { " + e + "}"); 
				}
				throw new ACException(ACMessages.XML_PARSE_ERROR);			
			}
		}
	}
	
	/**
	 * When current starting tag is DescriptiveModel tag, then deal with its RMSSE_ES statistics.
	 */
	@SuppressWarnings("unused")
	private void parseDescriptiveModel(XMLStreamReader xmlReader, List<DEResult> deRes) {
		if (xmlReader.isStartElement()
				&& xmlReader.getLocalName().equals("DescriptiveModel")) {
			try{
				String curFieldName = null;
				boolean dealCurField = false;
				boolean done = false;
				while (!done) {
					XMLHelper.nextTag(xmlReader);
					String tag = xmlReader.getLocalName();
					if ( xmlReader.isEndElement() && tag.equals("DescriptiveModel")) {
						done = true;
						break;
					}
					if ( xmlReader.isStartElement() ){
						/** Parse attributes for "UnivariateSummary" tag */
						if (tag.equals("UnivariateSummary")){
							curFieldName = XMLHelper.getAttributeValue(xmlReader, "field");
							dealCurField = true;
						}
						/** Parse attributes for "Statistic" tag */
						else if (dealCurField && tag.equals("Statistic")){
							if (varList.getVar(curFieldName).isCategorical()){
								dealCurField = computeRMSSE(xmlReader, deRes, varList.indexOf(curFieldName));
							}
						}
					}
				}
			}catch (Exception e) {
				if (log.isEnabledFor(Level.ERROR)) { 
					log.error("Parse DE error: A XML stream exception thrown { " + e + "}"); 
				}
				throw new ACException(ACMessages.XML_PARSE_ERROR);			
			}
		}
	}
	
	/**
	 * Compute the role for the given name.
	 * @param xmlReader
	 * 		  The reader.
	 * @param deRes
	 * 		  The De result.
	 * @return int
	 * 		  The ordinal of the variable.
	 */
	private int computeRole(XMLStreamReader xmlReader, List<DEResult> deRes){
		// Find-or-create by variable index with a linear scan, so n fields cost O(n²). A repeated
		// Field with the same name overwrites the role.
		String res = XMLHelper.getAttributeValue(xmlReader, "name");
		VariableRole role = VariableRole.fromString(XMLHelper.getAttributeValue(xmlReader, "role"));
		int varInd = varList.indexOf(res);
		int ind = -1;
		if (deRes.size() > 0){
			for ( int i = 0; i < deRes.size(); i++){
				if (deRes.get(i).getVar() == varInd){
					ind = i;
					break;
				}
			}
		}
		if (ind >= 0 ){
			deRes.get(ind).setRole(role);
		}else{
			DEResult tmp = new DEResult(varInd);
			tmp.setRole(role);
			deRes.add(tmp);
		}
		return varInd;
	}
	
	/**
	 * Compute the missing values ratio for the given name.
	 * @param xmlReader
	 *            The reader.
	 * @param deRes
	 *            The De result.
	 * @return
	 *            The ordinal of the variable.
	 */
	private int computeMissingValue(XMLStreamReader xmlReader, List<DEResult> deRes){
		String res = XMLHelper.getAttributeValue(xmlReader, "fieldName");
		// A non-integer count makes Integer.valueOf throw. parseDataModel rethrows that as
		// XML_PARSE_ERROR.
		int vC = Integer.valueOf(XMLHelper.getAttributeValue(xmlReader, "validCount"));
		int mC = Integer.valueOf(XMLHelper.getAttributeValue(xmlReader, "missingCount"));
		double missPercent = 0.0;
		// A zero total gives 0.0 instead of NaN. For example, validCount 75 and missingCount 25
		// give 0.25.
		if(vC + mC > 0){
			missPercent = (double)mC/((double)vC+mC);
		}
		int varInd = varList.indexOf(res);
		int ind = -1;
		if (deRes.size() > 0){
			for ( int i = 0; i < deRes.size(); i++){
				if (deRes.get(i).getVar() == varInd){
					ind = i;
					break;
				}
			}
		}
		if (ind >= 0 ){
			deRes.get(ind).setFeatureMisPercent(missPercent);
		}else{
			DEResult tmp = new DEResult(varInd);
			tmp.setFeatureMisPercent(missPercent);
			deRes.add(tmp);
		}
		return varInd;
	}
	
	/**
	 * Computation the coefficient variation for the given name.
	 * 
	 * @param xmlReader
	 *            The reader.
	 * @param deRes
	 *            The De result.
	 * @param varInd
	 * 				The corresponding variable position.
	 */
	private void computeCoefVariation(XMLStreamReader xmlReader, List<DEResult> deRes, int varInd){
		// The attribute is optional; without it the entry keeps its coefficient of variation.
		if (XMLHelper.getAttributeValue(xmlReader, "coefficientVariation") != null){
			double cV = Double.valueOf(XMLHelper.getAttributeValue(xmlReader, "coefficientVariation")); 
			// Updates only an existing entry and never creates one. With varInd -1 nothing
			// changes.
			if ((varInd >= 0) && (deRes.size() > 0)){
				for ( int i = 0; i < deRes.size(); i++){
					if (deRes.get(i).getVar() == varInd){
						deRes.get(i).setCoefVariation(cV);
						break;
					}
				}
			}			
		}
	}
	
	/**
	 * Computation the maximum category percentage for the given categorical variable.
	 * 
	 * @param xmlReader
	 *            The reader.
	 * @param deRes
	 *            The De result.
	 * @param varInd
	 * 				The corresponding variable position.
	 */
	private void computeCategoryMaxPercentage(XMLStreamReader xmlReader, List<DEResult> deRes, int varInd){
		// The percentage attribute is required. Repeated Category elements keep the largest: 0.2,
		// 0.5, 0.3 leave 0.5.
		double perc = Double.valueOf(XMLHelper.getAttributeValue(xmlReader, "percentage"));
		if ((varInd >= 0) && (deRes.size() > 0)){
			for ( int i = 0; i < deRes.size(); i++){
				if (deRes.get(i).getVar() == varInd){
					if (deRes.get(i).getMaxCategoryPercent() < perc){
						deRes.get(i).setMaxCategoryPercent(perc);
					}
					break;
				}
			}
		}
	}
	
	/**
	 * Computation the RMSSE_ES in DescriptiveModel for the given categorical variable.
	 * 
	 * @param xmlReader
	 *            The reader.
	 * @param deRes
	 *            The De result.
	 * @param varInd
	 * 				The corresponding variable position.
	 * 
	 * @return deal
	 * 				A boolean variable to indicate whether the element has been dealed with.
	 */
	private boolean computeRMSSE(XMLStreamReader xmlReader, List<DEResult> deRes, int varInd){
		boolean deal = true;
		String rms = XMLHelper.getAttributeValue(xmlReader, "name");
		if ((rms.equals("RMSSE_ES"))&&(varInd >= 0)){
			deal = false;
			if (XMLHelper.getAttributeValue(xmlReader, "value") != null){
				double rmss = Double.valueOf(XMLHelper.getAttributeValue(xmlReader, "value")); 
				if (deRes.size() > 0){
					for ( int i = 0; i < deRes.size(); i++){
						if (deRes.get(i).getVar() == varInd){
							deRes.get(i).setExtImbalValue(rmss);
							break;
						}
					}
				}	
			}
		}
		return deal;
	}
	
	/**
	 * Get the DE results.
	 * @return deRes
	 * 		  The DE results.
	 */
	public List<DEResult> getDeRes() {
		// This is null before parseInfo runs, or when parseInfo returned early.
		return deRes;
	}

}

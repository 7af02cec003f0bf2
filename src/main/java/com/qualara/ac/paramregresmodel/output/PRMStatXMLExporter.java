/*
 * Writes a fitted parametric regression result as a StatXML document through a StAX
 * XMLStreamWriter. export keeps the writer in a field and then writes, in order, the root
 * attributes, the build settings, the data model and one PMMLModel element per model output; every
 * private builder writes through that shared field, so they are valid only during export. Inactive
 * models get only diagnostics, while each active model also gets a predictive summary, training
 * summary, curves, tests and a string map. Parameter estimates and the string map share one
 * position scheme (regression parameters, then scale entries, then scale theta) resolved through
 * getParamName, and PrintableList elements point at the StringMap through mapId "1".
 */
package com.qualara.ac.paramregresmodel.output;

import com.qualara.ac.acbase.collections.ACUtils;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acjson.admm.ADMMIterationInfo;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acregres.ModelEffect;
import com.qualara.ac.acregres.RegrParameter;
import com.qualara.ac.acregres.RegrParameterStats;
import com.qualara.ac.acxml.StatXMLHelper;
import com.qualara.ac.acxml.XMLExporter;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.ac.paramregresmodel.base.ModelParamsCache;
import com.qualara.ac.paramregresmodel.base.PRMMessageService;
import com.qualara.ac.paramregresmodel.base.enums.AFTRLTType;
import com.qualara.ac.paramregresmodel.base.enums.Crit4DistSel;
import com.qualara.ac.paramregresmodel.base.enums.DistributionType;
import com.qualara.ac.paramregresmodel.i18n.Messages;
import com.qualara.ac.paramregresmodel.settings.PRMSettings;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.utilities.i18n.LocMsg;
import com.qualara.utilities.i18n.LocMsgId;
import com.qualara.xml.XmlUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * The exporter of PRM's StatXML file.
 *
 */
public class PRMStatXMLExporter implements XMLExporter {
	/**
	 * Assigned at the start of export; every builder below writes through this field, so none of
	 * them may run before export has set it.
	 */
	private XMLStreamWriter xmlWriter = null;
	/**
	 * Supplies the distribution type, selection criterion, field indexes and the flags that decide
	 * which optional sections are written.
	 */
	private PRMSettings prmSettings;
	/**
	 * Written out as the BuildSettings section; buildSettings also removes two entries from this
	 * same object while exporting.
	 */
	private MutableParameters parameters;
	/**
	 * Source of the DataModel section and of the variable list used to look up field names for
	 * warnings.
	 */
	private DataModel dataModel;

    /**
     * Holds the model outputs, the active model output used for scale and design data, and the map
     * from stratum index to stratum values.
     */
    private PRMOutputStats outputStats;
	/**
	 * Suffixed with an index, for example "StrataSeg0"; buildCurve and buildStringMap both build
	 * labels this way, so a curve label and its stratum map entry carry the same text.
	 */
	private static final String STRATA_SEG_NAME = "StrataSeg";
	/**
	 * Suffixed with the group position inside a curve, giving "SepLine0", "SepLine1" and so on.
	 */
	private static final String SEPLINE_LABEL_NAME = "SepLine";
	/**
	 * Message codes that may be copied into the StatXML; with the array empty as shown,
	 * isOutputedMsg never matches and exportMessage writes no Message element.
	 */
	private static final LocMsgId[] OUTPUT_MSG = new LocMsgId[]{
	};

	/**
	 * Shared message service instance, used here only to send warnings about separate-line and
	 * replacement fields.
	 */
	private static PRMMessageService messageServ = PRMMessageService.getInstance();


	/**
	 * Creates an instance of this class.
	 * @param parameters the parameters
	 * @param dataModel the data model
	 * @param rpmSettings PRM setting information
	 * @param outputStats  outputting tables/charts
	 */
	public PRMStatXMLExporter(MutableParameters parameters,
			DataModel dataModel, PRMSettings rpmSettings, PRMOutputStats outputStats) {
		// Only stores references; nothing is written until export is called with a writer.
		this.parameters = parameters;
		this.dataModel = dataModel;
		this.outputStats = outputStats;
		this.prmSettings = rpmSettings;
	}


	/**
	 * Exports the PRM model as a STATXML document.
	 * @param xmlWriter the writer the STATXML document is written to.
	 */
	public void export(XMLStreamWriter xmlWriter) {
		// Any failure inside the builders, checked or unchecked, ends up wrapped in one
		// ACException carrying the StatXML export error message.
		try {

			// Stored before any builder runs because the builders read the field rather than
			// taking the writer as an argument.
			this.xmlWriter = xmlWriter;

	        xmlWriter.writeStartDocument();
	        // The root must stay open with no child yet written, since buildStatXMLHeader adds its
	        // attributes to this element next.
	        xmlWriter.writeStartElement("StatXML");

	        buildStatXMLHeader();
	        buildSettings();
	        buildDataModel();
	        buildPMMLModel();
	        // In StAX, writeEndDocument closes every element still open, which is how the StatXML
	        // root is closed without a matching writeEndElement.
	        xmlWriter.writeEndDocument();

		} catch (Exception e) {
			// The original exception is kept as the cause, so the writer or builder failure stays
			// visible in the stack trace.
			throw new ACException(e,
					ACMessages.STATXML_EXPORT_ERROR);
		}
	}


	/**
	 * Sets the value for the "StatXML" node's attributes.
	 */
	private void buildStatXMLHeader() {
		// These attributes land on the StatXML element, so this call has to happen before any
		// child element is started.
		XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "version", "1.0");

		XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "xmlns",
				"http://www.ibm.com/software/analytics/spss/xml/extension");

		XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "xmlns:xsi",
				"http://www.w3.org/2001/XMLSchema-instance");

		XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "xsi:schemaLocation",
				"http://www.ibm.com/software/analytics/spss/xml/extension" +
				" http://www.ibm.com/software/analytics/spss/xml/extension/StatXML_7.0.xsd");

	}


	/**
	 * Build the parameters setting info section.
	 * @throws XMLStreamException
	 */
	private void buildSettings() throws XMLStreamException {
		// Each remaining parameter becomes one child element of BuildSettings, in the iteration
		// order of the parameters object.
		this.xmlWriter.writeStartElement("BuildSettings");

		// Both entries are removed from the shared parameters object itself, not from a copy, so
		// they are gone from it after export too.
		this.parameters.removeParameter("jobName");
		this.parameters.removeParameter("featureSelFinished");

		for (Parameter param : this.parameters) {
			// These two names are kept in the parameters object but left out of the output, so
			// only the removals above change the object.
			if (!param.getName().equals("customerFieldsList") && !param.getName().equals("_stratum"))
				StatXMLHelper.writeParameterElement(param, this.xmlWriter);
		}

		this.xmlWriter.writeEndElement();
	}



	/**
	 * Build the data model part of this PRM model.
	 * @throws XMLStreamException
	 */
	private void buildDataModel() throws XMLStreamException {
		this.xmlWriter.writeStartElement("DataModel");

		// The order of these five calls fixes the order of the sections inside DataModel.
		XmlUtils.writeIfNotNull(this.xmlWriter, this.dataModel.getFieldFormats());
		XmlUtils.writeIfNotNull(this.xmlWriter, this.dataModel.getFieldGroups());
		XmlUtils.writeIfNotNull(this.xmlWriter, this.dataModel.getRecordCounts());
		XmlUtils.writeIfNotNull(this.xmlWriter, this.dataModel.getFields());
		XmlUtils.writeIfNotNull(this.xmlWriter, this.dataModel.getDataSummaries());

		this.xmlWriter.writeEndElement();
	}


	/**
	 * Build the pmml model part of this PRM model.
	 * @throws XMLStreamException
	 */
	private void buildPMMLModel() throws XMLStreamException {
		// Sorted in place by model ID so each of the two loops below writes its models in
		// ascending ID order.
		List<InactiveRegModelOutput> modelOutputs = this.outputStats.getModelOutputs();
		Collections.sort(modelOutputs, new Comparator<InactiveRegModelOutput>() {
			public int compare(InactiveRegModelOutput o1,
					InactiveRegModelOutput o2) {

				// Ordering by difference of IDs: IDs 3 and 1 give 2, so model 1 is written before
				// model 3.
				return (o1.getModelID() - o2.getModelID());
			}
		});

		// first inactive model
		for (InactiveRegModelOutput modelOutput : modelOutputs) {
			// Inactive models are written first, carrying only the base attributes and the shared
			// diagnostics content.
			if (!modelOutput.isActiveModel()) {
				xmlWriter.writeStartElement("PMMLModel");

				buildPMMLModelBase(modelOutput);
				buildInactiveModelDiagnostics(modelOutput);

				xmlWriter.writeEndElement();
			}
		}

		// active mode
		for (InactiveRegModelOutput modelOutput : modelOutputs) {
			// A second pass over the same sorted list places all active models after all inactive
			// ones in the output.
			if (modelOutput.isActiveModel()) {
				ActiveRegModelOutput activeModelOutput = null;
				// An output flagged active that is not an ActiveRegModelOutput is skipped and
				// produces no PMMLModel element at all.
				if (modelOutput instanceof ActiveRegModelOutput) {
					xmlWriter.writeStartElement("PMMLModel");

					// The attributes must be written before the first child element, so the base
					// call comes right after the start tag and before the summaries.
					buildPMMLModelBase(modelOutput);
					activeModelOutput = (ActiveRegModelOutput)modelOutput;
					buildPredictiveSummary(activeModelOutput);
					buildActiveModelDiagnostics(activeModelOutput);	
					buildTrainingSummary(activeModelOutput);
					buildStringMap(activeModelOutput);

					xmlWriter.writeEndElement();
				}
			}
		}
	}
	
	
    /**
     * Write the id of that model.
     *
     * @exception XMLStreamException
     */
    private void buildPMMLModelBase(InactiveRegModelOutput modelOutput)
    		throws XMLStreamException {
        // Written as attributes of the PMMLModel element just opened; the model type is fixed for
        // every model this exporter writes.
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "modelID", modelOutput.getModelID());
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "modelType", "GeneralRegressionModel");
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "isActive", modelOutput.isActiveModel());
    }
    
    
    /**
     * Build the model diagnostics info of the inactive model.
     *
     * @param inactiveModelOutputs the inactive model info.
     *
     * @exception XMLStreamException
     */
    private void buildInactiveModelDiagnostics(InactiveRegModelOutput inactiveModelOutputs)
    		throws XMLStreamException {
        // Inactive diagnostics contain only convergence, log-likelihood and the selection
        // criterion, with no plots or tests.
        xmlWriter.writeStartElement("ModelDiagnostics");

        buildModelDiagnosticsContent(inactiveModelOutputs);

        xmlWriter.writeEndElement();
    }

    
    /**
     * Build the model diagnostics info of the inactive/active model.
     *
     */
    private void buildModelDiagnosticsContent(InactiveRegModelOutput inactiveModelOutputs) {
        // Convergence is written as the string "1" when converged and "0" otherwise, not as a
        // boolean.
        StatXMLHelper.writeStatisticElement(xmlWriter, "Converge",
                inactiveModelOutputs.isConvergence() ?
                		"1" : "0");

        StatXMLHelper.writeStatisticElement(xmlWriter,
                "LogLikeliHood", inactiveModelOutputs.getLogLikelihood());

        // The statistic is named after the criterion enum constant's name, so renaming a constant
        // changes the StatXML element name.
        Crit4DistSel crit = this.prmSettings.getCrit4DistSel();
        double critValue = inactiveModelOutputs.getCriteriaValue();
        // The value comes from the model output while the name comes from the settings, so both
        // must describe the same criterion.
        StatXMLHelper.writeStatisticElement(xmlWriter, crit.name(), critValue);
   }


    /**
     * Build the model diagnostics info of the active model.
     *
     * @param activeModelOutput The active model info.
     *
     * @exception XMLStreamException
     */
    private void buildActiveModelDiagnostics(ActiveRegModelOutput activeModelOutput)
    		throws XMLStreamException {
        xmlWriter.writeStartElement("ModelDiagnostics");

        buildModelDiagnosticsContent(activeModelOutput);

        // A null cache writes nothing extra; otherwise each cache key adds one LogLikeliHood4AFT
        // statistic read from that key's "LLValue" entry.
        ModelParamsCache cache = activeModelOutput.getCache();
        if (cache != null) {
        	Iterator iter = cache.iterator();
        	while (iter.hasNext()) {
        		// The cache iterator is raw, so keys are cast to String; a non-String key would
        		// fail here with a ClassCastException.
        		String key = (String)iter.next();
        		HashMap<String, String> values = cache.getValue(key);
        		String llValue = values.get("LLValue");
        		StatXMLHelper.writeStatisticElement(xmlWriter, 
        				"LogLikeliHood4AFT", llValue);
        	}
        }
        
        // Cox-Snell plot
        if (this.prmSettings.isApplyGoodnessOfFit()) {
        	buildCoxSnell(activeModelOutput);
        }
        
        //Curves
        if (this.prmSettings.getExportSurvivalCurves()) {
	        // The loop count comes from the sigma array of the active output held by outputStats,
	        // while each curve reads its data from the activeModelOutput argument by the same
	        // index.
	        for (int i = 0; i < this.outputStats.getActiveModelOutput().getSigma().length; i++) {
	            buildCurve(activeModelOutput, i);
	        }
        }

        //test statistics
        if (prmSettings.getSubjectFieldIndex() != -1) {
        	buildModelTestStats(activeModelOutput);
        }

        // Closes ModelDiagnostics after the cache statistics, plot, curves and test, in that fixed
        // order.
        xmlWriter.writeEndElement();
    }
    
    /**
     * Build the predictive summary info of the active model.
     *
     * @param activeModelOutput The active model info.
     *
     * @exception XMLStreamException
     */
    private void buildPredictiveSummary(ActiveRegModelOutput activeModelOutput)
    		throws XMLStreamException {
        xmlWriter.writeStartElement("PredictiveSummary");

        xmlWriter.writeStartElement("Counts");
        // The four counts are boxed as Double so the helper writes them in decimal form even when
        // the getter returns an integral count.
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "totalFreq", 
        		Double.valueOf(activeModelOutput.getTotalFreqWeight()));
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "totalCount", 
        		Double.valueOf(activeModelOutput.getTotalCaseCount()));
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "droppedFreq", 
        		Double.valueOf(activeModelOutput.getDroppedFreqWeight()));
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "droppedCount", 
        		Double.valueOf(activeModelOutput.getDroppedCaseCount()));
        // Closes Counts before the subject statistics, which are siblings of Counts rather than
        // children.
        xmlWriter.writeEndElement();
        
        //非AFT的情况下导出subject相关的信息
        if (!activeModelOutput.getInference().isAFTOutput()) {
	        StatXMLHelper.writeStatisticElement(xmlWriter, "totalSubCount",
	                activeModelOutput.getTotalSubCount());
	
	        StatXMLHelper.writeStatisticElement(xmlWriter,
	                "droppedSubCount", activeModelOutput.getDropSubCount());
        }

        xmlWriter.writeEndElement();
    }


    /**
     * Build the training summary info.
     *
     * @param activeModelOutput The active model info.
     *
     * @exception XMLStreamException
     */
    private void buildTrainingSummary(
    		ActiveRegModelOutput activeModelOutput) throws XMLStreamException {

        xmlWriter.writeStartElement("TrainingSummary");

        //export message
        exportMessage(this.xmlWriter);

        //Iteration history info
        if (   !activeModelOutput.getInference().isLargeP() ) {
        	buildIterationHistory(activeModelOutput);
        }

        buildParameterEstimates(activeModelOutput);

        xmlWriter.writeEndElement();
    }


    /**
     * Build the iteration history info in the training summary.
     *
     * @param activeModelOutput The active model info.
     *
     * @exception XMLStreamException
     */
    private void buildIterationHistory(
    		ActiveRegModelOutput activeModelOutput) throws XMLStreamException {
        // Returning before any element is started means a disabled, null or empty history leaves
        // no empty IterationHistory element behind.
        if (!this.prmSettings.getDisplayIterationHistory()
        		|| activeModelOutput.getIterationHistory() == null
        		|| activeModelOutput.getIterationHistory().size() == 0) {

        	return;
        }

        List<ADMMIterationInfo> hist = activeModelOutput.getIterationHistory();

        xmlWriter.writeStartElement("IterationHistory");

        //初始值
        xmlWriter.writeStartElement("Iteration");
        // Iteration 0 is the starting point and holds the final initial parameters rather than any
        // ADMM iterate.
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "iterationNumber", 0);
        XMLHelper.writeArrayElement(xmlWriter, activeModelOutput.getFinalInitParam());
        xmlWriter.writeEndElement();

        // One buffer, sized from the first entry's global variables, is refilled for every
        // iteration, so each entry is copied over it index by index.
        double[] data = new double[hist.get(0).getGlobalVar().size()];
        int no = 1;
        for (ADMMIterationInfo info : hist) {
        	xmlWriter.writeStartElement("Iteration");
            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "iterationNumber", no);
            // The objective is negated to report log-likelihood: an objective of 120.5 is written
            // as -120.5.
            writeStatistic(xmlWriter, "LogLikelihood", -info.getObjFun());

            List<Double> listData = info.getGlobalVar();
            for (int i = 0; i < listData.size(); i++) {
            	data[i] = listData.get(i);
            }
            
            // Transform the trailing scale values before output
            if (activeModelOutput.getDistType() == DistributionType.EXPONENTIAL) {
            	// Exponential RLT stores log sigma in the last slot; for example 0.0 becomes
            	// exp(0) = 1.0.
            	if (activeModelOutput.getAFTRLTType() == AFTRLTType.RLT) {
            		//RLT 模型输出exp(log sigma)
            		data[data.length  - 1] = Math.exp(data[data.length  - 1]);
                }
            } else {
            	// AFT: output the square of the last value
            	if (activeModelOutput.getAFTRLTType() == AFTRLTType.AFT) {
            		// Non-exponential AFT squares the last slot: 0.5 is written as 0.25.
            		data[data.length - 1] = data[data.length - 1] * data[data.length - 1];
            	} else { //RLT 模型都要exp logSigma， logTheta
            		// Non-exponential RLT keeps log sigma and log theta in the last two slots, so
            		// both are exponentiated and the vector needs at least two elements.
            		data[data.length - 2] = Math.exp(data[data.length - 2]);
            		data[data.length - 1] = Math.exp(data[data.length - 1]);
            	}
            }
            
            // The transformed buffer is written, so the values in the history entries themselves
            // are left untouched.
            XMLHelper.writeArrayElement(xmlWriter, data);
            xmlWriter.writeEndElement();
            // Numbers continue from 1 because 0 was used for the initial values.
            no += 1;
        }
        xmlWriter.writeEndElement();
    }


    /**
     * write the node like "<Statistic name="like" value="xxxx" />"
     * @param xmlWriter
     * @param name
     * @param value
     * @throws XMLStreamException
     */
    private void writeStatistic(XMLStreamWriter xmlWriter, String name, Object value) throws XMLStreamException {
    	// A null value produces a Statistic element with only the name attribute.
    	xmlWriter.writeStartElement("Statistic");
    	xmlWriter.writeAttribute("name", name);
    	if (value != null)
    		xmlWriter.writeAttribute("value", value.toString());
    	xmlWriter.writeEndElement();
    }



    /**
     * Build the parameter estimates info.
     *
     * @param activeModelOutput The active model info.
     *
     * @exception XMLStreamException
     */
    private void buildParameterEstimates(
    		ActiveRegModelOutput activeModelOutput) throws XMLStreamException {

        List<RegrParameterStats> regParamStatsList =
                activeModelOutput.getParamStats();
        List<RegrParameter> regrParamList = activeModelOutput.getParameters();

        // Nothing, not even an empty ParameterEstimates element, is written unless both lists are
        // present and non-empty.
        if (regParamStatsList == null
        		|| regrParamList == null
        				|| regParamStatsList.isEmpty()
        				|| regrParamList.isEmpty()) {

        	return;
        }

        // The count comes from the stats list, and getParamName(ind) is expected to name the same
        // position in the parameter list.
        int paramSizes = regParamStatsList.size();
        RegrParameterStats regParamStats = null;
        xmlWriter.writeStartElement("ParameterEstimates");

        //parameter
        if (activeModelOutput.getInference().isLargeP()) {
            for (int ind = 0; ind < paramSizes; ind++) {
            	regParamStats = regParamStatsList.get(ind);
            	xmlWriter.writeStartElement("ParameterStats");
            	XMLHelper.writeAttributeIfNotEmpty(xmlWriter,
            			"paramName", activeModelOutput.getParamName(ind));
            	XMLHelper.writeAttributeIfNotMissing(xmlWriter,
            			"estimate", regParamStats.getParameterEstimate());
            	XMLHelper.writeAttributeIfNotMissing(xmlWriter,
            			"df", regParamStats.getDegreeFreedom());
            	XMLHelper.writeAttributeIfNotEmpty(xmlWriter,
            			"isRedundant", regParamStats.getRedundantFlag());

            	// The PrintableList pattern is the parameter name and mapId "1" points at the
            	// StringMap that buildStringMap writes with the same id.
            	xmlWriter.writeStartElement("PrintableList");
            	XMLHelper.writeAttributeIfNotEmpty(xmlWriter,
            			"pattern", activeModelOutput.getParamName(ind));
            	XMLHelper.writeAttributeIfNotEmpty(xmlWriter,
            			"mapId", "1");
            	xmlWriter.writeEndElement();

            	xmlWriter.writeEndElement();
            }
        } else {
        	// The full form adds standard error, chi-square, significance and both confidence
        	// bounds to each parameter.
        	for (int ind = 0; ind < paramSizes; ind++) {
        		regParamStats = regParamStatsList.get(ind);

        		xmlWriter.writeStartElement("ParameterStats");
        		XMLHelper.writeAttributeIfNotEmpty(xmlWriter,
        				"paramName", activeModelOutput.getParamName(ind));

        		XMLHelper.writeAttributeIfNotMissing(xmlWriter,
        				"estimate", regParamStats.getParameterEstimate());
        		XMLHelper.writeAttributeIfNotMissing(xmlWriter,
        				"stdError", regParamStats.getStandardError());
        		XMLHelper.writeAttributeIfNotMissing(xmlWriter,
        				"chiSquare", regParamStats.getChiSqurareStat());
        		XMLHelper.writeAttributeIfNotMissing(xmlWriter,
        				"df", regParamStats.getDegreeFreedom());
        		XMLHelper.writeAttributeIfNotMissing(xmlWriter,
        				"sig", regParamStats.getSignificance());
        		XMLHelper.writeAttributeIfNotMissing(xmlWriter,
        				"confIntervalLower", regParamStats.getConfIntervalLower());
        		XMLHelper.writeAttributeIfNotMissing(xmlWriter,
        				"confIntervalUpper", regParamStats.getConfIntervalUpper());

        		XMLHelper.writeAttributeIfNotEmpty(xmlWriter,
        				"isRedundant", regParamStats.getRedundantFlag());

        		xmlWriter.writeStartElement("PrintableList");
        		XMLHelper.writeAttributeIfNotEmpty(xmlWriter,
        				"pattern", activeModelOutput.getParamName(ind));
        		XMLHelper.writeAttributeIfNotEmpty(xmlWriter,
        				"mapId", "1");
        		xmlWriter.writeEndElement();

        		xmlWriter.writeEndElement();
        	}

        }
        // Scale entries continue the numbering after the regression parameters: with 5 parameters
        // and 2 sigmas, the sigmas use positions 5 and 6 and theta uses 7.
        int pos = paramSizes;        

        //sigma: for AFT exp, no sigma output
        if (this.prmSettings.getDistType() != DistributionType.EXPONENTIAL) {
            // One row per sigma, paired by index with the scale parameter stats of the same active
            // output.
            for (int i = 0; i <
            		this.outputStats.getActiveModelOutput().getInference().getSigma().length; i++) {
                RegrParameterStats regScaleParamStats = 
                		outputStats.getActiveModelOutput().getInference().getScaleParamStats()
                		.get(i);
            	buildScaleParamEstimation(activeModelOutput, regScaleParamStats, pos,
               		 activeModelOutput.getInference().isLargeP());
                pos += 1;
            }
        }

        //Theta
        if (!this.outputStats.getActiveModelOutput().getInference().isAFTOutput()) {
            RegrParameterStats regScaleParamThetaStats =
            		outputStats.getActiveModelOutput().getInference().getScaleParamThetaStats();
        	buildScaleParamEstimation(activeModelOutput, regScaleParamThetaStats, pos,
        		activeModelOutput.getInference().isLargeP());
        }

        xmlWriter.writeEndElement();
    }

    /**
     * Build the estimation info for scale/scale theta.
     *
     * @param activeModelOutput
     * @param regParamStats
     * @param paramIndex
	 * @param isLargeP
     * @throws XMLStreamException
     */
   private void buildScaleParamEstimation(
    		ActiveRegModelOutput activeModelOutput,
    		RegrParameterStats regParamStats, int paramIndex, boolean isLargeP)
    		throws XMLStreamException {

	    // Large-p scale rows carry just name and estimate; otherwise they add standard error,
	    // confidence bounds and the redundancy flag.
	    if (isLargeP) {
			xmlWriter.writeStartElement("ParameterStats");
			XMLHelper.writeAttributeIfNotEmpty(xmlWriter,
					"paramName", activeModelOutput.getParamName(paramIndex));
			XMLHelper.writeAttributeIfNotMissing(xmlWriter,
					"estimate", regParamStats.getParameterEstimate());
			xmlWriter.writeEndElement();

	    } else {
			// Scale rows never include chi-square, degrees of freedom or significance, unlike the
			// regression parameter rows.
			xmlWriter.writeStartElement("ParameterStats");
			XMLHelper.writeAttributeIfNotEmpty(xmlWriter,
					"paramName", activeModelOutput.getParamName(paramIndex));
			XMLHelper.writeAttributeIfNotMissing(xmlWriter,
					"estimate", regParamStats.getParameterEstimate());
			XMLHelper.writeAttributeIfNotMissing(xmlWriter,
					"stdError", regParamStats.getStandardError());
			XMLHelper.writeAttributeIfNotMissing(xmlWriter,
					"confIntervalLower", regParamStats.getConfIntervalLower());
			XMLHelper.writeAttributeIfNotMissing(xmlWriter,
					"confIntervalUpper", regParamStats.getConfIntervalUpper());

			XMLHelper.writeAttributeIfNotEmpty(xmlWriter,
					"isRedundant", regParamStats.getRedundantFlag());
			xmlWriter.writeEndElement();
	    }

    }

    /**
     * Build the qqplot of the active model.
     *
     * @param activeModelOutput The active model info.
     *
     * @exception XMLStreamException
     */
    private void buildQQPlot(ActiveRegModelOutput activeModelOutput)
    		throws XMLStreamException {

        // Three Coordinates columns (level, theoretical quantile and sample quantile) share one
        // CoordinatesGroup, so position k in each array is one plotted point.
        xmlWriter.writeStartElement("MultivariateData");
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "description", "QQPlot");

        xmlWriter.writeStartElement("CoordinatesGroup");

        xmlWriter.writeStartElement("Coordinates");
        xmlWriter.writeAttribute("feature", "statistic");
        xmlWriter.writeAttribute("statistic", "Level");
        XMLHelper.writeArrayElement(xmlWriter,
                activeModelOutput.getQqPlot().getLevelValue());
        xmlWriter.writeEndElement();

        xmlWriter.writeStartElement("Coordinates");
        xmlWriter.writeAttribute("feature", "statistic");
        xmlWriter.writeAttribute("statistic", "TheoQuant");
        XMLHelper.writeArrayElement(xmlWriter,
                activeModelOutput.getQqPlot().getTheoQuant());
        xmlWriter.writeEndElement();

        xmlWriter.writeStartElement("Coordinates");
        xmlWriter.writeAttribute("feature", "statistic");
        xmlWriter.writeAttribute("statistic", "SampleQuant");
        XMLHelper.writeArrayElement(xmlWriter,
                activeModelOutput.getQqPlot().getSampleQuant());
        xmlWriter.writeEndElement();

        xmlWriter.writeEndElement();

        xmlWriter.writeEndElement();
    }


    /**
     * Build the Cox-Snell plot of the active model.
     *
     * @param activeModelOutput
     *
     * @exception XMLStreamException
     */
    private void buildCoxSnell(ActiveRegModelOutput activeModelOutput)
    		throws XMLStreamException {

        // Both arrays must exist; if either is null the method returns before any element is
        // started.
        if (activeModelOutput.getResiduals() == null
        		|| activeModelOutput.getNegLogSurv() == null) {
        	return;
        }

        // Residuals and negative log survival are written as two parallel columns of one
        // UnivariateData block.
        xmlWriter.writeStartElement("UnivariateData");
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "description", "CoxSnellPlot");

        xmlWriter.writeStartElement("Coordinates");
        xmlWriter.writeAttribute("feature", "statistic");
        xmlWriter.writeAttribute("statistic", "Residual");
        XMLHelper.writeArrayElement(xmlWriter,
                activeModelOutput.getResiduals());
        xmlWriter.writeEndElement();

        xmlWriter.writeStartElement("Coordinates");
        xmlWriter.writeAttribute("feature", "statistic");
        xmlWriter.writeAttribute("statistic", "NegLogSurv");
        XMLHelper.writeArrayElement(xmlWriter,
                activeModelOutput.getNegLogSurv());
        xmlWriter.writeEndElement();

        xmlWriter.writeEndElement();
    }


    /**
     * Build the survival curve of the active model.
     * @param activeModelOutput
     * @param index
     * @throws XMLStreamException
     */
    private void buildCurve(ActiveRegModelOutput activeModelOutput, int index)
    		throws XMLStreamException {
        xmlWriter.writeStartElement("MultivariateData");
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "description", "Curve");

        // For stratified models the curve gets a label naming the stratum; the pattern uses
        // getParamName(index) because the stratum parameters occupy the first positions of the
        // parameter list.
        if (activeModelOutput.getInference().isStrataModel()) {
        	xmlWriter.writeStartElement("Label");
        	XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "label", STRATA_SEG_NAME + index);
        	xmlWriter.writeStartElement("PrintableList");
        	XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "pattern",
        			activeModelOutput.getParamName(index));
        	XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "mapId", "1");
        	xmlWriter.writeEndElement();
        	xmlWriter.writeEndElement();
        }
        // Each curve index yields a list of maps, one per separate-line group, keyed by "density",
        // "survival", "hazard" and "seplineParamIndex".
        List<HashMap<String, double[]>> grpData = activeModelOutput.getCurveData().get(index);

        for (int i = 0; i < grpData.size(); i++) {
            xmlWriter.writeStartElement("CoordinatesGroup");
            // With a separate-line field set, each group is labelled by the parameter whose index
            // is stored in the first element of "seplineParamIndex"; for example 4.0 is truncated
            // to 4.
            if (this.prmSettings.getSepLineFiledIndex() != -1) {
            	xmlWriter.writeStartElement("Label");
            	XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "label", SEPLINE_LABEL_NAME + i);
            	xmlWriter.writeStartElement("PrintableList");
            	XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "pattern",
            			activeModelOutput.getParamName(new Double(grpData.get(i).get("seplineParamIndex")[0]).intValue()));
            	XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "mapId", "1");
            	xmlWriter.writeEndElement();
            	xmlWriter.writeEndElement();
            }
            xmlWriter.writeStartElement("Coordinates");
            xmlWriter.writeAttribute("feature", "statistic");
            xmlWriter.writeAttribute("statistic", "Time");
            // The same time grid is written for every group, so each density, survival and hazard
            // array must match its length.
            XMLHelper.writeArrayElement(xmlWriter,activeModelOutput.getTime());
            xmlWriter.writeEndElement();

            xmlWriter.writeStartElement("Coordinates");
            xmlWriter.writeAttribute("feature", "statistic");
            xmlWriter.writeAttribute("statistic", "Density");
            XMLHelper.writeArrayElement(xmlWriter, grpData.get(i).get("density"));
            xmlWriter.writeEndElement();

            xmlWriter.writeStartElement("Coordinates");
            xmlWriter.writeAttribute("feature", "statistic");
            xmlWriter.writeAttribute("statistic", "Survival");
            XMLHelper.writeArrayElement(xmlWriter, grpData.get(i).get("survival"));
            xmlWriter.writeEndElement();

            xmlWriter.writeStartElement("Coordinates");
            xmlWriter.writeAttribute("feature", "statistic");
            xmlWriter.writeAttribute("statistic", "Hazard");
            XMLHelper.writeArrayElement(xmlWriter, grpData.get(i).get("hazard"));
            xmlWriter.writeEndElement();

            xmlWriter.writeEndElement();
        }


        xmlWriter.writeEndElement();
    }


    /**
     * Build the string map elements.
     *
     * @param activeModelOutput The active model info.
     *
     * @exception XMLStreamException
     */
    private void buildStringMap(ActiveRegModelOutput activeModelOutput)
    		throws XMLStreamException {
        List<RegrParameter> regrParamList = activeModelOutput.getParameters();

        // A null parameter list writes no StringMap, while an empty one still writes an empty
        // StringMap element.
        if (regrParamList == null)
        	return;

        xmlWriter.writeStartElement("StringMap");
        // Id "1" is the value every PrintableList in this document refers to.
        xmlWriter.writeAttribute("mapId", "1");

        int paramSize = regrParamList.size();
        int startPos = 0;
        // Stratified models reserve the first positions for the strata: with 3 strata, positions 0
        // to 2 become stratum entries and the loop below starts at 3.
        if (activeModelOutput.getInference().isStrataModel()) {
        	startPos = outputStats.getIndex2Stratum().size();
        	for (int i = 0; i < startPos; i ++) {
        		// Position and stratum index are equal here, so the stratum map is expected to
        		// hold keys 0 through size minus 1.
        		writeMapEntryWithFactors(activeModelOutput, STRATA_SEG_NAME + i, i, i);
        	}
        }

        for (int i = startPos; i < paramSize; i++) {
           //get the factors and covariates (fieldnames,categoryValuesOrPowers) for parameters
           ArrayList<String> covFields  = new ArrayList<String>(0);
           ArrayList<Integer> covPowers = new ArrayList<Integer>(0);

           ArrayList<String> factorFields  = new ArrayList<String>(0);
           ArrayList<String> factorVals = new ArrayList<String>(0);
           ArrayList<Boolean> factorNestInds = new ArrayList<Boolean>(0);

           // Fills the five parallel lists for this parameter from its model effect; they stay
           // empty when the effect index is out of range.
           getCovFactors(regrParamList.get(i),
        		   outputStats.getActiveModelOutput().getDesignMatrix().getModelEffects(),
        		   outputStats.getActiveModelOutput().getVarList(),
                                 covFields, covPowers,
                                 factorFields, factorVals, factorNestInds);

            xmlWriter.writeStartElement("MapEntry");
            XMLHelper.writeAttributeIfNotEmpty(xmlWriter,
            		"name", activeModelOutput.getParamName(i));
            xmlWriter.writeStartElement("Label");

            // Covariates and factors from the lists above become the children of this entry's
            // Label.
            this.writeRegressionParameterElement(xmlWriter,
            		regrParamList.get(i), covFields, covPowers,
                          factorFields, factorVals, factorNestInds);

            xmlWriter.writeEndElement();
            xmlWriter.writeEndElement();
        }
        // Scale entries continue after the regression parameters, matching the positions used in
        // buildParameterEstimates.
        int pos = paramSize;
        //Scale and scale theta parameters
        if (activeModelOutput.getScaleParamStats() != null) {

        	//Sigma: for exp AFT, no sigma estimation
        	if (this.prmSettings.getDistType() != DistributionType.EXPONENTIAL) {
        		// Stratified models get one "(Scale)" entry per sigma, each tagged with the values
        		// of the stratum with the same index.
        		if (activeModelOutput.getInference().isStrataModel()) {
        			for (int i = 0;
        					i < activeModelOutput.getInference().getSigma().length; i++) {
        				writeMapEntryWithFactors(activeModelOutput, "(Scale)", pos, i);
        				pos++;
        			}
        		} else {
        			writeMapEntry(activeModelOutput, "(Scale)", pos);
        			pos++;
        		}
            }


    		if (!this.outputStats.getActiveModelOutput().getInference().isAFTOutput()) {
    			// Theta takes the last position and appears only for non-AFT output, as in the
    			// estimates section.
    			writeMapEntry(activeModelOutput, "(Scale Theta)", pos);
    		}
        }

        xmlWriter.writeEndElement();
    }


    /**
     * Write the element of the string map.
     * @param activeModelOutput 当前建立的模型的结果
     * @param name sigma / theta的取值: "(Scale)"/"(Scale Theta)"
     * @param index 每个参数在当前模型中的索引
     * @throws XMLStreamException
     */
    private void writeMapEntry(ActiveRegModelOutput activeModelOutput,
    		String name, int index) throws XMLStreamException {
        // The entry name is the parameter name at that position and its label is the fixed text
        // passed in, without any RegressionParameter child.
        xmlWriter.writeStartElement("MapEntry");
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter,
        		"name", activeModelOutput.getParamName(index));
        xmlWriter.writeStartElement("Label");
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter,
        		"label", name);
        xmlWriter.writeEndElement();
        xmlWriter.writeEndElement();
    }

    /**
     * pos chooses the parameter name and index chooses the stratum; for stratum entries they are
     * equal, while for scale entries pos is shifted past the regression parameters.
     */
    private void writeMapEntryWithFactors(ActiveRegModelOutput activeModelOutput, String name,
    		int pos,
    		int index) throws XMLStreamException {
        xmlWriter.writeStartElement("MapEntry");
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "name", activeModelOutput.getParamName(pos));
        xmlWriter.writeStartElement("Label");
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "label", name);
        xmlWriter.writeStartElement("RegressionParameter");
        Map<Integer, List<DataVal>> index2Stratum 
        		= this.outputStats.getIndex2Stratum();
        // The i-th stratum value is paired with the i-th strata field index, so a stratum list
        // longer than the field index array would fail.
        int[] strataFieldIndexes = this.prmSettings.getStrataFieldIndexes();
        List<DataVal> values = index2Stratum.get(index);
        for (int i = 0; i < values.size(); i++) {
            xmlWriter.writeStartElement("Factor");
            this.prmSettings.getFieldsIndexMap();
            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "field", 
            		activeModelOutput.getVarList().getVar(strataFieldIndexes[i]).getName());
            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "value", values.get(i));
            // Stratum factors are always written as not nested.
            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "nest", false);
            xmlWriter.writeEndElement();
        }
        xmlWriter.writeEndElement();
        xmlWriter.writeEndElement();
        xmlWriter.writeEndElement();
    }


    /**
     *
     * @param  regrParam            The regression parameter.
     * @param  modelEffects         The model effects.
     * @param  varList              The list of parameter (nominal/ordinal variables)
     * @param  covFields            The covariate fields.
     * @param  covPowers            The covariate powers.
     * @param  factorFields         The multinomial fields.
     * @param  factorVals           The multinomial values.
     * @param  factorNestInds      The nest indicator.
     */
    private void getCovFactors(RegrParameter regrParam,
                               List<ModelEffect> modelEffects, VarList varList,
                               List<String> covFields, List<Integer> covPowers,                               
                               List<String> factorFields, List<String> factorVals,
                               List<Boolean> factorNestInds) {
        //initialize variables
        int nCovParam = 0;
        int nFactorParam = 0;
        int effIndex;

        // An effect index below zero or beyond the effects list returns at once, leaving every
        // output list empty.
        effIndex = regrParam.getEffectIndex();

        if ((effIndex < 0) || (effIndex >= modelEffects.size())) {
            return;
        } else {
            // The effect's variable order from the settings is the order covariates and factors
            // are put into below.
            ArrayList<Integer> vVarsIndexesForEffect = modelEffects.get(effIndex).
                getVarsIndicesForTheEffectInSetting();

            ArrayList<Integer> covParams    = regrParam.getCovariates();
            ArrayList<Integer> factorParams = regrParam.getFactors();
            // Null covariate or factor lists leave their counts at zero, so the loops below are
            // skipped.
            if (covParams != null)    nCovParam    = covParams.size();
            if (factorParams != null) nFactorParam = factorParams.size();

            // Reorders the covariate and factor index lists obtained above to follow the effect's
            // variable order.
            SortCovAndFactor(vVarsIndexesForEffect, covParams, factorParams);

            if (nCovParam > 0) {
                for (int i = 0; i < nCovParam; i++) {
                   int index = covParams.get(i).intValue();
                   Variable var = varList.getVar(index);
                   covFields.add(i, var.getName());
                   // The power is looked up by variable index, so it is read after reordering and
                   // still belongs to the right variable.
                   covPowers.add(i, Integer.valueOf(regrParam.getCovariateMult(index)));
                }
            }

            if (nFactorParam > 0) {
                ArrayList<Integer> factorNests = regrParam.getFactorNestLevels();
                ArrayList<Integer> categs = regrParam.getFactorCategories();
                // Categories and nest levels are permuted to follow the reordered factor list,
                // keeping the three factor lists aligned.
                SortFactorCatAndNestLevel(factorParams, regrParam.getFactors(), categs, factorNests);

                for (int i = 0; i < nFactorParam; i++) {
                   int index = factorParams.get(i).intValue();
                   Variable var = varList.getVar(index);
                   factorFields.add(i, var.getName());
                   // The stored category code is decoded through the variable's encoder to get the
                   // display value written in the label.
                   factorVals.add(i, var.getEncoder().decode(categs.get(i)).toString());
                 }
                // The effect's parenthesised-factors flag shifts every nest level by one before
                // the levels are turned into nest indicators.
                transferNest(modelEffects.get(effIndex).getFactorsInParens(), factorNests, factorNestInds);
            }
        }

    }

    /**
     * Turns nest levels into one boolean per factor: levels are rebased to max minus level (plus
     * one when addInd), the first factor is nested when its rebased level is above zero, and each
     * later one when its level differs from the previous one. For example levels [2,1,1] give
     * [0,1,1] and [false,true,false]; with addInd they give [1,2,2] and [true,true,false].
     */
    private static void transferNest(boolean addInd,List<Integer> nestLevel, List<Boolean> nestInd) {
             int nSize = nestLevel.size();
             ArrayList<Integer> tmpNestLevel = new ArrayList<Integer>(nSize);
             // Reads element 0 without a size check, so the list must hold at least one level; the
             // caller invokes this only when there are factors.
             int maxVal = (nestLevel.get(0)).intValue();
             for (int i = 1; i < nSize; i++) {
            	 int maxNestLevel = (nestLevel.get(i)).intValue();
              if (maxVal < maxNestLevel)
             	 maxVal = maxNestLevel;
             }
             for (int i = 0; i < nSize; i++) {
            	 int level = (nestLevel.get(i)).intValue();
            	 int newLevel = maxVal - level;
            	 if (addInd)
             	    newLevel = newLevel + 1;
            	 tmpNestLevel.add(i,newLevel);
             }
             if ( (tmpNestLevel.get(0)).intValue() > 0 )
             	nestInd.add(0,Boolean.valueOf(true));
             else
            	 nestInd.add(0,Boolean.valueOf(false));
             if (nSize > 1) {
                for (int i = 1; i < nSize; i++) {
              	    if ( tmpNestLevel.get(i) == tmpNestLevel.get(i-1) )
               	 nestInd.add(i,Boolean.valueOf(false));
              	    else
               	 nestInd.add(i,Boolean.valueOf(true));
                }
             }
    }


    /**
     * Sort the covariates and the factors according to the index order shown in the order variable list(regrParamOrdered)
     * so that the covariate/factor order matches the order of the variables in that list
     */
    private static void SortCovAndFactor(ArrayList<Integer> regrParamOrdered,
                                         ArrayList<Integer> covParams,
                                         ArrayList<Integer> factorParams) {
    	// Rewrites each list by the positions its entries take in regrParamOrdered: ordered
    	// [7,3,9] and covariates [9,7] give positions [2,0], sorted [0,2], so the list becomes
    	// [7,9].
    	int szRegr = 0;
        int szCov  = 0;
        int szFactor = 0;

        if (regrParamOrdered != null)
        	szRegr = regrParamOrdered.size();
        if (covParams != null)
        	szCov   = covParams.size();
        if (factorParams != null)
        	szFactor = factorParams.size();

        // Lists with zero or one entry are already in order and are left as they are.
        if (szCov > 1) {
        	int[] tmpCovInd = new int[szCov];
            for (int i = 0; i < szCov; i++) {
            	// With repeated values in the ordered list, the last matching position is the one
            	// kept.
            	for ( int j = 0; j < szRegr; j++)
            		if ( (covParams.get(i)).equals(regrParamOrdered.get(j)) )
            			tmpCovInd[i] = j;
            }
            Arrays.sort(tmpCovInd);
            for (int i = 0; i < szCov; i++)
            	covParams.set(i,regrParamOrdered.get(tmpCovInd[i]));
        }

        if (szFactor > 1) {
        	int[] tmpFactorInd = new int[szFactor];
            for (int i = 0; i < szFactor; i++) {
            	for ( int j = 0; j < szRegr; j++)
            		if ( (factorParams.get(i)).equals(regrParamOrdered.get(j)) )
            			tmpFactorInd[i] = j;
            }
            Arrays.sort(tmpFactorInd);
            for (int i = 0; i < szFactor; i++)
            	factorParams.set(i,regrParamOrdered.get(tmpFactorInd[i]));
        }
    }

    /**
     * Sort the factor levels and nested interactions according to the order index level
     * @param factorOrdered
     * @param factorInRegrParam
     * @param factorCats
     * @param factorNestLevel
     */
    private static void SortFactorCatAndNestLevel(ArrayList<Integer> factorOrdered,
    		                                      ArrayList<Integer> factorInRegrParam,
    		                                      ArrayList<Integer> factorCats,
    		                                      ArrayList<Integer> factorNestLevel) {
    	// For each position in the ordered factor list, finds the same factor in the original list
    	// and takes its category and nest level: ordered [5,2], original [2,5] and categories
    	// [10,11] give [11,10].
    	int szFactor = factorOrdered.size();
    	if ( szFactor > 1 ) {
    		// Results go into temporary lists first because reading and writing the same lists in
    		// one pass would overwrite values still to be read.
    		ArrayList<Integer> tmpCat      = new ArrayList<Integer>(szFactor);
    		ArrayList<Integer> tmpNestLevel = new ArrayList<Integer>(szFactor);
    		// get the catgory in order and the nested levels in order
    		for (int i = 0; i < szFactor; i++) {
    			for (int j = 0; j < szFactor; j++) {
    				if (  (factorInRegrParam.get(j)).equals(factorOrdered.get(i)) ) {
    					tmpCat.add(i,factorCats.get(j));
    					tmpNestLevel.add(i,factorNestLevel.get(j));
    					// Stops at the first match, so a repeated factor always takes the values
    					// of its first occurrence.
    					break;
    				}
    			}
    		}
    	    // put the categories and nested levels in order
    		for (int i = 0; i < szFactor; i++) {
    			factorCats.set(i,tmpCat.get(i));
    	       	factorNestLevel.set(i,tmpNestLevel.get(i));
    		}
    	}
    }

    /**
     * Write the RegressonParameter subnode.
     * @param xmlWriter The xml writer instance.
     * @param regrParam The regresson parameter.
     * @param covFields The fields of the covariates.
     * @param covPowers The powers of the covariates.
     * @param factorFields The fields of the factors.
     * @param factorVals The values of the factors.
     * @param factorNestInds The nest indicators of the factors.
     */
    private   void writeRegressionParameterElement(XMLStreamWriter xmlWriter,
                                                          RegrParameter regrParam,
                                                          ArrayList<String> covFields,
                                                          ArrayList<Integer> covPowers,
                                                          ArrayList<String> factorFields,
                                                          ArrayList<String> factorVals,
                                                          ArrayList<Boolean> factorNestInds) {
        try {
            xmlWriter.writeStartElement("RegressionParameter");
            // An intercept is written with only the isIntercept attribute and no Covariate or
            // Factor children, whatever the lists hold.
            if ( regrParam.isIntercept() ) {
                XMLHelper.writeAttributeIfNotEmpty(xmlWriter,"isIntercept", "true");
            } else {
            	      int nCovParam = covFields.size();
                  if (nCovParam > 0) {
                  	for (int i = 0; i < nCovParam; i++) {
                  	    // Covariates are always written before factors, each with its field name
                  	    // and power.
                  	    xmlWriter.writeStartElement("Covariate");
                        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "field", covFields.get(i));
                        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "power", covPowers.get(i));
                      	xmlWriter.writeEndElement();
                  	}
                  }
                  int nFactorParam = factorFields.size();
                  if (nFactorParam > 0) {
                  	for (int i = 0; i < nFactorParam; i++) {
                  	    xmlWriter.writeStartElement("Factor");
                  	    XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "field",factorFields.get(i));
                  	    XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "value", factorVals.get(i));
                  	    // The nest list must be at least as long as the factor list, since it is
                  	    // read by the same index.
                  	    XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "nest", factorNestInds.get(i));
                  	    xmlWriter.writeEndElement();
                      	}
                  }
            }
            xmlWriter.writeEndElement(); //RegressonParameter

        } catch (XMLStreamException e) {
            // Stream errors are wrapped here because this method declares no checked exception,
            // unlike the other builders.
            throw new ACException(e,
            		ACMessages.STATXML_EXPORT_ERROR);
        }
    }


    private void buildModelTestStats(ActiveRegModelOutput activeModelOutput) throws XMLStreamException {
    	// Written only when a subject field is set; holds a single chi-square test with its
    	// statistic, significance and degrees of freedom.
    	this.xmlWriter.writeStartElement("ModelTestStats");
    	XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "description", "LikelihoodRatioTest");
    	XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "testID", "LikelihoodRatio");
    	
    	xmlWriter.writeStartElement("ChiTest");
    	XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "chiSquare", 
    			Double.valueOf(activeModelOutput.getChiSquare4SFMTest()));
    	// Significance above 0.45 is written as 1.0: 0.6 becomes 1.0 while 0.03 stays 0.03.
    	XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "sig", Double.valueOf(activeModelOutput.getSig4SFMTest() > 0.45 ? 
    			1.0 : activeModelOutput.getSig4SFMTest()));
    	// Degrees of freedom are fixed at 1 for this test.
    	XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "df", 1);
    	xmlWriter.writeEndElement();
    	
    	this.xmlWriter.writeEndElement();
    }
    

    /**
     * Check whether (and its internal code) need to output info. 
     * @param msgID - LocMsgId, message code
     * @return true: this needs output info; false: NOT output info
     */
    private static boolean isOutputedMsg(LocMsg msgID) {
    	// Matches by comparing message codes as strings, so two messages with the same code count
    	// as the same.
    	for(LocMsgId aMsgID : OUTPUT_MSG) {
    		if (aMsgID.getCode().compareTo( msgID.getCode()) == 0)
    			return true;
    	}
    	return false;
    }
    
    
    /**
     * Export the messages.
     */
    protected void exportMessage(XMLStreamWriter xmlWriter)
    		throws XMLStreamException {
	
		// Reads the warnings from the shared message service instance, so they include whatever
		// was sent before this export.
		Set<LocMsg> warningMsgs = 
    			PRMMessageService.getInstance().getWarningMessages();
		//check whether there is output message, which need to export to StatXML
		boolean hasOutputMsg = false;
		
	    // The first pass only checks whether any warning qualifies, so the Message element is
	    // opened only when something will go into it.
	    for (LocMsg msg : warningMsgs) {	    	
	    	if (isOutputedMsg(msg)) {
	    		hasOutputMsg  = true;
	    		break;
	    	}
	    }
	    
	    if (warningMsgs != null && warningMsgs.size() > 0 && hasOutputMsg) {
	        xmlWriter.writeStartElement("Message");
	        XMLHelper.writeAttributeIfNotEmpty(xmlWriter,
	                        "type", "warning");
	        xmlWriter.writeStartElement("PrintableList");
	        XMLHelper.writeAttributeIfNotEmpty(xmlWriter,
                "pattern", "");
	        // The second pass writes each qualifying warning as a PrintableValue inside the single
	        // PrintableList.
	        for (LocMsg msg : warningMsgs) {
	        	if (isOutputedMsg(msg)) {
	        		exportLocMsg(msg, xmlWriter);
	        	}
	        }
	        
	        xmlWriter.writeEndElement();
	        xmlWriter.writeEndElement();
	    }
     }
    
    
    /**
     * Export the warning message.
     * @param msg the warning message.
     */
    protected void exportLocMsg(LocMsg msg, XMLStreamWriter xmlWriter)
    		 throws XMLStreamException {
        xmlWriter.writeStartElement("PrintableValue");
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "storage", "string");
        // The message code becomes the label and the text is localized in the JVM's default
        // locale, not a locale taken from the settings.
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "label",
        		msg.getCode());

        XMLHelper.writeAttributeIfNotEmpty(xmlWriter,
                "value", msg.getLocalizedMessage(Locale.getDefault()));

        // Each exported message carries a StringFormat child describing it as a plain string.
        exportStringFormat(xmlWriter);

        xmlWriter.writeEndElement();
    }
    
    
    /**
     * Export the <StringFormat /> element.
     * @param xmlWriter the xml writer instance.
     */
    protected void exportStringFormat(XMLStreamWriter xmlWriter)
    		throws XMLStreamException {
        // Fixed format: name "string", with hexadecimal and width both 0.
        xmlWriter.writeStartElement("StringFormat");
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter,
                "name", "string");
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter,
        		"hexadecimal", 0);
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter,
        		"width", 0);

        xmlWriter.writeEndElement();
    }
    
    
	    /**
	     * 判断预测变量列表与 sepline 名字和成分是否在预测变量列表
	     * 如果有不在的，则创建消息，
	     * 预测变量不包含 sepline 时，生成相对应的消息。
	     * @return
	     */
		 private boolean checkIfOutputCurve() {
		    	boolean res = true;
		    	// With feature selection off there is nothing to check and the method returns true
		    	// without sending any warning.
		    	if (!this.prmSettings.getFeatureSel())
		    		return res;
		    	
		    	//get selected predictors indexes
		    	List<Integer> predIndexes = ACUtils.toList(this.prmSettings.getPredictorFieldIndexes());
		    	List<Tuple2<Integer, Double>> sepRepIndexes 
		    	= this.prmSettings.getSepLineReplace();
		    	int sepLinIndex = this.prmSettings.getSepLineFiledIndex();
		    	// The variable list is built from the data model and parameters only to turn field
		    	// indexes into names for the warnings.
		    	VarList varList = VarListHelper.createVarList(dataModel, parameters);
		    	//判断预测变量不包含 sepline 时，生成相对应的消息。
		    	if (!predIndexes.contains(sepLinIndex)) {
		    		String name = varList.getVar(sepLinIndex).getName();
		    		this.messageServ.sendWarningMessage(Messages.SEP_LINE_NOT_SELECT,name);
		    		return false;
		    	}
		    	// Each replacement field missing from the selected predictors sends its own
		    	// warning, but the method still returns true.
		    	for (Tuple2<Integer, Double> tuple2 : sepRepIndexes) {
		    		if (predIndexes.contains(tuple2.first))
		    			continue;
		    		String name = varList.getVar(tuple2.first).getName();
		    		this.messageServ.sendWarningMessage(Messages.SEP_REP_NOT_SELECT, name);
		    	}

		    	return res;
		    }

}

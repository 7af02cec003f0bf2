/*
 * Turns the regression-coefficient table of the StatXML model with ID "0" into parallel lists and
 * renders them through a table generator. Extract must run first: it fills one entry per parameter
 * in each list, reads the confidence level, and on a NullPointerException sets the shared status
 * to extract_failed. Validate and Generator both check that status before doing anything else.
 * Generator then passes the lists to the template under fixed keys and returns the rendered text.
 */
package com.qualara.ac.output.stp.output;

import com.qualara.ac.output.xmldata.statxml.StatXML;
import com.qualara.ac.output.xmldata.statxml.common.ParameterEstimate;
import com.qualara.ac.output.xmldata.statxml.common.ParameterStats;
import com.qualara.ac.outputdeprecated.common.Copyright;
import com.qualara.ac.outputdeprecated.common.DataModel;
import com.qualara.ac.outputdeprecated.common.Extractor2;
import com.qualara.ac.outputdeprecated.common.ParameterTuple;
import com.qualara.ac.outputdeprecated.common.ParametersType;
import com.qualara.ac.outputdeprecated.common.ProcessStatus;
import com.qualara.ac.outputdeprecated.common.TableGenerator;
import com.qualara.ac.outputdeprecated.common.data.DataHelper;
import com.qualara.ac.outputdeprecated.common.data.vm.VMTextHelper;
import com.qualara.ac.outputdeprecated.common.exception.OutputMessageException;
import com.qualara.ac.outputdeprecated.common.i18n.as.OutputMessages;
import com.qualara.ac.output.common.IndexGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

@Copyright
public class MeanStructureModelCoefficients implements Extractor2 {
	private static final Logger log = Logger.getLogger(MeanStructureModelCoefficients.class);
	/*
	 * Model terms
	 */
	private List<String> modelTerms = new ArrayList<String>();
	/**
	 * Each list from here to upperBound stays in step with modelTerms: index i holds the
	 * statistics of the i-th parameter. For a zero coefficient, the five lists after this one hold
	 * null at that index.
	 */
	private List<Double> cofficient = new ArrayList<Double>();
	private List<Double> stdError = new ArrayList<Double>();
	private List<Double> t = new ArrayList<Double>();
	private List<Double> sig = new ArrayList<Double>();
	private List<Double> lowerBound = new ArrayList<Double>();
	private List<Double> upperBound = new ArrayList<Double>();
	
	private List<ParameterEstimate> parameterEstimates;
	
	private Integer confidenceLevel;
	
	/**
	 * These two lists are parallel: each zero coefficient adds one cell index string and the value
	 * 0. Extract creates them anew on every call.
	 */
	private ArrayList<String> footIndexs;
	private ArrayList<Integer> footValues;
	
	
	public String Generator(TableGenerator tablegenerator, String path,
			List<ParameterTuple> parameters) {
		// When the status is anything but success, nothing is rendered and the caller gets null.
		if(Status() != ProcessStatus.process_status.success)
			return null;
		
		Map<String,Object> output = new HashMap<String,Object>();
		
		// These keys are the names under which the table generator receives each value.
		output.put("modelTerms", modelTerms);
		output.put("cofficient", cofficient);
		output.put("stdError", stdError);
		output.put("t",t);
		output.put("sig",sig);
		output.put("lowerBound",lowerBound);
		output.put("upperBound", upperBound);
		output.put("confidenceLevel", confidenceLevel);
		output.put("footIndexs", footIndexs);
		output.put("footValues", footValues);
		
		String ret = tablegenerator.Generator(path, output);
		if(log.isDebugEnabled())
			log.debug(ret);
		return ret;
	}

	public boolean Validate() {
		boolean result = true;
		try{
			if(!Status().equals(ProcessStatus.process_status.success))
				return false;
			// A NullPointerException from this check on the object's fields becomes
			// validate_failed status and a false result.
			ProcessStatus.validatenull4class(this);
		}
		catch(NullPointerException e){
			StatusReset(ProcessStatus.process_status.validate_failed, e);
			result = false;
		}
		return result;
	}

	@Override
	public void Extract(Map<ParametersType, Object> parameters) {
		try{
			StatXML statXml = (StatXML) parameters.get(ParametersType.STATXML);
			DataModel datamodel=(DataModel)parameters.get(ParametersType.DATAMODEL);
			List<ParameterStats> parameterStatsList = null;
			// A missing model, training summary or estimate list throws NullPointerException,
			// which the catch below turns into extract_failed.
			parameterEstimates = statXml.getPMMLModelByID("0").getTrainingSummary().getParameterEstimates();
			for (ParameterEstimate parameterEstimate : parameterEstimates) {
				// The first estimate group with source "regressionCoefficients" is used. If none
				// matches, parameterStatsList stays null and the loop below throws
				// NullPointerException.
				if (parameterEstimate.getParameterSource().equals("regressionCoefficients")) {
					parameterStatsList = parameterEstimate.getParameterStatsList();
					break;
				}
			}

			footIndexs = new ArrayList<String>();
			footValues = new ArrayList<Integer>();
			for (ParameterStats parameterStats : parameterStatsList) {
				modelTerms.add(VMTextHelper.convertToVMText(datamodel, parameterStats.getParamLabel()).toString());
				cofficient.add(parameterStats.getEstimate());

				// The comparison uses DataHelper's equality test, so the estimate is not compared
				// with 0.0 by plain ==.
				if (DataHelper.doubleValsEqual(parameterStats.getEstimate(), 0.0)) {
					/*
					 * Coefficient equal to zero: mark the cell with a footnote
					 * and leave the remaining statistics empty.
					 */
					footValues.add(0);
					// The row argument is the new term's position; for the third term,
					// cofficient.size() - 1 gives row 2 in column 0.
					footIndexs.add(IndexGenerator.getCellIndexString(0,cofficient.size() - 1 , 6, cofficient.size()));
					stdError.add(null);
					t.add(null);
					sig.add(null);
					lowerBound.add(null);
					upperBound.add(null);
				} else {
					stdError.add(parameterStats.getStdError());
					t.add(parameterStats.getTTest());
					sig.add(parameterStats.getSig());
					lowerBound.add(parameterStats.getConfIntervalLower());
					upperBound.add(parameterStats.getConfIntervalUpper());
				}

			}

			// The parameter is parsed as a float and rounded, so "99" gives 99 and "94.5" gives
			// 95. When the parameter is absent, the level is 95.
			if(statXml.getParameterValue("confidenceLevel") != null)
				confidenceLevel = Math.round(Float.parseFloat(statXml.getParameterValue("confidenceLevel")));
			else confidenceLevel = 95;
		}
		catch(NullPointerException e){
			// Entries appended before the exception stay in the lists. The failed status makes
			// Generator return null and Validate return false.
			StatusReset(ProcessStatus.process_status.extract_failed, e);
		}
	}
	
	/**
	 * This status is shared by Extract, Validate and Generator and carries the outcome of each
	 * step to the next.
	 */
	private ProcessStatus status = new ProcessStatus();
	public ProcessStatus.process_status Status(){return status.getstatus();}
	public void StatusReset(ProcessStatus.process_status status, Exception e){
		this.status.setstatus(status, e);
	}
	public void StatusReset(ProcessStatus.process_status status, String message) {
		this.status.setstatus(status, message);
	}
	
	/**
	 * Marks extraction as failed, logs the message and throws an
	 * OutputMessageException with the message and the component name "[STP]".
	 * @param str the failure message
	 * @param tmpl the output message template
	 */
	public void StatusReset_Extract_Failed(String str, OutputMessages tmpl) {
		StatusReset(ProcessStatus.process_status.extract_failed, str);
		log.error("[STP OutputComponent] illegal required: " + str);
		throw new OutputMessageException(tmpl, new Object[] { str, "[STP]" });
	}
	
}

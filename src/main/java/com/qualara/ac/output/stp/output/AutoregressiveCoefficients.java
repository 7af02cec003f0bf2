/*
 * Reads the autoregressive coefficient statistics of model "0" from a StatXML training summary
 * into six parallel lists, one entry per coefficient, plus an integer confidence level, and passes
 * them to a TableGenerator as a keyed map. Callers run Extract, then Validate, then Generator. All
 * three read or write the shared ProcessStatus, so a failure in an earlier step makes Validate
 * return false and Generator return null.
 */
package com.qualara.ac.output.stp.output;

import com.qualara.ac.output.xmldata.statxml.StatXML;
import com.qualara.ac.output.xmldata.statxml.common.ParameterEstimate;
import com.qualara.ac.output.xmldata.statxml.common.ParameterStats;
import com.qualara.ac.outputdeprecated.common.Copyright;
import com.qualara.ac.outputdeprecated.common.Extractor2;
import com.qualara.ac.outputdeprecated.common.ParameterTuple;
import com.qualara.ac.outputdeprecated.common.ParametersType;
import com.qualara.ac.outputdeprecated.common.ProcessStatus;
import com.qualara.ac.outputdeprecated.common.ProcessStatus.process_status;
import com.qualara.ac.outputdeprecated.common.TableGenerator;
import com.qualara.ac.outputdeprecated.common.exception.OutputMessageException;
import com.qualara.ac.outputdeprecated.common.i18n.as.OutputMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Copyright
public class AutoregressiveCoefficients implements Extractor2{
    private static final Logger log = LogManager.getLogger(AutoregressiveCoefficients.class);
	/**
	 * Parallel lists filled together by Extract: index i of each holds the estimate, standard
	 * error, t statistic, significance and confidence bounds of the same coefficient.
	 */
	private List<Double> cofficient= new ArrayList<Double>();
	private List<Double> stdError= new ArrayList<Double>();
	private List<Double> t= new ArrayList<Double>();
	private List<Double> sig= new ArrayList<Double>();
	private List<Double> lowerBound= new ArrayList<Double>();
	private List<Double> upperBound= new ArrayList<Double>();
	
	private List<ParameterEstimate> parameterEstimates;
	private Integer confidenceLevel;

	/**
	 * Returns null without calling the table generator unless the status is still success; the
	 * parameters argument is not read.
	 */
	public String Generator(TableGenerator tablegenerator, String path, List<ParameterTuple> parameters) {
		if(Status()!=process_status.success)
			return null;
		String ret=null;

		Map<String, Object> output = new HashMap<String, Object>();
		
		output.put("cofficient",cofficient);
		output.put("stdError",stdError);
		output.put("t",t);
		output.put("sig",sig);
		output.put("lowerBound",lowerBound);
		output.put("upperBound",upperBound);
		output.put("confidenceLevel", confidenceLevel);
		
		 ret = tablegenerator.Generator(path, output);
		if(log.isDebugEnabled()) log.debug(ret);
		return ret;
		
	}
	
	@Override
	public boolean Validate() {
		boolean result=true;
		try {
			if(!Status().equals(process_status.success))
				return false;
			
			// Any NullPointerException raised by this check moves the status to validate_failed,
			// so a later Generator call returns null.
			ProcessStatus.validatenull4class(this);	
		} catch (NullPointerException e) {
			StatusReset(process_status.validate_failed,e);
			result=false;
		}
		return result;
	}
	
	@Override
	public void Extract(Map<ParametersType, Object> parameters) {		
		try {
			StatXML statXml = (StatXML) parameters.get(ParametersType.STATXML);
			// Only the PMML model with ID "0" is read; a missing model, training summary or
			// estimate list throws NullPointerException, which the catch below handles.
			parameterEstimates = statXml.getPMMLModelByID("0").getTrainingSummary().getParameterEstimates();
			List<ParameterStats> parameterStatsList = null;
			// find the AR coefficients entry in the training summary
			for(ParameterEstimate parameterEstimate : parameterEstimates){
				if (parameterEstimate.getParameterSource().equals("ARCoefficients")){
					parameterStatsList = parameterEstimate.getParameterStatsList();
					break;
				}
			}
			// If no estimate had the source ARCoefficients, parameterStatsList is still null here,
			// and the loop throws into the catch, which sets extract_failed.
			for (ParameterStats stats : parameterStatsList) {
				cofficient.add(stats.getEstimate());
				stdError.add(stats.getStdError());
				t.add(stats.getTTest());
				sig.add(stats.getSig());
				lowerBound.add(stats.getConfIntervalLower());
				upperBound.add(stats.getConfIntervalUpper());
			}
			if (statXml.getParameterValue("confidenceLevel") != null) {
				// The value is parsed as a float and rounded to the nearest integer, so "95.0"
				// gives 95 and "97.5" gives 98; without the parameter the level is 95.
				confidenceLevel = Math.round(Float.parseFloat(statXml.getParameterValue("confidenceLevel")));
			} else {
				confidenceLevel = 95;
			}
		} catch (NullPointerException e) {
            // The failure is only recorded, not rethrown, so callers learn of it through Status or
            // Validate.
            StatusReset(process_status.extract_failed,e);
        }
	}
    /************ Status ****************/
    private ProcessStatus status=new ProcessStatus();
    public ProcessStatus.process_status  Status(){return status.getstatus();}
    public void StatusReset(ProcessStatus.process_status status,Exception e){this.status.setstatus(status, e);}
    public void StatusReset(ProcessStatus.process_status status,String message){this.status.setstatus(status, message);}  
    /**
     * Records extract_failed, logs the message and then always throws, so the caller never
     * continues past this call.
     */
    public void StatusReset_Extract_Failed(String message, OutputMessages outputMessage){
    	StatusReset(process_status.extract_failed,message);
    	  log.error("[STP OutputComponent] illegal required: "+message);
		  throw new OutputMessageException(outputMessage,new Object[]{message,"[STP]"});
    }

}

/*
 * Collects the input fields excluded from the model by scanning notification messages filed under
 * two warning keys and taking each field name from the quoted part of its message. Extract fills
 * the inputs list and a parallel index list that records which key reported each input. Generator
 * then passes these, with the key array, to the table generator, or emits only a noExcludedInputs
 * flag when nothing was excluded or the status is not success. A NullPointerException in Extract
 * becomes a thrown OutputMessageException.
 */
package com.qualara.ac.output.stp.output;

import com.qualara.ac.outputdeprecated.common.Copyright;
import com.qualara.ac.outputdeprecated.common.Extractor2;
import com.qualara.ac.outputdeprecated.common.Notification;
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
public class ExcludedInputs implements Extractor2 {
	private static final Logger log = LogManager.getLogger(ExcludedInputs.class);
	private Notification notification;
	
	private List<String> inputs;
	/**
	 * Warning keys whose messages name excluded inputs; inputsLabelIndex stores their array
	 * positions.
	 */
	private String[] MessageKeyList={
			"AEQSP0001W",
			"AEQSP0002W"		
	};
	boolean hasExcluded=false;
	/**
	 * Parallel to inputs: entry i is the MessageKeyList index under which inputs[i] was found, for
	 * example 1 for an input reported under the second key.
	 */
	private List<Integer> inputsLabelIndex;
	
	@Override
	public String Generator(TableGenerator tablegenerator, String path, List<ParameterTuple> parameters) {
		Map<String, Object> output = new HashMap<String, Object>();
		
		String ret=null;
		// A failed status still produces output, the noExcludedInputs variant, rather than null.
		if (Status() == process_status.success && hasExcluded) {
			output.put("noExcludedInputs", false);
			output.put("inputs", inputs);
			output.put("reasons", MessageKeyList);
			output.put("inputsLabelIndex", inputsLabelIndex);			
			ret= tablegenerator.Generator(path, output);			
		} else {
			output.put("noExcludedInputs", true);
			ret= tablegenerator.Generator(path, output);
		}
		if (log.isDebugEnabled()) log.debug(ret);
		return ret;
	}

	@Override
	public boolean Validate() {
		boolean result = true;
		try {
			if (!Status().equals(process_status.success))
				return false;

			ProcessStatus.validatenull4class(this);
		} catch (NullPointerException e) {
			StatusReset(process_status.validate_failed, e);
			result = false;
		}
		return result;
	}

	@Override
	public void Extract(Map<ParametersType, Object> parameters) {
		try {
			// Reset on every call so that a repeated Extract does not append to earlier results.
			inputs=new ArrayList<String>();
			inputsLabelIndex=new ArrayList<Integer>();
			hasExcluded=false;
			notification = (Notification) parameters.get(ParametersType.NOTIFICATE);
			// An invalid notification leaves inputs empty, which is reported as no excluded inputs
			// rather than as a failure.
			if(notification.Validate()){
				// process only if notifcation is valid
				for(int i=0;i<MessageKeyList.length;i++){
					// collect the messages reported under this warning key
					List<String> messages = notification.getValueByKey(MessageKeyList[i]);
					for(String message: messages){
						// find excluded inputs
						String field = findField(message);
						// Messages without a quoted, non-empty name are skipped.
						if(field!=null && !field.isEmpty()){
							inputs.add(field);
							inputsLabelIndex.add(i);
						}
					}
				}
			}
			if(inputs.size()>0){
				hasExcluded=true;
			}
		} catch (NullPointerException e) {
			// This call throws, so a missing notification or message list aborts extraction with
			// PMML_Element_Missing.
			StatusReset_Extract_Failed(e.getMessage(), OutputMessages.PMML_Element_Missing);
		}
	}
	/**
	 * Takes the text between the first and last double quote: for Input "age" dropped, begin is 6,
	 * end is 10, and the result is age. A single quote gives null, and two adjacent quotes give an
	 * empty string.
	 */
	private String findField(String message){
		int begin = message.indexOf("\"");
		int end = message.lastIndexOf("\"");
		if(begin>=0&&end>=begin+1){
			if(end<message.length()){
				return message.substring(begin+1,end);
			}
		}
		return null;
	}
	/************ Status ****************/
	private ProcessStatus status = new ProcessStatus();

	public ProcessStatus.process_status Status() {
		return status.getstatus();
	}

	public void StatusReset(ProcessStatus.process_status status, Exception e) {
		this.status.setstatus(status, e);
	}

	public void StatusReset(ProcessStatus.process_status status, String message) {
		this.status.setstatus(status, message);
	}

	public void StatusReset_Extract_Failed(String message, OutputMessages outputMessage) {
		StatusReset(process_status.extract_failed, message);
		log.error("[STP OutputComponent] illegal required: " + message);
		throw new OutputMessageException(outputMessage, new Object[]{message, "[STP]"});
	}

}

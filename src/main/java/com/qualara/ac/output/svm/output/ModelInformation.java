/*
 * Builds the model information pivot table for the linear SVM model in two steps that share
 * instance state. extract reads the StatXML, PMML and notification containers into fields, and
 * generate turns those fields into a map, renders it through the ModelInformation.vm template and
 * wraps the JSON in a LeafJson. The model kind, target, final predictor count, accuracy and
 * squared error come from the PMML general regression model. The input predictor count, penalty
 * function, lambda, epsilon and eta come from StatXML parameters. extract must run before
 * generate, because generate only reads what extract stored.
 */
package com.qualara.ac.output.svm.output;

import com.qualara.ac.output.base.GeneratorBase;
import com.qualara.ac.output.base.InputContainer;
import com.qualara.ac.output.base.OutputSettingBase;
import com.qualara.ac.output.base.tree.LeafJson;
import com.qualara.ac.output.base.tree.NodeBase;
import com.qualara.ac.output.common.LocalizationProcessorBase;
import com.qualara.ac.output.common.Notification;
import com.qualara.ac.output.common.OutputJsonGenerator;
import com.qualara.ac.output.common.ResourceLoader;
import com.qualara.ac.output.svm.output.data.LocalizationProcessor;
import com.qualara.ac.output.xmldata.pmml.PMML;
import com.qualara.ac.output.xmldata.pmml.common.MiningField;
import com.qualara.ac.output.xmldata.pmml.common.MiningSchema;
import com.qualara.ac.output.xmldata.pmml.dictionary.Extension;
import com.qualara.ac.output.xmldata.pmml.generalregression.GeneralRegressionModel;
import com.qualara.ac.output.xmldata.pmml.modelexplanation.ModelExplanation;
import com.qualara.ac.output.xmldata.pmml.modelexplanation.PredictiveModelQuality;
import com.qualara.ac.output.xmldata.statxml.PMMLModel;
import com.qualara.ac.output.xmldata.statxml.StatXML;
import com.qualara.ac.outputcommon.data.ContainerType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ModelInformation implements GeneratorBase{
    private Notification notification;
    
    private String target;
    /**
     * Passed through the localization processor in generate, so this value is a key to be
     * processed rather than display text.
     */
    private String modelBuildingMethod = "Linear_SVM"; //$NON-NLS-1$
    private String penaltyFunction;
    private int numOfPredictors = 0;
    /**
     * Counted by extract from the mining schema; it is separate from numOfPredictors, which counts
     * every input field.
     */
    private int numFinalPredictors = 0;
    private double lambda = 0;
    private double epsilon = 0;
    private double eta = 0;
    private double averageSquaredError = 0;
    private double classificationAccuracy = 0;
    
    private String msgKey;
    
    /**
     * Stays 8 unless extract finds a classification model, which sets it to 7; generate emits it
     * under the key NumberOfCategories.
     */
    private int numberOfCategories = 8;
    
    /**
     * Both flags stay false when the PMML has no general regression model, or when its function
     * name is neither classification nor regression.
     */
    public boolean isClassification = false;
    public boolean isRegression = false;

	public Notification getNotification() {
        return notification;
    }

	public String getTarget() {
		return target;
	}

	public String getModelBuildingMethod() {
		return modelBuildingMethod;
	}

	public String getPenaltyFunction() {
		return penaltyFunction;
	}

	public int getNumOfPredictors() {
		return numOfPredictors;
	}

	public int getNumFinalPredictors() {
		return numFinalPredictors;
	}

	public double getLambda() {
		return lambda;
	}

	public double getEpsilon() {
		return epsilon;
	}

	public double getEta() {
		return eta;
	}

	public double getAverageSquaredError() {
		return averageSquaredError;
	}

	public double getClassificationAccuracy() {
		return classificationAccuracy;
	}

	public int getNumberOfCategories() {
		return numberOfCategories;
	}

	public boolean isClassification() {
		return isClassification;
	}

	public boolean isRegression() {
		return isRegression;
	}

	public String getMsgKey() {
		return msgKey;
	}

	public void setMsgKey(String msgKey) {
		this.msgKey = msgKey;
	}

	/**
	 * Returns false when the StatXML or PMML container is missing, before any field is set; the
	 * notification may be null. It also returns false when StatXML has no PMML model with id 0,
	 * but in that case only after all fields have been filled.
	 */
	public Boolean extract(String outputWidgetName,
            OutputSettingBase outputSettings, InputContainer inputContainer) {
        StatXML statXML = (StatXML) inputContainer.getContainerWhithoutException(ContainerType.STATXML);
        if (statXML == null) {
            return false;
        }
        PMML pmml = (PMML) inputContainer.getContainerWhithoutException(ContainerType.PMML);
        if (pmml == null) {
        	return false;
        }
        this.notification = (Notification) inputContainer.getContainerWhithoutException(ContainerType.NOTIFICATION);
        
        GeneralRegressionModel grm = pmml.getGeneralRegressionModel();
        if (grm != null) {
        	String functionName = grm.getFunctionName();
        	//for svm classification model functionName = classification
        	//for svm regression model functionName = regression 
        	if (functionName.equals("classification")) {
        		isClassification = true;
        		numberOfCategories = 7;
        	} else if (functionName.equals("regression")) {
        		isRegression = true;
        	}
        	
        	this.target = grm.getTargetVariableName();
        	
        	// get final number of predictors
        	MiningSchema ms = grm.getMiningSchema();
        	if (ms != null) {
        		List<MiningField> mfl = ms.getMiningFieldList();
        		if (mfl != null) {
        			Iterator<MiningField> mflIt = mfl.iterator();	
					while (mflIt.hasNext()){  
					    MiningField miningField = mflIt.next();  
					    //count non-target fields with positive importance
					    if(!(miningField.getUsageType() == MiningField.FieldUsageType.predicted)&&(miningField.getImportance() > 0)) {
					    	numFinalPredictors++;
					    }
					}
        		}
        	}
        	
        	// get average square error and classification accuracy
			ModelExplanation me = grm.getModelExplanation();
			if (me != null) {
				PredictiveModelQuality pmq = me.getPredictiveModelQuality();
				if (pmq != null){
					Extension ex = pmq.getExtension();
		    		if (ex != null) {
		    			String name = ex.getName();
		    			// Accuracy is read only from an extension named totalAccuracy. A value
		    			// that does not parse is printed as a stack trace and leaves
		    			// classificationAccuracy at its earlier value, which is 0 on a fresh
		    			// instance.
		    			if (name.equals("totalAccuracy")) {
		    				String value = ex.getValue();
		    				try{
		    					classificationAccuracy = Double.parseDouble(value);
		    				} catch(NumberFormatException ne) {
		    					ne.printStackTrace();
		    				}
		    			}
		    		}
					// Read whenever the quality element exists, whether or not the extension check
					// above matched.
					averageSquaredError = pmq.getMeanSquaredError();
				}
			}
        }
        
        // get number of predictors
        numOfPredictors = 0;
        // numOfPredictors is reset to 0 just above, so it stays 0 when the inputFieldList
        // parameter is absent. Otherwise it is the list size, which counts all inputs regardless
        // of their importance.
        if (statXML.getParameterListValue("inputFieldList") != null) {
    		numOfPredictors = statXML.getParameterListValue("inputFieldList").size();
        }
        this.penaltyFunction = statXML.getParameterValue("penaltyFunction");
        String lambdaString = statXML.getParameterValue("lambda");
		// Lambda, epsilon and eta keep 0 when their parameter is missing or empty. A non-numeric
		// value throws NumberFormatException out of extract, because these parses are not caught.
		if (lambdaString != null && !lambdaString.isEmpty()) {
			this.lambda = Double.parseDouble(lambdaString);
		} 
		
		String epsilonString = statXML.getParameterValue("epsilon");
		if (epsilonString != null && !epsilonString.isEmpty()) {
			this.epsilon = Double.parseDouble(epsilonString);
		}
		
		String etaString = statXML.getParameterValue("eta");
		if (etaString != null && !etaString.isEmpty()) {
			this.eta = Double.parseDouble(etaString);
		}
		
		PMMLModel pmmlModel =  statXML.getPMMLModelByID("0");
        if (pmmlModel == null) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Always accepts; no check is made on the extracted values.
     */
    public Boolean validate() {
        return true;
    }

    public NodeBase generate(OutputSettingBase outputSettings) {
        // A new localization processor is built on each call from the settings' client locale. It
        // localizes both the model building method and the message key.
        LocalizationProcessorBase localizationProcessor = new LocalizationProcessor(outputSettings.getClientLocale());
        OutputJsonGenerator generator = new OutputJsonGenerator(localizationProcessor, new ResourceLoader());
        
        Map<String, Object> output = new HashMap<String, Object>(); 
        output.put("target", target); //$NON-NLS-1$
        output.put("modelBuildingMethod", generator.getProcessor().process(modelBuildingMethod)); //$NON-NLS-1$
        output.put("numOfPredictors", numOfPredictors); //$NON-NLS-1$
        output.put("numOfFinalPredictors", numFinalPredictors); //$NON-NLS-1$
        output.put("NumberOfCategories", numberOfCategories); //$NON-NLS-1$
        output.put("penaltyFunction", penaltyFunction);
        output.put("lambda", this.lambda); //$NON-NLS-1$
        output.put("epsilon", this.epsilon); //$NON-NLS-1$
        output.put("eta", this.eta); //$NON-NLS-1$
        // Accuracy is scaled by 100 for display, so a parsed 0.85 is emitted as 85.0.
        output.put("classificationAccuracy", this.classificationAccuracy*100); //$NON-NLS-1$
        output.put("averageSquaredError", this.averageSquaredError); //$NON-NLS-1$
        output.put("isClassification", isClassification);
        output.put("isRegression", isRegression);
        
        //Render the pivot table JSON from the template
        String json = generator.Generator("com/qualara/ac/output/svm/vm/ModelInformation.vm", output); //$NON-NLS-1$
        // When setMsgKey has supplied a key, the leaf carries a one-entry map from that key to its
        // localized text. Otherwise the five-argument constructor is used with no message map.
        // Both branches use the same id, type, title and JSON.
        if (getMsgKey() != null) {
        	Map<String, String> msgMap = new HashMap<String, String>();
        	msgMap.put(getMsgKey(), generator.getProcessor().process(getMsgKey()));
        	
	        return new LeafJson("ModelInformation",  //$NON-NLS-1$
	                LeafJson.JSON_TYPE.pivotTable, "ModelInformation",  //$NON-NLS-1$
	                json,  
	                null,
	                msgMap);
        } else {
        	return new LeafJson("ModelInformation",  //$NON-NLS-1$
                     LeafJson.JSON_TYPE.pivotTable, "ModelInformation",  //$NON-NLS-1$
                     json,  
                     null);
        }
    }
}

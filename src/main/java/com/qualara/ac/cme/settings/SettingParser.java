/*
 * Turns a parameter set and the input variable list into a Settings object. It reads the
 * evaluation field list and looks up each name in the variable list. It splits the resulting
 * positions into continuous and categorical index arrays. Unless only parameters are wanted, it
 * builds one field-index entry per clustering model from that model's predictors, then has
 * Settings combine each entry with the evaluation arrays. Scalar values such as bin counts,
 * significance, top-N and F-measure beta are read last. Any field name missing from the variable
 * list stops parsing with an IllegalArgumentException.
 */
package com.qualara.ac.cme.settings;

import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acpmml.model.cluster.ClusteringModel;
import com.qualara.analyticframework.api.parameters.Parameters;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * To parse settings from {@link Parameters}
 *
 */
public class SettingParser {
    private static Logger log = Logger.getLogger(SettingParser.class);

    private VarList varList;
    private Parameters parameters;
    private ParamParser parser;	
    private List<ClusteringModel> clusterModel;	
    /**
     * Set to true by parse(false) and never cleared, so a later parse(true) on the same parser
     * still sees it as true.
     */
    private boolean sendWarning = false;

    public SettingParser(VarList varList, Parameters parameters,
            List<ClusteringModel> clusterModel){
        this.varList = varList;
        this.parameters = parameters;
        // Built once from the parameters and reused for every typed lookup in later parse calls.
        parser = ParamParser.getParser(parameters);
        this.clusterModel = clusterModel;	
    }

    /**
     * Parse the parameters and create settings from the parameters and input dataset
     */
    public Settings parse(){
        return parse(false);
    }

    /**
     * Parse the parameters and create settings from the parameters and input dataset
     */
    public Settings parse(boolean onlyParameter){
        if(!onlyParameter)
        	sendWarning = true;
        Settings settings = new Settings();
        parseEvaluationFields(settings);
        parseGroupProfileFields(settings);
        // Model entries are filled only when onlyParameter is false. createAllFields must come
        // after both parseModelingFields, whose entries it walks, and parseEvaluationFields, whose
        // arrays it hands to each entry.
        if(!onlyParameter){
        	parseModelingFields(settings);	 
            settings.createAllFields(varList);
        }
        // distribution length
        int numBin = parser.getInt(ParamTags.NUM_BINS_OF_DISTRIBUTION);
        settings.setNumBinsOfDistribution(numBin);
        
        // bin of external evaluation
        numBin = parser.getInt(ParamTags.NUM_BINS_OF_EXTERNALEVALUATION);
        settings.setNumBinsOfExternalEvaluation(numBin);

        // significance level
        double sigLevel = parser.getDouble(ParamTags.SIGNIFICANCE);
        settings.setSigLevel(sigLevel);
        
        //top N for field importance table
        int topN = parser.getInt(ParamTags.TOP_N_FIELDS);
        settings.setTopNfields(topN);
        
        double beta = parser.getDouble(ParamTags.FMEASURE_BETA);
        settings.setFmeasure_beta(beta);
        // Delta K, distance measure, top-N Q values and BCubed alpha are not read here, so they
        // keep the defaults set in Settings.
        return settings;
    }

    private void parseEvaluationFields(Settings settings) {
        List<String> strEvaluation = parser.getStringList(ParamTags.EVALUATION_FIELD_LIST);
        // A null or empty list leaves both evaluation index arrays null in settings.
        if (null == strEvaluation || 0 >= strEvaluation.size()) {
        } else {
            List<Integer> contVarInd = new ArrayList<Integer>();
            List<Integer> catVarInd = new ArrayList<Integer>();
            Iterator<String> it = strEvaluation.iterator();
            while (it.hasNext()) {
                String fieldName = it.next();
                // Null or blank names are skipped without a lookup, so they never raise the
                // not-found error.
                if(null == fieldName || 0 == fieldName.length()){
                    continue;
                }
                // An unknown name throws IllegalArgumentException, which aborts the whole parse.
                int index = FindAndCheckFieldname(varList, fieldName);
                boolean isCont = varList.getVar(index).isContinuous();
                // A name listed twice is kept once. For example, the list [age, city, age], with
                // age continuous at index 0 and city categorical at index 3, gives cont [0] and
                // cat [3].
                boolean isDuplicated = checkDuplicatedField(contVarInd, catVarInd, index, isCont);
                if(isDuplicated){
                	if(sendWarning){
                		// TODO: send warning ?
                	}
                    		
                }else{
                    if (isCont) {
                        contVarInd.add(index);
                    } else {
                        catVarInd.add(index);
                    }
                }
            }

            // Each array is set only when non-empty, so a list with only categorical fields leaves
            // the continuous array null rather than empty.
            if (contVarInd.size() > 0) {
                int[] contInd = new int[contVarInd.size()];
                for (int i = 0; i < contVarInd.size(); ++i) {
                    contInd[i] = contVarInd.get(i);
                }
                settings.setEvaluationContIndex(contInd);
            }
            if (catVarInd.size() > 0) {
                int[] catInd = new int[catVarInd.size()];
                for (int i = 0; i < catVarInd.size(); ++i) {
                    catInd[i] = catVarInd.get(i);
                }
                settings.setEvaluationCatIndex(catInd);
            }
        }
    }
    private void parseGroupProfileFields(Settings settings) {
    }

    /*
     * get model setting from PMML
     */
    private void parseModelingFields(Settings settings) {
        
    	/* for each model */
    	for(ClusteringModel oneClusterModel : clusterModel){
        	List<Variable>predictors = oneClusterModel.getPredictors();
            List<Integer> contVarInd = new ArrayList<Integer>();
            List<Integer> catVarInd = new ArrayList<Integer>();

            // A model with null predictors still gets an entry, with both of its arrays empty.
            if (null != predictors) {
				for (int i = 0; i < predictors.size(); ++i) {
					int index = FindAndCheckFieldname(varList, predictors.get(i).getName());
					// Predictors that are neither continuous nor categorical are still checked
					// against varList but go into neither array. Unlike evaluation fields,
					// repeated predictors are not filtered out.
					if (predictors.get(i).isContinuous()) {
						contVarInd.add(index);
					} else if (predictors.get(i).isCategorical()) {
						catVarInd.add(index);
					}
				}
			}

            OneModelFieldIndex oneIndex = new OneModelFieldIndex();
            if (contVarInd.size() > 0) {
                int[] contInd = new int[contVarInd.size()];
                for (int i = 0; i < contVarInd.size(); ++i) {
                    contInd[i] = contVarInd.get(i);
                }
                oneIndex.setModelContIndex(contInd);
            }else{
            	// Unlike the evaluation arrays, a model's arrays are set to empty rather than left
            	// null.
            	oneIndex.setModelContIndex(new int[0]);
            }
            if (catVarInd.size() > 0) {
                int[] catInd = new int[catVarInd.size()];
                for (int i = 0; i < catVarInd.size(); ++i) {
                    catInd[i] = catVarInd.get(i);
                }
                oneIndex.setModelCatIndex(catInd);
            }else{
            	oneIndex.setModelCatIndex(new int[0]);
            }
            // Entries are appended in the order of clusterModel, so entry i in the model settings
            // belongs to model i.
            settings.getModelSetting().add(oneIndex);
        }
    }
    
    /**
     * Searches only the list that matches isCont, using a linear scan of that list.
     */
    private boolean checkDuplicatedField(List<Integer> contVarInd, List<Integer> catVarInd, int index, boolean isCont) {
        boolean res = false;
        if(isCont){
            if(contVarInd.contains(index))
                res = true;
        }else{
            if(catVarInd.contains(index))
                res = true;
        }
        return res;
    }

    /**
     * The returned position in varList is the field index used in every index array held by
     * Settings. A negative result from indexOf means the name is absent.
     */
    private int FindAndCheckFieldname(VarList varList, String fieldName) {
        int index = varList.indexOf(fieldName);
        if (index < 0) {
            throw new IllegalArgumentException("Field not found in input data: " + fieldName);
        }
        return index;
    }

}

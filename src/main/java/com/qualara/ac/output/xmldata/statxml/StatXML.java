/*
 * Holds the top-level stat XML data: a raw string, the data model, the descriptive model, the PMML
 * model list and the build-setting parameters. Lookups by model ID or type scan the PMML list in
 * order and return the first match. Two setters declare the same BuildSettings/Parameter path:
 * setTargetField picks out the target field name, and setParameter indexes every parameter by name
 * for the getParameter lookups, which need setParameter to have run first.
 */
package com.qualara.ac.output.xmldata.statxml;

import com.qualara.ac.output.xmldata.copyright.Copyright;
import com.qualara.ac.output.xmldata.statxml.datamodel.DataModel;
import com.qualara.ac.output.xmlhelper.annotation.Path;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * StatXML class
 * 
 */
@Copyright
public class StatXML {
    private String mStatXML;
    private DataModel dataModel;
    private List<PMMLModel> pMMLModelList;
    private DescriptiveModel descriptiveModel;
    private String targetField;
    private Map<String, OutputXmlParameter> pParameterMap;
    private List<OutputXmlParameter> pParamList;

    public String getStatXMML() {
        return mStatXML;
    }

    public void setStatXMML(String statxml) {
        this.mStatXML = statxml;
    }

    public DescriptiveModel getDescriptiveModel() {
        return descriptiveModel;
    }

    public void setDescriptiveModel(DescriptiveModel descriptiveModel) {
        this.descriptiveModel = descriptiveModel;
    }

    public DataModel getDataModel() {
        return dataModel;
    }

    public void setDataModel(DataModel dataModel) {
        this.dataModel = dataModel;
    }

    /**
     * get PMMLModel instance by modelID,if not found,return null
     * 
     * @param modelID model id to look for
     * @return the matching PMMLModel, or null
     */
    public PMMLModel getPMMLModelByID(String modelID) {
        // Requires the list to be set and every scanned model to have a non-null ID; the first
        // model with an equal ID wins.
        for(PMMLModel pmml : pMMLModelList) {
            if(pmml.getModelID().equals(modelID)) {
                return pmml;
            }
        }
        // if modelID=0 and pmml model number is one return the first one.
        if(modelID.equals("0") && pMMLModelList.size() == 1) {
            return pMMLModelList.get(0);
        } else {
            return null;
        }
    }

    /**
     * get PMMLModel instance by modelType,if not found,return null
     * 
     * @param modelType model type to look for
     * @return the matching PMMLModel, or null
     */
    public PMMLModel getPMMLModelByType(String modelType) {
        for(PMMLModel pmml : pMMLModelList) {
            if(pmml.getModelType().equals(modelType)) {
                return pmml;
            }
        }
        return null;
    }

    public List<PMMLModel> getPMMLModelList() {
        return pMMLModelList;
    }

    public void setPMMLModelList(List<PMMLModel> pMMLModelList) {
        this.pMMLModelList = pMMLModelList;
    }

    public String getTargetField() {
        return targetField;
    }

    @Path(xpath = "BuildSettings/Parameter")
    public void setTargetField(List<Parameter> params) {
        for(Parameter param : params) {
            if(param.getName() != null && (param.getName().equals("targetField") || param.getName().equals("TargetField"))) {
                targetField = param.getValue().toString();
            }
        }
    }

    public Map<String, OutputXmlParameter> getParameter() {
        return pParameterMap;
    }

    public List<OutputXmlParameter> getParameterAsList() {
        return pParamList;
    }

    public String getParameterValue(String name) {
        OutputXmlParameter param = pParameterMap.get(name);
        // try to get parameter with first character to uppercase
        if(param == null && name.length() > 1) {
            // Example: "targetField" misses, becomes "TargetField" and is looked up again;
            // one-character names skip this retry.
            name = name.substring(0, 1).toUpperCase() + name.substring(1);
            param = pParameterMap.get(name);
        }
        if(param != null) {
            return param.getValue();
        }
        return null;
    }

    public List<Value> getParameterListValue(String name) {
        if(pParameterMap.get(name) == null) {
            // A missing name gets a new empty list on each call, and unlike getParameterValue
            // there is no retry with an uppercase first letter.
            return new ArrayList<Value>();
        }
        return pParameterMap.get(name).getValueList();
    }

    public StructuredValue getParameterStructuredValue(String name) {
        if(pParameterMap.get(name) != null) {
            return pParameterMap.get(name).getStructuredValue();
        }
        return null;
    }

    @Path(xpath = "BuildSettings/Parameter")
    public void setParameter(List<OutputXmlParameter> params) {
        // Replaces any earlier map on each call; if two parameters share a name, the later one
        // overwrites the earlier in the map while the list still keeps both.
        this.pParameterMap = new HashMap<String, OutputXmlParameter>();
        for(OutputXmlParameter param : params) {
            this.pParameterMap.put(param.getName(), param);
        }
        this.pParamList = params;
    }
}

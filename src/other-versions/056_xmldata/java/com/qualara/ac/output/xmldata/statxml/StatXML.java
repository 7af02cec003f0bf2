/*
 * Root of the statistical output: a data model, a list of PMML models, a descriptive model and the
 * build settings. The BuildSettings/Parameter elements feed two setters. setParameter indexes
 * every parameter by name for getParameterValue and getParameterListValue, and setTargetField
 * pulls out the one named targetField. Model lookups scan pMMLModelList in order and return the
 * first match, or null.
 */
package com.qualara.ac.output.xmldata.statxml;

import com.qualara.ac.output.xmldata.copyright.Copyright;
import com.qualara.ac.output.xmldata.statxml.datamodel.DataModel;
import com.qualara.ac.output.xmlhelper.annotation.Path;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Statistical output: data model, PMML models, descriptive model,
 * target field and build setting parameters.
 */

@Copyright
public class StatXML {

    private DataModel dataModel;
    private List<PMMLModel> pMMLModelList;
    private DescriptiveModel descriptiveModel;

    private String targetField;
    private Map<String, OutputXmlParameter> pParameterMap;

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
     * Get model by model ID.
     * @param modelID model id
     * @return PMML model
     */
    public PMMLModel getPMMLModelByID(final String modelID) {
        // The list must be set first. Each scanned model's ID is compared with equals, and the
        // first model with that ID is returned.
        for (PMMLModel pmml : pMMLModelList) {
            if (pmml.getModelID().equals(modelID)) {
                return pmml;
            }
        }
        return null;
    }

    /**
     * Get model by model Type
     * @param modelType model type
     * @return PMML model
     */
    public PMMLModel getPMMLModelByType(final String modelType) {
        for (PMMLModel pmml : pMMLModelList) {
            if (pmml.getModelType().equals(modelType)) {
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
        // Parameters without a name are skipped. If several are named targetField, the last one's
        // value wins, and if none matches, targetField keeps its earlier value.
        for (Parameter param : params) {
            if (param.getName() != null) {
                if (param.getName().equals("targetField")) {
                    targetField = param.getValue().toString();
                }
            }
        }
    }

    public Map<String, OutputXmlParameter> getParameter() {
        return pParameterMap;
    }

    public String getParameterValue(String name) {
        // Returns null both when the name is absent and when its parameter's value is null.
        // setParameter must have run first, as the map starts null.
        if (pParameterMap.get(name) != null) {
            return pParameterMap.get(name).getValue();
        } else {
            return null;
        }
    }

    public List<Value> getParameterListValue(String name) {
        // Unlike getParameterValue, this has no absent-name check, so the name must already be in
        // the map.
        return pParameterMap.get(name).getValueList();
    }

    @Path(xpath = "BuildSettings/Parameter")
    public void setParameter(List<OutputXmlParameter> params) {
        // Each call replaces the whole map. With duplicate names the later parameter wins: two
        // parameters named alpha leave only the second.
        pParameterMap = new HashMap<String, OutputXmlParameter>();
        for (OutputXmlParameter param : params) {
            pParameterMap.put(param.getName(), param);
        }
    }
}

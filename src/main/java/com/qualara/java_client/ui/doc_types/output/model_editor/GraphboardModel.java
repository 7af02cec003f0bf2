/*
 * Immutable-style holder for everything used together to build a graphboard view of a model: the
 * template and its source, variable names, variable and summary mappings, measurement levels,
 * titles, stylesheet name, label, repository path and template builder. All values come through
 * the constructor and are read through getters. Only the model map info can be changed afterward,
 * through its setter. Getters return the stored references, so callers share the same set and maps
 * with whoever supplied them.
 */
package com.qualara.java_client.ui.doc_types.output.model_editor;

import com.qualara.java_client.ui.doc_types.output.ModelViewerItem;
import com.qualara.pes.ui.dialog.jaxws.RepositoryPathInfo;
import com.qualara.vis.Source;
import com.qualara.vis.graphboard.template.TemplateBuilder;
import com.qualara.vis.specification.data.MeasurementLevel;
import com.qualara.vis.template.Template;

import java.util.Map;
import java.util.Set;

public class GraphboardModel {
    private final Template mTemplate;
    private final Set<String> mVarNames;
    private final Map<String, String> mVarMapping;
    private final Map<String, String> mSumMapping;
    private final Map<String, MeasurementLevel> mVarMeasureLevels;
    private final Map<String, String> mTitlesMap;
    private final String                mStylesheetName;
    private final String                mLableStr;
    private final Source                mTemplateSource;
    private final TemplateBuilder       templateBuilder;
    private RepositoryPathInfo          mRpi;
    private ModelViewerItem.ModelMapInfo mModelMapInfo;

    /**
     * The var argument becomes the variable mapping and sum becomes the summary mapping. Nothing
     * is checked for null or copied.
     */
    public GraphboardModel(Template template, Set<String> varNames, Map<String, String> var, Map<String, String> sum,
            Map<String, MeasurementLevel> varMeasureLevels, Map<String, String> titlesMap, String stylesheetName,
            String lable, Source templateSource, RepositoryPathInfo rpi, TemplateBuilder templateBuilder)
    {
        mTemplate = template;
        mVarNames = varNames;
        mVarMapping = var;
        mSumMapping = sum;
        mVarMeasureLevels = varMeasureLevels;
        mTitlesMap = titlesMap;
        mStylesheetName = stylesheetName;
        mLableStr = lable;
        mTemplateSource = templateSource;
        mRpi = rpi;
        this.templateBuilder = templateBuilder;
    }
    public Template getTemplate() {
        return mTemplate;
    }

    public Set<String> getVarNames() {
        return mVarNames;
    }

    public Map<String, String> getVarMapping() {
        return mVarMapping;
    }

    public Map<String, String> getSumMapping() {
        return mSumMapping;
    }

    public Map<String, MeasurementLevel> getVarMeasureLevels() {
        return mVarMeasureLevels;
    }

    public Map<String, String> getTitlesMapping() {
        return mTitlesMap;
    }
    
    public String getStylesheetName() {
        return mStylesheetName;
    }
    
    public String getLableStr() {
        return mLableStr;
    }

    public Source getTemplateSource() {
        return mTemplateSource;
    }
    
    public RepositoryPathInfo getRpi() {
        return mRpi;
    }

    public TemplateBuilder getTemplateBuilder() {
        return templateBuilder;
    }
    
    /**
     * Null until setModelMapInfo is called, since the constructor does not set it.
     */
    public ModelViewerItem.ModelMapInfo getModelMapInfo() {
        return mModelMapInfo;
    }

    public void setModelMapInfo(ModelViewerItem.ModelMapInfo modelMapInfo) {
        mModelMapInfo = modelMapInfo;
    }
}

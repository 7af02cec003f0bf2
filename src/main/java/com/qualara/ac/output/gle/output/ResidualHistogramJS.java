/*
 * Produces a histogram of standardized deviance residuals for model "0". extract finds the
 * residual array in the influential outliers multivariate data, records whether it holds values,
 * and localizes the axis label. generate then renders a shared histogram template with this object
 * as its data. The extractSuccess flag links the steps: validate returns it, and generate yields
 * null unless it is true. getValues depends on the array stored by a successful extract.
 */
package com.qualara.ac.output.gle.output;

import com.qualara.ac.output.base.GeneratorBase;
import com.qualara.ac.output.base.InputContainer;
import com.qualara.ac.output.base.OutputSettingBase;
import com.qualara.ac.output.base.tree.LeafJson;
import com.qualara.ac.output.base.tree.NodeBase;
import com.qualara.ac.output.common.LocalizationProcessorBase;
import com.qualara.ac.output.common.OutputJsonGenerator;
import com.qualara.ac.output.common.ResourceLoader;
import com.qualara.ac.output.common.exception.OutputMessageException;
import com.qualara.ac.output.common.i18n.as.OutputMessages;
import com.qualara.ac.output.gle.output.data.LocalizationProcessor;
import com.qualara.ac.output.xmldata.statxml.ModelDiagnostics;
import com.qualara.ac.output.xmldata.statxml.StatXML;
import com.qualara.ac.output.xmldata.statxml.common.Array;
import com.qualara.ac.output.xmldata.statxml.common.Coordinates;
import com.qualara.ac.output.xmldata.statxml.common.DataGroup;
import com.qualara.ac.output.xmldata.statxml.common.MultivariateData;
import com.qualara.ac.output.xmldata.statxml.common.StatisticName;
import com.qualara.ac.outputcommon.data.ContainerType;

import java.util.ArrayList;
import java.util.List;

public class ResidualHistogramJS implements GeneratorBase {

    private static final String VM_NAME = "HistogramJSON.vm";

    /**
     * Set only in generate, so it stays null until a successful generate.
     */
    protected String               mTitle;

    protected String                xAxisLabel             = "";

    /**
     * Starts false and only extract sets it to true; nothing here resets it.
     */
    private Boolean               extractSuccess         = false;
    private Array valuesArray;

    @Override
    public Boolean extract(String outputWidgetName, OutputSettingBase outputSettings,
            InputContainer inputContainer) throws OutputMessageException {
        StatXML statXML = (StatXML) inputContainer.getContainerWhithoutException(ContainerType.STATXML);

        // A missing StatXML, model "0" or diagnostics is not an error here. valuesArray then stays
        // null and extract returns false.
        if (statXML != null && statXML.getPMMLModelByID("0") != null && statXML.getPMMLModelByID("0").getModelDiagnostics() != null) {
            ModelDiagnostics modelDiags = statXML.getPMMLModelByID("0").getModelDiagnostics();

            if (modelDiags != null) {
                // Throws when the diagnostics have no data group list, unlike the null checks
                // above.
                Coordinates stdDevCoord = getStandardizedDevResidual(modelDiags, outputWidgetName);
                if(stdDevCoord != null) {
                    this.valuesArray = stdDevCoord.getArray();
                }
            }
        }
        // Success needs at least one value. For example, an array of 0 values leaves the flag
        // false, and generate returns null.
        if(valuesArray != null && valuesArray.asDoubleArray().length > 0) {
            this.extractSuccess = true;
        }

        LocalizationProcessorBase localizationProcessor = new LocalizationProcessor(outputSettings.getClientLocale());
        // The label is localized even when extraction failed.
        xAxisLabel = localizationProcessor.process("Residual");
        
        return this.extractSuccess;
    }

    @Override
    public Boolean validate() {
        return this.extractSuccess;
    }


    @Override
    public NodeBase generate(OutputSettingBase outputSettings) {
        if(this.extractSuccess) {
            LocalizationProcessorBase localizationProcessor = new LocalizationProcessor(outputSettings.getClientLocale());
            OutputJsonGenerator generator = new OutputJsonGenerator(localizationProcessor, new ResourceLoader());
            // The title is localized at generation time with the same processor the rendering
            // uses.
            mTitle = generator.getProcessor().process("Residual_Histogram");
            String json = generator.Generator("com/qualara/ac/outputcommon/vm/" + VM_NAME, this);
            return new LeafJson(ResidualHistogramJS.class.getSimpleName(), LeafJson.JSON_TYPE.visualizationJS, ResidualHistogramJS.class.getSimpleName(), json, null);
        }
        else {
            // null means this generator produces no node, unlike the empty LeafJson returned by
            // the residual-by-predicted generators.
            return null;
        }
    }

    /**
     * Constant strings exposed by this object alongside the title, label and values.
     */
    public String getItemId() {
        return "residHistJS";
    }

    public String getClassName() {
        return "com.qualara.ac.outputcommon.output.HistogramJSGenerator";
    }

    public String getTitle() {
        return mTitle;
    }

    public String getXAxisLabel() {
        return xAxisLabel;
    }

    /**
     * Copies the residuals into a new list in array order. valuesArray must be non-null, which a
     * true extractSuccess guarantees.
     */
    public List<Double> getValues() {
        List<Double> retval = new ArrayList<Double>();
        Double[] values = valuesArray.asDoubleArray();
        
        for (int vidx = 0; vidx < values.length; ++vidx) {
            retval.add(values[vidx]);
        }
        
        return retval;
    }

    /**
     * Finds the standardized deviance residual coordinates of the first influential outliers data.
     * 
     * @param modelDiag
     * @param outputWidgetName the output, named by the message when the model has no data groups
     * @return the coordinates, or null if none found
     */
    private Coordinates getStandardizedDevResidual(ModelDiagnostics modelDiag, String outputWidgetName)
            throws OutputMessageException {
        List<DataGroup> dataGroups = modelDiag.getDataGroupList();
        if (dataGroups == null) {
            throw new OutputMessageException(OutputMessages.PMML_Element_Missing,
                    "StatXML ModelDiagnostics/DataGroup with MultivariateData InfluentalOutliers", outputWidgetName);
        }
        Coordinates result = null;
        // Stops at the first group holding InfluentalOutliers even if that data lacks the residual
        // coordinates. Later groups are never searched, and null is returned.
        for (DataGroup group : dataGroups) {
            MultivariateData mulVarData = group.getMultivariateData("InfluentalOutliers");
            if (mulVarData != null) {
                result = mulVarData.getCoordsByFeatureStatistic("statistic", StatisticName.StandardizedDevianceResidual);
                break;
            }
        }
        return result;
    }
}

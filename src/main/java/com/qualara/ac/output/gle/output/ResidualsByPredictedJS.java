/*
 * Extracts the same residual, predicted-value and frequency lists as ResidualByPredicted, sharing
 * its static getDataGroups, but without the three statistics. It renders them through a common
 * JSON template as a visualizationJS leaf. extract must run first, and generate returns a leaf
 * with null JSON when any list is empty. Localization goes through the common output processor,
 * built from the client locale.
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
import com.qualara.ac.output.xmldata.statxml.common.BivariateData;
import com.qualara.ac.output.xmldata.statxml.common.Coordinates;
import com.qualara.ac.output.xmldata.statxml.common.DataGroup;
import com.qualara.ac.output.xmldata.statxml.common.StatisticName;
import com.qualara.ac.outputcommon.data.CommonOutputLocalizationProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ResidualsByPredictedJS implements GeneratorBase {

    private static final String VM_NAME = "ResidualsByPredictedJSON.vm";

    /**
     * Populate by extractor
     */
    private String fieldName;

    /**
     * Standardized deviance residuals
     */
    private List<Double> residuals = new ArrayList<Double>();
    /**
     * Predicted values
     */
    private List<Double> predictedValues = new ArrayList<Double>();
    /**
     * Frequencies
     */
    private List<Integer> frequencies = new ArrayList<Integer>();
    /**
     * Map of all messages to display (for localization)
     */
    private Map<String, String> msgMap = new HashMap<String, String>();

    /**
     * @return {@inheritDoc} 
     */
    @Override
    public Boolean extract(String outputWidgetName,
            OutputSettingBase outputSettings, InputContainer inputContainer) throws OutputMessageException {
        // Throws OutputMessageException with the residual-by-predicted message when StatXML, model
        // "0", its diagnostics or the data group list is missing.
        List<DataGroup> dataGroupList = ResidualByPredicted.getDataGroups(inputContainer, outputWidgetName);
        // The break after a match exits this loop, so only the first group holding the matching
        // bivariate data is read.
        for (DataGroup dataGroup : dataGroupList) {
            if (dataGroup.getBivariateDataList() != null) {
                List<BivariateData> bivariateDatas = dataGroup.getBivariateDataList();
                BivariateData residualsByPredictedBvData = null;
                // Exact, case-sensitive match on the description; the first match in the group
                // wins.
                for (BivariateData bivariateData : bivariateDatas) {
                    if (bivariateData.getDescription().equals("standardizedDevianceResidualByPredictedLinearPredictor")) {
                        residualsByPredictedBvData = bivariateData;
                        break;
                    }
                }
                if (residualsByPredictedBvData != null) {
                    // Returns false on a missing coordinate or frequency feature. Values stored
                    // before that point remain, such as predictedValues when only the residual
                    // coordinate is missing.
                    Coordinates coordinate = residualsByPredictedBvData.getCoordsByFeatureStatistic("statistic", StatisticName.predictedLinearPredictor);
                    if (coordinate == null) {
                        return false;
                    }
                    // A zero count leaves the list as it was. On a fresh object that is empty,
                    // which makes generate return the empty leaf.
                    if (coordinate.getArray().getN().intValue() > 0) {
                        this.predictedValues = coordinate.getArray().asDoubleListArray();
                    }
                    // fieldName is taken from the predicted-values coordinate even when its array
                    // is empty.
                    this.fieldName = coordinate.getField();
                    coordinate = residualsByPredictedBvData.getCoordsByFeatureStatistic("statistic", StatisticName.standardizedDevianceResidual);
                    if (coordinate == null) {
                        return false;
                    }
                    if (coordinate.getArray().getN().intValue() > 0) {
                        this.residuals = coordinate.getArray().asDoubleListArray();
                    }
                    List<Coordinates> frequency = residualsByPredictedBvData.getCoordinateByFeature("frequency");
                    if (frequency == null) {
                        return false;
                    }
                    // Only the first frequency coordinate is used.
                    if (frequency.get(0).getArray().getN().intValue() > 0) {
                        this.frequencies = frequency.get(0).getArray().asIntListArray();
                    }
                    break;
                }
            }
        }
        // Also true when no matching bivariate data exists; the lists then stay empty.
        return true;
    }

    /**
     * @return {@inheritDoc} 
     */
    @Override
    public Boolean validate() {
        // Always true; missing data shows up as extract's false result or generate's empty leaf.
        return true;
    }

    /**
     * @return LeafJson
     */
    @Override
    public NodeBase generate(OutputSettingBase outputSettings) {
        // The client locale string is passed to new Locale as its language.
        LocalizationProcessorBase localizationProcessor = new CommonOutputLocalizationProcessor(new Locale(outputSettings.getClientLocale()));
        OutputJsonGenerator generator = new OutputJsonGenerator(localizationProcessor, new ResourceLoader());
        // Any empty list yields a leaf with null JSON. For example, 25 residuals and 25 predicted
        // values with no frequencies still give the empty leaf.
        if (this.residuals.isEmpty() || this.predictedValues.isEmpty() || this.frequencies.isEmpty()) {
            return new LeafJson(ResidualsByPredictedJS.class.getSimpleName(),
                    LeafJson.JSON_TYPE.visualizationJS,
                    ResidualsByPredictedJS.class.getSimpleName(), null, null);
        }
        else {
            // Keys are localized before rendering. Putting existing keys changes no structure, so
            // iterating keySet at the same time does not fail. This map is not attached to the
            // leaf.
            for (String key : this.msgMap.keySet()) {
                this.msgMap.put(key, generator.getProcessor().process(key));
            }
            // The template lies under the common output package, not the gle package used by
            // ResidualByPredicted.
            String json = generator.Generator("com/qualara/ac/outputcommon/vm/" + VM_NAME, this);            
            return new LeafJson(ResidualsByPredictedJS.class.getSimpleName(),
                    LeafJson.JSON_TYPE.visualizationJS,
                    ResidualsByPredictedJS.class.getSimpleName(), json, null);
        }
    }

    /**
     * Plain accessors. A setter that installs an empty list makes generate return the empty leaf.
     */
    public List<Double> getResiduals() {
        return residuals;
    }

    public void setResiduals(List<Double> residuals) {
        this.residuals = residuals;
    }

    public List<Double> getPredictedValues() {
        return predictedValues;
    }

    public void setPredictedValues(List<Double> predictedValues) {
        this.predictedValues = predictedValues;
    }

    public List<Integer> getFrequencies() {
        return frequencies;
    }

    public void setFrequencies(List<Integer> frequencies) {
        this.frequencies = frequencies;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}

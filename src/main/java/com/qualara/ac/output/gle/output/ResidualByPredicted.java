/*
 * Builds a residuals-by-predicted plot from the StatXML diagnostics of model "0". extract copies
 * the bivariate data described as standardized deviance residual by predicted linear predictor
 * into this object's fields, and generate renders a Velocity template with this object as its data
 * source. extract must run before generate, because generate only sees what extract stored. If any
 * list is empty, generate returns a leaf with no JSON. getDataGroups is static and
 * package-visible, so ResidualsByPredictedJS reads the same data groups and raises the same
 * missing-data message.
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
import com.qualara.ac.output.xmldata.statxml.common.BivariateData;
import com.qualara.ac.output.xmldata.statxml.common.Coordinates;
import com.qualara.ac.output.xmldata.statxml.common.DataGroup;
import com.qualara.ac.output.xmldata.statxml.common.StatisticName;
import com.qualara.ac.outputcommon.data.ContainerType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * Residuals vs predicted values plot
 * 
 */
public class ResidualByPredicted implements GeneratorBase {

    /**
     * Velocity template 
     */
    private static final String VM_NAME = "ResidualByPredicted.vm";

    /**
     * Populate by extractor
     */
    private String fieldName;
    /**
     * Statistics of the matched bivariate data. Each stays null when extract finds no match;
     * otherwise it holds whatever getStatistic returns, with no null check.
     */
    private Double tStatistic;
    private Double pValue;
    private Double partialCorrelationCoefficient;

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
        // Throws rather than returning false when StatXML, model "0", its diagnostics or their
        // data group list is missing. A present but empty list just skips the loop, and extract
        // reports true.
        List<DataGroup> dataGroupList = getDataGroups(inputContainer, outputWidgetName);
        // The break after a match leaves this outer loop, so only the first group holding a
        // matching bivariate data is read.
        for (DataGroup dataGroup : dataGroupList) {
            if (dataGroup.getBivariateDataList() != null) {
                List<BivariateData> bivariateDatas = dataGroup.getBivariateDataList();
                BivariateData residualsByPredictedBvData = null;
                // Picks the first bivariate data in the group whose description matches exactly;
                // groups without one are passed over.
                for (BivariateData bivariateData : bivariateDatas) {
                    if (bivariateData.getDescription().equals("standardizedDevianceResidualByPredictedLinearPredictor")) {
                        residualsByPredictedBvData = bivariateData;
                        break;
                    }
                }
                if (residualsByPredictedBvData != null) {
                    this.tStatistic = residualsByPredictedBvData.getStatistic("t-Statistic");
                    this.pValue = residualsByPredictedBvData.getStatistic("P-Value");
                    this.partialCorrelationCoefficient = residualsByPredictedBvData.getStatistic("partialCorrelationCoefficient");
                    // A missing predicted or residual coordinate, or a missing frequency feature,
                    // makes extract return false. The statistics and lists already set before that
                    // point keep their new values.
                    Coordinates coordinate = residualsByPredictedBvData.getCoordsByFeatureStatistic("statistic", StatisticName.predictedLinearPredictor);
                    if (coordinate == null) {
                        return false;
                    }
                    // With a count of zero the list is not replaced, so it keeps its earlier
                    // content. On a new object that is the empty list, and generate then returns
                    // the empty leaf.
                    if (coordinate.getArray().getN().intValue() > 0) {
                        this.predictedValues = coordinate.getArray().asDoubleListArray();
                    }
                    // fieldName comes from the predicted-values coordinate and is read even when
                    // that coordinate's array is empty.
                    this.fieldName = coordinate.getField();
                    coordinate = residualsByPredictedBvData.getCoordsByFeatureStatistic("statistic", StatisticName.standardizedDevianceResidual);
                    if (coordinate == null) {
                        return false;
                    }
                    if (coordinate.getArray().getN().intValue() > 0) {
                        this.residuals = coordinate.getArray().asDoubleListArray();
                    }
                    // Only the first frequency coordinate is read; its array becomes the integer
                    // counts.
                    List<Coordinates> frequency = residualsByPredictedBvData.getCoordinateByFeature("frequency");
                    if (frequency == null) {
                        return false;
                    }
                    if (frequency.get(0).getArray().getN().intValue() > 0) {
                        this.frequencies = frequency.get(0).getArray().asIntListArray();
                    }
                    break;
                }
            }
        }
        // Also true when no group holds a matching bivariate data; the lists then stay empty, and
        // generate yields a leaf with no JSON.
        return true;
    }

    /**
     * The data groups of the diagnostics of model "0"; without them the output is left out with a
     * message naming the data it reads.
     */
    static List<DataGroup> getDataGroups(InputContainer inputContainer, String outputWidgetName)
            throws OutputMessageException {
        // Each link of the chain (StatXML, model "0", diagnostics) is checked for null, so any
        // missing piece leads to the same exception instead of a NullPointerException.
        StatXML statXML = (StatXML) inputContainer.getContainerWhithoutException(ContainerType.STATXML);
        ModelDiagnostics diagnostics = statXML == null || statXML.getPMMLModelByID("0") == null
                ? null : statXML.getPMMLModelByID("0").getModelDiagnostics();
        if (diagnostics == null || diagnostics.getDataGroupList() == null) {
            throw new OutputMessageException(OutputMessages.PMML_Element_Missing,
                    "StatXML ModelDiagnostics/DataGroup with BivariateData standardizedDevianceResidualByPredictedLinearPredictor",
                    outputWidgetName);
        }
        return diagnostics.getDataGroupList();
    }

    /**
     * @return {@inheritDoc} 
     */
    @Override
    public Boolean validate() {
        // No checks here; gaps in the data show up as extract's false result or generate's empty
        // leaf.
        return true;
    }

    /**
     * @return LeafJson
     */
    @Override
    public NodeBase generate(OutputSettingBase outputSettings) {
        // Localizer for the client's locale; the generator uses it while rendering and again for
        // the msgMap keys.
        LocalizationProcessorBase localizationProcessor = new LocalizationProcessor(outputSettings.getClientLocale());
        OutputJsonGenerator generator = new OutputJsonGenerator(localizationProcessor, new ResourceLoader());
        // If any of the three lists is empty, the leaf carries null JSON and no half-filled plot
        // is rendered. For example, 10 residuals and 10 predicted values with no frequencies still
        // give the empty leaf.
        if (this.residuals.isEmpty() || this.predictedValues.isEmpty() || this.frequencies.isEmpty()) {
            return new LeafJson(ResidualByPredicted.class.getSimpleName(),
                    LeafJson.JSON_TYPE.visualization,
                    ResidualByPredicted.class.getSimpleName(), null, null);            
        }
        else {
            String json = generator.Generator(
                    "com/qualara/ac/output/gle/vm/" + VM_NAME, this);
            if (this.msgMap.isEmpty()) {
                return new LeafJson(ResidualByPredicted.class.getSimpleName(),
                        LeafJson.JSON_TYPE.visualization,
                        ResidualByPredicted.class.getSimpleName(), json, null);
            }
            else {
                // Each key's value is replaced by its localized text. Putting existing keys
                // changes no structure, so iterating keySet at the same time does not fail.
                for (String key : this.msgMap.keySet()) {
                    this.msgMap.put(key, generator.getProcessor().process(key));
                }
                // The localized map goes with the leaf only in this branch; an empty map uses the
                // shorter constructor.
                return new LeafJson(ResidualByPredicted.class.getSimpleName(),
                        LeafJson.JSON_TYPE.visualization,
                        ResidualByPredicted.class.getSimpleName(), json, null, this.msgMap);
            }
        }
    }

    /**
     * Plain accessors. A setter that installs an empty list makes generate return the empty leaf.
     */
    public Double gettStatistic() {
        return tStatistic;
    }

    public void settStatistic(Double tStatistic) {
        this.tStatistic = tStatistic;
    }

    public Double getpValue() {
        return pValue;
    }

    public void setpValue(Double pValue) {
        this.pValue = pValue;
    }

    public Double getPartialCorrelationCoefficient() {
        return partialCorrelationCoefficient;
    }

    public void setPartialCorrelationCoefficient(Double partialCorrelationCoefficient) {
        this.partialCorrelationCoefficient = partialCorrelationCoefficient;
    }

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

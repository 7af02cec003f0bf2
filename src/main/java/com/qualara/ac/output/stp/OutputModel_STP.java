/*
 * Describes the output model with ID spatiotemporalprediction: which tables and charts it can
 * produce, how a specification string maps back to one of them, and which items are requested when
 * the model is shown on a canvas. A private enum holds one constant per output item, each pairing
 * a specification ID with a localization key. The constructor registers every constant with its
 * item type and default formats. findFromSpecificModelSpecification turns an ID back into a
 * constant, and buildListOfRequestItemsForCanvas turns the same constants into requested items,
 * each with its own format and category. The remaining overrides return fixed identifiers and a
 * localized title.
 */
package com.qualara.ac.output.stp;

import com.qualara.ac.output.common.LocalizationProcessorBase;
import com.qualara.ac.output.common.ModelType;
import com.qualara.ac.output.publicapi.RequestResponseObjects;
import com.qualara.ac.output.publicapi.RequestResponseObjects.ITEM_CATEGORY;
import com.qualara.ac.output.publicapi.RequestResponseObjects.VISUALIZATION_FORMATS;
import com.qualara.ac.output.publicapi.RequestResponseObjects._FormatOptions;
import com.qualara.ac.output.publicapi.RequestResponseObjects._RequestedItem;
import com.qualara.ac.outputcommon.data.CommonLocalizationProcessor;
import com.qualara.ac.outputcommon.model.AbstractOutputModel;
import com.qualara.ac.outputcommon.model.AbstractOutputModelTwoInputs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Every identifier this class returns is a constant, so instances differ only in the specification
 * list each one builds in its constructor.
 */
public class OutputModel_STP extends AbstractOutputModelTwoInputs {

  /**
   * Returned by getModelId; being public and static, it can be read without creating an instance.
   */
  public static final String SPSS_SPATIOTEMPORALPREDICTION = "spatiotemporalprediction";

  public OutputModel_STP() {

    // Java requires super() to run before anything else, so the base class is set up before the
    // inherited specification field is assigned below.
    super();
    // Registers 19 output items, one per enum constant and in the enum's declaration order: 16
    // typed TABLE with the default table formats and 3 typed CHART with the default chart formats.
    // Arrays.asList gives a fixed-size list, so it is copied into an ArrayList to allow later
    // growth. A constant added to the enum but not here can still be found by
    // findFromSpecificModelSpecification but is absent from this list.
    this.mModelSpecifications =
        new ArrayList<AbstractOutputModel.ModelSpecification>(Arrays.asList(
            new AbstractOutputModel.ModelSpecification(this, STP_MODEL_SPECIFICATIONS.table_ModelSpecification,
                RequestResponseObjects.ITEM_TYPES.TABLE,
                Default_Table_Formats),

            new AbstractOutputModel.ModelSpecification(this,
                STP_MODEL_SPECIFICATIONS.table_TemporalInformationSummary,
                RequestResponseObjects.ITEM_TYPES.TABLE,
                Default_Table_Formats),

            new AbstractOutputModel.ModelSpecification(this, STP_MODEL_SPECIFICATIONS.table_LocationsSummary,
                RequestResponseObjects.ITEM_TYPES.TABLE,
                Default_Table_Formats),

            new AbstractOutputModel.ModelSpecification(this, STP_MODEL_SPECIFICATIONS.table_ExcludedInputs,
                RequestResponseObjects.ITEM_TYPES.TABLE,
                Default_Table_Formats),

            new AbstractOutputModel.ModelSpecification(this, STP_MODEL_SPECIFICATIONS.table_ModelQuality,
                RequestResponseObjects.ITEM_TYPES.TABLE,
                Default_Table_Formats),

            new AbstractOutputModel.ModelSpecification(this,
                STP_MODEL_SPECIFICATIONS.table_TestsofEffectsinMeanStructureModel,
                RequestResponseObjects.ITEM_TYPES.TABLE,
                Default_Table_Formats),

            new AbstractOutputModel.ModelSpecification(
                this,
                STP_MODEL_SPECIFICATIONS.table_MeanStructureModelCoefficients,
                RequestResponseObjects.ITEM_TYPES.TABLE, Default_Table_Formats),

            new AbstractOutputModel.ModelSpecification(this,
                STP_MODEL_SPECIFICATIONS.table_AutoregressiveCoefficients,
                RequestResponseObjects.ITEM_TYPES.TABLE,
                Default_Table_Formats),

            new AbstractOutputModel.ModelSpecification(this, STP_MODEL_SPECIFICATIONS.table_TestofDecayoverSpace,
                RequestResponseObjects.ITEM_TYPES.TABLE,
                Default_Table_Formats),

            new AbstractOutputModel.ModelSpecification(this,
                STP_MODEL_SPECIFICATIONS.table_Test_of_Homogeneity_of_Variance,
                RequestResponseObjects.ITEM_TYPES.TABLE, Default_Table_Formats),

            new AbstractOutputModel.ModelSpecification(
                this,
                STP_MODEL_SPECIFICATIONS.chart_ParametricSpatialCovarianceModel,
                RequestResponseObjects.ITEM_TYPES.CHART, Default_Chart_Formats),

            new AbstractOutputModel.ModelSpecification(this, STP_MODEL_SPECIFICATIONS.chart_CorrelationsHeatMap,
                RequestResponseObjects.ITEM_TYPES.CHART, Default_Chart_Formats),

            new AbstractOutputModel.ModelSpecification(this, STP_MODEL_SPECIFICATIONS.chart_CorrelationsMap,
                RequestResponseObjects.ITEM_TYPES.CHART, Default_Chart_Formats),

            new AbstractOutputModel.ModelSpecification(this, STP_MODEL_SPECIFICATIONS.table_MultipleSelect,
                RequestResponseObjects.ITEM_TYPES.TABLE,
                Default_Table_Formats),

            new AbstractOutputModel.ModelSpecification(this, STP_MODEL_SPECIFICATIONS.table_Prediction,
                RequestResponseObjects.ITEM_TYPES.TABLE,
                Default_Table_Formats),

            new AbstractOutputModel.ModelSpecification(this, STP_MODEL_SPECIFICATIONS.table_SingleSelect,
                RequestResponseObjects.ITEM_TYPES.TABLE,
                Default_Table_Formats),

            new AbstractOutputModel.ModelSpecification(this, STP_MODEL_SPECIFICATIONS.table_LocationClustering,
                RequestResponseObjects.ITEM_TYPES.TABLE,
                Default_Table_Formats),

            new AbstractOutputModel.ModelSpecification(this, STP_MODEL_SPECIFICATIONS.table_SpatialCorrelationMatrix,
                RequestResponseObjects.ITEM_TYPES.TABLE,
                Default_Table_Formats),

            new AbstractOutputModel.ModelSpecification(this, STP_MODEL_SPECIFICATIONS.table_SpatialCovarianceMatrix,
                RequestResponseObjects.ITEM_TYPES.TABLE,
                Default_Table_Formats)

        ));
  }

  /**
   * Maps a specification ID back to its enum constant by a linear, case-sensitive scan of all
   * constants; for example "table.Prediction_spv" yields table_Prediction. Returns null when
   * nothing matches, including for a null argument, because equals is called on the constant's
   * non-null ID rather than on the argument.
   */
  @Override
  public AbstractOutputModel.MODEL_SPECIFICATIONS findFromSpecificModelSpecification(String specification) {
    for (STP_MODEL_SPECIFICATIONS s : STP_MODEL_SPECIFICATIONS.values()) {
      if (s.getSpecificationId().equals(specification)) {
        return s;
      }
    }
    return null;
  }

  /**
   * Returns a fixed resource identifier for the display name, not the name itself.
   */
  @Override
  public String getModelDisplayNameID() {
    return "IDS_SPSS_STP";
  }

  @Override
  public String getModelId() {
    return SPSS_SPATIOTEMPORALPREDICTION;
  }

  @Override
  public ModelType getModelType() {
    return ModelType.STP;
  }

  /**
   * Loads the title from this package's OutputMessages bundle using only the locale's language
   * code, so regional variants such as en_GB and en_US get the same text. The locale must not be
   * null, since getLanguage is called on it directly.
   */
  @Override
  public String getModelDescriptionHTML(final Locale locale) {
    final LocalizationProcessorBase lp =
        new CommonLocalizationProcessor("com.qualara.ac.output.stp.resources.OutputMessages",
            locale.getLanguage());
    return lp.process("stp_node_title");
  }

  /**
   * One constant per output item. The first argument is the specification ID used in requested
   * items and matched by findFromSpecificModelSpecification; the second is the key used to
   * localize the item's name. IDs follow a prefix.Name_spv pattern, where the prefix is table or
   * chart.
   */
  private enum STP_MODEL_SPECIFICATIONS implements AbstractOutputModel.MODEL_SPECIFICATIONS {
    table_ModelSpecification("table.ModelSpecifications_spv", "Model_Specifications"),
    table_TemporalInformationSummary("table.TemporalInformationSummary_spv",
        "Temporal_Information_Summary"),
    table_LocationsSummary("table.LocationsSummary_spv", "Locations_Summary"),
    table_ExcludedInputs("table.ExcludedInputs_spv", "Excluded_Inputs"),
    table_ModelQuality("table.ModelQuality_spv", "Model_Quality"),
    table_TestsofEffectsinMeanStructureModel("table.TestsofEffectsinMeanStructureModel_spv",
        "Tests_of_Effects_in_Mean_Structure_Model"),
    table_MeanStructureModelCoefficients("table.MeanStructureModelCoefficients_spv",
        "Mean_Structure_Model_Coefficients"),
    table_AutoregressiveCoefficients("table.AutoregressiveCoefficients_spv",
        "Autoregressive_Coefficients"),
    table_TestofDecayoverSpace("table.TestofDecayoverSpace_spv",
        "Test_of_Decay_over_Space"),
    /**
     * This ID is spelled TestOfHomogeneityOfVariance, which differs from the constant's name;
     * lookups match this exact string, not the constant name.
     */
    table_Test_of_Homogeneity_of_Variance("table.TestOfHomogeneityOfVariance_spv",
        "Test_of_Homogeneity_of_Variance"),

    /**
     * Only these three constants carry the chart prefix, and the constructor registers them as
     * CHART items with chart formats.
     */
    chart_ParametricSpatialCovarianceModel("chart.ParametricSpatialCovarianceModel_spv",
        "Parametric_Spatial_Covariance_Model"),
    chart_CorrelationsHeatMap("chart.CorrelationsHeatMap_spv",
        "Correlations_Heat_Map"),
    chart_CorrelationsMap("chart.CorrelationsMap_spv", "Correlations_Map"),

    /**
     * These six tables come after the charts both in the constructor's list and in the canvas
     * list.
     */
    table_MultipleSelect("table.MultipleSelect_spv", "Multiple_Select"),
    table_Prediction("table.Prediction_spv", "Prediction"),
    table_SingleSelect("table.SingleSelect_spv", "Single_Select"),
    table_LocationClustering("table.LocationClustering_spv", "Location_Clustering"),
    table_SpatialCorrelationMatrix("table.SpatialCorrelationMatrix_spv",
        "Spatial_Correlation_matrix"),
    table_SpatialCovarianceMatrix("table.SpatialCovarianceMatrix_spv",
        "Spatial_Covariance_matrix");

    /**
     * The exact string compared in lookups; it is never null, because every constant passes a
     * string literal.
     */
    private final String mSpecification;
    private final String mLocalizationKey;

    STP_MODEL_SPECIFICATIONS(final String specification, final String localizationKey) {
      this.mSpecification = specification;
      this.mLocalizationKey = localizationKey;
    }

    @Override
    public String getSpecificationId() {
      return mSpecification;
    }

    @Override
    public String getLocalizationKey() {
      return mLocalizationKey;
    }
  }

  /**
   * Builds the canvas items in a fixed order that mirrors the enum. The first three go under
   * MODELVIEWER as HTML tables, and the other sixteen go under EVALUATION. Within EVALUATION,
   * ModelQuality through TestofDecayoverSpace request HTML_TABLE, while ExcludedInputs, the
   * homogeneity test, the three charts and the last six tables request INTERACTIVE_JS_BRUNEL.
   * Every item sets HTML page elements to "no".
   */
  @Override
  protected List<_RequestedItem> buildListOfRequestItemsForCanvas(Locale locale) {

    // A new list is built on each call, so a caller may change it without affecting later calls.
    final List<_RequestedItem> requestedItems = new ArrayList<RequestResponseObjects._RequestedItem>();

    // A new options object is built for each item instead of reusing one, so every requested item
    // holds its own.
    _FormatOptions formatOptions = new _FormatOptions(VISUALIZATION_FORMATS.HTML_TABLE.toString());
    formatOptions.setHtmlPageElements("no");

    // The model viewer items are the specification, the temporal summary and the locations
    // summary, in that order.
    _RequestedItem requestedItem =
        new _RequestedItem(STP_MODEL_SPECIFICATIONS.table_ModelSpecification.getSpecificationId(),
            ITEM_CATEGORY.MODELVIEWER, formatOptions);

    requestedItems.add(requestedItem);

    formatOptions = new _FormatOptions(VISUALIZATION_FORMATS.HTML_TABLE.toString());
    formatOptions.setHtmlPageElements("no");

    requestedItem =
        new _RequestedItem(
            STP_MODEL_SPECIFICATIONS.table_TemporalInformationSummary.getSpecificationId(),
            ITEM_CATEGORY.MODELVIEWER, formatOptions);

    requestedItems.add(requestedItem);

    formatOptions = new _FormatOptions(VISUALIZATION_FORMATS.HTML_TABLE.toString());
    formatOptions.setHtmlPageElements("no");

    requestedItem =
        new _RequestedItem(STP_MODEL_SPECIFICATIONS.table_LocationsSummary.getSpecificationId(),
            ITEM_CATEGORY.MODELVIEWER, formatOptions);

    requestedItems.add(requestedItem);

    // ExcludedInputs is the first EVALUATION item and, unlike the five tables after it, requests
    // the interactive format.
    formatOptions = new _FormatOptions(VISUALIZATION_FORMATS.INTERACTIVE_JS_BRUNEL.toString());
    formatOptions.setHtmlPageElements("no");

    requestedItem =
        new _RequestedItem(STP_MODEL_SPECIFICATIONS.table_ExcludedInputs.getSpecificationId(),
            ITEM_CATEGORY.EVALUATION, formatOptions);

    requestedItems.add(requestedItem);

    formatOptions = new _FormatOptions(VISUALIZATION_FORMATS.HTML_TABLE.toString());
    formatOptions.setHtmlPageElements("no");

    // ModelQuality starts a run of five items that request HTML_TABLE, ending with
    // TestofDecayoverSpace.
    requestedItem =
        new _RequestedItem(STP_MODEL_SPECIFICATIONS.table_ModelQuality.getSpecificationId(),
            ITEM_CATEGORY.EVALUATION, formatOptions);

    requestedItems.add(requestedItem);

    formatOptions = new _FormatOptions(VISUALIZATION_FORMATS.HTML_TABLE.toString());
    formatOptions.setHtmlPageElements("no");

    requestedItem =
        new _RequestedItem(
            STP_MODEL_SPECIFICATIONS.table_TestsofEffectsinMeanStructureModel.getSpecificationId(),
            ITEM_CATEGORY.EVALUATION, formatOptions);

    requestedItems.add(requestedItem);

    formatOptions = new _FormatOptions(VISUALIZATION_FORMATS.HTML_TABLE.toString());
    formatOptions.setHtmlPageElements("no");

    requestedItem =
        new _RequestedItem(
            STP_MODEL_SPECIFICATIONS.table_MeanStructureModelCoefficients.getSpecificationId(),
            ITEM_CATEGORY.EVALUATION, formatOptions);

    requestedItems.add(requestedItem);

    formatOptions = new _FormatOptions(VISUALIZATION_FORMATS.HTML_TABLE.toString());
    formatOptions.setHtmlPageElements("no");

    requestedItem =
        new _RequestedItem(
            STP_MODEL_SPECIFICATIONS.table_AutoregressiveCoefficients.getSpecificationId(),
            ITEM_CATEGORY.EVALUATION, formatOptions);

    requestedItems.add(requestedItem);

    formatOptions = new _FormatOptions(VISUALIZATION_FORMATS.HTML_TABLE.toString());
    formatOptions.setHtmlPageElements("no");

    requestedItem =
        new _RequestedItem(
            STP_MODEL_SPECIFICATIONS.table_TestofDecayoverSpace.getSpecificationId(),
            ITEM_CATEGORY.EVALUATION, formatOptions);

    requestedItems.add(requestedItem);

    // From the homogeneity test to the end of the list, every item requests INTERACTIVE_JS_BRUNEL.
    formatOptions = new _FormatOptions(VISUALIZATION_FORMATS.INTERACTIVE_JS_BRUNEL.toString());
    formatOptions.setHtmlPageElements("no");

    requestedItem =
        new _RequestedItem(
            STP_MODEL_SPECIFICATIONS.table_Test_of_Homogeneity_of_Variance.getSpecificationId(),
            ITEM_CATEGORY.EVALUATION, formatOptions);

    requestedItems.add(requestedItem);

    // The three chart items follow, in the same order as in the constructor.
    formatOptions = new _FormatOptions(VISUALIZATION_FORMATS.INTERACTIVE_JS_BRUNEL.toString());
    formatOptions.setHtmlPageElements("no");

    requestedItem = new _RequestedItem(

        STP_MODEL_SPECIFICATIONS.chart_ParametricSpatialCovarianceModel.getSpecificationId(),
        ITEM_CATEGORY.EVALUATION, formatOptions);

    requestedItems.add(requestedItem);

    formatOptions = new _FormatOptions(VISUALIZATION_FORMATS.INTERACTIVE_JS_BRUNEL.toString());
    formatOptions.setHtmlPageElements("no");

    requestedItem =
        new _RequestedItem(STP_MODEL_SPECIFICATIONS.chart_CorrelationsHeatMap.getSpecificationId(),
            ITEM_CATEGORY.EVALUATION, formatOptions);

    requestedItems.add(requestedItem);

    formatOptions = new _FormatOptions(VISUALIZATION_FORMATS.INTERACTIVE_JS_BRUNEL.toString());
    formatOptions.setHtmlPageElements("no");

    requestedItem =
        new _RequestedItem(STP_MODEL_SPECIFICATIONS.chart_CorrelationsMap.getSpecificationId(),
            ITEM_CATEGORY.EVALUATION, formatOptions);

    requestedItems.add(requestedItem);

    formatOptions = new _FormatOptions(VISUALIZATION_FORMATS.INTERACTIVE_JS_BRUNEL.toString());
    formatOptions.setHtmlPageElements("no");

    // The six tables registered after the charts follow, again in constructor order.
    requestedItem =
        new _RequestedItem(STP_MODEL_SPECIFICATIONS.table_MultipleSelect.getSpecificationId(),
            ITEM_CATEGORY.EVALUATION, formatOptions);

    requestedItems.add(requestedItem);

    formatOptions = new _FormatOptions(VISUALIZATION_FORMATS.INTERACTIVE_JS_BRUNEL.toString());
    formatOptions.setHtmlPageElements("no");

    requestedItem =
        new _RequestedItem(STP_MODEL_SPECIFICATIONS.table_Prediction.getSpecificationId(),
            ITEM_CATEGORY.EVALUATION, formatOptions);

    requestedItems.add(requestedItem);

    formatOptions = new _FormatOptions(VISUALIZATION_FORMATS.INTERACTIVE_JS_BRUNEL.toString());
    formatOptions.setHtmlPageElements("no");

    requestedItem =
        new _RequestedItem(STP_MODEL_SPECIFICATIONS.table_SingleSelect.getSpecificationId(),
            ITEM_CATEGORY.EVALUATION, formatOptions);

    requestedItems.add(requestedItem);

    formatOptions = new _FormatOptions(VISUALIZATION_FORMATS.INTERACTIVE_JS_BRUNEL.toString());
    formatOptions.setHtmlPageElements("no");

    requestedItem =
        new _RequestedItem(STP_MODEL_SPECIFICATIONS.table_LocationClustering.getSpecificationId(),
            ITEM_CATEGORY.EVALUATION, formatOptions);

    requestedItems.add(requestedItem);

    formatOptions = new _FormatOptions(VISUALIZATION_FORMATS.INTERACTIVE_JS_BRUNEL.toString());
    formatOptions.setHtmlPageElements("no");

    requestedItem =
        new _RequestedItem(
            STP_MODEL_SPECIFICATIONS.table_SpatialCorrelationMatrix.getSpecificationId(),
            ITEM_CATEGORY.EVALUATION, formatOptions);

    requestedItems.add(requestedItem);

    formatOptions = new _FormatOptions(VISUALIZATION_FORMATS.INTERACTIVE_JS_BRUNEL.toString());
    formatOptions.setHtmlPageElements("no");

    requestedItem =
        new _RequestedItem(
            STP_MODEL_SPECIFICATIONS.table_SpatialCovarianceMatrix.getSpecificationId(),
            ITEM_CATEGORY.EVALUATION, formatOptions);

    requestedItems.add(requestedItem);

    // Returns 19 items, one per enum constant. A constant added to the enum without a matching
    // block here will not appear on the canvas.
    return requestedItems;
  }

}

package com.qualara.ac.outputcommon.model;

import com.qualara.ac.output.common.ModelType;
import com.qualara.ac.output.publicapi.RequestResponseObjects;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The outputs (tables and charts) a model type offers, each with its item type and the formats it
 * can be rendered in, and the items shown on the model's canvas.
 */
public abstract class AbstractOutputModel {

    /**
     * One output of a model: the id used in requests and the key of its localized name.
     */
    public interface MODEL_SPECIFICATIONS {
        String getSpecificationId();

        String getLocalizationKey();
    }

    /**
     * The outputs several model types share.
     */
    public enum SHARED_MODEL_SPECIFICATIONS implements MODEL_SPECIFICATIONS {
        table_ModelInformation("table.ModelInformation", "Model_Information"),
        table_RecordsSummary("table.RecordsSummary", "Records_Summary"),
        table_ParameterEstimates("table.ParameterEstimates", "Parameter_Estimates"),
        table_TestsofModelEffectsTable("table.TestsofModelEffectsTable", "Tests_of_Model_Effects"),
        table_ConfusionMatrix("table.ConfusionMatrix", "Confusion_Matrix"),
        chart_PredictorImportance("chart.PredictorImportance", "Predictor_Importance"),
        chart_ResidualHistogram("chart.ResidualHistogramJS", "Residual_Histogram"),
        chart_ObservedByPredicted("chart.ObservedByPredicted", "Observed_By_Predicted");

        private final String specification;
        private final String localizationKey;

        private SHARED_MODEL_SPECIFICATIONS(String specification, String localizationKey) {
            this.specification = specification;
            this.localizationKey = localizationKey;
        }

        @Override
        public String getSpecificationId() {
            return specification;
        }

        @Override
        public String getLocalizationKey() {
            return localizationKey;
        }
    }

    /**
     * An output a model declares: what it is, whether a table or a chart, and its formats.
     */
    public static class ModelSpecification {
        private final AbstractOutputModel model;
        private final MODEL_SPECIFICATIONS specification;
        private final RequestResponseObjects.ITEM_TYPES itemType;
        private final List<RequestResponseObjects.VISUALIZATION_FORMATS> formats;

        public ModelSpecification(AbstractOutputModel model, MODEL_SPECIFICATIONS specification,
                RequestResponseObjects.ITEM_TYPES itemType, List<RequestResponseObjects.VISUALIZATION_FORMATS> formats) {
            this.model = model;
            this.specification = specification;
            this.itemType = itemType;
            this.formats = formats;
        }

        public AbstractOutputModel getModel() {
            return model;
        }

        public MODEL_SPECIFICATIONS getSpecification() {
            return specification;
        }

        public RequestResponseObjects.ITEM_TYPES getItemType() {
            return itemType;
        }

        public List<RequestResponseObjects.VISUALIZATION_FORMATS> getFormats() {
            return formats;
        }
    }

    protected static final List<RequestResponseObjects.VISUALIZATION_FORMATS> Default_Table_Formats = Collections
            .unmodifiableList(Arrays.asList(RequestResponseObjects.VISUALIZATION_FORMATS.HTML_TABLE,
                    RequestResponseObjects.VISUALIZATION_FORMATS.DATATABLES_TABLE));
    protected static final List<RequestResponseObjects.VISUALIZATION_FORMATS> Default_Chart_Formats = Collections
            .unmodifiableList(Arrays.asList(RequestResponseObjects.VISUALIZATION_FORMATS.INTERACTIVE_JS_BRUNEL,
                    RequestResponseObjects.VISUALIZATION_FORMATS.IMAGE_PNG));

    /**
     * The outputs of the model, in the order they are declared.
     */
    protected List<ModelSpecification> mModelSpecifications;

    public List<ModelSpecification> getModelSpecifications() {
        return mModelSpecifications;
    }

    public abstract String getModelDisplayNameID();

    public abstract String getModelId();

    public abstract ModelType getModelType();

    /**
     * The model's own output with this request id, or null.
     */
    public abstract MODEL_SPECIFICATIONS findFromSpecificModelSpecification(String specification);

    /**
     * The items the model's canvas requests, in display order.
     */
    protected abstract List<RequestResponseObjects._RequestedItem> buildListOfRequestItemsForCanvas(Locale locale);

    /**
     * The description of the model shown above its outputs; none by default.
     */
    public String getModelDescriptionHTML(Locale locale) {
        return "";
    }
}

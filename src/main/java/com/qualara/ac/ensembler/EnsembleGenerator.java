package com.qualara.ac.ensembler;

import com.qualara.ac.ensembler.i18n.Messages;
import com.qualara.ac.ensembler.model.DataDictionaryElem;
import com.qualara.ac.ensembler.model.EnsemblePmmlElem;
import com.qualara.analyticframework.api.exceptions.ComponentException;
import com.qualara.utilities.i18n.LocMsg;
import com.qualara.xml.XmlAttr;
import com.qualara.xml.XmlElem;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds the ensemble documents from the reference model and the base models.
 * <p>
 * The ensemble PMML is
 * 
 * <pre>
 * &lt;PMML (the reference's attributes)&gt;
 *   &lt;Header/&gt;                    the reference's
 *   &lt;DataDictionary/&gt;            the reference's fields, then the fields only base models have;
 *                                categories of a field are merged
 *   &lt;TransformationDictionary/&gt;  (when a model has one) the reference's, then the base models'
 *                                fields and functions of names not seen yet
 *   &lt;MiningModel functionName (the reference model's) algorithmName="Ensemble"&gt;
 *     &lt;MiningSchema/&gt;            every field a model mines, once (name, usageType, optype)
 *     &lt;Segmentation multipleModelMethod&gt;
 *       &lt;Segment id="1" weight="1"&gt;&lt;True/&gt; first base model &lt;/Segment&gt; ...
 *     &lt;/Segmentation&gt;
 *   &lt;/MiningModel&gt;
 *   reference model                the element following the MiningModel is its reference model
 * &lt;/PMML&gt;
 * </pre>
 * 
 * with one segment per base model in the order of the set (best first). The combining rule
 * (multipleModelMethod) depends on the target: for a categorical target (a classification model,
 * or a target field of categorical or ordinal optype) "voting" gives majorityVote,
 * "highestProbability" gives max and "highestMeanProbability" gives average; for a continuous
 * target "mean" gives average and "median" gives median. An empty method name takes the default,
 * voting or mean. {@link #ensemblePMML} writes the default rule; {@link #ensembleStatXml} sets the
 * rule chosen by the methods it is given on the ensemble PMML and records it in the StatXML.
 */
public final class EnsembleGenerator {
    private static final Logger log = LogManager.getLogger(EnsembleGenerator.class);

    /** Combining rules of categorical targets. */
    static final String VOTING = "voting";
    static final String HIGHEST_PROBABILITY = "highestProbability";
    static final String HIGHEST_MEAN_PROBABILITY = "highestMeanProbability";
    /** Combining rules of continuous targets. */
    static final String MEAN = "mean";
    static final String MEDIAN = "median";

    static final String ALGORITHM_NAME = "Ensemble";

    private EnsembleGenerator() {
    }

    /**
     * Builds the ensemble PMML (see the class comment).
     * 
     * @return the PMML document, or null when there are no base models or no reference
     * @throws ComponentException
     *             when the reference holds no model, or a base model predicts another target
     *             than the reference model
     */
    public static XmlElem ensemblePMML(Set<BaseModel> models, XmlElem referencePmml) {
        if (referencePmml == null || models == null || models.isEmpty()) {
            if (log.isEnabled(Level.WARN)) {
                log.warn("Nothing to ensemble: reference " + (referencePmml != null) + ", base models "
                        + (models == null ? 0 : models.size()));
            }
            return null;
        }
        XmlElem referenceModel = BaseModel.modelElement(referencePmml);
        if (referenceModel == null) {
            throw new ComponentException(new LocMsg(Messages.INVALID_MODEL_CONTAINER, "REFPMML", "PMML model"));
        }
        String target = BaseModel.targetField(referenceModel);

        List<XmlElem> basePmmls = new ArrayList<XmlElem>();
        List<XmlElem> baseModels = new ArrayList<XmlElem>();
        for (BaseModel model : models) {
            if (target != null && model.getTarget() != null && !target.equals(model.getTarget())) {
                throw new ComponentException(new LocMsg(Messages.TARGET_MISMATCH, model.getName(), model.getTarget(),
                        target));
            }
            XmlElem pmml = model.getPmml();
            basePmmls.add(pmml);
            baseModels.add(BaseModel.modelElement(pmml));
        }

        EnsemblePmmlElem ensemble = new EnsemblePmmlElem(referencePmml);

        DataDictionaryElem dictionary = new DataDictionaryElem();
        dictionary.mergeDataDictionaryFields(referencePmml.getFirstChild("DataDictionary"));
        for (XmlElem pmml : basePmmls) {
            dictionary.mergeDataDictionaryFields(pmml.getFirstChild("DataDictionary"));
        }
        dictionary.updateDictionaryNumberOfFields();
        ensemble.addChilds(dictionary);

        XmlElem transformations = mergeTransformations(referencePmml, basePmmls);
        if (transformations != null) {
            ensemble.addChilds(transformations);
        }

        String functionName = referenceModel.getAttr("functionName");
        boolean categorical = isCategorical(functionName, target, dictionary);

        XmlElem miningModel = new XmlElem("MiningModel");
        miningModel.addAttr(new XmlAttr("modelName", ALGORITHM_NAME));
        miningModel.addAttr(new XmlAttr("functionName", functionName));
        miningModel.addAttr(new XmlAttr("algorithmName", ALGORITHM_NAME));

        List<XmlElem> schemaModels = new ArrayList<XmlElem>();
        schemaModels.add(referenceModel);
        schemaModels.addAll(baseModels);
        miningModel.addChilds(mergeMiningSchemas(schemaModels));

        XmlElem segmentation = new XmlElem("Segmentation");
        segmentation.addAttr(new XmlAttr("multipleModelMethod", multipleModelMethod(categorical, "", "")));
        int id = 1;
        for (XmlElem model : baseModels) {
            XmlElem segment = new XmlElem("Segment");
            segment.addAttr(new XmlAttr("id", String.valueOf(id++)));
            segment.addAttr(new XmlAttr("weight", "1"));
            segment.addChilds(new XmlElem("True"), model.copy());
            segmentation.addChilds(segment);
        }
        miningModel.addChilds(segmentation);

        ensemble.addChilds(miningModel, referenceModel.copy());
        return ensemble;
    }

    /**
     * Sets the combining rule chosen by the methods on the ensemble PMML's Segmentation and builds
     * the ensemble StatXML: the reference StatXML's root attributes and its children other than
     * PMMLModel (build settings, data model ...), then a PMMLModel of the ensemble, then the
     * reference's PMMLModel elements. The ensemble's PMMLModel (modelID "ensemble", modelType
     * "MiningModel") holds a PredictiveSummary with the statistics numberOfBaseModels,
     * combiningRule and multipleModelMethod, and ModelDiagnostics with the base models' names
     * (Coordinates statistic "baseModelNames") and, per quality statistic found, their values, all
     * in segment order (missing values as ".").
     * 
     * @return the StatXML document, or null when there is no ensemble PMML or no reference StatXML
     */
    public static XmlElem ensembleStatXml(Set<BaseModel> models, String catMethod, String conMethod,
            XmlElem ensemblePMML, XmlElem referenceStatXml) {
        if (ensemblePMML == null || referenceStatXml == null) {
            return null;
        }
        XmlElem miningModel = ensemblePMML.getFirstChild("MiningModel");
        XmlElem segmentation = miningModel == null ? null : miningModel.getFirstChild("Segmentation");
        if (segmentation == null) {
            throw new ComponentException(new LocMsg(Messages.INTERNAL_ERROR_OCCURED));
        }
        String target = BaseModel.targetField(miningModel);
        boolean categorical = isCategorical(miningModel.getAttr("functionName"), target,
                ensemblePMML.getFirstChild("DataDictionary"));
        String rule = combiningRule(categorical, catMethod, conMethod);
        String method = multipleModelMethod(categorical, catMethod, conMethod);
        segmentation.updateAttr(new XmlAttr("multipleModelMethod", method));

        XmlElem statXml = new XmlElem(referenceStatXml.getName());
        for (XmlAttr attr : referenceStatXml.getAttrs()) {
            statXml.addAttr(attr.copy());
        }
        for (XmlElem child : referenceStatXml.getChilds()) {
            if (!"PMMLModel".equals(BaseModel.localName(child.getName()))) {
                statXml.addChilds(child.copy());
            }
        }

        XmlElem pmmlModel = new XmlElem("PMMLModel");
        pmmlModel.addAttr(new XmlAttr("modelID", "ensemble"));
        pmmlModel.addAttr(new XmlAttr("modelType", "MiningModel"));

        XmlElem summary = new XmlElem("PredictiveSummary");
        summary.addAttr(new XmlAttr("algorithmName", ALGORITHM_NAME));
        summary.addChilds(statistic("numberOfBaseModels", String.valueOf(segmentation.getChilds("Segment").size())),
                statistic("combiningRule", rule), statistic("multipleModelMethod", method));
        pmmlModel.addChilds(summary);

        List<BaseModel> inOrder = new ArrayList<BaseModel>(models);
        XmlElem diagnostics = new XmlElem("ModelDiagnostics");
        diagnostics.addAttr(new XmlAttr("dataUsage", "test"));
        XmlElem baseData = new XmlElem("MultivariateData");
        baseData.addAttr(new XmlAttr("description", "base models"));
        StringBuilder names = new StringBuilder();
        Set<String> qualityNames = new LinkedHashSet<String>();
        for (BaseModel model : inOrder) {
            names.append(model.getName() == null ? "." : "\"" + model.getName().replace("\"", "\\\"") + "\"")
                    .append(' ');
            if (model.getQualityName() != null) {
                qualityNames.add(model.getQualityName());
            }
        }
        baseData.addChilds(coordinates("baseModelNames", "string", inOrder.size(), names.toString().trim()));
        for (String qualityName : qualityNames) {
            StringBuilder values = new StringBuilder();
            for (BaseModel model : inOrder) {
                values.append(qualityName.equals(model.getQualityName()) ? String.valueOf(model.getQuality()) : ".")
                        .append(' ');
            }
            baseData.addChilds(coordinates(qualityName, "real", inOrder.size(), values.toString().trim()));
        }
        diagnostics.addChilds(baseData);
        pmmlModel.addChilds(diagnostics);
        statXml.addChilds(pmmlModel);

        for (XmlElem child : referenceStatXml.getChilds()) {
            if ("PMMLModel".equals(BaseModel.localName(child.getName()))) {
                statXml.addChilds(child.copy());
            }
        }
        return statXml;
    }

    /**
     * The combining rule the method names choose for the target kind (empty or null: the
     * default).
     */
    static String combiningRule(boolean categorical, String catMethod, String conMethod) {
        String method = categorical ? catMethod : conMethod;
        if (method == null || method.trim().length() == 0) {
            return categorical ? VOTING : MEAN;
        }
        method = method.trim();
        String[] known = categorical ? new String[] { VOTING, HIGHEST_PROBABILITY, HIGHEST_MEAN_PROBABILITY }
                : new String[] { MEAN, MEDIAN };
        for (String rule : known) {
            if (rule.equalsIgnoreCase(method)) {
                return rule;
            }
        }
        if (log.isEnabled(Level.WARN)) {
            log.warn("Unknown ensemble method " + method + ", using " + (categorical ? VOTING : MEAN));
        }
        return categorical ? VOTING : MEAN;
    }

    /**
     * The PMML multipleModelMethod of the combining rule the method names choose.
     */
    static String multipleModelMethod(boolean categorical, String catMethod, String conMethod) {
        String rule = combiningRule(categorical, catMethod, conMethod);
        if (HIGHEST_PROBABILITY.equals(rule)) {
            return "max";
        } else if (HIGHEST_MEAN_PROBABILITY.equals(rule) || MEAN.equals(rule)) {
            return "average";
        } else if (MEDIAN.equals(rule)) {
            return "median";
        }
        return "majorityVote";
    }

    /**
     * A classification model, or a target whose DataDictionary field is categorical or ordinal,
     * has a categorical target; a regression model a continuous one.
     */
    static boolean isCategorical(String functionName, String target, XmlElem dataDictionary) {
        if ("classification".equals(functionName)) {
            return true;
        }
        if ("regression".equals(functionName)) {
            return false;
        }
        if (target != null && dataDictionary != null) {
            for (XmlElem field : dataDictionary.getChilds("DataField")) {
                if (target.equals(field.getAttr("name"))) {
                    String optype = field.getAttr("optype");
                    return "categorical".equals(optype) || "ordinal".equals(optype);
                }
            }
        }
        return false;
    }

    /**
     * One MiningSchema naming every field the models mine, in the order first seen, with the
     * name, usageType and optype of its first occurrence.
     */
    private static XmlElem mergeMiningSchemas(List<XmlElem> models) {
        XmlElem schema = new XmlElem("MiningSchema");
        Set<String> seen = new LinkedHashSet<String>();
        for (XmlElem model : models) {
            XmlElem modelSchema = model == null ? null : model.getFirstChild("MiningSchema");
            if (modelSchema == null) {
                continue;
            }
            for (XmlElem field : modelSchema.getChilds("MiningField")) {
                String name = field.getAttr("name");
                if (name == null || !seen.add(name)) {
                    continue;
                }
                XmlElem merged = new XmlElem("MiningField");
                merged.addAttr(new XmlAttr("name", name));
                for (String attr : new String[] { "usageType", "optype" }) {
                    if (field.getAttr(attr) != null) {
                        merged.addAttr(new XmlAttr(attr, field.getAttr(attr)));
                    }
                }
                schema.addChilds(merged);
            }
        }
        return schema;
    }

    /**
     * The reference's TransformationDictionary with the base models' DerivedField and
     * DefineFunction elements of names it does not have yet; null when no document has one.
     */
    private static XmlElem mergeTransformations(XmlElem referencePmml, List<XmlElem> basePmmls) {
        List<XmlElem> dictionaries = new ArrayList<XmlElem>();
        dictionaries.add(referencePmml.getFirstChild("TransformationDictionary"));
        for (XmlElem pmml : basePmmls) {
            dictionaries.add(pmml.getFirstChild("TransformationDictionary"));
        }
        XmlElem merged = null;
        Set<String> seen = new LinkedHashSet<String>();
        for (XmlElem dictionary : dictionaries) {
            if (dictionary == null) {
                continue;
            }
            if (merged == null) {
                merged = new XmlElem("TransformationDictionary");
            }
            for (XmlElem child : dictionary.getChilds()) {
                String key = child.getName() + ":" + child.getAttr("name");
                if (seen.add(key)) {
                    merged.addChilds(child.copy());
                }
            }
        }
        return merged;
    }

    private static XmlElem statistic(String name, String value) {
        XmlElem statistic = new XmlElem("Statistic");
        statistic.addAttr(new XmlAttr("name", name));
        statistic.addAttr(new XmlAttr("value", value));
        return statistic;
    }

    private static XmlElem coordinates(String statistic, String type, int n, String values) {
        XmlElem coordinates = new XmlElem("Coordinates");
        coordinates.addAttr(new XmlAttr("statistic", statistic));
        XmlElem array = new XmlElem("Array");
        array.addAttr(new XmlAttr("n", String.valueOf(n)));
        array.addAttr(new XmlAttr("type", type));
        array.setText(values.length() == 0 ? null : values);
        coordinates.addChilds(array);
        return coordinates;
    }
}

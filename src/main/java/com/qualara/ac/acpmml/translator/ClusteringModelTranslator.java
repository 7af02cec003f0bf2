/*
 * Reads one PMML ClusteringModel element in a single forward pass over a StAX reader and turns it
 * into a scoring model. The mining schema, transformations, output, measure, clustering fields,
 * missing value weights and clusters are first collected into local holders, because the model
 * class can only be chosen after the clusters are read. Once the end tag is reached, the collected
 * pieces are copied onto the chosen model, the center fields are resolved, and each parsed cluster
 * becomes a ClusterStats with a numeric center and a cluster feature record. Each helper parser
 * consumes its element up to and including its end tag, so the main loop always continues at the
 * next sibling.
 */
package com.qualara.ac.acpmml.translator;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acpmml.common.MiningFunction;
import com.qualara.ac.acpmml.i18n.Messages;
import com.qualara.ac.acpmml.model.BaseModel;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.model.cluster.AnomalyDetectionModel;
import com.qualara.ac.acpmml.model.cluster.CFRecord;
import com.qualara.ac.acpmml.model.cluster.ClusterStats;
import com.qualara.ac.acpmml.model.cluster.ClusteringField;
import com.qualara.ac.acpmml.model.cluster.ClusteringModel;
import com.qualara.ac.acpmml.model.cluster.ClusteringModel.ComparisonMeasureType;
import com.qualara.ac.acpmml.model.cluster.KMeansModel;
import com.qualara.ac.acpmml.model.cluster.KohonenModel;
import com.qualara.ac.acpmml.model.cluster.TwostepClusterModel;
import com.qualara.ac.acpmml.transformations.Transformations;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;

/**
 * Translates a PMML ClusteringModel element. A center-based model becomes a k-means model, or a
 * Kohonen map when its clusters carry KohonenMap cells; a distribution-based model becomes a
 * two-step cluster model, whose cluster features come from the Partition of each cluster; a model
 * whose algorithmName names anomaly detection becomes an anomaly detection model.
 */
public class ClusteringModelTranslator extends PMMLTranslator implements ScoreTranslator {

    /**
     * Used only to report an XML stream failure before it is rethrown as an ACException.
     */
    private static final Logger log = Logger.getLogger(ClusteringModelTranslator.class);

    /** One parsed Cluster before the model exists. */
    private static class ParsedCluster {
        /**
         * Taken from the id attribute, else the name attribute, else the 1-based position of the
         * cluster.
         */
        String label;
        /**
         * The size attribute, or 0 when it is absent; it becomes the N of the cluster feature and
         * the fallback total count in toCFRecord.
         */
        int size;
        /**
         * Raw center values, one per center field in the same order; they are converted only after
         * the model exists, because categorical values have to be encoded through their variable.
         */
        String[] center;
        /**
         * -1 marks a cluster without a KohonenMap; a KohonenMap with no coordinate attributes sets
         * 0, so the >= 0 test on the first cluster detects the element itself.
         */
        int coord1 = -1;
        int coord2 = -1;
        /** Per field of the Partition: [count, missing, mean, sd] for a continuous field. */
        Map<String, double[]> numericStats = new LinkedHashMap<String, double[]>();
        /** Per field of the Partition: the category counts of a categorical field. */
        Map<String, String[]> categoryCounts = new LinkedHashMap<String, String[]>();
        /**
         * Named Extension values of the cluster; distanceThreshold is read from here, and an
         * anomaly detection model receives the whole map.
         */
        Map<String, String> extensions = new LinkedHashMap<String, String>();
    }

    /**
     * Expects the reader on the ClusteringModel start tag, since the attributes are read from the
     * current element, and returns after its end tag has been consumed. It throws ACException for
     * a non-scorable model, a stream error, no clusters, no center field, or a center whose length
     * does not match.
     */
    @Override
    public ScoreModel parseModel(XMLStreamReader xmlReader, ScoreModel parent) {
        String modelName = getAttribute(xmlReader, "modelName");
        MiningFunction function = MiningFunction.fromString(getAttributeForced(xmlReader, "functionName"));
        String algorithmName = getAttribute(xmlReader, "algorithmName");
        String modelClass = getAttributeForced(xmlReader, "modelClass");
        // Only the literal value "false" rejects the model; an absent attribute or any other value
        // is treated as scorable.
        if ("false".equals(getAttribute(xmlReader, "isScorable"))) {
            throw new ACException(Messages.NOT_SCORABLE);
        }

        // The mining schema, transformations and output are read into a holder; the model kind is
        // known only once the clusters are read.
        BaseModel holder = new BaseModel(parent) {
            private static final long serialVersionUID = 1L;
        };
        String modelId = null;
        String measure = null;
        String compareFunction = null;
        // Euclidean-style default that stays in place unless the measure element carries a
        // p-parameter.
        double minkowskiP = 2.0;
        List<ClusteringField> fields = new ArrayList<ClusteringField>();
        String[] missingValueWeights = null;
        List<ParsedCluster> clusters = new ArrayList<ParsedCluster>();
        Map<String, String> modelExtensions = new LinkedHashMap<String, String>();

        try {
            boolean done = false;
            // Other end tags are skipped by the continue below; every branch reads its element
            // completely, so the next event is always a sibling or the closing ClusteringModel
            // tag.
            while (!done) {
                int event = XMLHelper.nextTag(xmlReader);
                String tag = xmlReader.getLocalName();
                if (event == XMLStreamReader.END_ELEMENT && tag.equals("ClusteringModel")) {
                    done = true;
                    break;
                }
                if (event != XMLStreamReader.START_ELEMENT) {
                    continue;
                }
                // A modelID extension sets the model id; other named extensions are kept for the
                // two-step and anomaly settings applied at the end, and extensions without a name
                // are dropped.
                if (tag.equals("Extension")) {
                    String name = getAttribute(xmlReader, "name");
                    if ("modelID".equals(name)) {
                        modelId = getAttribute(xmlReader, "value");
                    } else if (name != null) {
                        modelExtensions.put(name, getAttribute(xmlReader, "value"));
                    }
                    XMLHelper.skipTag(xmlReader);
                } else if (tag.equals("MiningSchema")) {
                    handleMiningSchema(xmlReader, holder);
                } else if (tag.equals("LocalTransformations")) {
                    parseTransformations(xmlReader, holder);
                } else if (tag.equals("Output")) {
                    handleOutput(xmlReader, holder);
                } else if (tag.equals("ComparisonMeasure")) {
                    // Read here, while the reader still sits on the ComparisonMeasure start tag,
                    // because parseMeasure moves past it.
                    compareFunction = getAttribute(xmlReader, "compareFunction");
                    String[] m = parseMeasure(xmlReader);
                    measure = m[0];
                    if (m[1] != null) {
                        minkowskiP = verifyDouble(m[1]);
                    }
                } else if (tag.equals("ClusteringField")) {
                    // The field is checked against the holder's variables at this point, so it
                    // must already be known when the ClusteringField is reached.
                    fields.add(parseClusteringField(xmlReader, holder));
                } else if (tag.equals("MissingValueWeights")) {
                    missingValueWeights = parseSingleArray(xmlReader, "MissingValueWeights");
                } else if (tag.equals("Cluster")) {
                    // The current list size is the 0-based position, which parseCluster turns into
                    // a 1-based default label.
                    clusters.add(parseCluster(xmlReader, clusters.size()));
                } else {
                    XMLHelper.skipTag(xmlReader);
                }
            }
        } catch (XMLStreamException e) {
            log.error("Score error: A XML stream exception thrown { " + e + "}");
            throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
        }
        // At least one Cluster element is required.
        if (clusters.isEmpty()) {
            throw new ACException(Messages.NO_VALID_CLUSTER);
        }

        // The model is chosen by precedence: anomaly, then distributionBased, then Kohonen, then
        // k-means; for example an algorithmName "KohonenAnomaly" yields an anomaly detection
        // model, and both name tests ignore case.
        boolean isKohonen = clusters.get(0).coord1 >= 0
                || (algorithmName != null && algorithmName.toLowerCase().contains("kohonen"));
        boolean isAnomaly = algorithmName != null && algorithmName.toLowerCase().contains("anomaly");
        ClusteringModel model;
        if (isAnomaly) {
            model = new AnomalyDetectionModel(parent);
        } else if ("distributionBased".equals(modelClass)) {
            model = new TwostepClusterModel(parent);
        } else if (isKohonen) {
            model = new KohonenModel(parent);
        } else {
            model = new KMeansModel(parent);
        }
        model.setModelName(modelName);
        model.setFunctionName(function);
        model.setAlgorithmName(algorithmName);
        if (modelId != null) {
            model.setModelId(modelId);
        }
        // A new list is built, so later changes to the model's predictor list do not touch the
        // holder's list.
        model.setPredictors(new ArrayList<Variable>(holder.getPredictors()));
        Transformations local = holder.getLocalTransformations();
        if (local != null) {
            model.setLocalTransformations(local);
        }
        if (holder.getOutput() != null) {
            model.setOutput(holder.getOutput());
        }

        // When the measure resolves to unknown, a two-step model falls back to loglikelihood and
        // every other model to squaredEuclidean.
        ComparisonMeasureType type = ComparisonMeasureType.fromString(measure);
        if (type == ComparisonMeasureType.unknown) {
            type = model instanceof TwostepClusterModel ? ComparisonMeasureType.loglikelihood
                    : ComparisonMeasureType.squaredEuclidean;
        }
        model.setComparisonType(type);
        model.setMinkowskiP(minkowskiP);
        if (compareFunction != null) {
            model.setCompareFunction(compareFunction);
        }
        for (ClusteringField field : fields) {
            model.addClusteringField(field);
        }

        // The center fields: the clustering fields that are center fields, else all predictors.
        List<Variable> centerFields = new ArrayList<Variable>();
        // Without ClusteringField elements every predictor is a center field, in predictor order;
        // otherwise only center fields count, in document order. This order fixes which Array
        // value belongs to which field.
        if (fields.isEmpty()) {
            centerFields.addAll(model.getPredictors());
        } else {
            for (ClusteringField field : fields) {
                if (field.isCenterField()) {
                    centerFields.add(model.getVar(field.getField()));
                }
            }
        }
        // A model whose clustering fields are all marked isCenterField="false" is rejected here.
        if (centerFields.isEmpty()) {
            throw new ACException(Messages.No_VALID_CLUSTERINGFIELD);
        }
        // Each weight is parsed with verifyDouble; the number of weights is not compared with the
        // field count here.
        if (missingValueWeights != null) {
            double[] weights = new double[missingValueWeights.length];
            for (int i = 0; i < weights.length; i++) {
                weights[i] = verifyDouble(missingValueWeights[i]);
            }
            model.setMissingValueWeights(weights);
        }

        for (ParsedCluster parsed : clusters) {
            ClusterStats stats = new ClusterStats(parsed.label);
            stats.setSize(parsed.size);
            // Non-Kohonen clusters pass -1, -1.
            stats.setKohonenCoordinates(parsed.coord1, parsed.coord2);
            if (parsed.center != null) {
                // For example, three center fields and a center Array of two values fail here; a
                // cluster with no Array keeps no center and skips this check.
                if (parsed.center.length != centerFields.size()) {
                    throw new ACException(Messages.SEMANTIC_ERROR, "Cluster");
                }
                double[] center = new double[parsed.center.length];
                for (int j = 0; j < center.length; j++) {
                    Variable var = centerFields.get(j);
                    // The center of a categorical field is a category, compared in encoded form.
                    center[j] = var.isContinuous() ? verifyDouble(parsed.center[j]) : encode(var, parsed.center[j]);
                }
                stats.setCenter(center);
            }
            // Per-cluster distance threshold, set only when the cluster has that named extension.
            String threshold = parsed.extensions.get("distanceThreshold");
            if (threshold != null) {
                stats.setDistanceThreshold(verifyDouble(threshold));
            }
            // A cluster feature record is built for every cluster, whatever the model type.
            stats.setCfrecord(toCFRecord(parsed, centerFields));
            model.addCluster(stats);
        }

        if (model instanceof TwostepClusterModel) {
            TwostepClusterModel twostep = (TwostepClusterModel) model;
            // Two-step settings come from model-level extensions; the presence of noiseVolume also
            // switches on noise handling.
            String value = modelExtensions.get("adjustment");
            if (value != null) {
                twostep.setAdjustmentVal(verifyDouble(value));
            }
            value = modelExtensions.get("outlierThreshold");
            if (value != null) {
                twostep.setOutlierThreshold(verifyDouble(value));
            }
            value = modelExtensions.get("noiseVolume");
            if (value != null) {
                twostep.setHandleNoise(true);
                twostep.setNoiseVolume(verifyDouble(value));
            }
        }
        if (model instanceof AnomalyDetectionModel) {
            ((AnomalyDetectionModel) model).setModelExtensions(modelExtensions);
            // Extensions are passed by document position, which is the same order in which the
            // clusters were added above.
            for (int i = 0; i < clusters.size(); i++) {
                ((AnomalyDetectionModel) model).setClusterExtensions(i, clusters.get(i).extensions);
            }
        }
        return model;
    }

    /**
     * Reads the measure element inside ComparisonMeasure; returns its name and the p-parameter of
     * minkowski.
     */
    private String[] parseMeasure(XMLStreamReader xmlReader) throws XMLStreamException {
        // Slot 0 holds the element name of the measure child and slot 1 its p-parameter or null;
        // if several non-Extension children occur, the last one wins, and with none both slots
        // stay null.
        String[] result = new String[2];
        while (true) {
            int event = XMLHelper.nextTag(xmlReader);
            String tag = xmlReader.getLocalName();
            if (event == XMLStreamReader.END_ELEMENT && tag.equals("ComparisonMeasure")) {
                break;
            }
            if (event == XMLStreamReader.START_ELEMENT) {
                if (!tag.equals("Extension")) {
                    result[0] = tag;
                    result[1] = getAttribute(xmlReader, "p-parameter");
                }
                XMLHelper.skipTag(xmlReader);
            }
        }
        return result;
    }

    /**
     * The field attribute is read with getAttributeForced, and the named variable must exist in
     * the model; isCenterField defaults to true unless it is exactly "false", and weight and scale
     * are set only when present.
     */
    private ClusteringField parseClusteringField(XMLStreamReader xmlReader, ScoreModel model)
            throws XMLStreamException {
        String name = getAttributeForced(xmlReader, "field");
        if (model.getVar(name) == null) {
            throw new ACException(Messages.VAR_NOT_FOUND_ERROR, name);
        }
        ClusteringField field = new ClusteringField(name);
        field.setCenterField(!"false".equals(getAttribute(xmlReader, "isCenterField")));
        String weight = getAttribute(xmlReader, "fieldWeight");
        if (weight != null) {
            field.setFieldWeight(verifyDouble(weight));
        }
        String scale = getAttribute(xmlReader, "similarityScale");
        if (scale != null) {
            field.setSimilarityScale(verifyDouble(scale));
        }
        field.setCompareFunction(getAttribute(xmlReader, "compareFunction"));
        XMLHelper.skipTag(xmlReader);
        return field;
    }

    /**
     * Reads the one Array child of an element and leaves the reader on the element's end tag.
     */
    private String[] parseSingleArray(XMLStreamReader xmlReader, String element) throws XMLStreamException {
        // Returns null when the element has no Array child; with several Array children the last
        // one wins.
        String[] result = null;
        while (true) {
            int event = XMLHelper.nextTag(xmlReader);
            String tag = xmlReader.getLocalName();
            if (event == XMLStreamReader.END_ELEMENT && tag.equals(element)) {
                break;
            }
            if (event == XMLStreamReader.START_ELEMENT) {
                if (tag.equals("Array")) {
                    result = parseArray(xmlReader);
                } else {
                    XMLHelper.skipTag(xmlReader);
                }
            }
        }
        return result;
    }

    private ParsedCluster parseCluster(XMLStreamReader xmlReader, int index) throws XMLStreamException {
        ParsedCluster cluster = new ParsedCluster();
        String id = getAttribute(xmlReader, "id");
        String name = getAttribute(xmlReader, "name");
        // The label is the id, else the name, else the 1-based position.
        cluster.label = id != null ? id : (name != null ? name : String.valueOf(index + 1));
        String size = getAttribute(xmlReader, "size");
        cluster.size = size != null ? verifyInt(size) : 0;
        while (true) {
            int event = XMLHelper.nextTag(xmlReader);
            String tag = xmlReader.getLocalName();
            if (event == XMLStreamReader.END_ELEMENT && tag.equals("Cluster")) {
                break;
            }
            if (event != XMLStreamReader.START_ELEMENT) {
                continue;
            }
            if (tag.equals("Array")) {
                cluster.center = parseArray(xmlReader);
            } else if (tag.equals("KohonenMap")) {
                String c1 = getAttribute(xmlReader, "coord1");
                String c2 = getAttribute(xmlReader, "coord2");
                // Coordinates are parsed as doubles and truncated, so "2.7" becomes 2.
                cluster.coord1 = c1 != null ? (int) verifyDouble(c1) : 0;
                cluster.coord2 = c2 != null ? (int) verifyDouble(c2) : 0;
                XMLHelper.skipTag(xmlReader);
            } else if (tag.equals("Partition")) {
                parsePartition(xmlReader, cluster);
            } else if (tag.equals("Extension")) {
                String extName = getAttribute(xmlReader, "name");
                if (extName != null) {
                    cluster.extensions.put(extName, getAttribute(xmlReader, "value"));
                }
                XMLHelper.skipTag(xmlReader);
            } else {
                XMLHelper.skipTag(xmlReader);
            }
        }
        return cluster;
    }

    /**
     * Reads the PartitionFieldStats of a cluster: count, missing count, mean and standard
     * deviation of a continuous field, the category counts (an Array) of a categorical one.
     */
    private void parsePartition(XMLStreamReader xmlReader, ParsedCluster cluster) throws XMLStreamException {
        // Field and numeric describe the PartitionFieldStats being read; at its end tag they are
        // stored only when Counts or NumericInfo was seen, then reset for the next field.
        String field = null;
        double[] numeric = null;
        while (true) {
            int event = XMLHelper.nextTag(xmlReader);
            String tag = xmlReader.getLocalName();
            if (event == XMLStreamReader.END_ELEMENT && tag.equals("Partition")) {
                break;
            }
            if (event == XMLStreamReader.END_ELEMENT && tag.equals("PartitionFieldStats")) {
                if (numeric != null) {
                    cluster.numericStats.put(field, numeric);
                }
                field = null;
                numeric = null;
                continue;
            }
            if (event != XMLStreamReader.START_ELEMENT) {
                continue;
            }
            if (tag.equals("PartitionFieldStats")) {
                field = getAttributeForced(xmlReader, "field");
            } else if (tag.equals("Counts") && field != null) {
                // Created by whichever of Counts or NumericInfo comes first, with slots [total,
                // missing, mean, sd]; an absent totalFreq stays NaN and is later replaced by the
                // cluster size, and an absent standard deviation in NumericInfo is set to 0.
                numeric = numeric != null ? numeric : new double[] { Double.NaN, 0, Double.NaN, Double.NaN };
                String total = getAttribute(xmlReader, "totalFreq");
                String missing = getAttribute(xmlReader, "missingFreq");
                numeric[0] = total != null ? verifyDouble(total) : Double.NaN;
                numeric[1] = missing != null ? verifyDouble(missing) : 0;
                XMLHelper.skipTag(xmlReader);
            } else if (tag.equals("NumericInfo") && field != null) {
                numeric = numeric != null ? numeric : new double[] { Double.NaN, 0, Double.NaN, Double.NaN };
                String mean = getAttribute(xmlReader, "mean");
                String sd = getAttribute(xmlReader, "standardDeviation");
                numeric[2] = mean != null ? verifyDouble(mean) : Double.NaN;
                numeric[3] = sd != null ? verifyDouble(sd) : 0;
                XMLHelper.skipTag(xmlReader);
            } else if (tag.equals("Array") && field != null) {
                // Category counts stay as strings and are converted per category in toCFRecord.
                cluster.categoryCounts.put(field, parseArray(xmlReader));
            } else if (!tag.equals("Partition")) {
                XMLHelper.skipTag(xmlReader);
            }
        }
    }

    /**
     * The cluster feature of a cluster: from its Partition when it has one, else a feature of the
     * cluster size centered at the cluster center with no spread.
     */
    private CFRecord toCFRecord(ParsedCluster parsed, List<Variable> centerFields) {
        // The split keeps the center field order within each group, so continuous statistics and
        // category counts line up with the order the cluster feature expects.
        List<Variable> cont = new ArrayList<Variable>();
        List<Variable> cat = new ArrayList<Variable>();
        for (Variable var : centerFields) {
            if (var.isContinuous()) {
                cont.add(var);
            } else {
                cat.add(var);
            }
        }
        CFRecord cf = new CFRecord();
        cf.setN(parsed.size);
        double[] mean = new double[cont.size()];
        double[] variance = new double[cont.size()];
        int[] nonMissing = new int[cont.size()];
        // With a Partition mean the variance is sd squared and the non-missing count is total
        // minus missing, floored at 0; for example size 50, no totalFreq, missingFreq 5 and sd 2
        // give 45 cases and variance 4. Without a mean, the center value is used with the full
        // size and variance left at 0; with neither, all three stay 0.
        for (int k = 0; k < cont.size(); k++) {
            Variable var = cont.get(k);
            double[] stats = parsed.numericStats.get(var.getName());
            if (stats != null && !MissingValue.isMissing(stats[2])) {
                mean[k] = stats[2];
                variance[k] = stats[3] * stats[3];
                double total = MissingValue.isMissing(stats[0]) ? parsed.size : stats[0];
                nonMissing[k] = (int) Math.max(0, total - stats[1]);
            } else if (parsed.center != null) {
                // indexOf gives the field's position in centerFields, which is its position in the
                // center Array.
                mean[k] = verifyDouble(parsed.center[centerFields.indexOf(var)]);
                nonMissing[k] = parsed.size;
            }
        }
        cf.setMean(mean);
        cf.setVariance(variance);
        cf.setCntOfNonContMissing(nonMissing);
        List<Integer> counts = new ArrayList<Integer>();
        int[] nonMissingCat = new int[cat.size()];
        // Counts of all categorical fields are appended to one flat list; for fields with 3 and 2
        // categories caseNb has 5 entries, the first 3 belonging to the first field. A field
        // without an encoder contributes nothing, and absent or short count arrays give 0 for the
        // missing categories.
        for (int k = 0; k < cat.size(); k++) {
            Variable var = cat.get(k);
            int n = var.getEncoder() != null ? var.getEncoder().getNumOfCategories() : 0;
            String[] values = parsed.categoryCounts.get(var.getName());
            int total = 0;
            for (int l = 0; l < n; l++) {
                int c = values != null && l < values.length ? (int) verifyDouble(values[l]) : 0;
                counts.add(c);
                total += c;
            }
            nonMissingCat[k] = total;
        }
        // Copies the flat list into the int array the cluster feature takes.
        int[] caseNb = new int[counts.size()];
        for (int i = 0; i < caseNb.length; i++) {
            caseNb[i] = counts.get(i);
        }
        cf.setCaseNb(caseNb);
        cf.setCntOfNonCatMissing(nonMissingCat);
        return cf;
    }

    @Override
    public String getModelName() {
        // The PMML element name this translator handles.
        return "ClusteringModel";
    }
}

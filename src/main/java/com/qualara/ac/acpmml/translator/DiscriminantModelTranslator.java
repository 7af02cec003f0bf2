/*
 * Reads a discriminant model element from a StAX reader and builds a DiscriminantModel from it.
 * parseModel walks the element's children once. The mining schema and univariate statistics update
 * the model directly, while functions and group centroids are first gathered into parallel lists.
 * readArrays and parseUnivariateStats each consume the reader up to their own element's end tag
 * and return control to that loop. After the loop the lists are checked against the predictor
 * count, the function count and the target's category count, then packed into matrices and arrays
 * indexed by target category code.
 */
package com.qualara.ac.acpmml.translator;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.stats.ContinuousStats;
import com.qualara.ac.acpmml.i18n.Messages;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.model.discriminantmodel.DMatrix;
import com.qualara.ac.acpmml.model.discriminantmodel.DiscriminantModel;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.datarecord.DataVal;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;

/**
 * Translates a DiscriminantModel element, the program's own model element for a discriminant
 * analysis, into a DiscriminantModel:
 * 
 * <pre>
 * &lt;DiscriminantModel functionName="classification" modelName="..."&gt;
 *   &lt;MiningSchema&gt; the continuous predictors (active) and the categorical target &lt;/MiningSchema&gt;
 *   &lt;ModelStats&gt; optional UnivariateStats field="x" with NumericInfo mean="..." (replaces a missing x) &lt;/ModelStats&gt;
 *   &lt;DiscriminantFunction name="F1" constant="a1"&gt;&lt;Array type="real"&gt;b11 b21 ...&lt;/Array&gt;&lt;/DiscriminantFunction&gt;
 *   ... one per function: its constant and one coefficient per predictor, in the DataDictionary order of the active fields
 *   &lt;GroupCentroid targetCategory="c" prior="p"&gt;
 *     &lt;Array type="real"&gt; the centroid of the category: one value per function &lt;/Array&gt;
 *     &lt;InverseCovariance&gt;&lt;Array type="real"&gt; the functions' inverse covariance within
 *       the category, row by row (functions x functions) &lt;/Array&gt;&lt;/InverseCovariance&gt;
 *   &lt;/GroupCentroid&gt;
 *   ... one per target category
 * &lt;/DiscriminantModel&gt;
 * </pre>
 * 
 * A category without a GroupCentroid keeps centroid 0, the identity as inverse covariance and
 * prior 0 (it is never predicted).
 */
public class DiscriminantModelTranslator extends PMMLTranslator implements ScoreTranslator {

    private static final Logger log = Logger.getLogger(DiscriminantModelTranslator.class);

    /**
     * Element name that ends the parse loop, appears in error messages and is returned by
     * getModelName.
     */
    private static final String MODEL = "DiscriminantModel";

    /**
     * Expects the reader on the model's start tag and returns once the matching end tag is read.
     * Any stream error, missing target, missing function or array of the wrong length ends in an
     * ACException.
     */
    @Override
    public ScoreModel parseModel(XMLStreamReader xmlReader, ScoreModel parent) {
        DiscriminantModel model = new DiscriminantModel(parent.getSettings(), parent.getHeader());
        model.setVarList(parent.getVarList());
        model.setModelName(getAttribute(xmlReader, "modelName"));
        String function = getAttribute(xmlReader, "functionName");
        if (function != null) {
            model.setFunctionName(com.qualara.ac.acpmml.common.MiningFunction.fromString(function));
        }
        model.setAlgorithmName(getAttribute(xmlReader, "algorithmName"));

        // Two groups of parallel lists in document order: index f of the first three describes one
        // DiscriminantFunction, and index g of the last four describes one GroupCentroid.
        List<String> functionNames = new ArrayList<String>();
        List<Double> constants = new ArrayList<Double>();
        List<double[]> coefficients = new ArrayList<double[]>();
        List<String> categories = new ArrayList<String>();
        List<Double> priors = new ArrayList<Double>();
        List<double[]> centroids = new ArrayList<double[]>();
        List<double[]> inverses = new ArrayList<double[]>();
        try {
            while (true) {
                int event = XMLHelper.nextTag(xmlReader);
                String tag = xmlReader.getLocalName();
                if (event == XMLStreamReader.END_ELEMENT && tag.equals(MODEL)) {
                    break;
                }
                // End tags of nested elements fall through here; only the model's own end tag
                // stops the loop.
                if (event != XMLStreamReader.START_ELEMENT) {
                    continue;
                }
                if (tag.equals("MiningSchema")) {
                    handleMiningSchema(xmlReader, model);
                } else if (tag.equals("UnivariateStats")) {
                    parseUnivariateStats(xmlReader, model);
                } else if (tag.equals("DiscriminantFunction")) {
                    String name = getAttribute(xmlReader, "name");
                    // An unnamed function is named from its position, so a third function without
                    // a name becomes "F3".
                    functionNames.add(name != null ? name : "F" + (functionNames.size() + 1));
                    String constant = getAttribute(xmlReader, "constant");
                    constants.add(constant != null ? verifyDouble(constant) : 0.0);
                    // Only the first Array inside the function is used as its coefficient column.
                    coefficients.add(readArrays(xmlReader, "DiscriminantFunction").get(0));
                } else if (tag.equals("GroupCentroid")) {
                    categories.add(getAttributeForced(xmlReader, "targetCategory"));
                    String prior = getAttribute(xmlReader, "prior");
                    // A missing prior is kept as the missing marker so that, after the loop, equal
                    // priors can replace all of them.
                    priors.add(prior != null ? verifyDouble(prior) : MissingValue.getMissing());
                    List<double[]> arrays = readArrays(xmlReader, "GroupCentroid");
                    centroids.add(arrays.get(0));
                    // A second Array, when present, is the inverse covariance; null leaves the
                    // identity set later.
                    inverses.add(arrays.size() > 1 ? arrays.get(1) : null);
                } else if (!tag.equals("ModelStats") && !tag.equals("NumericInfo")) {
                    XMLHelper.skipTag(xmlReader);
                }
            }
        } catch (XMLStreamException e) {
            log.error("Score error: A XML stream exception thrown { " + e + "}");
            throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
        }

        Variable target = model.getTarget();
        if (target == null) {
            throw new ACException(Messages.NO_TARGET);
        }
        if (functionNames.isEmpty()) {
            throw new ACException(Messages.NODE_NOT_FOUND_ERROR, MODEL, "DiscriminantFunction");
        }
        // p and d fix the shapes below: every coefficient Array must hold p numbers, and every
        // centroid must hold d numbers.
        int p = model.getPredictors().size();
        int d = functionNames.size();
        List<DataVal> categoryValues = new ArrayList<DataVal>();
        // Categories are decoded in code order 0 to k-1, so the model's setup lists them in the
        // same order as the rows filled below.
        int k = target.getEncoder().getNumOfCategories();
        for (int c = 0; c < k; c++) {
            categoryValues.add(target.getEncoder().decode(c));
        }
        model.setFunctionNames(functionNames);
        model.setup(categoryValues);

        // b is p x d with function f in column f, and a is a 1 x d row of constants; with 2
        // predictors and 3 functions, each coefficient Array must have exactly 2 numbers.
        DMatrix b = new DMatrix(p, d);
        DMatrix a = new DMatrix(1, d);
        for (int f = 0; f < d; f++) {
            double[] column = coefficients.get(f);
            if (column.length != p) {
                throw new ACException(Messages.SEMANTIC_ERROR, "DiscriminantFunction " + functionNames.get(f));
            }
            for (int i = 0; i < p; i++) {
                b.setElement(i, f, column[i]);
            }
            a.setElement(0, f, constants.get(f));
        }
        model.setFunctionCoefficients(b);
        model.setFunctionConstants(a);

        DMatrix fgc = new DMatrix(k, d);
        DMatrix[] inverseCovariances = new DMatrix[k];
        double[] prior = new double[k];
        // Every category starts with an identity inverse covariance, which is replaced only when
        // its GroupCentroid carries a second Array.
        for (int c = 0; c < k; c++) {
            DMatrix identity = new DMatrix(d, d);
            identity.setIdentity();
            inverseCovariances[c] = identity;
        }
        boolean priorsGiven = true;
        for (int g = 0; g < categories.size(); g++) {
            // An unknown category text yields the missing marker and is rejected before its code
            // is used as a row index.
            double code = target.getEncoder().encodeConst(toDataVal(target, categories.get(g)));
            if (MissingValue.isMissing(code)) {
                throw new ACException(Messages.INVALID_TARGET_CATEGORY, categories.get(g));
            }
            int c = (int) code;
            double[] centroid = centroids.get(g);
            if (centroid.length != d) {
                throw new ACException(Messages.SEMANTIC_ERROR, "GroupCentroid " + categories.get(g));
            }
            for (int f = 0; f < d; f++) {
                fgc.setElement(c, f, centroid[f]);
            }
            double[] inverse = inverses.get(g);
            if (inverse != null) {
                if (inverse.length != d * d) {
                    throw new ACException(Messages.SEMANTIC_ERROR, "InverseCovariance " + categories.get(g));
                }
                DMatrix m = new DMatrix(d, d);
                for (int i = 0; i < d; i++) {
                    for (int j = 0; j < d; j++) {
                        // The inverse covariance is read row by row, so with d = 2 the Array "w x
                        // y z" becomes rows [w, x] and [y, z].
                        m.setElement(i, j, inverse[i * d + j]);
                    }
                }
                inverseCovariances[c] = m;
            }
            // One missing prior among the GroupCentroids is enough to discard all given priors.
            if (MissingValue.isMissing(priors.get(g))) {
                priorsGiven = false;
            }
            prior[c] = priors.get(g);
        }
        // Each listed category then gets 1/n, where n is the number of GroupCentroid elements;
        // with 3 centroids and 4 categories, three get 1/3 and the fourth keeps the 0 it was given
        // when the array was created.
        if (!priorsGiven) {
            // Equal priors for the categories with a centroid.
            for (int g = 0; g < categories.size(); g++) {
                prior[(int) target.getEncoder().encodeConst(toDataVal(target, categories.get(g)))] = 1.0 / categories
                        .size();
            }
        }
        model.setFgcs(fgc);
        model.setInvCovs(inverseCovariances);
        model.setPriorProbs(prior);
        return model;
    }

    /** A UnivariateStats with a NumericInfo mean sets the mean of the field's statistics. */
    private static void parseUnivariateStats(XMLStreamReader xmlReader, ScoreModel model) throws XMLStreamException {
        String field = getAttribute(xmlReader, "field");
        // var is null when the field attribute is absent or names no known variable; the
        // NumericInfo is then read past without effect.
        Variable var = field != null ? model.getVar(field) : null;
        while (true) {
            int event = XMLHelper.nextTag(xmlReader);
            String tag = xmlReader.getLocalName();
            if (event == XMLStreamReader.END_ELEMENT && tag.equals("UnivariateStats")) {
                break;
            }
            if (event == XMLStreamReader.START_ELEMENT && tag.equals("NumericInfo")) {
                String mean = getAttribute(xmlReader, "mean");
                if (var != null && mean != null && var.isContinuous()) {
                    // An existing ContinuousStats is reused so its other values are kept;
                    // otherwise a new one carries only the mean.
                    ContinuousStats stats = var.getStats() instanceof ContinuousStats ? (ContinuousStats) var
                            .getStats() : new ContinuousStats();
                    stats.setMean(verifyDouble(mean));
                    var.setStats(stats);
                }
                XMLHelper.skipTag(xmlReader);
            } else if (event == XMLStreamReader.START_ELEMENT) {
                XMLHelper.skipTag(xmlReader);
            }
        }
    }

    /** The numbers of the Array elements inside an element, in order, up to its end tag. */
    private static List<double[]> readArrays(XMLStreamReader xmlReader, String endTag) throws XMLStreamException {
        List<double[]> result = new ArrayList<double[]>();
        while (true) {
            int event = XMLHelper.nextTag(xmlReader);
            String tag = xmlReader.getLocalName();
            if (event == XMLStreamReader.END_ELEMENT && tag.equals(endTag)) {
                break;
            }
            // Any child whose name ends in "Array" counts, including one nested inside
            // InverseCovariance, so the arrays come back in document order.
            if (event == XMLStreamReader.START_ELEMENT && tag.endsWith("Array")) {
                // getElementText reads the text and leaves the reader on the Array's end tag, so
                // the loop continues with the next sibling.
                String text = xmlReader.getElementText().trim();
                // Blank text yields a zero-length array, which the callers' length checks reject
                // unless the expected length is 0.
                String[] tokens = text.isEmpty() ? new String[0] : text.split("\\s+");
                double[] values = new double[tokens.length];
                for (int i = 0; i < tokens.length; i++) {
                    values[i] = verifyDouble(tokens[i]);
                }
                result.add(values);
            }
        }
        // An element without any Array is an error, so callers can always read index 0.
        if (result.isEmpty()) {
            throw new ACException(Messages.NODE_NOT_FOUND_ERROR, endTag, "Array");
        }
        return result;
    }

    @Override
    public String getModelName() {
        return MODEL;
    }
}

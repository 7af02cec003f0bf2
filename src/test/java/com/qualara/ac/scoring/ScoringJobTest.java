/*
 * Scores one hand-written PMML model per test through ScoringRun.score, covering trees, several
 * kinds of regression, discriminant, naive Bayes, nearest neighbour, neural networks, support
 * vector machines, clustering, association rules, a segmented forest and a time series. The last
 * test checks that an input is refused. Each test builds CSV text whose first line names the
 * columns and passes a JSON string of output switches such as isPrediction, isConfidence or
 * isProbabilityCategory. It then checks cells of the returned rows, where the first input record
 * is at index 1. Which cells come back depends on both the switches and the model kind, so each
 * test fixes the indices it reads.
 */
package com.qualara.ac.scoring;

import static com.qualara.ac.scoring.ScoringRun.number;
import static com.qualara.ac.scoring.ScoringRun.pmml;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.qualara.utilities.i18n.LocException;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One model kind per test, each scored through ScoringComponent from the program's start on a
 * hand-written PMML model; the expected values are worked out by hand in the comments.
 */
class ScoringJobTest {
    /**
     * JUnit injects a fresh temporary directory for each test. score passes it to every run,
     * including both runs in the neural network test that scores twice.
     */
    @TempDir
    File dir;

    /**
     * Absolute tolerance for numeric cells. The naive Bayes and k-means checks pass 1e-6 instead.
     */
    private static final double EPS = 1e-9;

    /**
     * Always scores in the current test's temporary directory, so tests pass only the model, the
     * CSV text and the output switches.
     */
    private List<String[]> score(String pmml, String csv, String params) throws IOException {
        return ScoringRun.score(dir, pmml, csv, params);
    }

    /**
     * Root 0 splits on age at 40 into nodes 1 and 2, and node 2 splits on income at 50000 into
     * nodes 3 and 4. The confidences follow the ScoreDistribution counts, for example 40 of 50 for
     * no at node 1. With missingValueStrategy defaultChild, the root's defaultChild 2 takes
     * records whose age is missing. Color is in the dictionary but not in the mining schema, and
     * the tree test's CSV leaves it out.
     */
    private static final String TREE = pmml("<DataDictionary numberOfFields=\"4\">"
            + "<DataField name=\"age\" optype=\"continuous\" dataType=\"double\"/>"
            + "<DataField name=\"income\" optype=\"continuous\" dataType=\"double\"/>"
            + "<DataField name=\"color\" optype=\"categorical\" dataType=\"string\">"
            + "<Value value=\"red\"/><Value value=\"green\"/><Value value=\"blue\"/></DataField>"
            + "<DataField name=\"buy\" optype=\"categorical\" dataType=\"string\"><Value value=\"no\"/>"
            + "<Value value=\"yes\"/></DataField></DataDictionary>"
            + "<TreeModel modelName=\"t\" functionName=\"classification\" missingValueStrategy=\"defaultChild\">"
            + "<MiningSchema><MiningField name=\"age\"/><MiningField name=\"income\"/>"
            + "<MiningField name=\"buy\" usageType=\"predicted\"/></MiningSchema>"
            + "<Node id=\"0\" score=\"no\" recordCount=\"100\" defaultChild=\"2\"><True/>"
            + "<ScoreDistribution value=\"no\" recordCount=\"60\"/>"
            + "<ScoreDistribution value=\"yes\" recordCount=\"40\"/>"
            + "<Node id=\"1\" score=\"no\" recordCount=\"50\">"
            + "<SimplePredicate field=\"age\" operator=\"lessThan\" value=\"40\"/>"
            + "<ScoreDistribution value=\"no\" recordCount=\"40\"/>"
            + "<ScoreDistribution value=\"yes\" recordCount=\"10\"/></Node>"
            + "<Node id=\"2\" score=\"yes\" recordCount=\"50\">"
            + "<SimplePredicate field=\"age\" operator=\"greaterOrEqual\" value=\"40\"/>"
            + "<ScoreDistribution value=\"no\" recordCount=\"20\"/>"
            + "<ScoreDistribution value=\"yes\" recordCount=\"30\"/>"
            + "<Node id=\"3\" score=\"yes\" recordCount=\"30\">"
            + "<SimplePredicate field=\"income\" operator=\"greaterThan\" value=\"50000\"/>"
            + "<ScoreDistribution value=\"no\" recordCount=\"6\"/>"
            + "<ScoreDistribution value=\"yes\" recordCount=\"24\"/></Node>"
            + "<Node id=\"4\" score=\"no\" recordCount=\"20\">"
            + "<SimplePredicate field=\"income\" operator=\"lessOrEqual\" value=\"50000\"/>"
            + "<ScoreDistribution value=\"no\" recordCount=\"14\"/>"
            + "<ScoreDistribution value=\"yes\" recordCount=\"6\"/></Node></Node></Node></TreeModel>");

    /**
     * spend = 2 + 0.5*age + 0.0001*income, plus 1 for red and minus 1 for blue; green has no
     * CategoricalPredictor. The income mining field carries missingValueReplacement 50000. The two
     * missing-value tests rely on it, and the last test shows that it does not cover an income
     * column absent from the data.
     */
    private static final String REGRESSION = pmml("<DataDictionary numberOfFields=\"4\">"
            + "<DataField name=\"age\" optype=\"continuous\" dataType=\"double\"/>"
            + "<DataField name=\"income\" optype=\"continuous\" dataType=\"double\"/>"
            + "<DataField name=\"color\" optype=\"categorical\" dataType=\"string\">"
            + "<Value value=\"red\"/><Value value=\"green\"/><Value value=\"blue\"/></DataField>"
            + "<DataField name=\"spend\" optype=\"continuous\" dataType=\"double\"/></DataDictionary>"
            + "<RegressionModel modelName=\"r\" functionName=\"regression\"><MiningSchema>"
            + "<MiningField name=\"age\"/>"
            + "<MiningField name=\"income\" missingValueReplacement=\"50000\"/>"
            + "<MiningField name=\"color\"/><MiningField name=\"spend\" usageType=\"predicted\"/>"
            + "</MiningSchema><RegressionTable intercept=\"2\">"
            + "<NumericPredictor name=\"age\" coefficient=\"0.5\"/>"
            + "<NumericPredictor name=\"income\" coefficient=\"0.0001\"/>"
            + "<CategoricalPredictor name=\"color\" value=\"red\" coefficient=\"1\"/>"
            + "<CategoricalPredictor name=\"color\" value=\"blue\" coefficient=\"-1\"/></RegressionTable>"
            + "</RegressionModel>");

    /**
     * Two regression tables under logit normalization: yes scores -3 + 0.05*age + 0.00002*income,
     * and no is an empty table with intercept 0. In the logistic test the probability columns come
     * in the same order as the buy values here, yes then no.
     */
    private static final String LOGISTIC_REGRESSION = pmml("<DataDictionary numberOfFields=\"3\">"
            + "<DataField name=\"age\" optype=\"continuous\" dataType=\"double\"/>"
            + "<DataField name=\"income\" optype=\"continuous\" dataType=\"double\"/>"
            + "<DataField name=\"buy\" optype=\"categorical\" dataType=\"string\"><Value value=\"yes\"/>"
            + "<Value value=\"no\"/></DataField></DataDictionary>"
            + "<RegressionModel modelName=\"lr\" functionName=\"classification\" normalizationMethod=\"logit\">"
            + "<MiningSchema><MiningField name=\"age\"/><MiningField name=\"income\"/>"
            + "<MiningField name=\"buy\" usageType=\"predicted\"/></MiningSchema>"
            + "<RegressionTable intercept=\"-3\" targetCategory=\"yes\">"
            + "<NumericPredictor name=\"age\" coefficient=\"0.05\"/>"
            + "<NumericPredictor name=\"income\" coefficient=\"0.00002\"/></RegressionTable>"
            + "<RegressionTable intercept=\"0\" targetCategory=\"no\"/></RegressionModel>");

    /**
     * Three classes: a scores 1 + 0.5x, minus 1 when color is red; b scores 0.2 + 0.1x; c has no
     * PCells, so its score is 0 and it acts as the reference. p3, the blue indicator, has no beta
     * for any category, so blue adds nothing.
     */
    private static final String GENERAL_REGRESSION_MULTINOMIAL = pmml("<DataDictionary numberOfFields=\"3\">"
            + "<DataField name=\"x\" optype=\"continuous\" dataType=\"double\"/>"
            + "<DataField name=\"color\" optype=\"categorical\" dataType=\"string\">"
            + "<Value value=\"red\"/><Value value=\"blue\"/></DataField>"
            + "<DataField name=\"k\" optype=\"categorical\" dataType=\"string\"><Value value=\"a\"/>"
            + "<Value value=\"b\"/><Value value=\"c\"/></DataField></DataDictionary>"
            + "<GeneralRegressionModel modelType=\"multinomialLogistic\" functionName=\"classification\">"
            + "<MiningSchema><MiningField name=\"x\"/><MiningField name=\"color\"/>"
            + "<MiningField name=\"k\" usageType=\"predicted\"/></MiningSchema><ParameterList>"
            + "<Parameter name=\"p0\"/><Parameter name=\"p1\"/><Parameter name=\"p2\"/>"
            + "<Parameter name=\"p3\"/></ParameterList><FactorList><Predictor name=\"color\"/>"
            + "</FactorList><CovariateList><Predictor name=\"x\"/></CovariateList><PPMatrix>"
            + "<PPCell value=\"1\" predictorName=\"x\" parameterName=\"p1\"/>"
            + "<PPCell value=\"red\" predictorName=\"color\" parameterName=\"p2\"/>"
            + "<PPCell value=\"blue\" predictorName=\"color\" parameterName=\"p3\"/></PPMatrix>"
            + "<ParamMatrix><PCell targetCategory=\"a\" parameterName=\"p0\" beta=\"1\"/>"
            + "<PCell targetCategory=\"a\" parameterName=\"p1\" beta=\"0.5\"/>"
            + "<PCell targetCategory=\"a\" parameterName=\"p2\" beta=\"-1\"/>"
            + "<PCell targetCategory=\"b\" parameterName=\"p0\" beta=\"0.2\"/>"
            + "<PCell targetCategory=\"b\" parameterName=\"p1\" beta=\"0.1\"/></ParamMatrix>"
            + "</GeneralRegressionModel>");

    /**
     * Cumulative logit with cutpoint -1 for low and 1 for mid and slope 0.5 on x shared by both.
     * High has no PCell and takes the remainder.
     */
    private static final String GENERAL_REGRESSION_ORDINAL = pmml("<DataDictionary numberOfFields=\"2\">"
            + "<DataField name=\"x\" optype=\"continuous\" dataType=\"double\"/>"
            + "<DataField name=\"k\" optype=\"ordinal\" dataType=\"string\"><Value value=\"low\"/>"
            + "<Value value=\"mid\"/><Value value=\"high\"/></DataField></DataDictionary>"
            + "<GeneralRegressionModel modelType=\"ordinalMultinomial\" functionName=\"classification\" cumulativeLink=\"logit\">"
            + "<MiningSchema><MiningField name=\"x\"/><MiningField name=\"k\" usageType=\"predicted\"/>"
            + "</MiningSchema><ParameterList><Parameter name=\"p0\"/><Parameter name=\"p1\"/>"
            + "</ParameterList><CovariateList><Predictor name=\"x\"/></CovariateList><PPMatrix>"
            + "<PPCell value=\"1\" predictorName=\"x\" parameterName=\"p1\"/></PPMatrix><ParamMatrix>"
            + "<PCell targetCategory=\"low\" parameterName=\"p0\" beta=\"-1\"/>"
            + "<PCell targetCategory=\"mid\" parameterName=\"p0\" beta=\"1\"/>"
            + "<PCell parameterName=\"p1\" beta=\"0.5\"/></ParamMatrix></GeneralRegressionModel>");

    /**
     * Poisson model with log link, so the mean is exp(0.5 + 0.2x). x = 0 gives exp(0.5) ≈ 1.65 and
     * x = 2 gives exp(0.9) ≈ 2.46.
     */
    private static final String GENERALIZED_LINEAR = pmml("<DataDictionary numberOfFields=\"2\">"
            + "<DataField name=\"x\" optype=\"continuous\" dataType=\"double\"/>"
            + "<DataField name=\"y\" optype=\"continuous\" dataType=\"double\"/></DataDictionary>"
            + "<GeneralRegressionModel modelType=\"generalizedLinear\" functionName=\"regression\" linkFunction=\"log\" distribution=\"poisson\">"
            + "<MiningSchema><MiningField name=\"x\"/><MiningField name=\"y\" usageType=\"predicted\"/>"
            + "</MiningSchema><ParameterList><Parameter name=\"p0\"/><Parameter name=\"p1\"/>"
            + "</ParameterList><CovariateList><Predictor name=\"x\"/></CovariateList><PPMatrix>"
            + "<PPCell value=\"1\" predictorName=\"x\" parameterName=\"p1\"/></PPMatrix><ParamMatrix>"
            + "<PCell parameterName=\"p0\" beta=\"0.5\"/><PCell parameterName=\"p1\" beta=\"0.2\"/>"
            + "</ParamMatrix></GeneralRegressionModel>");

    /**
     * One discriminant function f = 0.5*x1 + 0.5*x2 - 1, with group centroids -1 for a and 1 for
     * b, unit inverse covariances and equal priors. The x2 mean of 2 in ModelStats is the value
     * the discriminant test's second row relies on when x2 is blank.
     */
    private static final String DISCRIMINANT = pmml("<DataDictionary numberOfFields=\"3\">"
            + "<DataField name=\"x1\" optype=\"continuous\" dataType=\"double\"/>"
            + "<DataField name=\"x2\" optype=\"continuous\" dataType=\"double\"/>"
            + "<DataField name=\"k\" optype=\"categorical\" dataType=\"string\"><Value value=\"a\"/>"
            + "<Value value=\"b\"/></DataField></DataDictionary>"
            + "<DiscriminantModel functionName=\"classification\"><MiningSchema>"
            + "<MiningField name=\"x1\"/><MiningField name=\"x2\"/>"
            + "<MiningField name=\"k\" usageType=\"predicted\"/></MiningSchema><ModelStats>"
            + "<UnivariateStats field=\"x2\"><NumericInfo mean=\"2\"/></UnivariateStats></ModelStats>"
            + "<DiscriminantFunction name=\"F1\" constant=\"-1\"><Array type=\"real\" n=\"2\">"
            + "0.5 0.5</Array></DiscriminantFunction><GroupCentroid targetCategory=\"a\" prior=\"0.5\">"
            + "<Array type=\"real\" n=\"1\">-1</Array><InverseCovariance><Array type=\"real\" n=\"1\">"
            + "1</Array></InverseCovariance></GroupCentroid>"
            + "<GroupCentroid targetCategory=\"b\" prior=\"0.5\"><Array type=\"real\" n=\"1\">1</Array>"
            + "<InverseCovariance><Array type=\"real\" n=\"1\">1</Array></InverseCovariance>"
            + "</GroupCentroid></DiscriminantModel>");

    /**
     * Both classes count 10 in BayesOutput, so the priors cancel. Color uses pair counts over the
     * class count, for example red gives 6/10 for yes and 2/10 for no. Income is first binned at
     * 50000, low below it and high from 50000 up, then counted the same way. Age uses one Gaussian
     * per class with variance 100 and means 30 for yes and 50 for no.
     */
    private static final String NAIVE_BAYES = pmml("<DataDictionary numberOfFields=\"4\">"
            + "<DataField name=\"age\" optype=\"continuous\" dataType=\"double\"/>"
            + "<DataField name=\"income\" optype=\"continuous\" dataType=\"double\"/>"
            + "<DataField name=\"color\" optype=\"categorical\" dataType=\"string\">"
            + "<Value value=\"red\"/><Value value=\"blue\"/><Value value=\"green\"/></DataField>"
            + "<DataField name=\"buy\" optype=\"categorical\" dataType=\"string\"><Value value=\"yes\"/>"
            + "<Value value=\"no\"/></DataField></DataDictionary>"
            + "<NaiveBayesModel modelName=\"nb\" functionName=\"classification\" threshold=\"0.001\">"
            + "<MiningSchema><MiningField name=\"age\"/><MiningField name=\"income\"/>"
            + "<MiningField name=\"color\"/><MiningField name=\"buy\" usageType=\"predicted\"/>"
            + "</MiningSchema><BayesInputs><BayesInput fieldName=\"color\"><PairCounts value=\"red\">"
            + "<TargetValueCounts><TargetValueCount value=\"yes\" count=\"6\"/>"
            + "<TargetValueCount value=\"no\" count=\"2\"/></TargetValueCounts></PairCounts>"
            + "<PairCounts value=\"blue\"><TargetValueCounts>"
            + "<TargetValueCount value=\"yes\" count=\"2\"/><TargetValueCount value=\"no\" count=\"6\"/>"
            + "</TargetValueCounts></PairCounts><PairCounts value=\"green\"><TargetValueCounts>"
            + "<TargetValueCount value=\"yes\" count=\"2\"/><TargetValueCount value=\"no\" count=\"2\"/>"
            + "</TargetValueCounts></PairCounts></BayesInput><BayesInput fieldName=\"income\">"
            + "<DerivedField name=\"incbin\" optype=\"categorical\" dataType=\"string\">"
            + "<Discretize field=\"income\"><DiscretizeBin binValue=\"low\">"
            + "<Interval closure=\"openOpen\" rightMargin=\"50000\"/></DiscretizeBin>"
            + "<DiscretizeBin binValue=\"high\"><Interval closure=\"closedOpen\" leftMargin=\"50000\"/>"
            + "</DiscretizeBin></Discretize></DerivedField><PairCounts value=\"low\"><TargetValueCounts>"
            + "<TargetValueCount value=\"yes\" count=\"2\"/><TargetValueCount value=\"no\" count=\"8\"/>"
            + "</TargetValueCounts></PairCounts><PairCounts value=\"high\"><TargetValueCounts>"
            + "<TargetValueCount value=\"yes\" count=\"8\"/><TargetValueCount value=\"no\" count=\"2\"/>"
            + "</TargetValueCounts></PairCounts></BayesInput><BayesInput fieldName=\"age\">"
            + "<TargetValueStats><TargetValueStat value=\"no\">"
            + "<GaussianDistribution mean=\"50\" variance=\"100\"/></TargetValueStat>"
            + "<TargetValueStat value=\"yes\"><GaussianDistribution mean=\"30\" variance=\"100\"/>"
            + "</TargetValueStat></TargetValueStats></BayesInput></BayesInputs>"
            + "<BayesOutput fieldName=\"buy\"><TargetValueCounts>"
            + "<TargetValueCount value=\"no\" count=\"10\"/>"
            + "<TargetValueCount value=\"yes\" count=\"10\"/></TargetValueCounts></BayesOutput>"
            + "</NaiveBayesModel>");

    /**
     * Five training rows: no at (20,20) and (22,25), and yes at (50,80), (55,90) and (30,30). They
     * are compared by Euclidean distance on raw age and income, taking three neighbours and a
     * majority vote.
     */
    private static final String NEAREST_NEIGHBOR = pmml("<DataDictionary numberOfFields=\"3\">"
            + "<DataField name=\"age\" optype=\"continuous\" dataType=\"double\"/>"
            + "<DataField name=\"income\" optype=\"continuous\" dataType=\"double\"/>"
            + "<DataField name=\"buy\" optype=\"categorical\" dataType=\"string\"><Value value=\"no\"/>"
            + "<Value value=\"yes\"/></DataField></DataDictionary>"
            + "<NearestNeighborModel modelName=\"knn\" functionName=\"classification\" numberOfNeighbors=\"3\" categoricalScoringMethod=\"majorityVote\">"
            + "<MiningSchema><MiningField name=\"age\"/><MiningField name=\"income\"/>"
            + "<MiningField name=\"buy\" usageType=\"predicted\"/></MiningSchema>"
            + "<TrainingInstances recordCount=\"5\" fieldCount=\"3\"><InstanceFields>"
            + "<InstanceField field=\"age\" column=\"a\"/><InstanceField field=\"income\" column=\"i\"/>"
            + "<InstanceField field=\"buy\" column=\"b\"/></InstanceFields><InlineTable><row><a>20</a><i>"
            + "20</i><b>no</b></row><row><a>22</a><i>25</i><b>no</b></row><row><a>50</a><i>80</i><b>"
            + "yes</b></row><row><a>55</a><i>90</i><b>yes</b></row><row><a>30</a><i>30</i><b>yes</b>"
            + "</row></InlineTable></TrainingInstances><ComparisonMeasure kind=\"distance\"><euclidean/>"
            + "</ComparisonMeasure><KNNInputs><KNNInput field=\"age\"/><KNNInput field=\"income\"/>"
            + "</KNNInputs></NearestNeighborModel>");

    /**
     * The inputs are age/100 and income/100000. A hidden logistic layer of neurons 10 and 11 feeds
     * an identity output layer with softmax, where neuron 20 (no) is h10 - h11 and neuron 21 (yes)
     * is h11 - h10.
     */
    private static final String NEURAL_NETWORK = pmml("<DataDictionary numberOfFields=\"3\">"
            + "<DataField name=\"age\" optype=\"continuous\" dataType=\"double\"/>"
            + "<DataField name=\"income\" optype=\"continuous\" dataType=\"double\"/>"
            + "<DataField name=\"buy\" optype=\"categorical\" dataType=\"string\"><Value value=\"no\"/>"
            + "<Value value=\"yes\"/></DataField></DataDictionary>"
            + "<NeuralNetwork modelName=\"nn\" functionName=\"classification\" activationFunction=\"logistic\">"
            + "<MiningSchema><MiningField name=\"age\"/><MiningField name=\"income\"/>"
            + "<MiningField name=\"buy\" usageType=\"predicted\"/></MiningSchema>"
            + "<NeuralInputs numberOfInputs=\"2\"><NeuralInput id=\"0\">"
            + "<DerivedField optype=\"continuous\" dataType=\"double\"><NormContinuous field=\"age\">"
            + "<LinearNorm orig=\"0\" norm=\"0\"/><LinearNorm orig=\"100\" norm=\"1\"/></NormContinuous>"
            + "</DerivedField></NeuralInput><NeuralInput id=\"1\">"
            + "<DerivedField optype=\"continuous\" dataType=\"double\"><NormContinuous field=\"income\">"
            + "<LinearNorm orig=\"0\" norm=\"0\"/><LinearNorm orig=\"100000\" norm=\"1\"/>"
            + "</NormContinuous></DerivedField></NeuralInput></NeuralInputs>"
            + "<NeuralLayer numberOfNeurons=\"2\"><Neuron id=\"10\" bias=\"-1\">"
            + "<Con from=\"0\" weight=\"2\"/><Con from=\"1\" weight=\"1\"/></Neuron>"
            + "<Neuron id=\"11\" bias=\"0.5\"><Con from=\"0\" weight=\"-1\"/>"
            + "<Con from=\"1\" weight=\"3\"/></Neuron></NeuralLayer>"
            + "<NeuralLayer numberOfNeurons=\"2\" activationFunction=\"identity\" normalizationMethod=\"softmax\">"
            + "<Neuron id=\"20\" bias=\"0\"><Con from=\"10\" weight=\"1\"/>"
            + "<Con from=\"11\" weight=\"-1\"/></Neuron><Neuron id=\"21\" bias=\"0\">"
            + "<Con from=\"10\" weight=\"-1\"/><Con from=\"11\" weight=\"1\"/></Neuron></NeuralLayer>"
            + "<NeuralOutputs numberOfOutputs=\"2\"><NeuralOutput outputNeuron=\"20\">"
            + "<DerivedField optype=\"categorical\" dataType=\"string\">"
            + "<NormDiscrete field=\"buy\" value=\"no\"/></DerivedField></NeuralOutput>"
            + "<NeuralOutput outputNeuron=\"21\">"
            + "<DerivedField optype=\"categorical\" dataType=\"string\">"
            + "<NormDiscrete field=\"buy\" value=\"yes\"/></DerivedField></NeuralOutput></NeuralOutputs>"
            + "</NeuralNetwork>");

    /**
     * Vectors are laid out as (x1, x2, red), where red is 1 for color red and 0 for blue. v1 is
     * sparse with 1-based indices 1 and 2, so it is (1, 2, 0); v2 is (3, 1, 1). Under the linear
     * kernel the decision value is 0.5*K(x,v1) - K(x,v2) + 0.25.
     */
    private static final String SVM = pmml("<DataDictionary numberOfFields=\"4\">"
            + "<DataField name=\"x1\" optype=\"continuous\" dataType=\"double\"/>"
            + "<DataField name=\"x2\" optype=\"continuous\" dataType=\"double\"/>"
            + "<DataField name=\"color\" optype=\"categorical\" dataType=\"string\">"
            + "<Value value=\"red\"/><Value value=\"blue\"/></DataField>"
            + "<DataField name=\"buy\" optype=\"categorical\" dataType=\"string\"><Value value=\"yes\"/>"
            + "<Value value=\"no\"/></DataField></DataDictionary>"
            + "<SupportVectorMachineModel functionName=\"classification\" modelName=\"svm\" svmRepresentation=\"SupportVectors\">"
            + "<MiningSchema><MiningField name=\"x1\"/><MiningField name=\"x2\"/>"
            + "<MiningField name=\"color\"/><MiningField name=\"buy\" usageType=\"predicted\"/>"
            + "</MiningSchema><LinearKernelType/><VectorDictionary numberOfVectors=\"2\">"
            + "<VectorFields numberOfFields=\"3\"><FieldRef field=\"x1\"/><FieldRef field=\"x2\"/>"
            + "<CategoricalPredictor name=\"color\" value=\"red\" coefficient=\"1\"/></VectorFields>"
            + "<VectorInstance id=\"v1\"><REAL-SparseArray n=\"3\"><Indices>1 2</Indices><REAL-Entries>"
            + "1 2</REAL-Entries></REAL-SparseArray></VectorInstance><VectorInstance id=\"v2\">"
            + "<Array type=\"real\" n=\"3\">3 1 1</Array></VectorInstance></VectorDictionary>"
            + "<SupportVectorMachine targetCategory=\"yes\" alternateTargetCategory=\"no\">"
            + "<SupportVectors numberOfAttributes=\"3\" numberOfSupportVectors=\"2\">"
            + "<SupportVector vectorId=\"v1\"/><SupportVector vectorId=\"v2\"/></SupportVectors>"
            + "<Coefficients numberOfCoefficients=\"2\" absoluteValue=\"0.25\">"
            + "<Coefficient value=\"0.5\"/><Coefficient value=\"-1\"/></Coefficients>"
            + "</SupportVectorMachine></SupportVectorMachineModel>");

    /**
     * Support vectors sit at (0,0), (1,1) and (3,0), one per class, and there is one machine per
     * class pair. Each machine computes -K(x,first) + K(x,second), with K = exp(-0.5 * squared
     * distance) and no offset, and gives a vote to its target or alternate category.
     */
    private static final String SVM_ONE_AGAINST_ONE = pmml("<DataDictionary numberOfFields=\"3\">"
            + "<DataField name=\"x1\" optype=\"continuous\" dataType=\"double\"/>"
            + "<DataField name=\"x2\" optype=\"continuous\" dataType=\"double\"/>"
            + "<DataField name=\"k\" optype=\"categorical\" dataType=\"string\"><Value value=\"a\"/>"
            + "<Value value=\"b\"/><Value value=\"c\"/></DataField></DataDictionary>"
            + "<SupportVectorMachineModel functionName=\"classification\" classificationMethod=\"OneAgainstOne\">"
            + "<MiningSchema><MiningField name=\"x1\"/><MiningField name=\"x2\"/>"
            + "<MiningField name=\"k\" usageType=\"predicted\"/></MiningSchema>"
            + "<RadialBasisKernelType gamma=\"0.5\"/><VectorDictionary><VectorFields>"
            + "<FieldRef field=\"x1\"/><FieldRef field=\"x2\"/></VectorFields><VectorInstance id=\"a\">"
            + "<Array type=\"real\" n=\"2\">0 0</Array></VectorInstance><VectorInstance id=\"b\">"
            + "<Array type=\"real\" n=\"2\">1 1</Array></VectorInstance><VectorInstance id=\"c\">"
            + "<Array type=\"real\" n=\"2\">3 0</Array></VectorInstance></VectorDictionary>"
            + "<SupportVectorMachine targetCategory=\"a\" alternateTargetCategory=\"b\"><SupportVectors>"
            + "<SupportVector vectorId=\"a\"/><SupportVector vectorId=\"b\"/></SupportVectors>"
            + "<Coefficients absoluteValue=\"0\"><Coefficient value=\"-1\"/><Coefficient value=\"1\"/>"
            + "</Coefficients></SupportVectorMachine>"
            + "<SupportVectorMachine targetCategory=\"a\" alternateTargetCategory=\"c\"><SupportVectors>"
            + "<SupportVector vectorId=\"a\"/><SupportVector vectorId=\"c\"/></SupportVectors>"
            + "<Coefficients absoluteValue=\"0\"><Coefficient value=\"-1\"/><Coefficient value=\"1\"/>"
            + "</Coefficients></SupportVectorMachine>"
            + "<SupportVectorMachine targetCategory=\"b\" alternateTargetCategory=\"c\"><SupportVectors>"
            + "<SupportVector vectorId=\"b\"/><SupportVector vectorId=\"c\"/></SupportVectors>"
            + "<Coefficients absoluteValue=\"0\"><Coefficient value=\"-1\"/><Coefficient value=\"1\"/>"
            + "</Coefficients></SupportVectorMachine></SupportVectorMachineModel>");

    /**
     * Coefficients representation with no support vectors: the prediction is 2*x1 - x2 + 3*red +
     * 1, where red is 1 only for color red.
     */
    private static final String SVM_REGRESSION = pmml("<DataDictionary numberOfFields=\"4\">"
            + "<DataField name=\"x1\" optype=\"continuous\" dataType=\"double\"/>"
            + "<DataField name=\"x2\" optype=\"continuous\" dataType=\"double\"/>"
            + "<DataField name=\"color\" optype=\"categorical\" dataType=\"string\">"
            + "<Value value=\"red\"/><Value value=\"blue\"/></DataField>"
            + "<DataField name=\"y\" optype=\"continuous\" dataType=\"double\"/></DataDictionary>"
            + "<SupportVectorMachineModel functionName=\"regression\" svmRepresentation=\"Coefficients\">"
            + "<MiningSchema><MiningField name=\"x1\"/><MiningField name=\"x2\"/>"
            + "<MiningField name=\"color\"/><MiningField name=\"y\" usageType=\"predicted\"/>"
            + "</MiningSchema><LinearKernelType/><VectorDictionary><VectorFields><FieldRef field=\"x1\"/>"
            + "<FieldRef field=\"x2\"/>"
            + "<CategoricalPredictor name=\"color\" value=\"red\" coefficient=\"1\"/></VectorFields>"
            + "</VectorDictionary><SupportVectorMachine>"
            + "<Coefficients numberOfCoefficients=\"3\" absoluteValue=\"1\"><Coefficient value=\"2\"/>"
            + "<Coefficient value=\"-1\"/><Coefficient value=\"3\"/></Coefficients>"
            + "</SupportVectorMachine></SupportVectorMachineModel>");

    /**
     * Centers (30, 40000) and (55, 40000). Income carries field weight 1e-9, and both centers
     * share the same income, so in the k-means test only age separates them.
     */
    private static final String K_MEANS = pmml("<DataDictionary numberOfFields=\"2\">"
            + "<DataField name=\"age\" optype=\"continuous\" dataType=\"double\"/>"
            + "<DataField name=\"income\" optype=\"continuous\" dataType=\"double\"/></DataDictionary>"
            + "<ClusteringModel modelName=\"km\" functionName=\"clustering\" modelClass=\"centerBased\" numberOfClusters=\"2\">"
            + "<MiningSchema><MiningField name=\"age\"/><MiningField name=\"income\"/></MiningSchema>"
            + "<ComparisonMeasure kind=\"distance\"><euclidean/></ComparisonMeasure>"
            + "<ClusteringField field=\"age\" compareFunction=\"absDiff\"/>"
            + "<ClusteringField field=\"income\" compareFunction=\"absDiff\" fieldWeight=\"0.000000001\"/>"
            + "<Cluster name=\"young\" id=\"1\"><Array n=\"2\" type=\"real\">30 40000</Array></Cluster>"
            + "<Cluster name=\"old\" id=\"2\"><Array n=\"2\" type=\"real\">55 40000</Array></Cluster>"
            + "</ClusteringModel>");

    /**
     * Two clusters of 10 records. Cluster 1 has x with mean 0 and standard deviation 1 and c
     * counts 9 and 1; cluster 2 has x with mean 10 and the c counts reversed, 1 and 9.
     */
    private static final String TWO_STEP = pmml("<DataDictionary numberOfFields=\"2\">"
            + "<DataField name=\"x\" optype=\"continuous\" dataType=\"double\"/>"
            + "<DataField name=\"c\" optype=\"categorical\" dataType=\"string\"><Value value=\"a\"/>"
            + "<Value value=\"b\"/></DataField></DataDictionary>"
            + "<ClusteringModel functionName=\"clustering\" modelClass=\"distributionBased\" numberOfClusters=\"2\" algorithmName=\"TwoStep\">"
            + "<MiningSchema><MiningField name=\"x\"/><MiningField name=\"c\"/></MiningSchema>"
            + "<ComparisonMeasure kind=\"distance\"><euclidean/></ComparisonMeasure>"
            + "<ClusteringField field=\"x\"/><ClusteringField field=\"c\"/><Cluster id=\"1\" size=\"10\">"
            + "<Partition name=\"p1\" size=\"10\"><PartitionFieldStats field=\"x\">"
            + "<Counts totalFreq=\"10\"/><NumericInfo mean=\"0\" standardDeviation=\"1\"/>"
            + "</PartitionFieldStats><PartitionFieldStats field=\"c\"><Array n=\"2\" type=\"int\">"
            + "9 1</Array></PartitionFieldStats></Partition></Cluster><Cluster id=\"2\" size=\"10\">"
            + "<Partition name=\"p2\" size=\"10\"><PartitionFieldStats field=\"x\">"
            + "<Counts totalFreq=\"10\"/><NumericInfo mean=\"10\" standardDeviation=\"1\"/>"
            + "</PartitionFieldStats><PartitionFieldStats field=\"c\"><Array n=\"2\" type=\"int\">"
            + "1 9</Array></PartitionFieldStats></Partition></Cluster></ClusteringModel>");

    /**
     * The same two peer groups as TWO_STEP, each also carrying an averageGDI extension of 1.
     */
    private static final String ANOMALY_DETECTION = pmml("<DataDictionary numberOfFields=\"2\">"
            + "<DataField name=\"x\" optype=\"continuous\" dataType=\"double\"/>"
            + "<DataField name=\"c\" optype=\"categorical\" dataType=\"string\"><Value value=\"a\"/>"
            + "<Value value=\"b\"/></DataField></DataDictionary>"
            + "<ClusteringModel functionName=\"clustering\" modelClass=\"distributionBased\" numberOfClusters=\"2\" algorithmName=\"Anomaly Detection\">"
            + "<MiningSchema><MiningField name=\"x\"/><MiningField name=\"c\"/></MiningSchema>"
            + "<ComparisonMeasure kind=\"distance\"><euclidean/></ComparisonMeasure>"
            + "<ClusteringField field=\"x\"/><ClusteringField field=\"c\"/><Cluster id=\"1\" size=\"10\">"
            + "<Extension name=\"averageGDI\" value=\"1\"/><Partition name=\"p1\" size=\"10\">"
            + "<PartitionFieldStats field=\"x\"><Counts totalFreq=\"10\"/>"
            + "<NumericInfo mean=\"0\" standardDeviation=\"1\"/></PartitionFieldStats>"
            + "<PartitionFieldStats field=\"c\"><Array n=\"2\" type=\"int\">9 1</Array>"
            + "</PartitionFieldStats></Partition></Cluster><Cluster id=\"2\" size=\"10\">"
            + "<Extension name=\"averageGDI\" value=\"1\"/><Partition name=\"p2\" size=\"10\">"
            + "<PartitionFieldStats field=\"x\"><Counts totalFreq=\"10\"/>"
            + "<NumericInfo mean=\"10\" standardDeviation=\"1\"/></PartitionFieldStats>"
            + "<PartitionFieldStats field=\"c\"><Array n=\"2\" type=\"int\">1 9</Array>"
            + "</PartitionFieldStats></Partition></Cluster></ClusteringModel>");

    /**
     * Three units at (0,0), (0,5) and (5,0) with map coordinates (0,0), (0,1) and (1,0), compared
     * by squared Euclidean distance.
     */
    private static final String KOHONEN = pmml("<DataDictionary numberOfFields=\"2\">"
            + "<DataField name=\"x\" optype=\"continuous\" dataType=\"double\"/>"
            + "<DataField name=\"y\" optype=\"continuous\" dataType=\"double\"/></DataDictionary>"
            + "<ClusteringModel functionName=\"clustering\" modelClass=\"centerBased\" numberOfClusters=\"3\" algorithmName=\"Kohonen\">"
            + "<MiningSchema><MiningField name=\"x\"/><MiningField name=\"y\"/></MiningSchema>"
            + "<ComparisonMeasure kind=\"distance\"><squaredEuclidean/></ComparisonMeasure>"
            + "<ClusteringField field=\"x\"/><ClusteringField field=\"y\"/><Cluster id=\"1\">"
            + "<KohonenMap coord1=\"0\" coord2=\"0\"/><Array n=\"2\" type=\"real\">0 0</Array></Cluster>"
            + "<Cluster id=\"2\"><KohonenMap coord1=\"0\" coord2=\"1\"/><Array n=\"2\" type=\"real\">"
            + "0 5</Array></Cluster><Cluster id=\"3\"><KohonenMap coord1=\"1\" coord2=\"0\"/>"
            + "<Array n=\"2\" type=\"real\">5 0</Array></Cluster></ClusteringModel>");

    /**
     * Item bread is in the basket when the bread field is T, as the two association rows show, and
     * color=red and color=blue match the color values. The rules are bread -> milk (0.5), red ->
     * bread (0.6), bread & red -> milk (0.9) and red -> milk (0.25).
     */
    private static final String ASSOCIATION = pmml("<DataDictionary numberOfFields=\"3\">"
            + "<DataField name=\"bread\" optype=\"categorical\" dataType=\"string\"><Value value=\"T\"/>"
            + "<Value value=\"F\"/></DataField>"
            + "<DataField name=\"milk\" optype=\"categorical\" dataType=\"string\"><Value value=\"T\"/>"
            + "<Value value=\"F\"/></DataField>"
            + "<DataField name=\"color\" optype=\"categorical\" dataType=\"string\">"
            + "<Value value=\"red\"/><Value value=\"blue\"/></DataField></DataDictionary>"
            + "<AssociationModel functionName=\"associationRules\" numberOfTransactions=\"10\" minimumSupport=\"0.1\" minimumConfidence=\"0.5\" numberOfItems=\"4\" numberOfItemsets=\"5\" numberOfRules=\"3\">"
            + "<MiningSchema><MiningField name=\"bread\"/><MiningField name=\"milk\"/>"
            + "<MiningField name=\"color\"/></MiningSchema><Item id=\"1\" value=\"bread\"/>"
            + "<Item id=\"2\" value=\"milk\"/><Item id=\"3\" value=\"color=red\"/>"
            + "<Item id=\"4\" value=\"color=blue\"/>"
            + "<Itemset id=\"s1\" support=\"0.5\" numberOfItems=\"1\"><ItemRef itemRef=\"1\"/></Itemset>"
            + "<Itemset id=\"s2\" support=\"0.4\" numberOfItems=\"1\"><ItemRef itemRef=\"3\"/></Itemset>"
            + "<Itemset id=\"s3\" support=\"0.3\" numberOfItems=\"1\"><ItemRef itemRef=\"2\"/></Itemset>"
            + "<Itemset id=\"s4\" support=\"0.2\" numberOfItems=\"2\"><ItemRef itemRef=\"1\"/>"
            + "<ItemRef itemRef=\"3\"/></Itemset><Itemset id=\"s5\" support=\"0.2\" numberOfItems=\"1\">"
            + "<ItemRef itemRef=\"4\"/></Itemset>"
            + "<AssociationRule antecedent=\"s1\" consequent=\"s3\" support=\"0.25\" confidence=\"0.5\" lift=\"1.6\"/>"
            + "<AssociationRule antecedent=\"s2\" consequent=\"s1\" support=\"0.24\" confidence=\"0.6\" lift=\"1.2\"/>"
            + "<AssociationRule antecedent=\"s4\" consequent=\"s3\" support=\"0.18\" confidence=\"0.9\" lift=\"3\"/>"
            + "<AssociationRule antecedent=\"s2\" consequent=\"s3\" support=\"0.1\" confidence=\"0.25\" lift=\"0.8\"/>"
            + "</AssociationModel>");

    /**
     * Three segments vote. Tree 1 says yes for age 40 and up, and tree 2 says yes for income above
     * 50000. Segment 3 holds a one-node tree that always says yes, but its segment predicate
     * admits only color red.
     */
    private static final String RANDOM_FOREST = pmml("<DataDictionary numberOfFields=\"4\">"
            + "<DataField name=\"age\" optype=\"continuous\" dataType=\"double\"/>"
            + "<DataField name=\"income\" optype=\"continuous\" dataType=\"double\"/>"
            + "<DataField name=\"color\" optype=\"categorical\" dataType=\"string\">"
            + "<Value value=\"red\"/><Value value=\"green\"/><Value value=\"blue\"/></DataField>"
            + "<DataField name=\"buy\" optype=\"categorical\" dataType=\"string\"><Value value=\"no\"/>"
            + "<Value value=\"yes\"/></DataField></DataDictionary>"
            + "<MiningModel functionName=\"classification\" modelName=\"forest\"><MiningSchema>"
            + "<MiningField name=\"age\"/><MiningField name=\"income\"/><MiningField name=\"color\"/>"
            + "<MiningField name=\"buy\" usageType=\"predicted\"/></MiningSchema>"
            + "<Segmentation multipleModelMethod=\"majorityVote\"><Segment id=\"1\"><True/>"
            + "<TreeModel functionName=\"classification\"><MiningSchema><MiningField name=\"age\"/>"
            + "<MiningField name=\"buy\" usageType=\"predicted\"/></MiningSchema><Node score=\"no\">"
            + "<True/><Node score=\"yes\">"
            + "<SimplePredicate field=\"age\" operator=\"greaterOrEqual\" value=\"40\"/></Node>"
            + "<Node score=\"no\"><SimplePredicate field=\"age\" operator=\"lessThan\" value=\"40\"/>"
            + "</Node></Node></TreeModel></Segment><Segment id=\"2\"><True/>"
            + "<TreeModel functionName=\"classification\"><MiningSchema><MiningField name=\"income\"/>"
            + "<MiningField name=\"buy\" usageType=\"predicted\"/></MiningSchema><Node score=\"no\">"
            + "<True/><Node score=\"yes\">"
            + "<SimplePredicate field=\"income\" operator=\"greaterThan\" value=\"50000\"/></Node>"
            + "<Node score=\"no\">"
            + "<SimplePredicate field=\"income\" operator=\"lessOrEqual\" value=\"50000\"/></Node></Node>"
            + "</TreeModel></Segment><Segment id=\"3\">"
            + "<SimplePredicate field=\"color\" operator=\"equal\" value=\"red\"/>"
            + "<TreeModel functionName=\"classification\"><MiningSchema><MiningField name=\"color\"/>"
            + "<MiningField name=\"buy\" usageType=\"predicted\"/></MiningSchema><Node score=\"yes\">"
            + "<True/></Node></TreeModel></Segment></Segmentation>"
            + "<Extension extender=\"qualara.com\" name=\"modelID\" value=\"scalableRandomTrees_Model\"/>"
            + "</MiningModel>");

    /**
     * Exponential smoothing with level 100, additive trend 5, alpha 0.5 and gamma 0.2, plus an
     * errVariance extension of 4. The input column h is the forecast horizon: h = 1 gives 100 + 5.
     */
    private static final String TIME_SERIES = pmml("<DataDictionary numberOfFields=\"2\">"
            + "<DataField name=\"h\" optype=\"continuous\" dataType=\"integer\"/>"
            + "<DataField name=\"sales\" optype=\"continuous\" dataType=\"double\"/></DataDictionary>"
            + "<TimeSeriesModel functionName=\"timeSeries\" bestFit=\"ExponentialSmoothing\">"
            + "<MiningSchema><MiningField name=\"h\"/>"
            + "<MiningField name=\"sales\" usageType=\"predicted\"/></MiningSchema>"
            + "<TimeSeries usage=\"original\" startTime=\"1\" endTime=\"8\">"
            + "<TimeValue index=\"1\" value=\"90\"/></TimeSeries><ExponentialSmoothing RMSE=\"2\">"
            + "<Level alpha=\"0.5\" smoothedValue=\"100\"/>"
            + "<Trend_ExpoSmooth trend=\"additive\" gamma=\"0.2\" smoothedValue=\"5\"/>"
            + "</ExponentialSmoothing><Extension name=\"errVariance\" value=\"4\"/></TimeSeriesModel>");

    @Test
    void treeFollowsTheNodesAndTheDefaultChildOfAMissingPredictor() throws IOException {
        // Each row holds exactly three cells: prediction, confidence and node id. Row 3 reaching
        // node 3 shows that after the defaultChild step the income predicate is still tested.
        List<String[]> rows = score(TREE, "age,income\n25,30000\n45,80000\n,80000\n",
                "{\"isPrediction\": true, \"isConfidence\": true, \"isNodeID\": true}");
        // age 25 < 40: node 1 (no: 40 of 50 records)
        assertArrayEquals(new String[] { "no", "0.8", "1" }, rows.get(1));
        // age 45, income 80000 > 50000: node 3 (yes: 24 of 30)
        assertArrayEquals(new String[] { "yes", "0.8", "3" }, rows.get(2));
        // age missing: the root's default child 2, then node 3
        assertArrayEquals(new String[] { "yes", "0.8", "3" }, rows.get(3));
    }

    @Test
    void regressionReplacesAMissingValueByTheMiningFieldReplacement() throws IOException {
        // A blank cell counts as a missing value and is replaced. The last test shows that a
        // missing column is refused instead.
        List<String[]> rows = score(REGRESSION, "age,income,color\n30,,red\n40,10000,blue\n",
                "{\"isPrediction\": true}");
        // 2 + 0.5*30 + 0.0001*50000 (replacement) + 1 (red) = 23
        assertEquals(23.0, number(rows.get(1)[0]), EPS);
        // 2 + 0.5*40 + 0.0001*10000 - 1 (blue) = 22
        assertEquals(22.0, number(rows.get(2)[0]), EPS);
    }

    @Test
    void aDateFieldInTheDictionaryKeepsTheMissingValueReplacement() throws IOException {
        // Adds a field d of type dateDaysSince[1970] to the data dictionary only; d is in neither
        // the mining schema nor the CSV. The expected 23 is the same as in the previous test, so
        // the extra date field must not change the income replacement.
        String withDate = REGRESSION.replace("<DataField name=\"spend\"", "<DataField name=\"d\" "
                + "optype=\"continuous\" dataType=\"dateDaysSince[1970]\"/><DataField name=\"spend\"");
        List<String[]> rows = score(withDate, "age,income,color\n30,,red\n", "{\"isPrediction\": true}");
        // 2 + 0.5*30 + 0.0001*50000 (replacement) + 1 (red) = 23
        assertEquals(23.0, number(rows.get(1)[0]), EPS);
    }

    @Test
    void logisticRegressionGivesTheLogitProbabilities() throws IOException {
        // Row 1 scores 2, so yes gets about 0.881. Row 2 scores -3 + 0.05*20 + 0 = -2, so yes gets
        // 1 - p ≈ 0.119 and no is predicted. Column 1, the confidence, is not checked.
        List<String[]> rows = score(LOGISTIC_REGRESSION, "age,income\n60,100000\n20,0\n",
                "{\"isPrediction\": true, \"isProbabilityCategory\": true}");
        // yes: -3 + 0.05*60 + 0.00002*100000 = 2, p = 1/(1+exp(-2))
        double p = 1 / (1 + Math.exp(-2));
        // prediction, confidence, P(yes), P(no)
        assertEquals("yes", rows.get(1)[0]);
        assertEquals(p, number(rows.get(1)[2]), EPS);
        assertEquals(1 - p, number(rows.get(1)[3]), EPS);
        // -3 + 1 = -2
        assertEquals("no", rows.get(2)[0]);
        assertEquals(1 - p, number(rows.get(2)[2]), EPS);
    }

    @Test
    void generalRegressionMultinomialLogistic() throws IOException {
        // Row 1 (x = 1, red) gives exponentials of 0.5, 0.3 and 0, about 1.65, 1.35 and 1, so a is
        // predicted. Row 2 (x = 2, blue) gives a = 2 and b = 0.4, and column 4 is P(c) = 1 / (e^2
        // + e^0.4 + 1) ≈ 0.101.
        List<String[]> rows = score(GENERAL_REGRESSION_MULTINOMIAL, "x,color\n1,red\n2,blue\n",
                "{\"isPrediction\": true, \"isProbabilityCategory\": true}");
        // a: 1 + 0.5x - 1*red, b: 0.2 + 0.1x, c: 0 (reference)
        double a = Math.exp(0.5), b = Math.exp(0.3), c = 1;
        assertEquals("a", rows.get(1)[0]);
        assertEquals(a / (a + b + c), number(rows.get(1)[2]), EPS);
        assertEquals(b / (a + b + c), number(rows.get(1)[3]), EPS);
        a = Math.exp(2);
        b = Math.exp(0.4);
        assertEquals(c / (a + b + c), number(rows.get(2)[4]), EPS);
    }

    @Test
    void generalRegressionOrdinalCumulativeLogit() throws IOException {
        // At x = 0, low = F(-1) ≈ 0.269, mid = F(1) - F(-1) ≈ 0.462 and high = 1 - F(1) ≈ 0.269,
        // so mid wins. At x = 2, low is F(0) = 0.5, mid is F(2) - 0.5 ≈ 0.381 and high ≈ 0.119, so
        // low wins.
        List<String[]> rows = score(GENERAL_REGRESSION_ORDINAL, "x\n0\n2\n",
                "{\"isPrediction\": true, \"isProbabilityCategory\": true}");
        // P(k <= low) = F(-1 + 0.5x), P(k <= mid) = F(1 + 0.5x), F logistic
        double low = 1 / (1 + Math.exp(1)), mid = 1 / (1 + Math.exp(-1)) - low;
        assertEquals("mid", rows.get(1)[0]);
        assertEquals(low, number(rows.get(1)[2]), EPS);
        assertEquals(mid, number(rows.get(1)[3]), EPS);
        assertEquals("low", rows.get(2)[0]);
        assertEquals(0.5, number(rows.get(2)[2]), EPS);
    }

    @Test
    void generalizedLinearWithLogLink() throws IOException {
        // The CSV ends with an empty line, read as a third record with x missing. Its output row
        // still exists, holding an empty prediction.
        List<String[]> rows = score(GENERALIZED_LINEAR, "x\n0\n2\n\n", "{\"isPrediction\": true}");
        assertEquals(Math.exp(0.5), number(rows.get(1)[0]), EPS);
        assertEquals(Math.exp(0.9), number(rows.get(2)[0]), EPS);
        // a missing predictor gives no prediction
        assertEquals("", rows.get(3)[0]);
    }

    @Test
    void generalizedLinearGivesTheStandardErrorWithoutThePrediction() throws IOException {
        // Inserts a diagonal parameter covariance, 0.04 for p0 and 0.01 for p1, with no cross
        // terms.
        String withCovariance = GENERALIZED_LINEAR.replace("</PPMatrix>", "</PPMatrix><PCovMatrix>"
                + "<PCovCell pRow=\"p0\" pCol=\"p0\" value=\"0.04\"/><PCovCell pRow=\"p1\" pCol=\"p1\" value=\"0.01\"/>"
                + "</PCovMatrix>");
        // With x = 0 the row (1, 0) gives 0.04, a standard error of 0.2. With x = 2 the row (1, 2)
        // gives 0.04 + 4*0.01 = 0.08.
        List<String[]> rows = score(withCovariance, "x\n0\n2\n",
                "{\"isPrediction\": false, \"isStandardDeviation\": true}");
        // sqrt(x' Cov x) over the row (1, x): the only field is the standard error
        assertEquals(1, rows.get(1).length);
        assertEquals(0.2, number(rows.get(1)[0]), EPS);
        assertEquals(Math.sqrt(0.08), number(rows.get(2)[0]), EPS);
    }

    @Test
    void discriminantComparesTheFunctionWithTheGroupCentroids() throws IOException {
        // With unit inverse covariance, row 1's squared distances 0 and 4 weigh the classes exp(0)
        // and exp(-2), giving about 0.881 for a. Row 2's blank x2 becomes 2, so f = 0 + 1 - 1 = 0,
        // a squared distance of 1 to each centroid and 0.5 each. Column 1 is the probability of
        // the predicted class.
        List<String[]> rows = score(DISCRIMINANT, "x1,x2\n0,0\n0,\n",
                "{\"isPrediction\": true, \"isProbability\": true}");
        // f = 0.5x1 + 0.5x2 - 1 = -1: distances 0 to a, 4 to b -> P(a) = 1/(1+exp(-2))
        assertEquals("a", rows.get(1)[0]);
        assertEquals(1 / (1 + Math.exp(-2)), number(rows.get(1)[1]), EPS);
        // x2 missing: its mean 2 gives f = 0, halfway between the centroids
        assertEquals(0.5, number(rows.get(2)[1]), EPS);
    }

    @Test
    void naiveBayesMultipliesPairCountsBinsAndGaussians() throws IOException {
        // Both Gaussians share variance 100 and the priors are equal, so the normalizing factors
        // cancel and only the exponentials matter. Row 1: yes ≈ 0.12 * 0.882 = 0.106 and no ≈ 0.16
        // * 0.044 = 0.007, a confidence of about 0.94. Row 2: age 35 is 5 from 30 and 15 from 50,
        // giving exponents -25/200 and -225/200.
        List<String[]> rows = score(NAIVE_BAYES, "age,income,color\n25,30000,red\n35,,green\n",
                "{\"isPrediction\": true, \"isConfidence\": true}");
        // yes: 0.6 (red) * 0.2 (income bin low) * N(25; 30, 100); no: 0.2 * 0.8 * N(25; 50, 100)
        double yes = 0.6 * 0.2 * Math.exp(-25 / 200.0), no = 0.2 * 0.8 * Math.exp(-625 / 200.0);
        assertEquals("yes", rows.get(1)[0]);
        assertEquals(yes / (yes + no), number(rows.get(1)[1]), 1e-6);
        // income missing is left out; green counts equal: only age decides
        yes = Math.exp(-25 / 200.0);
        no = Math.exp(-225 / 200.0);
        assertEquals(yes / (yes + no), number(rows.get(2)[1]), 1e-6);
    }

    @Test
    void nearestNeighborVotesAmongTheThreeNearest() throws IOException {
        // For (21, 22) the three nearest are (20,20) at about 2.2, (22,25) at about 3.2 and
        // (30,30) at about 12.0, voting no, no, yes. For (52, 85) they are the three yes rows, at
        // about 5.4, 5.8 and 59.
        List<String[]> rows = score(NEAREST_NEIGHBOR, "age,income\n21,22\n52,85\n", "{\"isPrediction\": true}");
        assertEquals("no", rows.get(1)[0]);
        assertEquals("yes", rows.get(2)[0]);
    }

    @Test
    void nearestNeighborGivesTheConfidenceWithoutThePrediction() throws IOException {
        // With isPrediction false the confidence is read from column 0. The expected values 3/5
        // and 4/5 come from 2 and 3 votes.
        List<String[]> rows = score(NEAREST_NEIGHBOR, "age,income\n21,22\n52,85\n",
                "{\"isPrediction\": false, \"isConfidence\": true}");
        // (votes + 1) / (3 neighbors + 2 categories): no has 2 votes, then yes has 3
        assertEquals(0.6, number(rows.get(1)[0]), EPS);
        assertEquals(0.8, number(rows.get(2)[0]), EPS);
    }

    @Test
    void neuralNetworkWithSoftmaxOutput() throws IOException {
        // Row 1: h10 = logistic(-0.2) ≈ 0.450 and h11 = logistic(1.15) ≈ 0.760. The outputs are
        // about -0.31 and +0.31, so softmax gives yes about 0.65. Here column 1 is P(no) and
        // column 2 P(yes). Row 2 has a blank income.
        List<String[]> rows = score(NEURAL_NETWORK, "age,income\n25,30000\n35,\n",
                "{\"isPrediction\": true, \"isProbabilityCategory\": true}");
        // inputs 0.25 and 0.3; hidden logistic(-1 + 0.5 + 0.3) and logistic(0.5 - 0.25 + 0.9)
        double h1 = 1 / (1 + Math.exp(0.2)), h2 = 1 / (1 + Math.exp(-1.15));
        double no = Math.exp(h1 - h2), yes = Math.exp(h2 - h1);
        assertEquals("yes", rows.get(1)[0]);
        assertEquals(no / (no + yes), number(rows.get(1)[1]), EPS);
        assertEquals(yes / (no + yes), number(rows.get(1)[2]), EPS);
        // a missing input gives no result
        assertEquals("", rows.get(2)[0]);
    }

    @Test
    void aNeuralNetworkWithoutANeuronForOneCategoryScoresWithoutProbabilities() throws IOException {
        // maybe has no output neuron and takes what no and yes leave, here 0
        String model = NEURAL_NETWORK.replace("<Value value=\"yes\"/>",
                "<Value value=\"yes\"/><Value value=\"maybe\"/>");
        // maybe is added as a third buy value with no NeuralOutput. Softmax over no and yes
        // already sums to 1, so yes stays the prediction with confidence yes/(no+yes) ≈ 0.65.
        List<String[]> rows = score(model, "age,income\n25,30000\n",
                "{\"isPrediction\": true, \"isConfidence\": true}");
        double h1 = 1 / (1 + Math.exp(0.2)), h2 = 1 / (1 + Math.exp(-1.15));
        double no = Math.exp(h1 - h2), yes = Math.exp(h2 - h1);
        assertEquals("yes", rows.get(1)[0]);
        assertEquals(yes / (no + yes), number(rows.get(1)[1]), EPS);
        // the same with the result fields that an Output element names
        rows = score(model.replace("</MiningSchema>",
                "</MiningSchema><Output><OutputField name=\"p\" feature=\"predictedValue\"/></Output>"),
                "age,income\n25,30000\n", "{\"isPrediction\": true}");
        // With an Output element naming a predictedValue field, column 0 still holds the
        // prediction.
        assertEquals("yes", rows.get(1)[0]);
    }

    @Test
    void aTargetWithoutANeuronForOneCategoryLeavesTheNextTargetsOutputs() throws IOException {
        // a has no neuron for a3, which takes 1 - 0.1 - 0.2; b reads its own neurons 0.9 and 0.1
        String out = "<NeuralOutput outputNeuron=\"%s\"><DerivedField optype=\"categorical\" dataType=\"string\">"
                + "<NormDiscrete field=\"%s\" value=\"%s\"/></DerivedField></NeuralOutput>";
        // Identity activation and zero weights make each neuron output its own bias, whatever x
        // is: a1 0.1, a2 0.2, b1 0.9 and b2 0.1.
        String model = pmml("<DataDictionary numberOfFields=\"3\">"
                + "<DataField name=\"x\" optype=\"continuous\" dataType=\"double\"/>"
                + "<DataField name=\"a\" optype=\"categorical\" dataType=\"string\"><Value value=\"a1\"/>"
                + "<Value value=\"a2\"/><Value value=\"a3\"/></DataField>"
                + "<DataField name=\"b\" optype=\"categorical\" dataType=\"string\"><Value value=\"b1\"/>"
                + "<Value value=\"b2\"/></DataField></DataDictionary>"
                + "<NeuralNetwork functionName=\"classification\" activationFunction=\"identity\">"
                + "<MiningSchema><MiningField name=\"x\"/><MiningField name=\"a\" usageType=\"predicted\"/>"
                + "<MiningField name=\"b\" usageType=\"predicted\"/></MiningSchema>"
                + "<NeuralInputs><NeuralInput id=\"0\"><DerivedField optype=\"continuous\" dataType=\"double\">"
                + "<FieldRef field=\"x\"/></DerivedField></NeuralInput></NeuralInputs><NeuralLayer>"
                + "<Neuron id=\"1\" bias=\"0.1\"><Con from=\"0\" weight=\"0\"/></Neuron>"
                + "<Neuron id=\"2\" bias=\"0.2\"><Con from=\"0\" weight=\"0\"/></Neuron>"
                + "<Neuron id=\"3\" bias=\"0.9\"><Con from=\"0\" weight=\"0\"/></Neuron>"
                + "<Neuron id=\"4\" bias=\"0.1\"><Con from=\"0\" weight=\"0\"/></Neuron></NeuralLayer>"
                + "<NeuralOutputs>" + String.format(out, 1, "a", "a1") + String.format(out, 2, "a", "a2")
                + String.format(out, 3, "b", "b1") + String.format(out, 4, "b", "b2") + "</NeuralOutputs>"
                + "</NeuralNetwork>");
        // Column 3 holds a3's 0.7, and column 5 starts target b with its prediction, followed by
        // P(b1) and P(b2) in columns 6 and 7. The checks on b ensure that neurons 3 and 4 supply
        // b's values even though a lacks a third neuron.
        List<String[]> rows = score(model, "x\n1\n", "{\"isPrediction\": true, \"isProbabilityCategory\": true}");
        assertEquals("a3", rows.get(1)[0]);
        assertEquals(0.7, number(rows.get(1)[3]), EPS);
        assertEquals("b1", rows.get(1)[5]);
        assertEquals(0.9, number(rows.get(1)[6]), EPS);
        assertEquals(0.1, number(rows.get(1)[7]), EPS);
    }

    @Test
    void aRadialBasisLayerTakesTheNetworksNormalizedRadialBasis() throws IOException {
        // The first-layer neurons have no layer activation of their own and use the network's
        // NormalizedRadialBasis with width 1, with centers at their connection weights, 0 and 2.
        // The output LinearNorm maps 0 to 0 and 1 to 1, so y equals the output neuron's value.
        String model = pmml("<DataDictionary numberOfFields=\"2\">"
                + "<DataField name=\"x\" optype=\"continuous\" dataType=\"double\"/>"
                + "<DataField name=\"y\" optype=\"continuous\" dataType=\"double\"/></DataDictionary>"
                + "<NeuralNetwork functionName=\"regression\" activationFunction=\"NormalizedRadialBasis\" width=\"1\">"
                + "<MiningSchema><MiningField name=\"x\"/><MiningField name=\"y\" usageType=\"predicted\"/>"
                + "</MiningSchema><NeuralInputs><NeuralInput id=\"0\">"
                + "<DerivedField optype=\"continuous\" dataType=\"double\"><FieldRef field=\"x\"/></DerivedField>"
                + "</NeuralInput></NeuralInputs><NeuralLayer><Neuron id=\"1\"><Con from=\"0\" weight=\"0\"/></Neuron>"
                + "<Neuron id=\"2\"><Con from=\"0\" weight=\"2\"/></Neuron></NeuralLayer>"
                + "<NeuralLayer activationFunction=\"radialBasis\"><Neuron id=\"3\" bias=\"0\">"
                + "<Con from=\"1\" weight=\"1\"/><Con from=\"2\" weight=\"0\"/></Neuron></NeuralLayer>"
                + "<NeuralOutputs><NeuralOutput outputNeuron=\"3\"><DerivedField optype=\"continuous\" dataType=\"double\">"
                + "<NormContinuous field=\"y\"><LinearNorm orig=\"0\" norm=\"0\"/><LinearNorm orig=\"1\" norm=\"1\"/>"
                + "</NormContinuous></DerivedField></NeuralOutput></NeuralOutputs></NeuralNetwork>");
        // The expected 1/(1+e^-2) ≈ 0.881 equals neuron 1's normalized value at x = 0.
        List<String[]> rows = score(model, "x\n0\n", "{\"isPrediction\": true}");
        // x = 0 is 0 and 2 widths from the centers: exp(0) / (exp(0) + exp(-0.5 * 4))
        assertEquals(1 / (1 + Math.exp(-2)), number(rows.get(1)[0]), EPS);
    }

    @Test
    void supportVectorMachineBinary() throws IOException {
        // For (1,1,1) the kernels are 3 with v1 and 5 with v2; for (0,3,0) they are 6 and 3. Row 3
        // has a blank x2 and gets an empty prediction.
        List<String[]> rows = score(SVM, "x1,x2,color\n1,1,red\n0,3,blue\n2,,red\n", "{\"isPrediction\": true}");
        // (1,1,red): 0.5*K(x,v1) - K(x,v2) + 0.25 = 0.5*3 - 5 + 0.25 < 0 -> target category
        assertEquals("yes", rows.get(1)[0]);
        // (0,3,blue): 0.5*6 - 3 + 0.25 > 0 -> alternate category
        assertEquals("no", rows.get(2)[0]);
        assertEquals("", rows.get(3)[0]);
    }

    @Test
    void supportVectorMachineOneAgainstOneVotes() throws IOException {
        // At (0,0), a-b gives -1 + e^-1 < 0 and a-c gives -1 + e^-4.5 < 0, two votes for a, and
        // b-c gives -e^-1 + e^-4.5 < 0, one for b. That puts 2/3, 1/3 and 0 in columns 2 to 4. At
        // (3,0), a-b gives -e^-4.5 + e^-2.5 > 0 for b, and a-c and b-c both go to c, which wins.
        List<String[]> rows = score(SVM_ONE_AGAINST_ONE, "x1,x2\n0,0\n3,0\n",
                "{\"isPrediction\": true, \"isProbabilityCategory\": true}");
        assertArrayEquals(new double[] { 2 / 3.0, 1 / 3.0, 0 }, new double[] { number(rows.get(1)[2]),
                number(rows.get(1)[3]), number(rows.get(1)[4]) }, EPS);
        assertEquals("a", rows.get(1)[0]);
        assertEquals("c", rows.get(2)[0]);
    }

    @Test
    void supportVectorRegressionWithCoefficients() throws IOException {
        // Row 1 (1,1,red): 2 - 1 + 3 + 1 = 5. Row 2 (0,3,blue): 0 - 3 + 0 + 1 = -2.
        List<String[]> rows = score(SVM_REGRESSION, "x1,x2,color\n1,1,red\n0,3,blue\n", "{\"isPrediction\": true}");
        // 2x1 - x2 + 3*red + 1
        assertEquals(5.0, number(rows.get(1)[0]), EPS);
        assertEquals(-2.0, number(rows.get(2)[0]), EPS);
    }

    @Test
    void kMeansAssignsTheNearestCenterAndAdjustsForMissingFields() throws IOException {
        // Row 1: the distance to young is sqrt(2^2 + 1e-9*0) = 2 and to old 23, so cluster 1 is
        // chosen, reported by id. Row 2 has only age: 25 to old and 400 to young, each doubled,
        // give sqrt(50) and sqrt(800).
        List<String[]> rows = score(K_MEANS, "age,income\n32,40000\n50,\n",
                "{\"isPrediction\": true, \"isDistance\": true}");
        assertEquals("1", rows.get(1)[0]);
        assertEquals(2.0, number(rows.get(1)[1]), 1e-6);
        // income missing: |50 - 55|^2 scaled by 2 fields / 1 present
        assertEquals("2", rows.get(2)[0]);
        assertEquals(Math.sqrt(50), number(rows.get(2)[1]), 1e-6);
    }

    @Test
    void twoStepAssignsTheMostLikelyCluster() throws IOException {
        // x = 1 with c = a is one standard deviation from cluster 1's mean and matches its
        // majority count. x = 9 with b fits cluster 2 the same way.
        List<String[]> rows = score(TWO_STEP, "x,c\n1,a\n9,b\n", "{\"isPrediction\": true}");
        assertEquals("1", rows.get(1)[0]);
        assertEquals("2", rows.get(2)[0]);
    }

    @Test
    void anomalyDetectionFlagsARecordFarFromItsPeerGroup() throws IOException {
        // x = 30 is at least 20 standard deviations from both peer groups and is flagged T, while
        // x = 1 is not. Column 3 of the flagged row holds the field name x.
        List<String[]> rows = score(ANOMALY_DETECTION, "x,c\n1,a\n30,a\n", "{\"isPrediction\": true}");
        assertEquals("F", rows.get(1)[0]);
        assertEquals("T", rows.get(2)[0]);
        assertEquals("x", rows.get(2)[3]);
    }

    @Test
    void kohonenGivesTheMapCoordinatesOfTheNearestUnit() throws IOException {
        // (1,4) is at squared distance 2 from (0,5), against 17 and 32, so the unit at map
        // coordinates (0,1) is chosen; (4,1) is at 2 from (5,0). Each row holds the two
        // coordinates and a label built from them.
        List<String[]> rows = score(KOHONEN, "x,y\n1,4\n4,1\n", "{\"isPrediction\": true}");
        assertArrayEquals(new String[] { "0", "1", "X=0, Y=1" }, rows.get(1));
        assertArrayEquals(new String[] { "1", "0", "X=1, Y=0" }, rows.get(2));
    }

    @Test
    void associationRecommendsConsequentsOutsideTheBasket() throws IOException {
        // Row 1 matches three rules with consequent milk, at 0.5, 0.9 and 0.25. Milk appears once,
        // with 0.9, and the second slot stays empty. In row 2 bread is F, so bread is outside the
        // basket and can be recommended. The 0.25 rule is used although the model's
        // minimumConfidence is 0.5. maxPredictions 2 gives four cells, a consequent and a
        // confidence per slot.
        List<String[]> rows = score(ASSOCIATION, "bread,milk,color\nT,F,red\nF,F,red\n", "{\"maxPredictions\": 2}");
        // basket {bread, color=red}: bread & red -> milk (0.9); red -> bread is left out
        assertArrayEquals(new String[] { "milk", "0.9", "", "" }, rows.get(1));
        // basket {color=red}: red -> bread (0.6), red -> milk (0.25)
        assertArrayEquals(new String[] { "bread", "0.6", "milk", "0.25" }, rows.get(2));
    }

    @Test
    void randomForestVotesOverItsTrees() throws IOException {
        // Row 1 (45, 80000, blue): trees 1 and 2 vote yes, and segment 3 does not vote because
        // color is not red. Row 2 (60, 20000, red): tree 1 votes yes, tree 2 no and segment 3 yes,
        // so yes wins 2 to 1.
        List<String[]> rows = score(RANDOM_FOREST, "age,income,color\n45,80000,blue\n60,20000,red\n",
                "{\"isPrediction\": true}");
        assertEquals("yes", rows.get(1)[0]);
        assertEquals("yes", rows.get(2)[0]);
    }

    @Test
    void timeSeriesForecastsFromTheSmoothedLevelAndTrend() throws IOException {
        // h = 1 gives 105 with standard deviation sqrt(4) = 2. h = 2 gives 110 and variance 4 * (1
        // + 0.6^2) = 5.44. The TimeValue 90 does not enter these expected values.
        List<String[]> rows = score(TIME_SERIES, "h\n1\n2\n",
                "{\"isPrediction\": true, \"isStandardDeviation\": true}");
        // L + h*T = 100 + 5h; variance 4 * (1 + (0.5*(1 + 0.2))^2) at h = 2
        assertEquals(105.0, number(rows.get(1)[0]), EPS);
        assertEquals(2.0, number(rows.get(1)[1]), EPS);
        assertEquals(110.0, number(rows.get(2)[0]), EPS);
        assertEquals(Math.sqrt(4 * 1.36), number(rows.get(2)[1]), EPS);
    }

    @Test
    void aFieldAbsentFromTheDataIsRefused() {
        // The CSV has no income column at all. Even though income's mining field has a
        // missingValueReplacement, scoring throws LocException instead of filling it in, unlike
        // the blank income cell in the regression test.
        LocException e = assertThrows(LocException.class, () -> score(REGRESSION, "age,color\n25,red\n",
                "{\"isPrediction\": true}"));
        assertEquals("Field \"income\" is not available: it is neither in the model's dictionaries nor in the input data.",
                e.getMessage());
    }
}

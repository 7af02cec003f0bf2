package com.qualara.ac.descriptives.selectionstrategy;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.acbase.Tuple2;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.Mapper;
import com.qualara.ac.acmapreduce.Reducer;
import com.qualara.ac.acmath.TopNKeeper;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.descriptives.base.DEDenseRectMatrix;
import com.qualara.ac.descriptives.base.DEDenseSymMatrix;
import com.qualara.ac.descriptives.base.DEMatrixFactory;
import com.qualara.ac.descriptives.base.DERecordIterator;
import com.qualara.ac.descriptives.base.DERectMatrix;
import com.qualara.ac.descriptives.base.DESymMatrix;
import com.qualara.ac.descriptives.base.DEUtility;
import com.qualara.ac.descriptives.settings.SelectionStrategySettings;
import com.qualara.ac.descriptives.statistics.bivariate.CatBivStat;
import com.qualara.ac.descriptives.statistics.bivariate.MRCatBivStat;
import com.qualara.ac.descriptives.statistics.bivariate.MRScaBivStat;
import com.qualara.ac.descriptives.statistics.bivariate.MRScaByCatBivStat;
import com.qualara.ac.descriptives.statistics.bivariate.ScaBivStat;
import com.qualara.ac.descriptives.statistics.bivariate.ScaByCatBivStat;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;
import com.qualara.math.statistics.InterpolationAlgorithms;

import java.io.DataInput;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Serves as both mapper and reducer. Each side first builds the same statistics matrices from the
 * settings. Mappers fill them from records, and the reducer merges mapper results into them and
 * scores every requested pair, keeping the top N.
 */
public class SelectionStrategy implements Mapper, Reducer {
    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }

    private static Logger log = Logger.getLogger(SelectionStrategy.class);

    //Global data
    private VarList varList = null;
    /**
     * initInReducer replaces this object with the settings passed to it.
     */
    private SelectionStrategySettings selStrategySettings = new SelectionStrategySettings();

    //Number of scale variables
    private int numScaVar = 0;

    //Number of category variables
    private int numCatVar = 0;

    //cancelInfo
    private CancelInfo cancelInfo = null;

    //Represents (half of) the square statistics matrix for the scale variables.  For example, 
    //[A B C] x [A B C] will produce only 3 statistics in the lower triangle.
    private DESymMatrix<MRScaBivStat> scaBivStatMatrix = null;

    //Represents the square statistics matrix between the scale and category variables.  For 
    //example, [A B C] x [D E] will produce 6 statistics.
    private DERectMatrix<MRScaByCatBivStat> scaByCatBivStatMatrix = null;

    //Represents (half of) the square statistics matrix for the categorical variables.  For example, 
    //[A B C] x [A B C] will produce only 3 statistics in the lower triangle.
    private DESymMatrix<MRCatBivStat> catBivStatMatrix = null;

    /**
     * Only initInReducer uses this factory.
     */
    DEMatrixFactory matrixFactory = new DEMatrixFactory();

    /**
     * Initialize the mapper. 
     * @param parameters Analysis parameters
     * @param varList Variable list
     */
    @Override
    public void initMapper(Parameters parameters, VarList varList, DataInput sharedData) {
        initialize(parameters, varList);
    }

    /**
     * Process the records in a chunk.
     * @param recordIterator Record iterator
     */
    @Override
    public void processRecords(RecordIterator recordIterator) {
        // An empty chunk is treated as an error rather than producing empty statistics.
        if (!recordIterator.hasNext()) {
            throw new ACException(ACMessages.RECORD_ITERATOR_ERROR);
        }
        // These buffers are reused for every record; next() overwrites them, so only the current
        // record's values are valid here.
        double[] scaValues = new double[numScaVar];
        double[] catValues = new double[numCatVar];

        double frqWgtValue = 0;

        DERecordIterator desRecordIterator = new DERecordIterator(selStrategySettings, varList, recordIterator);
        desRecordIterator.setUseEncodeConst(true); //use encoding constants
        while (desRecordIterator.hasNext()) {
            log.trace(desRecordIterator.getProgress() + "has been precessed");

            //Check the cancel
            if (cancelInfo != null && cancelInfo.isCanceled()) {
                if (log.isEnabledFor(Level.DEBUG)) {
                    log.debug("Process record canceled.");
                }
                throw new ACException(ACMessages.CANCEL);
            }

            //Read next observation
            frqWgtValue = desRecordIterator.next(scaValues, catValues);

            //if frqWgtValue <1, the record will not be processed.
            if (frqWgtValue < 1.0) {
                continue;
            }

            //Update scale bivariate statistics if requested.
            if (scaBivStatMatrix != null) {
                // Only the lower triangle (i > j) is visited, so the diagonal never gets a
                // statistic. A null element means that pair was not requested.
                for (int i = 1; i < numScaVar; i++) {
                    for (int j = 0; j < i; j++) {
                        if (scaBivStatMatrix.get(i, j) != null) {
                            scaBivStatMatrix.get(i, j).update(scaValues[i], scaValues[j], frqWgtValue);
                        }
                    }
                }
            }

            //Update categorical bivariate statistics if requested.
            if (catBivStatMatrix != null) {
                for (int i = 1; i < numCatVar; i++) {
                    for (int j = 0; j < i; j++) {
                        if (catBivStatMatrix.get(i, j) != null) {
                            catBivStatMatrix.get(i, j).update(catValues[i], catValues[j], frqWgtValue);
                        }
                    }
                }
            }

            //Update scale-by-categorical bivariate statistics if requested.
            if (scaByCatBivStatMatrix != null) {
                // The scale-by-category matrix is rectangular, so every scale/category cell is
                // visited, with no triangle restriction.
                for (int i = 0; i < numScaVar; i++) {
                    for (int j = 0; j < numCatVar; j++) {
                        if (scaByCatBivStatMatrix.get(i, j) != null) {
                            scaByCatBivStatMatrix.get(i, j).update(scaValues[i], catValues[j], frqWgtValue);
                        }
                    }
                }
            }
        }
    }

    /**
     * Get mapper results.
     * @return A map between string key and a serialized object of map results
     */
    @Override
    public Map<String, ACSerializable> getMapperResults() {
        // The whole statistics matrices are shipped, with null for any kind that was not
        // requested.
        SelectionStrategyMapResult mapResult = new SelectionStrategyMapResult();
        mapResult.catBivStatMatrix = catBivStatMatrix;
        mapResult.scaBivStatMatrix = scaBivStatMatrix;
        mapResult.scaByCatBivStatMatrix = scaByCatBivStatMatrix;
        return DEUtility.createKeyedResult("mapResultsKey", mapResult);
    }

    /**
     * Initialize the reducer.
     * @param parameters Analysis parameters
     * @param varList Variable list
     */
    @Override
    public void initReducer(Parameters parameters, VarList varList, DataInput sharedData) {
        initialize(parameters, varList);
    }

    /**
     * Merge the mapper results.  
     * @param iterator The iterator for mapper results
     */
    @Override
    public void mergeMapperResults(RecordIterator iterator) {
        while (iterator.hasNext()) {
            Record record = iterator.next();
            // Each record holds one zipped mapper result, and results are merged one at a time in
            // iterator order.
            SelectionStrategyMapResult mapResult = DEUtility.readZipObject(SelectionStrategyMapResult.class, record);
            mergeObject(mapResult);
        }
    }

    /**
     * Get reducer results.
     * @return A map between string key and a serialized object of reduce results
     */
    @Override
    public Map<String, ACSerializable> getReduceResults() {
        List<Integer> scaIndexList = selStrategySettings.getScaIndexList();
        List<Integer> catIndexList = selStrategySettings.getCatIndexList();
        SelectionStrategyRedResult redResult = new SelectionStrategyRedResult();
        // A threshold of zero or less skips scoring entirely, so the result carries no top-N
        // keeper.
        int topN = selStrategySettings.getSelectionStrategyThreshold();
        if (topN > 0) {
            TopNKeeper<Tuple2<Double, Tuple2<String, String>>> topNKeeper = DEUtility.createTopNKeeper(topN);

            //Calculate the interest score and store in the result 
            Variable var_i, var_j;

            //Score scale bivariate statistics if requested.
            if (scaBivStatMatrix != null) {
                for (int i = 1; i < numScaVar; i++) {
                    for (int j = 0; j < i; j++) {
                        if (scaBivStatMatrix.get(i, j) != null) {
                            // The score may be missing when the association is not significant. It
                            // is still offered to the keeper like any other score.
                            double interest = calcInterestScore(scaBivStatMatrix.get(i, j).getDerivedStatistics());
                            // Matrix positions are positions within the scale or category
                            // selection. The index lists map them back to variables in varList.
                            var_i = varList.getVar(scaIndexList.get(i));
                            var_j = varList.getVar(scaIndexList.get(j));
                            Tuple2<String, String> pair = new Tuple2<String, String>(var_i.getName(), var_j.getName());
                            topNKeeper.update(new Tuple2<Double, Tuple2<String, String>>(interest, pair));
                        }
                    }
                }
            }

            //Score categorical bivariate statistics if requested.
            if (catBivStatMatrix != null) {
                for (int i = 1; i < numCatVar; i++) {
                    for (int j = 0; j < i; j++) {
                        if (catBivStatMatrix.get(i, j) != null) {
                            double interest = calcInterestScore(catBivStatMatrix.get(i, j).getDerivedStatistics());
                            var_i = varList.getVar(catIndexList.get(i));
                            var_j = varList.getVar(catIndexList.get(j));
                            Tuple2<String, String> pair = new Tuple2<String, String>(var_i.getName(), var_j.getName());
                            topNKeeper.update(new Tuple2<Double, Tuple2<String, String>>(interest, pair));
                        }
                    }
                }
            }

            //Score scale-by-categorical bivariate statistics if requested.
            if (scaByCatBivStatMatrix != null) {
                for (int i = 0; i < numScaVar; i++) {
                    for (int j = 0; j < numCatVar; j++) {
                        if (scaByCatBivStatMatrix.get(i, j) != null) {
                            double interest = calcInterestScore(scaByCatBivStatMatrix.get(i, j).getDerivedStatistics());
                            var_i = varList.getVar(scaIndexList.get(i));
                            var_j = varList.getVar(catIndexList.get(j));
                            // Mixed pairs are always named in (scale, category) order.
                            Tuple2<String, String> pair = new Tuple2<String, String>(var_i.getName(), var_j.getName());
                            topNKeeper.update(new Tuple2<Double, Tuple2<String, String>>(interest, pair));
                        }
                    }
                }
            }

            //set the topNKeeper to the result
            redResult.topNPairKeeper = topNKeeper;
        }
        return DEUtility.createKeyedResult("redResultsKey", redResult);
    }

    /**
     * Set the cancelInfo
     * @param cancelInfo
     */
    public void setCancelInfo(CancelInfo cancelInfo) {
        this.cancelInfo = cancelInfo;
    }

    /**
     * Sets the factory used to create the matrices in initInReducer.
     * @param matrixFactory
     */
    public void setMatrixFactory(DEMatrixFactory matrixFactory) {
        this.matrixFactory = matrixFactory;
    }

    /**
     * Gets the selection strategy settings.
     * @return the settings
     */
    SelectionStrategySettings getSelStrategySettings() {
        return selStrategySettings;
    }

    /**
     * Initialization with a list of bivariate pairs.
     * @param parameters
     * @param varList
     * @param bivPairList
     */
    void initialize(Parameters parameters, VarList varList, List<Tuple2<Integer, Integer>> bivPairList) {
        // Same as the private initialize, except the settings are parsed from an explicit list of
        // bivariate pairs.
        selStrategySettings.parseParametersInMR(parameters, varList, bivPairList);

        numScaVar = selStrategySettings.getNumOfScaVars();
        numCatVar = selStrategySettings.getNumOfCatVars();

        this.varList = varList;
        createStatistics();
    }

    /** 
     * Initialization methods
     * @param parameters Analysis parameters
     * @param varList Variable list
     */
    private void initialize(Parameters parameters, VarList varList) {
        selStrategySettings.parseParameters(parameters, varList);

        numScaVar = selStrategySettings.getNumOfScaVars();
        numCatVar = selStrategySettings.getNumOfCatVars();

        this.varList = varList;
        createStatistics();
    }

    /**
     * Merges a mapper result into the current statistics matrices.
     * @param mapResult
     */
    void mergeObject(SelectionStrategyMapResult mapResult) {
        // Merging assumes the mapper matrices have the same shape and requested cells as this
        // instance. Both sides build them from the same settings in initialize.
        DEUtility.mergeSymMatrix(scaBivStatMatrix, mapResult.scaBivStatMatrix);
        DEUtility.mergeRectMatrix(scaByCatBivStatMatrix, mapResult.scaByCatBivStatMatrix);
        DEUtility.mergeSymMatrix(catBivStatMatrix, mapResult.catBivStatMatrix);
    }

    /**
     * Initialize in reducer.
     * @param settings
     * @param varList
     * @param mapResult
     */
    void initInReducer(SelectionStrategySettings settings, VarList varList, SelectionStrategyMapResult mapResult) {
        //initialize settings
        selStrategySettings = settings;

        // These counts from the settings are only defaults. Each matrix present in mapResult
        // overrides them with its own dimensions.
        numScaVar = selStrategySettings.getNumOfScaVars();
        numCatVar = selStrategySettings.getNumOfCatVars();
        this.varList = varList;
        //create the matrix
        //Create scale bivariate statistics matrix
        if (mapResult.getScaBivStatMatrix() != null) {
            DESymMatrix<MRScaBivStat> mapBivMatrix = mapResult.getScaBivStatMatrix();
            // The dimension comes from the mapper's matrix, not the settings. If a
            // scale-by-category matrix is also present, its row count overwrites this value below.
            numScaVar = mapBivMatrix.getDim();

            // This uses the pluggable factory, unlike createStatistics, which always builds dense
            // matrices. setMatrixFactory must therefore be called before this method to take
            // effect.
            scaBivStatMatrix = matrixFactory.createSymMatrix();
            scaBivStatMatrix.init(numScaVar);
            for (int i = 0; i < numScaVar; i++) {
                for (int j = 0; j < i; j++) {
                    if (mapBivMatrix.get(i, j) != null) {
                        // Only the positions are copied from the mapper result. Fresh statistics
                        // are created, and their values must still be merged in through
                        // mergeObject. A matrix absent from mapResult leaves this instance's field
                        // as it was.
                        scaBivStatMatrix.set(i, j, new MRScaBivStat());
                    }
                }
            }
        }

        //Create category bivariate statistics matrix
        if (mapResult.getCatBivStatMatrix() != null) {
            DESymMatrix<MRCatBivStat> mapBivMatrix = mapResult.getCatBivStatMatrix();
            numCatVar = mapBivMatrix.getDim();

            catBivStatMatrix = matrixFactory.createSymMatrix();
            catBivStatMatrix.init(numCatVar);
            for (int i = 1; i < numCatVar; i++) {
                // Category positions map to varList through the settings' category index list. The
                // settings and the mapper matrix must agree on the category order.
                Variable varA = varList.getVar(selStrategySettings.getCatIndexList().get(i));
                for (int j = 0; j < i; j++) {
                    if (mapBivMatrix.get(i, j) != null) {
                        Variable varB = varList.getVar(selStrategySettings.getCatIndexList().get(j));
                        catBivStatMatrix.set(i, j, new MRCatBivStat(varA, varB));
                    }
                }
            }
        }

        //Create scale by category statistics matrix
        if (mapResult.getScaByCatBivStatMatrix() != null) {
            DERectMatrix<MRScaByCatBivStat> mapBivMatrix = mapResult.getScaByCatBivStatMatrix();
            // The last matrix processed sets the final numScaVar and numCatVar.
            numScaVar = mapBivMatrix.getNumRows();
            numCatVar = mapBivMatrix.getNumCols();

            scaByCatBivStatMatrix = matrixFactory.createRectMatrix();
            scaByCatBivStatMatrix.init(numScaVar, numCatVar);
            for (int i = 0; i < numScaVar; i++) {
                for (int j = 0; j < numCatVar; j++) {
                    Variable catVar = varList.getVar(selStrategySettings.getCatIndexList().get(j));
                    if (mapBivMatrix.get(i, j) != null) {
                        scaByCatBivStatMatrix.set(i, j, new MRScaByCatBivStat(catVar, 3.0));
                    }
                }
            }
        }
    }

    /**
     * Allocates the matrices that hold the bivariate statistics for the requested variable pairs.
     * A matrix is null when no pair of its kind is requested; elements of pairs that are not
     * requested stay empty.
     */
    private void createStatistics() {
        //Create scale bivariate statistics matrix
        DESymMatrix<Boolean> scaBivFlagMatrix = selStrategySettings.getScaBivFlagMatrix();

        // A matrix is allocated only if at least one pair of its kind is flagged. Otherwise it
        // stays null, and every loop over it is skipped.
        if (DEUtility.hasTrueValue(scaBivFlagMatrix)) {
            scaBivStatMatrix = new DEDenseSymMatrix<MRScaBivStat>();
            scaBivStatMatrix.init(numScaVar);
            for (int i = 1; i < numScaVar; i++) {
                for (int j = 0; j < i; j++) {
                    if (scaBivFlagMatrix.get(i, j)) {
                        scaBivStatMatrix.set(i, j, new MRScaBivStat());
                    }
                }
            }
        }
        else {
            scaBivStatMatrix = null;
        }

        //Create category bivariate statistics matrix
        DESymMatrix<Boolean> catBivFlagMatrix = selStrategySettings.getCatBivFlagMatrix();

        if (DEUtility.hasTrueValue(catBivFlagMatrix)) {
            catBivStatMatrix = new DEDenseSymMatrix<MRCatBivStat>();
            catBivStatMatrix.init(numCatVar);
            for (int i = 1; i < numCatVar; i++) {
                // Looked up once per row, because the row variable is shared by every cell in it.
                Variable varA = varList.getVar(selStrategySettings.getCatIndexList().get(i));
                for (int j = 0; j < i; j++) {
                    if (catBivFlagMatrix.get(i, j)) {
                        Variable varB = varList.getVar(selStrategySettings.getCatIndexList().get(j));
                        catBivStatMatrix.set(i, j, new MRCatBivStat(varA, varB));
                    }
                }
            }
        }
        else {
            catBivStatMatrix = null;
        }

        //Create scale by category statistics matrix
        DERectMatrix<Boolean> scaByCatFlagMatrix = selStrategySettings.getScaByCatFlagMatrix();

        if (DEUtility.hasTrueValue(scaByCatFlagMatrix)) {
            scaByCatBivStatMatrix = new DEDenseRectMatrix<MRScaByCatBivStat>();
            scaByCatBivStatMatrix.init(numScaVar, numCatVar);
            for (int i = 0; i < numScaVar; i++) {
                for (int j = 0; j < numCatVar; j++) {
                    Variable catVar = varList.getVar(selStrategySettings.getCatIndexList().get(j));
                    if (scaByCatFlagMatrix.get(i, j)) {
                        scaByCatBivStatMatrix.set(i, j, new MRScaByCatBivStat(catVar, 3.0));
                    }
                }
            }
        }
        else {
            scaByCatBivStatMatrix = null;
        }
    }

    /**
     * Calculate the interest score based on a ScaBivStat object
     * @param devStat
     * @return the interest score, or missing if the association is not significant
     */
    protected double calcInterestScore(ScaBivStat devStat) {
        // Missing is the default, returned for null statistics, a missing Pearson r, a missing
        // test or p-value, or a non-significant result.
        double interest = MissingValue.getMissing();
        //Check if it has FisherTransT value.
        if (devStat != null) {
            double pearsonR = devStat.getPearsonR();
            if (!MissingValue.isMissing(pearsonR) && devStat.getFisherTransT() != null) {
                // The effect size is r squared; for example, r = 0.5 gives 0.25.
                double effectSize = pearsonR * pearsonR;
                double pvalue = devStat.getFisherTransT().getpValue();
                double siglevel = selStrategySettings.getSigLevel();
                // The comparison is strict, so a p-value equal to the significance level does not
                // count as significant.
                if (!MissingValue.isMissing(pvalue) && pvalue < siglevel) {
                    // The effect size is mapped to an interest score by monotone cubic
                    // interpolation over the two threshold arrays for scale-scale pairs from the
                    // settings.
                    interest = InterpolationAlgorithms.monotoneCubicInterpolation(selStrategySettings.getBiContAssociationST(),
                            selStrategySettings.getBiContAssociationIT(), effectSize);
                }
            }
        }
        return interest;
    }

    /**
     * Calculate the interest score based on a CatBivStat object.
     * @param devStat
     * @return the interest score, or missing if the association is not significant
     */
    protected double calcInterestScore(CatBivStat devStat) {
        double interest = MissingValue.getMissing();
        //Check if it has PearsonChiTest value.
        if (devStat != null) {
            double cramerV = devStat.getCramerV();
            if (!MissingValue.isMissing(cramerV) && devStat.getPearsonChiTest() != null) {
                // Cramér's V is used unsquared, unlike r and eta in the other two overloads.
                double effectSize = cramerV;
                double pvalue = devStat.getPearsonChiTest().getpValue();
                double siglevel = selStrategySettings.getSigLevel();
                if (!MissingValue.isMissing(pvalue) && pvalue < siglevel) {
                    // This uses the category-category threshold arrays from the settings.
                    interest = InterpolationAlgorithms.monotoneCubicInterpolation(selStrategySettings.getBiCateAssociationST(),
                            selStrategySettings.getBiCateAssociationIT(), effectSize);
                }
            }
        }
        return interest;
    }

    /**
     * Calculate the interest score based on ScaByCatBivStat object
     * @param devStat
     * @return the interest score, or missing if the association is not significant
     */
    protected double calcInterestScore(ScaByCatBivStat devStat) {
        double interest = MissingValue.getMissing();
        //Check if it has OneWayFtest value.
        if (devStat != null) {
            double eta = devStat.getEta();
            if (!MissingValue.isMissing(eta) && devStat.getOneWayFtest() != null) {
                // The effect size is eta squared; for example, eta = 0.3 gives 0.09.
                double effectSize = eta * eta;
                double pvalue = devStat.getOneWayFtest().getpValue();
                double siglevel = selStrategySettings.getSigLevel();
                if (!MissingValue.isMissing(pvalue) && pvalue < siglevel) {
                    // This uses the scale-by-category threshold arrays from the settings.
                    interest = InterpolationAlgorithms.monotoneCubicInterpolation(selStrategySettings.getBiMixedAssociationST(),
                            selStrategySettings.getBiMixedAssociationIT(), effectSize);
                }
            }
        }
        return interest;
    }
}

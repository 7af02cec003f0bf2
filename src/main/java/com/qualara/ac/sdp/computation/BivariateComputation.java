/*
 * Computes pairwise statistics between the fields of a data set inside a map/reduce job. It covers
 * scale fields, categorical fields, list fields and map fields with sub-fields. Both initMapper
 * and initReducer read the data detection result from the shared data and call the private
 * initialize, which parses the settings, stores the field counts and lets createStatistics
 * allocate one statistic object per requested pair. In the map phase processRecords pushes each
 * weighted record into every allocated statistic, and getMapperResults hands the nine structures
 * over under one key. In the reduce phase mergeMapperResults folds each mapper's structures into
 * this instance through mergeObject, and getReduceResults repackages the merged structures; a
 * structure left null means that kind of pair was not requested and is skipped by the record and
 * result code.
 */
package com.qualara.ac.sdp.computation;

import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.acbase.tuple.Tuple3;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.Mapper;
import com.qualara.ac.acmapreduce.Reducer;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.ac.sdp.base.SDPDenseRectMatrix;
import com.qualara.ac.sdp.base.SDPDenseSymMatrix;
import com.qualara.ac.sdp.base.SDPMatrixFactory;
import com.qualara.ac.sdp.base.SDPRecordIterator;
import com.qualara.ac.sdp.base.SDPRectMatrix;
import com.qualara.ac.sdp.base.SDPSymMatrix;
import com.qualara.ac.sdp.base.SDPUtils;
import com.qualara.ac.sdp.datadetection.DataDetectionResult;
import com.qualara.ac.sdp.settings.DataSummarySettings;
import com.qualara.ac.sdp.stat.corr.CatCatBivStat;
import com.qualara.ac.sdp.stat.corr.CatConBivStat;
import com.qualara.ac.sdp.stat.corr.ConCatBivStat;
import com.qualara.ac.sdp.stat.corr.ConConBivStat;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Acts as both mapper and reducer. An instance must be set up through initMapper, initReducer, the
 * public initialize or initInReducer before it is given records or map results, because every
 * other method reads the counts and structures that setup fills.
 */
public class BivariateComputation implements Mapper, Reducer {

    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }

    private static Logger log = Logger.getLogger(BivariateComputation.class);

    /**
     * Variable metadata used to look up each categorical field's encoder, and so its category
     * count, when statistics are allocated; it is also passed to the record iterator.
     */
    private VarList varList = null;

    /**
     * Detected data layout: maximum list lengths, per-list category encoders and the sub-field
     * names of map fields. It sizes the list and map statistics and is read again for every record
     * that touches map fields.
     */
    private DataDetectionResult dataDetResult = null;

    /**
     * Supplies the field counts, the index list that maps a categorical position to its variable
     * index, and the flag matrices and lists that say which pairs to compute; initInReducer
     * replaces this object with the one it is given.
     */
    private DataSummarySettings dataSummarySettings = new DataSummarySettings();

    /**
     * Number of scale fields; it is the length of the per-record scale value array and the outer
     * dimension of every flat list keyed by scale field.
     */
    private int numScaVar = 0;

    /**
     * Number of categorical fields; it is the length of the per-record categorical value array and
     * the outer dimension of every flat list keyed by categorical field.
     */
    private int numCatVar = 0;

    private int numScaListVar = 0;// the number of scale list variables

    /**
     * Number of category list fields; it is the inner stride of the two flat lists keyed by
     * category list field.
     */
    private int numCatListVar = 0;

    private int numMapVar = 0;// the number of map/set data variables

    /**
     * Optional cancellation handle; while it is null, processRecords never checks for
     * cancellation.
     */
    private CancelInfo cancelInfo = null;

    // bivariate scale and scale statistics.
    private SDPSymMatrix<ConConBivStat> scaBivStatMatrix = null;

    // bivariate scale and category statistics.
    private SDPRectMatrix<ConCatBivStat> scaByCatBivStatMatrix = null;

    // bivariate category and category statistics.
    private SDPSymMatrix<CatCatBivStat> catBivStatMatrix = null;

    // data structure for correlation information between scale list fields and
    // other scale fields.
    private List<List<ConConBivStat>> scaListByScaBivStatList = null;

    // data structure for correlation information between scale list fields and
    // other category fields.
    private List<List<ConCatBivStat>> scaListByCatBivStatList = null;

    // data structure for correlation information between category list fields
    // and other scale fields.
    private List<List<CatConBivStat>> catListByScaBivStatList = null;

    // data structure for correlation information between category list fields
    // and other category fields.
    private List<List<CatCatBivStat>> catListByCatBivStatList = null;

    // data structure for correlation information between map fields and other
    // scale fields.
    private List<List<ConConBivStat>> mapScaByScaBivStatList = null;

    // data structure for correlation information between map fields and other
    // category fields.
    private List<List<ConCatBivStat>> mapScaByCatBivStatList = null;

    /**
     * Builds the matrices created in getReduceResults and initInReducer. createStatistics
     * allocates dense matrices directly, so replacing this factory through setMatrixFactory does
     * not change the matrices the mapper fills.
     */
    SDPMatrixFactory matrixFactory = new SDPMatrixFactory();

    @Override
    public void initMapper(Parameters parameters, VarList varList, DataInput sharedData) {
        // The detection result has to be read before initialize runs, because initialize stores it
        // and createStatistics uses it to size the list and map statistics; initReducer repeats
        // the same two steps.
        dataDetResult = (DataDetectionResult) SDPUtils.readObject(DataDetectionResult.class, sharedData);
        initialize(parameters, varList, dataDetResult);
    }

    @Override
    public void processRecords(RecordIterator recordIterator) {
        // An empty input returns before the record iterator is built, leaving every statistic
        // untouched.
        if (!recordIterator.hasNext()) {
            return;
        }

        // These arrays are reused for every record; the statistics below read them right after
        // each call to next.
        double[] scaValues = new double[numScaVar];
        double[] catValues = new double[numCatVar];
        double frqWgtValue = 0.0;

        SDPRecordIterator desRecordIterator = new SDPRecordIterator(dataSummarySettings, varList,
                dataDetResult, recordIterator);
        desRecordIterator.setUseEncodeConst(true);

        while (desRecordIterator.hasNext()) {
            log.trace(desRecordIterator.getProgress() + "has been processed");

            // Cancellation is polled once per record, before that record is read, and aborts the
            // whole pass with an ACException instead of returning partial statistics.
            if (cancelInfo != null && cancelInfo.isCanceled()) {
                if (log.isEnabledFor(Level.DEBUG)) {
                    log.debug("Process record canceled.");
                }
                throw new ACException(ACMessages.CANCEL);
            }
            frqWgtValue = desRecordIterator.next(scaValues, catValues);
            // Records whose frequency weight is below 1, for example 0 or 0.5, are skipped
            // entirely and add to no statistic of any kind.
            if (frqWgtValue < 1) {
                continue;
            }

            // deal with the scale by scale statistics.
            if (scaBivStatMatrix != null) {
                // Only the lower triangle (j < i) holds statistics, so each unordered pair of
                // scale fields is updated once per record; with 4 scale fields these are the 6
                // cells (1,0), (2,0), (2,1), (3,0), (3,1) and (3,2). Null cells are pairs that
                // were not flagged.
                for (int i = 1; i < numScaVar; i++) {
                    for (int j = 0; j < i; j++) {
                        if (scaBivStatMatrix.get(i, j) != null) {
                            scaBivStatMatrix.get(i, j).update(scaValues[i], scaValues[j],
                                    frqWgtValue);
                        }
                    }
                }
            }

            // deal with the category by category statistics.
            if (catBivStatMatrix != null) {
                // Same lower-triangle walk for categorical pairs, passing the doubles held in
                // catValues for the two fields.
                for (int i = 1; i < numCatVar; i++) {
                    for (int j = 0; j < i; j++) {
                        if (catBivStatMatrix.get(i, j) != null) {
                            catBivStatMatrix.get(i, j).update(catValues[i], catValues[j],
                                    frqWgtValue);
                        }
                    }
                }
            }

            // deal with the scale by category statistics.
            if (scaByCatBivStatMatrix != null) {
                // The scale-by-category matrix is rectangular, so every cell is visited: row i is
                // the scale field, column j the categorical field, and the scale value is always
                // the first argument.
                for (int i = 0; i < numScaVar; i++) {
                    for (int j = 0; j < numCatVar; j++) {
                        if (scaByCatBivStatMatrix.get(i, j) != null) {
                            scaByCatBivStatMatrix.get(i, j).update(scaValues[i], catValues[j],
                                    frqWgtValue);
                        }
                    }
                }
            }

            // deal with the scale list by scale statistics.
            if (scaListByScaBivStatList != null) {
                // Fetched after next, so it holds this record's values: one entry per scale list
                // field, where an entry is null when the record has no values for that field.
                List<List<Double>> scaListVals = desRecordIterator.getValuesPerConListField();
                for (int i = 0; i < numScaVar; i++) {
                    for (int j = 0; j < numScaListVar; j++) {
                        // Flat row-major layout: the entry for scale field i and list field j sits
                        // at i * numScaListVar + j, so with 3 list fields, scale field 2 and list
                        // field 1 use index 7. A null entry means that scale field was not
                        // flagged.
                        List<ConConBivStat> listBivStat = scaListByScaBivStatList.get(i * numScaListVar + j);
                        if (listBivStat != null) {
                            List<Double> scaVals = scaListVals.get(j);
                            if (scaVals != null) {
                                // Element k of the record's list updates the k-th statistic, so
                                // the record's list must not be longer than the statistic list,
                                // which createStatistics sizes from the detected maximum length.
                                for (int k = 0; k < scaVals.size(); k++) {
                                    listBivStat.get(k).update(scaVals.get(k), scaValues[i], frqWgtValue);
                                }
                                // Positions past the end of this record's list are fed a missing
                                // value so every position sees every record: a record with 2
                                // values against 4 statistics updates positions 2 and 3 with
                                // missing.
                                for (int k = scaVals.size(); k < listBivStat.size(); k++) {
                                    listBivStat.get(k).update(MissingValue.getMissing(), scaValues[i],
                                            frqWgtValue);
                                }
                            }
                            else {
                                // A record without a list for this field counts as missing at
                                // every position.
                                for (int k = 0; k < listBivStat.size(); k++) {
                                    listBivStat.get(k).update(MissingValue.getMissing(), scaValues[i],
                                            frqWgtValue);
                                }
                            }
                        }
                    }
                }
            }

            // Same position-by-position update as above, pairing each scale list element with a
            // categorical field's value; here the categorical field is the outer dimension of the
            // flat index.
            if (scaListByCatBivStatList != null) {
                List<List<Double>> scaListVals = desRecordIterator.getValuesPerConListField();
                for (int i = 0; i < numCatVar; i++) {
                    for (int j = 0; j < numScaListVar; j++) {
                        List<ConCatBivStat> listBivStat = scaListByCatBivStatList.get(i * numScaListVar + j);
                        if (listBivStat != null) {
                            List<Double> scaVals = scaListVals.get(j);
                            if (scaVals != null) {
                                for (int k = 0; k < scaVals.size(); k++) {
                                    listBivStat.get(k).update(scaVals.get(k), catValues[i], frqWgtValue);
                                }
                                for (int k = scaVals.size(); k < listBivStat.size(); k++) {
                                    listBivStat.get(k).update(MissingValue.getMissing(), catValues[i],
                                            frqWgtValue);
                                }
                            }
                            else {
                                for (int k = 0; k < listBivStat.size(); k++) {
                                    listBivStat.get(k).update(MissingValue.getMissing(), catValues[i],
                                            frqWgtValue);
                                }
                            }
                        }
                    }
                }
            }

            if (catListByScaBivStatList != null) {
                // Category list values arrive as doubles, one list per category list field, with
                // null for a record that lacks that list.
                List<List<Double>> catListVals = desRecordIterator.getDoubleValsPerCatListField();
                for (int i = 0; i < numScaVar; i++) {
                    for (int j = 0; j < numCatListVar; j++) {
                        // Indexed as scale field i times numCatListVar plus list field j; entries
                        // are null for unflagged scale fields and for list fields whose detected
                        // encoder is null.
                        List<CatConBivStat> listBivStat = catListByScaBivStatList.get(i * numCatListVar + j);
                        if (listBivStat != null) {
                            List<Double> dCatVals = catListVals.get(j);
                            if (dCatVals != null) {
                                for (int k = 0; k < dCatVals.size(); k++) {
                                    listBivStat.get(k).update(dCatVals.get(k), scaValues[i], frqWgtValue);
                                }
                                // Padding the remaining positions with missing follows the same
                                // rule as the scale list case.
                                for (int k = dCatVals.size(); k < listBivStat.size(); k++) {
                                    listBivStat.get(k).update(MissingValue.getMissing(), scaValues[i],
                                            frqWgtValue);
                                }
                            }
                            else {
                                for (int k = 0; k < listBivStat.size(); k++) {
                                    listBivStat.get(k).update(MissingValue.getMissing(), scaValues[i],
                                            frqWgtValue);
                                }
                            }
                        }
                    }
                }
            }

            // Category list by categorical field mirrors the block above, with catValues as the
            // second argument and numCatListVar as the inner stride.
            if (catListByCatBivStatList != null) {
                List<List<Double>> catListVals = desRecordIterator.getDoubleValsPerCatListField();
                for (int i = 0; i < numCatVar; i++) {
                    for (int j = 0; j < numCatListVar; j++) {
                        List<CatCatBivStat> listBivStat = catListByCatBivStatList.get(i * numCatListVar + j);
                        if (listBivStat != null) {
                            List<Double> dCatVals = catListVals.get(j);
                            if (dCatVals != null) {
                                for (int k = 0; k < dCatVals.size(); k++) {
                                    listBivStat.get(k).update(dCatVals.get(k), catValues[i], frqWgtValue);
                                }
                                for (int k = dCatVals.size(); k < listBivStat.size(); k++) {
                                    listBivStat.get(k).update(MissingValue.getMissing(), catValues[i],
                                            frqWgtValue);
                                }
                            }
                            else {
                                for (int k = 0; k < listBivStat.size(); k++) {
                                    listBivStat.get(k).update(MissingValue.getMissing(), catValues[i],
                                            frqWgtValue);
                                }
                            }
                        }
                    }
                }
            }

            // Map data is fetched only when at least one map structure exists; both blocks share
            // this record's map values and the detected sub-field names of each map field.
            if (mapScaByScaBivStatList != null || (mapScaByCatBivStatList != null)) {
                List<List<String>> mapFieldDataList = desRecordIterator.getValuesPerMapField();
                List<List<String>> subFieldsList = dataDetResult.getSubFieldsPerMapField();

                if (mapScaByScaBivStatList != null) {
                    for (int i = 0; i < numScaVar; i++) {
                        for (int j = 0; j < numMapVar; j++) {
                            List<ConConBivStat> listBivStat = mapScaByScaBivStatList.get(i * numMapVar + j);
                            if (listBivStat != null) {
                                List<String> mapVals = mapFieldDataList.get(j);
                                List<String> subFields = subFieldsList.get(j);
                                if (mapVals != null) {
                                    // Each sub-field becomes a 0/1 indicator: 1 when the record's
                                    // map values include that sub-field name, else 0. With
                                    // sub-fields [a, b, c] and record values [c, a] the three
                                    // statistics receive 1, 0, 1.
                                    for (int k = 0; k < subFields.size(); k++) {
                                        String sField = subFields.get(k);
                                        if (mapVals.contains(sField)) {
                                            listBivStat.get(k).update(1, scaValues[i], frqWgtValue);
                                        }
                                        else {
                                            listBivStat.get(k).update(0, scaValues[i], frqWgtValue);
                                        }
                                    }
                                }
                                else {
                                    // A record with no map values gives 0 for every sub-field, not
                                    // a missing value as in the list cases.
                                    for (int k = 0; k < subFields.size(); k++) {
                                        listBivStat.get(k).update(0, scaValues[i], frqWgtValue);
                                    }
                                }
                            }
                        }
                    }
                }

                // Same indicator coding paired with each categorical field's value; statistic k
                // still belongs to sub-field k of map field j.
                if (mapScaByCatBivStatList != null) {
                    for (int i = 0; i < numCatVar; i++) {
                        for (int j = 0; j < numMapVar; j++) {
                            List<ConCatBivStat> listBivStat = mapScaByCatBivStatList.get(i * numMapVar + j);
                            if (listBivStat != null) {
                                List<String> mapVals = mapFieldDataList.get(j);
                                List<String> subFields = subFieldsList.get(j);
                                if (mapVals != null) {
                                    for (int k = 0; k < subFields.size(); k++) {
                                        String sField = subFields.get(k);
                                        if (mapVals.contains(sField)) {
                                            listBivStat.get(k).update(1, catValues[i], frqWgtValue);
                                        }
                                        else {
                                            listBivStat.get(k).update(0, catValues[i], frqWgtValue);
                                        }
                                    }
                                }
                                else {
                                    for (int k = 0; k < subFields.size(); k++) {
                                        listBivStat.get(k).update(0, catValues[i], frqWgtValue);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public Map<String, ACSerializable> getMapperResults() {
        // The result takes references to this instance's structures, not copies, so calling
        // processRecords again would change what it holds. The key stored on the result matches
        // the key the result map is built with.
        BivariateComputationMapResult mapResult = new BivariateComputationMapResult();
        mapResult.catBivStatMatrix = this.catBivStatMatrix;
        mapResult.scaBivStatMatrix = this.scaBivStatMatrix;
        mapResult.scaByCatBivStatMatrix = this.scaByCatBivStatMatrix;
        mapResult.scaListByScaBivStatList = this.scaListByScaBivStatList;
        mapResult.scaListByCatBivStatList = this.scaListByCatBivStatList;
        mapResult.catListByScaBivStatList = this.catListByScaBivStatList;
        mapResult.catListByCatBivStatList = this.catListByCatBivStatList;
        mapResult.mapScaByScaBivStatList = this.mapScaByScaBivStatList;
        mapResult.mapScaByCatBivStatList = this.mapScaByCatBivStatList;
        mapResult.key = "mapResultsKey";
        return ACMapReduceUtils.createResults("mapResultsKey", mapResult);
    }

    @Override
    public void initReducer(Parameters parameters, VarList varList, DataInput sharedData) {
        // Reads the detection result and allocates fresh statistics in the same way as initMapper,
        // giving the reducer structures to merge mapper results into.
        dataDetResult = (DataDetectionResult) SDPUtils.readObject(DataDetectionResult.class, sharedData);
        initialize(parameters, varList, dataDetResult);
    }

    @Override
    public void mergeMapperResults(RecordIterator iterator) {
        while (iterator.hasNext()) {
            // Each record is decoded with readZipObject into one mapper result, which mergeObject
            // adds into the structures set up by initReducer.
            Record record = iterator.next();
            BivariateComputationMapResult mapResult = SDPUtils.readZipObject(
                    BivariateComputationMapResult.class, record);

            mergeObject(mapResult);
        }
    }

    @Override
    public Map<String, ACSerializable> getReduceResults() {
        // Builds the reducer output from the merged structures; this instance's own statistic
        // objects are placed into the result, not copied.
        BivariateComputationRedResult redResult = new BivariateComputationRedResult();

        // convert results to reduce matrix from map matrix.
        if (this.scaBivStatMatrix != null) {
            // The matrix is rebuilt through the factory at the current dimension and only non-null
            // cells are transferred, so unrequested pairs stay empty in the result.
            redResult.scaBivStatMatrix = this.matrixFactory.createSymMatrix();
            redResult.scaBivStatMatrix.init(numScaVar);

            for (Tuple3<Integer, Integer, ConConBivStat> tup3 : this.scaBivStatMatrix) {
                if (tup3.third != null) {
                    redResult.scaBivStatMatrix.set(tup3.first, tup3.second, tup3.third);
                }
            }
        }

        // The rectangular scale-by-category matrix is transferred cell by cell in the same way,
        // using numScaVar rows and numCatVar columns.
        if (this.scaByCatBivStatMatrix != null) {
            redResult.scaByCatBivStatMatrix = this.matrixFactory.createRectMatrix();
            redResult.scaByCatBivStatMatrix.init(numScaVar, numCatVar);
            for (Tuple3<Integer, Integer, ConCatBivStat> tup3 : this.scaByCatBivStatMatrix) {
                if (tup3.third != null) {
                    redResult.scaByCatBivStatMatrix.set(tup3.first, tup3.second, tup3.third);
                }
            }
        }

        // The categorical matrix follows the scale matrix pattern, sized by numCatVar.
        if (this.catBivStatMatrix != null) {
            redResult.catBivStatMatrix = this.matrixFactory.createSymMatrix();
            redResult.catBivStatMatrix.init(numCatVar);
            for (Tuple3<Integer, Integer, CatCatBivStat> tup3 : this.catBivStatMatrix) {
                if (tup3.third != null) {
                    redResult.catBivStatMatrix.set(tup3.first, tup3.second, tup3.third);
                }
            }
        }

        // copy list results into the reduce result structure.
        if (this.scaListByScaBivStatList != null) {
            // The outer list is first filled with numScaVar * numScaListVar empty lists so that
            // set can address every flat index; the constructor argument is only an initial
            // capacity. Each position is then replaced by this instance's entry, nulls included.
            redResult.scaListByScaBivStatList = new ArrayList<List<ConConBivStat>>(numScaVar);
            for (int i = 0; i < numScaVar; i++) {
                for (int j = 0; j < numScaListVar; j++) {
                    List<ConConBivStat> subList = new ArrayList<ConConBivStat>();
                    redResult.scaListByScaBivStatList.add(subList);
                }
            }
            for (int i = 0; i < this.scaListByScaBivStatList.size(); i++) {
                redResult.scaListByScaBivStatList.set(i, this.scaListByScaBivStatList.get(i));
            }
        }

        if (this.scaListByCatBivStatList != null) {
            // Same prefill and replace for the categorical-keyed scale list structure, with
            // numCatVar rows and numScaListVar as the stride.
            redResult.scaListByCatBivStatList = new ArrayList<List<ConCatBivStat>>(numCatVar);
            for (int i = 0; i < numCatVar; i++) {
                for (int j = 0; j < numScaListVar; j++) {
                    List<ConCatBivStat> subList = new ArrayList<ConCatBivStat>();
                    redResult.scaListByCatBivStatList.add(subList);
                }
            }
            for (int i = 0; i < this.scaListByCatBivStatList.size(); i++) {
                redResult.scaListByCatBivStatList.set(i, this.scaListByCatBivStatList.get(i));
            }
        }

        if (this.catListByScaBivStatList != null) {
            // Category list structures are copied the same way, using numCatListVar as the inner
            // stride.
            redResult.catListByScaBivStatList = new ArrayList<List<CatConBivStat>>(numScaVar);
            for (int i = 0; i < numScaVar; i++) {
                for (int j = 0; j < numCatListVar; j++) {
                    List<CatConBivStat> subList = new ArrayList<CatConBivStat>();
                    redResult.catListByScaBivStatList.add(subList);
                }
            }
            for (int i = 0; i < this.catListByScaBivStatList.size(); i++) {
                redResult.catListByScaBivStatList.set(i, this.catListByScaBivStatList.get(i));
            }
        }

        if (this.catListByCatBivStatList != null) {
            redResult.catListByCatBivStatList = new ArrayList<List<CatCatBivStat>>(numCatVar);
            for (int i = 0; i < numCatVar; i++) {
                for (int j = 0; j < numCatListVar; j++) {
                    List<CatCatBivStat> subList = new ArrayList<CatCatBivStat>();
                    redResult.catListByCatBivStatList.add(subList);
                }
            }
            for (int i = 0; i < this.catListByCatBivStatList.size(); i++) {
                redResult.catListByCatBivStatList.set(i, this.catListByCatBivStatList.get(i));
            }
        }

        // copy map field results into the reduce result structure.
        if (this.mapScaByScaBivStatList != null) {
            // Map field structures are copied the same way, using numMapVar as the inner stride.
            redResult.mapScaByScaBivStatList = new ArrayList<List<ConConBivStat>>(numScaVar);
            for (int i = 0; i < numScaVar; i++) {
                for (int j = 0; j < numMapVar; j++) {
                    List<ConConBivStat> subList = new ArrayList<ConConBivStat>();
                    redResult.mapScaByScaBivStatList.add(subList);
                }
            }
            for (int i = 0; i < this.mapScaByScaBivStatList.size(); i++) {
                redResult.mapScaByScaBivStatList.set(i, this.mapScaByScaBivStatList.get(i));
            }
        }

        if (this.mapScaByCatBivStatList != null) {
            redResult.mapScaByCatBivStatList = new ArrayList<List<ConCatBivStat>>(numCatVar);
            for (int i = 0; i < numCatVar; i++) {
                for (int j = 0; j < numMapVar; j++) {
                    List<ConCatBivStat> subList = new ArrayList<ConCatBivStat>();
                    redResult.mapScaByCatBivStatList.add(subList);
                }
            }
            for (int i = 0; i < this.mapScaByCatBivStatList.size(); i++) {
                redResult.mapScaByCatBivStatList.set(i, this.mapScaByCatBivStatList.get(i));
            }
        }

        return ACMapReduceUtils.createResults("redResultsKey", redResult);
    }

    /**
     * Must be set before processRecords for cancellation to take effect; passing null turns the
     * per-record check off.
     */
    public void setCancelInfo(CancelInfo cancelInfo) {
        this.cancelInfo = cancelInfo;
    }

    /**
     * Affects only matrices built afterwards by initInReducer or getReduceResults.
     */
    public void setMatrixFactory(SDPMatrixFactory matrixFactory) {
        this.matrixFactory = matrixFactory;
    }

    /**
     * Returns the settings object this instance uses, not a copy.
     */
    public DataSummarySettings getDataSummarySettings() {
        return dataSummarySettings;
    }

    /**
     * initialize the bivariate computation with parameters, variable list,
     * bivariate pair list and data detection result.
     * 
     * @param parameters
     * @param varList
     * @param bivPairList
     * @param dataDetResult
     */
    public void initialize(Parameters parameters, VarList varList, List<Tuple2<Integer, Integer>> bivPairList,
            DataDetectionResult dataDetResult) {

        // Parses the settings through parseParametersInMR with the caller's explicit pair list,
        // where the private overload uses parseParameters with the parameters and variables only.
        this.dataSummarySettings.parseParametersInMR(parameters, varList, bivPairList);

        this.numScaVar = this.dataSummarySettings.getNumOfScaVars();
        this.numCatVar = this.dataSummarySettings.getNumOfCatVars();

        // list variable number.
        this.numScaListVar = this.dataSummarySettings.getNumOfScaListVars();
        this.numCatListVar = this.dataSummarySettings.getNumOfCatListVars();

        // multiple response variable number.
        this.numMapVar = this.dataSummarySettings.getNumOfMapFieldVars();

        // varList and dataDetResult must be stored before createStatistics, which reads both to
        // size the categorical, list and map statistics.
        this.varList = varList;
        this.dataDetResult = dataDetResult;

        createStatistics();
    }

    /**
     * initialize the bivariate computation with parameters, variable list and
     * data detection result.
     * 
     * @param parameters
     * @param varList
     * @param dataDetResult
     */
    private void initialize(Parameters parameters, VarList varList, DataDetectionResult dataDetResult) {
        this.dataSummarySettings.parseParameters(parameters, varList);

        this.numScaVar = this.dataSummarySettings.getNumOfScaVars();
        this.numCatVar = this.dataSummarySettings.getNumOfCatVars();

        // list variable number.
        this.numScaListVar = this.dataSummarySettings.getNumOfScaListVars();
        this.numCatListVar = this.dataSummarySettings.getNumOfCatListVars();

        // multiple response variable number.
        this.numMapVar = this.dataSummarySettings.getNumOfMapFieldVars();

        // Same ordering as the public overload: the metadata fields are stored first and only then
        // are statistics allocated.
        this.varList = varList;
        this.dataDetResult = dataDetResult;

        createStatistics();
    }

    /**
     * Folds one mapper result into this instance by handing each of the nine structures, paired
     * with its counterpart in the mapper result, to the SDPUtils merge helper for that shape.
     */
    void mergeObject(BivariateComputationMapResult mapResult) {
        // update bivariate scale and scale statistics.
        SDPUtils.mergeSymMatrix(this.scaBivStatMatrix, mapResult.scaBivStatMatrix);

        // update bivariate scale and category statistics.
        SDPUtils.mergeRectMatrix(this.scaByCatBivStatMatrix, mapResult.scaByCatBivStatMatrix);

        // update bivariate category and category statistics.
        SDPUtils.mergeSymMatrix(this.catBivStatMatrix, mapResult.catBivStatMatrix);

        // update the scale list data structure for correlation
        // information between variable lists with other scale variables.
        SDPUtils.mergeBivStatNestList(this.scaListByScaBivStatList, mapResult.scaListByScaBivStatList);

        // update the scale list data structure for correlation
        // information between variable lists with other category variables.
        SDPUtils.mergeBivStatNestList(this.scaListByCatBivStatList, mapResult.scaListByCatBivStatList);

        // update the categories data structure for correlation information
        // between variable lists with other scale variables.
        SDPUtils.mergeBivStatNestList(this.catListByScaBivStatList, mapResult.catListByScaBivStatList);

        // update the categories data structure for correlation information
        // between variable lists with other category variables.
        SDPUtils.mergeBivStatNestList(this.catListByCatBivStatList, mapResult.catListByCatBivStatList);

        // update data structure for correlation information between map fields
        // with other scale fields.
        SDPUtils.mergeBivStatNestList(this.mapScaByScaBivStatList, mapResult.mapScaByScaBivStatList);

        // update data structure for correlation information between map fields
        // with other category fields.
        SDPUtils.mergeBivStatNestList(this.mapScaByCatBivStatList, mapResult.mapScaByCatBivStatList);
    }

    /**
     * Prepares empty reduce-side structures shaped like a given map result, not like the settings'
     * flags: each non-null cell or list entry in the map result gets a fresh statistic here.
     * Dimensions read from the map result's matrices override the counts from the settings, and
     * the later size checks use those overridden counts.
     */
    void initInReducer(DataSummarySettings dataSummarySettings, VarList varList,
            DataDetectionResult dataDetResult, BivariateComputationMapResult mapResult) {
        this.dataSummarySettings = dataSummarySettings;
        this.numScaVar = this.dataSummarySettings.getNumOfScaVars();
        this.numCatVar = this.dataSummarySettings.getNumOfCatVars();

        // list variable number.
        this.numScaListVar = this.dataSummarySettings.getNumOfScaListVars();
        this.numCatListVar = this.dataSummarySettings.getNumOfCatListVars();

        // multiple response variable number.
        this.numMapVar = this.dataSummarySettings.getNumOfMapFieldVars();

        // variable list and data detection result.
        this.varList = varList;
        this.dataDetResult = dataDetResult;

        // numScaVar is reset to the map matrix dimension, so the size checks below see this value
        // unless the scale-by-category block resets it again.
        if (mapResult.getScaBivStatMatrix() != null) {
            SDPSymMatrix<ConConBivStat> mapBivMatrix = mapResult.getScaBivStatMatrix();
            this.numScaVar = mapBivMatrix.getDim();
            this.scaBivStatMatrix = this.matrixFactory.createSymMatrix();
            this.scaBivStatMatrix.init(this.numScaVar);
            for (int i = 0; i < this.numScaVar; i++) {
                for (int j = 0; j < i; j++) {
                    if (mapBivMatrix.get(i, j) != null) {
                        this.scaBivStatMatrix.set(i, j, new ConConBivStat());
                    }
                }
            }
        }

        if (mapResult.getCatBivStatMatrix() != null) {
            SDPSymMatrix<CatCatBivStat> mapBivMatrix = mapResult.getCatBivStatMatrix();
            this.numCatVar = mapBivMatrix.getDim();
            this.catBivStatMatrix = this.matrixFactory.createSymMatrix();
            this.catBivStatMatrix.init(this.numCatVar);
            for (int i = 1; i < this.numCatVar; i++) {
                // Categorical positions are translated into variable indexes through the settings'
                // index list to obtain each field's category count, which sizes the new statistic.
                Variable varA = this.varList.getVar(this.dataSummarySettings.getCatIndexList().get(i));
                for (int j = 0; j < i; j++) {
                    Variable varB = this.varList.getVar(this.dataSummarySettings.getCatIndexList().get(j));
                    if (mapBivMatrix.get(i, j) != null) {
                        this.catBivStatMatrix.set(i,
                                j,
                                new CatCatBivStat(varA.getEncoder().getNumOfCategories(), varB.getEncoder()
                                        .getNumOfCategories()));
                    }
                }
            }
        }

        if (mapResult.getScaByCatBivStatMatrix() != null) {
            SDPRectMatrix<ConCatBivStat> mapBivMatrix = mapResult.getScaByCatBivStatMatrix();
            // The map matrix's rows and columns reset both counts again, so this block's
            // dimensions take precedence over those set by the symmetric matrices above.
            this.numScaVar = mapBivMatrix.getNumRows();
            this.numCatVar = mapBivMatrix.getNumCols();
            this.scaByCatBivStatMatrix = this.matrixFactory.createRectMatrix();
            this.scaByCatBivStatMatrix.init(this.numScaVar, this.numCatVar);
            for (int i = 0; i < this.numScaVar; i++) {
                for (int j = 0; j < this.numCatVar; j++) {
                    Variable catVar = this.varList.getVar(this.dataSummarySettings.getCatIndexList().get(j));
                    if (mapBivMatrix.get(i, j) != null) {
                        this.scaByCatBivStatMatrix.set(i,
                                j,
                                new ConCatBivStat(catVar.getEncoder().getNumOfCategories()));
                    }
                }
            }
        }

        if (mapResult.getScaListByScaBivStatList() != null) {
            List<List<ConConBivStat>> mapBivList = mapResult.getScaListByScaBivStatList();
            // The flat list must have exactly numScaVar * numScaListVar entries, for example 6 for
            // 2 scale fields and 3 list fields; any other size aborts with an internal error
            // before any index is used.
            if (mapBivList.size() != this.numScaVar * this.numScaListVar) {
                throw new ACException(ACMessages.INTERNAL_ERROR);
            }
            this.scaListByScaBivStatList = new ArrayList<List<ConConBivStat>>(this.numScaVar * this.numScaListVar);
            for (int i = 0; i < this.numScaVar; i++) {
                for (int j = 0; j < this.numScaListVar; j++) {
                    List<ConConBivStat> subList = null;
                    // A null entry stays null; otherwise the new list gets as many fresh
                    // statistics as the mapper's list had positions.
                    if (mapBivList.get(i * this.numScaListVar + j) != null) {
                        subList = new ArrayList<ConConBivStat>();
                        for (int k = 0; k < mapBivList.get(i * this.numScaListVar + j).size(); k++) {
                            subList.add(new ConConBivStat());
                        }
                    }
                    this.scaListByScaBivStatList.add(subList);
                }
            }
        }

        if (mapResult.getScaListByCatBivStatList() != null) {
            List<List<ConCatBivStat>> mapBivList = mapResult.getScaListByCatBivStatList();
            if (mapBivList.size() != this.numCatVar * this.numScaListVar) {
                throw new ACException(ACMessages.INTERNAL_ERROR);
            }
            this.scaListByCatBivStatList = new ArrayList<List<ConCatBivStat>>(this.numCatVar * this.numScaListVar);
            for (int i = 0; i < this.numCatVar; i++) {
                // The categorical field's category count is looked up once per row and shared by
                // every statistic in that row.
                int i_full = this.dataSummarySettings.getCatIndexList().get(i);
                int catNum = this.varList.getVar(i_full).getEncoder().getNumOfCategories();
                for (int j = 0; j < this.numScaListVar; j++) {
                    List<ConCatBivStat> subList = null;
                    if (mapBivList.get(i * this.numScaListVar + j) != null) {
                        subList = new ArrayList<ConCatBivStat>();
                        for (int k = 0; k < mapBivList.get(i * this.numScaListVar + j).size(); k++) {
                            subList.add(new ConCatBivStat(catNum));
                        }
                    }
                    this.scaListByCatBivStatList.add(subList);
                }
            }
        }

        if (mapResult.getCatListByScaBivStatList() != null) {
            List<List<CatConBivStat>> mapBivList = mapResult.getCatListByScaBivStatList();
            if (mapBivList.size() != this.numScaVar * this.numCatListVar) {
                throw new ACException(ACMessages.INTERNAL_ERROR);
            }
            this.catListByScaBivStatList = new ArrayList<List<CatConBivStat>>(this.numScaVar * this.numCatListVar);
            for (int i = 0; i < this.numScaVar; i++) {
                for (int j = 0; j < this.numCatListVar; j++) {
                    // Here the list length comes from the detected maximum list length and a null
                    // encoder forces a null entry, following how createStatistics allocates
                    // category list statistics, not the size of the mapper's list.
                    CategoricalEncoder subEncoder = this.dataDetResult.getValuesPerCatList().get(j);
                    if (subEncoder != null) {
                        int numVals = this.dataDetResult.getMaxLenPerCatList().get(j);
                        if (mapBivList.get(i * this.numCatListVar + j) != null) {
                            List<CatConBivStat> subList = new ArrayList<CatConBivStat>();
                            for (int k = 0; k < numVals; k++) {
                                subList.add(new CatConBivStat(subEncoder.getNumOfCategories()));
                            }
                            this.catListByScaBivStatList.add(subList);
                        }
                        else {
                            this.catListByScaBivStatList.add(null);
                        }
                    }
                    else {
                        this.catListByScaBivStatList.add(null);
                    }
                }
            }
        }

        if (mapResult.getCatListByCatBivStatList() != null) {
            List<List<CatCatBivStat>> mapBivList = mapResult.getCatListByCatBivStatList();
            if (mapBivList.size() != this.numCatVar * this.numCatListVar) {
                throw new ACException(ACMessages.INTERNAL_ERROR);
            }
            this.catListByCatBivStatList = new ArrayList<List<CatCatBivStat>>(this.numCatVar * this.numCatListVar);
            for (int i = 0; i < this.numCatVar; i++) {
                int i_full = this.dataSummarySettings.getCatIndexList().get(i);
                // Each statistic is built with the list's category count first and the categorical
                // field's count second, the same argument order createStatistics uses.
                int catNum = this.varList.getVar(i_full).getEncoder().getNumOfCategories();
                for (int j = 0; j < this.numCatListVar; j++) {
                    CategoricalEncoder subEncoder = this.dataDetResult.getValuesPerCatList().get(j);
                    if (subEncoder != null) {
                        int numVals = this.dataDetResult.getMaxLenPerCatList().get(j);
                        if (mapBivList.get(i * this.numCatListVar + j) != null) {
                            List<CatCatBivStat> subList = new ArrayList<CatCatBivStat>();
                            for (int k = 0; k < numVals; k++) {
                                subList.add(new CatCatBivStat(subEncoder.getNumOfCategories(), catNum));
                            }
                            this.catListByCatBivStatList.add(subList);
                        }
                        else {
                            this.catListByCatBivStatList.add(null);
                        }
                    }
                    else {
                        this.catListByCatBivStatList.add(null);
                    }
                }
            }
        }

        if (mapResult.getMapScaByScaBivStatList() != null) {
            List<List<ConConBivStat>> mapBivList = mapResult.getMapScaByScaBivStatList();
            // Map field lists take their length from the mapper's list, one statistic per
            // sub-field, with numMapVar as the inner stride.
            if (mapBivList.size() != this.numScaVar * this.numMapVar) {
                throw new ACException(ACMessages.INTERNAL_ERROR);
            }
            this.mapScaByScaBivStatList = new ArrayList<List<ConConBivStat>>(this.numScaVar * this.numMapVar);
            for (int i = 0; i < this.numScaVar; i++) {
                for (int j = 0; j < this.numMapVar; j++) {
                    List<ConConBivStat> subList = null;
                    if (mapBivList.get(i * this.numMapVar + j) != null) {
                        subList = new ArrayList<ConConBivStat>();
                        for (int k = 0; k < mapBivList.get(i * this.numMapVar + j).size(); k++) {
                            subList.add(new ConConBivStat());
                        }
                    }
                    this.mapScaByScaBivStatList.add(subList);
                }
            }
        }

        if (mapResult.getMapScaByCatBivStatList() != null) {
            List<List<ConCatBivStat>> mapBivList = mapResult.getMapScaByCatBivStatList();
            // The categorical-keyed map structure is checked and rebuilt the same way, each
            // statistic sized by that categorical field's category count.
            if (mapBivList.size() != this.numCatVar * this.numMapVar) {
                throw new ACException(ACMessages.INTERNAL_ERROR);
            }
            this.mapScaByCatBivStatList = new ArrayList<List<ConCatBivStat>>(this.numCatVar * this.numMapVar);
            for (int i = 0; i < this.numCatVar; i++) {
                int i_full = this.dataSummarySettings.getCatIndexList().get(i);
                int catNum = this.varList.getVar(i_full).getEncoder().getNumOfCategories();
                for (int j = 0; j < this.numMapVar; j++) {
                    List<ConCatBivStat> subList = null;
                    if (mapBivList.get(i * this.numMapVar + j) != null) {
                        subList = new ArrayList<ConCatBivStat>();
                        for (int k = 0; k < mapBivList.get(i * this.numMapVar + j).size(); k++) {
                            subList.add(new ConCatBivStat(catNum));
                        }
                    }
                    this.mapScaByCatBivStatList.add(subList);
                }
            }
        }
    }

    /**
     * Allocates statistics only for pairs the settings flag. Each structure is created only when
     * its flag matrix or flag list contains a true value and is otherwise set to null, which makes
     * processRecords and getReduceResults skip it.
     */
    private void createStatistics() {
        SDPSymMatrix<Boolean> scaBivFlagMatrix = this.dataSummarySettings.getScaBivFlagMatrix();
        if (SDPUtils.hasTrueValue(scaBivFlagMatrix)) {
            this.scaBivStatMatrix = new SDPDenseSymMatrix<ConConBivStat>();
            this.scaBivStatMatrix.init(this.numScaVar);
            // Flags are read only below the diagonal, matching the lower-triangle walk in
            // processRecords; a scale pair's statistic has no field-specific size.
            for (int i = 1; i < this.numScaVar; i++) {
                for (int j = 0; j < i; j++) {
                    if (scaBivFlagMatrix.get(i, j)) {
                        this.scaBivStatMatrix.set(i, j, new ConConBivStat());
                    }
                }
            }
        }
        else {
            this.scaBivStatMatrix = null;
        }

        SDPSymMatrix<Boolean> catBivFlagMatrix = this.dataSummarySettings.getCatBivFlagMatrix();
        if (SDPUtils.hasTrueValue(catBivFlagMatrix)) {
            this.catBivStatMatrix = new SDPDenseSymMatrix<CatCatBivStat>();
            this.catBivStatMatrix.init(this.numCatVar);
            for (int i = 1; i < this.numCatVar; i++) {
                // Each cell is sized by the category counts of both fields: with 3 and 5
                // categories the statistic is built with (3, 5).
                Variable varA = this.varList.getVar(this.dataSummarySettings.getCatIndexList().get(i));
                for (int j = 0; j < i; j++) {
                    if (catBivFlagMatrix.get(i, j)) {
                        Variable varB = this.varList.getVar(this.dataSummarySettings.getCatIndexList().get(j));
                        this.catBivStatMatrix.set(i,
                                j,
                                new CatCatBivStat(varA.getEncoder().getNumOfCategories(), varB.getEncoder()
                                        .getNumOfCategories()));
                    }
                }
            }
        }
        else {
            this.catBivStatMatrix = null;
        }

        SDPRectMatrix<Boolean> scaByCatFlagMatrix = this.dataSummarySettings.getScaByCatFlagMatrix();
        if (SDPUtils.hasTrueValue(scaByCatFlagMatrix)) {
            this.scaByCatBivStatMatrix = new SDPDenseRectMatrix<ConCatBivStat>();
            this.scaByCatBivStatMatrix.init(this.numScaVar, this.numCatVar);
            for (int i = 0; i < this.numScaVar; i++) {
                for (int j = 0; j < this.numCatVar; j++) {
                    // Only the categorical column needs a category count, since rows are scale
                    // fields.
                    Variable catVar = this.varList.getVar(this.dataSummarySettings.getCatIndexList().get(j));
                    if (scaByCatFlagMatrix.get(i, j)) {
                        this.scaByCatBivStatMatrix.set(i,
                                j,
                                new ConCatBivStat(catVar.getEncoder().getNumOfCategories()));
                    }
                }
            }
        }
        else {
            this.scaByCatBivStatMatrix = null;
        }

        List<Boolean> listInputByConFlagList = this.dataSummarySettings.getListInputByConFlagList();
        List<Boolean> listInputByCatFlagList = this.dataSummarySettings.getListInputByCatFlagList();
        // One flag list indexed by scale field controls both the scale list and the category list
        // structures, so both are created or both set to null together.
        if (SDPUtils.hasTrueValue(listInputByConFlagList)) {
            this.scaListByScaBivStatList = new ArrayList<List<ConConBivStat>>(this.numScaListVar * this.numScaVar);
            this.catListByScaBivStatList = new ArrayList<List<CatConBivStat>>(this.numScaVar * this.numCatListVar);
            for (int i = 0; i < this.numScaVar; i++) {
                // An unflagged scale field still adds null entries for every list field to keep
                // the row-major indexes aligned: with 3 scale list fields and flags [false, true],
                // indexes 0 to 2 are null and 3 to 5 hold lists.
                if (listInputByConFlagList.get(i)) {
                    for (int j = 0; j < this.numScaListVar; j++) {
                        // Each scale list field gets one statistic per element position, up to the
                        // detected maximum length for that field.
                        int numVals = this.dataDetResult.getMaxLenPerConList().get(j);
                        List<ConConBivStat> subList = new ArrayList<ConConBivStat>(numVals);
                        for (int k = 0; k < numVals; k++) {
                            subList.add(new ConConBivStat());
                        }
                        this.scaListByScaBivStatList.add(subList);
                    }
                    for (int j = 0; j < this.numCatListVar; j++) {
                        // Category list statistics are sized by the list's own detected encoder; a
                        // list field without an encoder gets a null entry even for a flagged scale
                        // field.
                        CategoricalEncoder subEncoder = this.dataDetResult.getValuesPerCatList().get(j);
                        if (subEncoder != null) {
                            int numVals = this.dataDetResult.getMaxLenPerCatList().get(j);
                            List<CatConBivStat> subList = new ArrayList<CatConBivStat>(numVals);
                            for (int k = 0; k < numVals; k++) {
                                subList.add(new CatConBivStat(subEncoder.getNumOfCategories()));
                            }
                            this.catListByScaBivStatList.add(subList);
                        }
                        else {
                            this.catListByScaBivStatList.add(null);
                        }
                    }
                }
                else {
                    for (int j = 0; j < this.numScaListVar; j++) {
                        this.scaListByScaBivStatList.add(null);
                    }
                    for (int j = 0; j < this.numCatListVar; j++) {
                        this.catListByScaBivStatList.add(null);
                    }
                }
            }
        }
        else {
            this.scaListByScaBivStatList = null;
            this.catListByScaBivStatList = null;
        }

        // The categorical flag list plays the same role for the two structures keyed by
        // categorical field, and that field's category count becomes the last size argument of
        // each statistic.
        if (SDPUtils.hasTrueValue(listInputByCatFlagList)) {
            this.scaListByCatBivStatList = new ArrayList<List<ConCatBivStat>>(this.numScaListVar * this.numCatVar);
            this.catListByCatBivStatList = new ArrayList<List<CatCatBivStat>>(this.numCatVar * this.numCatListVar);
            for (int i = 0; i < this.numCatVar; i++) {
                if (listInputByCatFlagList.get(i)) {
                    int i_full = this.dataSummarySettings.getCatIndexList().get(i);
                    int catNum = this.varList.getVar(i_full).getEncoder().getNumOfCategories();
                    for (int j = 0; j < this.numScaListVar; j++) {
                        int numVals = this.dataDetResult.getMaxLenPerConList().get(j);
                        List<ConCatBivStat> subList = new ArrayList<ConCatBivStat>(numVals);
                        for (int k = 0; k < numVals; k++) {
                            subList.add(new ConCatBivStat(catNum));
                        }
                        this.scaListByCatBivStatList.add(subList);
                    }
                    for (int j = 0; j < this.numCatListVar; j++) {
                        CategoricalEncoder subEncoder = this.dataDetResult.getValuesPerCatList().get(j);
                        if (subEncoder != null) {
                            int numVals = this.dataDetResult.getMaxLenPerCatList().get(j);
                            List<CatCatBivStat> subList = new ArrayList<CatCatBivStat>(numVals);
                            for (int k = 0; k < numVals; k++) {
                                subList.add(new CatCatBivStat(subEncoder.getNumOfCategories(), catNum));
                            }
                            this.catListByCatBivStatList.add(subList);
                        }
                        else {
                            this.catListByCatBivStatList.add(null);
                        }
                    }
                }
                else {
                    for (int j = 0; j < this.numScaListVar; j++) {
                        this.scaListByCatBivStatList.add(null);
                    }
                    for (int j = 0; j < this.numCatListVar; j++) {
                        this.catListByCatBivStatList.add(null);
                    }
                }
            }
        }
        else {
            this.scaListByCatBivStatList = null;
            this.catListByCatBivStatList = null;
        }

        List<Boolean> mapInputByConFlagList = this.dataSummarySettings.getMapInputByConFlagList();
        List<Boolean> mapInputByCatFlagList = this.dataSummarySettings.getMapInputByCatFlagList();
        // Map field statistics get one entry per detected sub-field name, in the same order
        // processRecords uses when it tests membership.
        if (SDPUtils.hasTrueValue(mapInputByConFlagList)) {
            this.mapScaByScaBivStatList = new ArrayList<List<ConConBivStat>>(this.numMapVar * this.numScaVar);
            for (int i = 0; i < this.numScaVar; i++) {
                if (mapInputByConFlagList.get(i)) {
                    for (int j = 0; j < this.numMapVar; j++) {
                        List<String> subFields = this.dataDetResult.getSubFieldsPerMapField().get(j);
                        List<ConConBivStat> subList = new ArrayList<ConConBivStat>(subFields.size());
                        for (int k = 0; k < subFields.size(); k++) {
                            subList.add(new ConConBivStat());
                        }
                        this.mapScaByScaBivStatList.add(subList);
                    }
                }
                else {
                    for (int j = 0; j < this.numMapVar; j++) {
                        this.mapScaByScaBivStatList.add(null);
                    }
                }
            }
        }
        else {
            this.mapScaByScaBivStatList = null;
        }

        // Same layout for categorical fields, each statistic sized by the category count of that
        // field.
        if (SDPUtils.hasTrueValue(mapInputByCatFlagList)) {
            this.mapScaByCatBivStatList = new ArrayList<List<ConCatBivStat>>(this.numMapVar * this.numCatVar);
            for (int i = 0; i < this.numCatVar; i++) {
                if (mapInputByCatFlagList.get(i)) {
                    int i_full = this.dataSummarySettings.getCatIndexList().get(i);
                    int catNum = this.varList.getVar(i_full).getEncoder().getNumOfCategories();
                    for (int j = 0; j < this.numMapVar; j++) {
                        List<String> subFields = this.dataDetResult.getSubFieldsPerMapField().get(j);
                        List<ConCatBivStat> subList = new ArrayList<ConCatBivStat>(subFields.size());
                        for (int k = 0; k < subFields.size(); k++) {
                            subList.add(new ConCatBivStat(catNum));
                        }
                        this.mapScaByCatBivStatList.add(subList);
                    }
                }
                else {
                    for (int j = 0; j < this.numMapVar; j++) {
                        this.mapScaByCatBivStatList.add(null);
                    }
                }
            }
        }
        else {
            this.mapScaByCatBivStatList = null;
        }
    }
}

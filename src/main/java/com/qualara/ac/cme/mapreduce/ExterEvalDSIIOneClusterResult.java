package com.qualara.ac.cme.mapreduce;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmapreduce.Mergeable;
import com.qualara.ac.acmetadata.encoder.BinningEncoder;
import com.qualara.ac.cluster.twostep.model.CFEntry;
import com.qualara.ac.cme.settings.OneModelFieldIndex;
import com.qualara.ac.cme.settings.Settings;
import com.qualara.datarecord.RealVal;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * The inputResult statistics for Exter evaluation Data Summary II step: include count for discrete
 * fields and meanVariance, min, max for continuous fields together with CFEntry
 */
public class ExterEvalDSIIOneClusterResult
  implements Mergeable<ExterEvalDSIIOneClusterResult>, ACSerializable {

  /**
   * SERIAL VERSION FOR ACSerializable
   */
  private static final long serialVersionUID = -4306735749195761855L;

  /**
   * LOGGER
   */
  private static final Logger log = Logger.getLogger(ExterEvalDSIIOneClusterResult.class);

  /**
   * clusterID
   */
  private int clusterID = 0;

  /**
   * OneModelFieldIndex from Settings
   */
  private transient OneModelFieldIndex oneModelFieldIndex;

  /**
   * CFEntry
   */
  private CFEntry entry;

  /**
   * Holds counts for the evaluation fields only. Null unless the constructor found matching index
   * lengths.
   */
  private CFEntry entry4ContEvaluationFields;


  /**
   * Positions 0..n-1 into the evaluation record, one per evaluation field.
   */
  private int[] newCatEvaIndex = null;

  private int[] newCatEvaCntIndex = null;

  /**
   * merges
   */
  private int nMerged;

  /**
   * Continues feature indexes
   */
  private int[] contVarIndex;
  /**
   * Categorical feature index
   */
  private int[] catVarIndex;

  /**
   * Count index, used to index which feature the count idx belongs to
   */
  private int[] catVarCntIndex;

  /**
   * Binning Encoder for continues fields for one cluster
   */
  private BinningEncoder[] contBinningEncoder = null;

  /**
   * statistics array(meanVariance, min, max etc ) for contVarIndex on one cluster
   */
  private DataSummaryResult[][] dataSummaries = null;

  /**
   * Category purity for every category feature
   */
  private double[] purity = null;

  /**
   * Category NMI for evaluation feature (continue and category) together with every category
   * feature
   */
  private double[] NMI = null;

  /**
   * Category Rand Index for evaluation feature (continue and category) together with every category
   * feature
   */
  private double[] RI = null;

  /**
   * Category F measure Index for evaluation feature (continue and category) together with every
   * category feature
   */
  private double[] FMeasure = null;

  private Settings settings;

  /**
   * Needed for deserialization. oneModelFieldIndex and settings stay unset after readObject.
   */
  public ExterEvalDSIIOneClusterResult() {
    // NOP
  }

  /**
   * Constructor
   * 
   * @param clusterID int
   * @param oneModelFieldIndex OneModelFieldIndex
   * @param binningEncoder BinningEncoder[]
   * @param newCatEvaCntIndex int[]
   * @param settings
   */
  public ExterEvalDSIIOneClusterResult(int clusterID, OneModelFieldIndex oneModelFieldIndex,
    BinningEncoder[] binningEncoder, int[] newCatEvaCntIndex, Settings settings) {
    // createArrayIfNull changes the shared OneModelFieldIndex. It must run before the index arrays
    // are read so they are non-null.
    super();
    this.clusterID = clusterID;
    this.oneModelFieldIndex = oneModelFieldIndex;
    // Init all index to be new int[0] if it is null
    this.oneModelFieldIndex.createArrayIfNull();
    this.contVarIndex = oneModelFieldIndex.getContVarIndex();
    this.catVarIndex = oneModelFieldIndex.getCatVarIndex();
    this.catVarCntIndex = oneModelFieldIndex.getCatVarCntIndex();

    this.contBinningEncoder = binningEncoder;
    // Create new DataSummaryResult array
    if (null != binningEncoder) {
      // dataSummaries[i] holds one summary per bin of encoder i, aligned with contVarIndex[i]. A
      // null encoder leaves row i null.
      this.dataSummaries = new DataSummaryResult[binningEncoder.length][];
      for (int i = 0; i < binningEncoder.length; i++) {
        if (null != binningEncoder[i]) {
          this.dataSummaries[i] = new DataSummaryResult[binningEncoder[i].getNumOfCategories()];
          // Create specific DataSummaryResult
          for (int j = 0; j < dataSummaries[i].length; j++) {
            dataSummaries[i][j] = new DataSummaryResult();
          }
        }
      }
    }
    if (log.isDebugEnabled()) {
      log.debug("dataSummaries " + dataSummaries);
      if (null != dataSummaries) {
        log.debug("dataSummaries size is " + dataSummaries.length);
        for (int i = 0; i < dataSummaries.length; i++) {
          if (null != dataSummaries[i]) {
            log.debug("dataSummaries " + i + " is " + dataSummaries[i].length);
            log.debug(Arrays.toString(dataSummaries[i]));
          }
        }
      }
    }

    final int allContSize = oneModelFieldIndex.getContVarIndex().length;
    this.entry = new CFEntry(contVarIndex, catVarIndex, catVarCntIndex);
    this.newCatEvaCntIndex = newCatEvaCntIndex;
    // settings must be non-null; it is used here before being stored.
    final int[] contEvaInx = settings.getEvaluationContIndex();

    // The evaluation entry exists only when both arrays are present and the same length; otherwise
    // update skips it.
    if (null != contEvaInx && null != this.newCatEvaCntIndex
      && contEvaInx.length == this.newCatEvaCntIndex.length) {
      // The identity mapping means evaRecord holds one categorical value per evaluation field in
      // order. Three fields give [0,1,2].
      this.newCatEvaIndex = new int[contEvaInx.length];
      int index = 0;
      for (int i = 0; i < newCatEvaIndex.length; i++) {
        newCatEvaIndex[i] = index;
        index++;
      }
      this.entry4ContEvaluationFields = new CFEntry(new int[0], newCatEvaIndex,
        this.newCatEvaCntIndex);
    }

    this.settings = settings;
  }

  /**
   * Get CFEntry
   * 
   * @return CFEntry
   */
  public CFEntry getEntry() {
    return this.entry;
  }

  /**
   * Get CFEntry
   * 
   * @return CFEntry
   */
  public CFEntry getEntry4ContEvaluationFields() {
    return this.entry4ContEvaluationFields;
  }

  @Override
  public Object readObject(DataInput dataInput) throws IOException {
    // The read order must match writeObject: clusterID, entry, encoders, flag plus summaries,
    // evaluation entry.
    clusterID = dataInput.readInt();
    this.entry = ACSerializationUtils.readObject(CFEntry.class, dataInput);
    this.contBinningEncoder = ACSerializationUtils.readObjectArray(BinningEncoder.class, dataInput);
    if (ACSerializationUtils.readObjectExistFlag("dataSummaries", dataInput)) {
      this.dataSummaries = new DataSummaryResult[dataInput.readInt()][];
      for (int i = 0; i < dataSummaries.length; i++) {
        this.dataSummaries[i] =
          ACSerializationUtils.readObjectArray(DataSummaryResult.class, dataInput);
      }
    }
    this.entry4ContEvaluationFields = ACSerializationUtils.readObject(CFEntry.class, dataInput);

    return this;
  }

  @Override
  public void writeObject(DataOutput dataOutput) throws IOException {
    dataOutput.writeInt(clusterID);
    ACSerializationUtils.writeObject(CFEntry.class, entry, dataOutput);
    ACSerializationUtils.writeObjectArray(BinningEncoder.class, contBinningEncoder, dataOutput);
    ACSerializationUtils.writeObjectExistFlag("dataSummaries", dataSummaries != null, dataOutput);
    if (null != dataSummaries) {
      dataOutput.writeInt(dataSummaries.length);
      for (int i = 0; i < dataSummaries.length; i++) {
        ACSerializationUtils.writeObjectArray(DataSummaryResult.class, dataSummaries[i],
          dataOutput);
      }
    }
    ACSerializationUtils.writeObject(CFEntry.class, entry4ContEvaluationFields, dataOutput);
  }

  /**
   * Assumes r has the same shape: same encoders and bin counts, indexed by this object's
   * dimensions.
   */
  @Override
  public void merge(ExterEvalDSIIOneClusterResult r) {
    if (log.isDebugEnabled()) {
      log.debug("merge " + nMerged);
    }
    this.entry.merge(r.getEntry());
    final DataSummaryResult[][] rDataSummaries = r.getDataSummaries();
    if (null != dataSummaries && null != rDataSummaries) {
      for (int i = 0; i < dataSummaries.length; i++) {
        if (null != dataSummaries[i]) {
          for (int j = 0; j < dataSummaries[i].length; j++) {
            if (null != dataSummaries[i][j] && null != rDataSummaries[i][j]) {
              dataSummaries[i][j].merge(rDataSummaries[i][j]);
            }
          }
        }
      }
    }
    if (null != entry4ContEvaluationFields && null != r.getEntry4ContEvaluationFields()) {
      entry4ContEvaluationFields.merge(r.getEntry4ContEvaluationFields());
    }
    nMerged++;
  }

  /**
   * Update inner entry with one record, also update the statistics
   * 
   * @param oneRec One record
   * @param evaRecord One Evaluation Record
   */
  public void update(double[] oneRec, double[] evaRecord) {
    // The record is wrapped in a one-record CFEntry and merged, so updates and merges go through
    // the same path.
    CFEntry newOne = new CFEntry(contVarIndex, catVarIndex, catVarCntIndex);

    newOne.setValue(oneRec, contVarIndex, catVarIndex, catVarCntIndex);
    this.entry.merge(newOne);

    // Per-bin stats run only when encoders line up one-to-one with contVarIndex.
    if (contVarIndex != null && null != contBinningEncoder && null != dataSummaries
      && contBinningEncoder.length == contVarIndex.length) {
      for (int i = 0; i < contVarIndex.length; i++) {
        double oneField = oneRec[contVarIndex[i]];
        if (null != contBinningEncoder[i] && null != dataSummaries[i]) {
          // The bin index is the encoded value truncated to int. Indexes at or past the row length
          // are skipped.
          int indexOfBins = (int) contBinningEncoder[i].encodeConst(new RealVal(oneField));
          if (indexOfBins < dataSummaries[i].length && null != dataSummaries[i][indexOfBins]) {
            dataSummaries[i][indexOfBins].update(oneField);
          }
        }
      }
    }

    // evaRecord is read only when the evaluation entry was built.
    if (null != newCatEvaIndex && null != newCatEvaCntIndex && null != entry4ContEvaluationFields) {
      newOne = new CFEntry(new int[0], newCatEvaIndex, newCatEvaCntIndex);
      newOne.setValue(evaRecord, new int[0], newCatEvaIndex, newCatEvaCntIndex);
      this.entry4ContEvaluationFields.merge(newOne);
    }
  }

  @Override
  public int getNMerged() {
    return this.nMerged;
  }

  /**
   * Set BinningEncoder by params
   * 
   * @param binningEncoder BinningEncoder[]
   */
  public void setBinningEncoder(BinningEncoder[] binningEncoder) {
    // Does not rebuild dataSummaries. Bins beyond the existing rows are skipped by update.
    this.contBinningEncoder = binningEncoder;
  }

  /**
   * Get DataSummaryResult
   * 
   * @return DataSummaryResult[][]
   */
  public DataSummaryResult[][] getDataSummaries() {
    return this.dataSummaries;
  }
}

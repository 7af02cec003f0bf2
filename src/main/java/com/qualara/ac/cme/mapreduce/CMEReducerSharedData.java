/*
 * Carries what the reducer needs from job set-up: the variable list, each clustering model's
 * cluster count, per-model field indexes, and binning encoders for continuous fields, overall,
 * external and per model and cluster. The full constructor builds it on the job side and
 * writeObject serializes it. The reducer fills an empty instance with readObject, so the two
 * methods must keep the same field order. The unions of continuous and categorical indexes over
 * all models are derived lazily and are not serialized.
 */
package com.qualara.ac.cme.mapreduce;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VariableRole;
import com.qualara.ac.acmetadata.encoder.BinningEncoder;
import com.qualara.ac.acpmml.model.cluster.ClusteringModel;
import com.qualara.ac.cme.settings.OneModelFieldIndex;
import com.qualara.ac.cme.settings.Settings;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Data shared between mapper and reducer of map reduce framework
 */
public class CMEReducerSharedData implements ACSerializable {

  /**
   * LOGGER
   */
  private static final Logger log = Logger.getLogger(CMEReducerSharedData.class);

  private static final long serialVersionUID = -6692837173116644527L;
  /**
   * VariableList
   */
  private VarList varList;

  /**
   * Cluster num list
   */
  private int[] clusterNumber;

  /**
   * modelFields
   */
  private List<OneModelFieldIndex> modelFields = null;

  /**
   * continues fields for all models
   */
  private int[] allConts;

  /**
   * categories fields for all models
   */
  private int[] allCats;

  /**
   * Continues Bin Encoder for all Fields
   */
  private BinningEncoder[] contBinningeEncoders = null;

  /**
   * Continues Bin Encoder for all other Fields
   */
  private BinningEncoder[] externalContBinningEncoders = null;

  /**
   * Binning Encoder for Continues fields for all clusters, Integer: modelID Integer2: clusterID
   */
  private Map<Integer, Map<Integer, BinningEncoder[]>> clusterContBinningEncoders = null;

  /**
   * Used before readObject, which fills every serialized field.
   */
  public CMEReducerSharedData() {
    // NOP
  }

  /**
   * Generate CMEReducerSharedData for this job, with varlist and cluster models list
   * 
   * @param varList VarList
   * @param clusterModel List<ClusteringModel>
   */
  public CMEReducerSharedData(VarList varList, List<ClusteringModel> clusterModel,
    Settings settings, BinningEncoder[] contDistribution, BinningEncoder[] externalContinuesBin,
    Map<Integer, Map<Integer, BinningEncoder[]>> clusterContDistribution) {
    // This is the caller's VarList object itself, and the loop below changes roles in it.
    this.varList = varList;
    // clusterNumber[i] is the cluster count of the i-th model, in list order.
    this.clusterNumber = new int[clusterModel.size()];
    for (int i = 0; i < clusterModel.size(); i++) {
      clusterNumber[i] = clusterModel.get(i).getNumberOfClusters();
    }
    this.modelFields = settings.getModelSetting();
    // Every continuous or categorical index named by any model gets the Input role in the variable
    // list. A model with a null index array is skipped for that kind.
    for (OneModelFieldIndex one : modelFields) {
      if (one.getContVarIndex() != null) {
        for (int ind : one.getContVarIndex()) {
          varList.getVar(ind).setRole(VariableRole.Input);
        }
      }
      if (one.getCatVarIndex() != null) {
        for (int ind : one.getCatVarIndex()) {
          varList.getVar(ind).setRole(VariableRole.Input);
        }
      }
    }

    this.contBinningeEncoders = contDistribution;
    this.externalContBinningEncoders = externalContinuesBin;
    this.clusterContBinningEncoders = clusterContDistribution;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.qualara.ac.acbase.serialization.ACSerializable#writeObject(java.io.DataOutput)
   */
  @Override
  public void writeObject(DataOutput dataOutput) throws IOException {
    if (log.isDebugEnabled()) {
      log.debug("enter writeObject");
    }
    // The field order here must match readObject exactly: var list, cluster counts, model count
    // then models, overall encoders, flag and map, then external encoders.
    ACSerializationUtils.writeObject(VarList.class, varList, dataOutput);
    ACSerializationUtils.writeIntArray(clusterNumber, dataOutput);
    dataOutput.writeInt(modelFields.size());
    for (OneModelFieldIndex one : modelFields) {
      ACSerializationUtils.writeObject(OneModelFieldIndex.class, one, dataOutput);
    }
    ACSerializationUtils.writeObjectArray(BinningEncoder.class, contBinningeEncoders, dataOutput);
    // The flag tells the reader whether the nested map follows, since the map may be null.
    ACSerializationUtils.writeObjectExistFlag("clusterContDistribution",
      clusterContBinningEncoders != null, dataOutput);
    if (null != clusterContBinningEncoders) {
      // The map is laid out as the model count, then per model its id and cluster count, then per
      // cluster its id and encoder array. For model 3 with clusters 0 and 1 this writes 1, 3, 2,
      // 0, encoders, 1, encoders.
      dataOutput.writeInt(clusterContBinningEncoders.size());
      for (Map.Entry<Integer, Map<Integer, BinningEncoder[]>> entry : clusterContBinningEncoders
        .entrySet()) {
        dataOutput.writeInt(entry.getKey().intValue()); // Write modelID
        dataOutput.writeInt(entry.getValue().size());
        for (Map.Entry<Integer, BinningEncoder[]> clusterEntry : entry.getValue().entrySet()) {
          dataOutput.writeInt(clusterEntry.getKey().intValue()); // Write Cluster ID
          ACSerializationUtils.writeObjectArray(BinningEncoder.class, clusterEntry.getValue(),
            dataOutput);
        }
      }
    }
    // This is written after the map, so readObject must also read it last.
    ACSerializationUtils.writeObjectArray(BinningEncoder.class, externalContBinningEncoders,
      dataOutput);
    if (log.isDebugEnabled()) {
      log.debug("exit writeObject");
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.qualara.ac.acbase.serialization.ACSerializable#readObject(java.io.DataInput)
   */
  @Override
  public Object readObject(DataInput dataInput) throws IOException {
    if (log.isDebugEnabled()) {
      log.debug("enter readObject");
    }
    varList = ACSerializationUtils.readObject(VarList.class, dataInput);
    clusterNumber = ACSerializationUtils.readIntArray(dataInput);
    // A new list each time, so reading again does not append to models from an earlier read.
    modelFields = new ArrayList<OneModelFieldIndex>();
    int size = dataInput.readInt();
    for (int i = 0; i < size; i++) {
      modelFields.add(ACSerializationUtils.readObject(OneModelFieldIndex.class, dataInput));
    }

    contBinningeEncoders = ACSerializationUtils.readObjectArray(BinningEncoder.class, dataInput);
    // When the flag is absent, the map field is left as it was; on a fresh instance that is null.
    if (ACSerializationUtils.readObjectExistFlag("clusterContDistribution", dataInput)) {
      int numberOfModels = dataInput.readInt();
      this.clusterContBinningEncoders = new HashMap<Integer, Map<Integer, BinningEncoder[]>>(
        numberOfModels);
      for (int i = 0; i < numberOfModels; i++) {
        int modelId = dataInput.readInt();
        int numberOfClusters = dataInput.readInt();
        Map<Integer, BinningEncoder[]> clusterBinningEncoders = new HashMap<Integer, BinningEncoder[]>(
          numberOfClusters);
        for (int j = 0; j < numberOfClusters; j++) {
          int clusterId = dataInput.readInt();
          clusterBinningEncoders.put(clusterId,
            ACSerializationUtils.readObjectArray(BinningEncoder.class, dataInput));
        }
        this.clusterContBinningEncoders.put(modelId, clusterBinningEncoders);
      }
    }
    externalContBinningEncoders = ACSerializationUtils.readObjectArray(BinningEncoder.class,
      dataInput);
    if (log.isDebugEnabled()) {
      log.debug("exit readObject");
    }
    return this;
  }

  /**
   * @return the varList
   */
  public VarList getVarList() {
    return varList;
  }

  /**
   * @return the clusterNumber
   */
  public int[] getClusterNumber() {
    return clusterNumber;
  }

  public List<OneModelFieldIndex> getModelFields() {
    return this.modelFields;
  }

  /**
   * 
   * @return continues fields for all models
   */
  public int[] getConts4AllModels() {
    // Built on the first call and cached, so later changes to modelFields are not reflected.
    // Indexes keep first-seen order without duplicates: models with continuous indexes [2, 5] and
    // [5, 7] give [2, 5, 7]. A null modelFields list is not handled here.
    if (this.allConts == null) {
      List<Integer> all = new ArrayList<Integer>();
      for (OneModelFieldIndex oneModel : modelFields) {
        if (oneModel.getContVarIndex() != null) {
          for (int oneInd : oneModel.getContVarIndex()) {
            if (!all.contains(oneInd)) {
              all.add(oneInd);
            }
          }
        }
      }
      allConts = new int[all.size()];
      for (int i = 0; i < all.size(); i++) {
        allConts[i] = all.get(i);
      }
    }

    if (log.isDebugEnabled()) {
      log.debug("getConts4AllModels and allConts is " + Arrays.toString(allConts));
    }
    return allConts;
  }

  /**
   * 
   * @return categories fields for all models
   */
  public int[] getCats4AllModels() {
    // Same caching and de-duplication as getConts4AllModels, applied to categorical indexes.
    if (this.allCats == null) {
      List<Integer> all = new ArrayList<Integer>();
      for (OneModelFieldIndex oneModel : modelFields) {
        if (oneModel.getCatVarIndex() != null) {
          for (int oneInd : oneModel.getCatVarIndex()) {
            if (!all.contains(oneInd)) {
              all.add(oneInd);
            }
          }
        }
      }
      allCats = new int[all.size()];
      for (int i = 0; i < all.size(); i++) {
        allCats[i] = all.get(i);
      }
    }

    if (log.isDebugEnabled()) {
      log.debug("getCats4AllModels and allCats is " + Arrays.toString(allCats));

    }
    return allCats;
  }

  /**
   * @return the contDistribution
   */
  public BinningEncoder[] getContDistribution() {
    return contBinningeEncoders;
  }

  public BinningEncoder[] getExternalContinuesBin() {
    return externalContBinningEncoders;
  }

  /**
   * Returns the stored map itself, keyed by model id and then by cluster id.
   */
  public Map<Integer, Map<Integer, BinningEncoder[]>> getClusterContDistribution() {
    return clusterContBinningEncoders;
  }

  public BinningEncoder[] getModelClusterBinningEncoders(final int modelID, final int clusterID) {
    // Returns null unless the map, the model's entry and the cluster's entry all exist. An empty
    // encoder array is also reported as null, so callers need only one check.
    BinningEncoder[] result = null;
    final Map<Integer, Map<Integer, BinningEncoder[]>> modelClusterContDistribution =
      getClusterContDistribution();

    if (null != modelClusterContDistribution) {
      final Map<Integer, BinningEncoder[]> clusterContDistr =
        modelClusterContDistribution.get(modelID);
      if (null != clusterContDistr) {
        final BinningEncoder[] binningEncoders = clusterContDistr.get(clusterID);
        if (null != binningEncoders && binningEncoders.length > 0) {
          result = binningEncoders;
        }
      }
    }
    return result;
  }

}

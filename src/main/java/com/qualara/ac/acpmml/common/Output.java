package com.qualara.ac.acpmml.common;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.record.ChainedRecord;
import com.qualara.ac.acmetadata.score.ScoreResultType;
import com.qualara.ac.acpmml.record.ScoreRecord;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A VarList that holds only OutputFields and keeps a per-ResultFeature index of them. Its
 * ChainedRecord joins the input record in slot 0 with the output-fields record in slot 1.
 */
public class Output extends VarList {

    /** 
    * ResultFeatureに対応するOutputFieldList<br>
    */
    protected HashMap<ResultFeature, List<OutputField>> featureToVarsMap = new HashMap<ResultFeature, List<OutputField>>();

    /** 
    * Whether OutputFields in the <code>Output</code> is referenced by the nested <code>Output</code> element<br>
    */
    protected boolean isNestedReference = false;

    /** 
    * <code>Record</code> <code>OutputFields</code>参照。<br>
    */
    protected ChainedRecord chainedRecord = null;

    /** 
    * サブクラスのバージョン管理用フィールドです<br>
    */
    private static final long serialVersionUID = 1L;

    /** 
    * OutputFieldの数。<br>
    */
    protected int numberOfFields = 0;
    
    /** 
    * <code>Output</code>を構築する<br>
    */
    public Output() {
        // Two slots: 0 for the input record and 1 for the output-fields record.
        this.chainedRecord = new ChainedRecord(2);
    }

    /**
     * 指定された変数を自分に追加します。 <br>
     * スーパークラスの <code>addVar</code> をオーバーライドし、ResultFeature別のリストも更新します。OutputField以外の変数は追加しません。
     *
     * @param var 追加する変数
     * @return 変数のインデックス、追加されなかった場合は-1
     */
    public int addVar(Variable var) {
        // Variables that are not OutputFields are rejected with -1 and leave both the list and the
        // feature index unchanged.
        if (var instanceof OutputField) {
            int retVal = super.addVar(var);
            // The feature index and numberOfFields change only when the superclass accepted the
            // variable.
            if (-1 != retVal) {
                OutputField outputField = (OutputField) var;

                ResultFeature reusltFeature = outputField.getResultFeature();
                List<OutputField> outputFields = this.featureToVarsMap.get(reusltFeature);
                if (null == outputFields) {
                    outputFields = new ArrayList<OutputField>();
                    this.featureToVarsMap.put(reusltFeature, outputFields);
                }
                // Feature lists are in add order, not list-index order.
                outputFields.add(outputField);
                ++this.numberOfFields;
            }
            return retVal;
        } else {
            return -1;
        }
    }

    /**
     * 指定されたインデックスにある変数を指定された新しい変数と取り替えます。<br>
     * OutputField以外の変数が指定された場合はnullを返します。
     *
     * @param index インデックス
     * @param var 変数
     */
    public Variable setVar(int index, Variable var) {
        // A non-OutputField returns null without changing anything. numberOfFields is not touched,
        // since this is a replacement.
        if (var instanceof OutputField) {
            Variable retVar;
            retVar = super.setVar(index, var);
            // A null from the superclass means nothing was replaced, so the feature index is left
            // alone.
            if (null != retVar) { 
                OutputField newField = (OutputField)var;
                OutputField removedField = (OutputField)retVar;

                ResultFeature reusltFeature = removedField.getResultFeature();
                List<OutputField> outputFields = this.featureToVarsMap.get(reusltFeature);
                if (null != outputFields) {
                    // find index of the removed field
                    int size = outputFields.size();
                    int removedIndex = -1;
                    String name = removedField.getName();
                    // The replaced field is found by name within its own feature's list, and only
                    // the first match is removed.
                    for (int i = 0; i < size; ++i){
                        OutputField field = outputFields.get(i);
                        if (field.getName().equals(name)) {
                            removedIndex = i;
                            break;
                        }
                    }
                    if (-1 != removedIndex) {
                        outputFields.remove(removedIndex);
                    }
                }
                // add the new field under its own feature
                ResultFeature newFeature = newField.getResultFeature();
                outputFields = this.featureToVarsMap.get(newFeature);
                if (null == outputFields) {
                    outputFields = new ArrayList<OutputField>();
                    this.featureToVarsMap.put(newFeature, outputFields);
                }
                outputFields.add(newField);
            }
            return retVar;
        } else {
            return null;
        }
    }

    /**
     * 指定されたインデックスの位置に変数を挿入します。<br>
     *
     * @param index 挿入位置
     * @param var 挿入する変数
     * @return 挿入が成功したかを表すブーリアン値
     */
    public boolean insertVar(int index, Variable var) {
        // The inserted field is appended to the end of its feature list whatever index it took, so
        // feature lists need not follow list order.
        if (var instanceof OutputField) {
            boolean retVal = super.insertVar(index, var);
            if (retVal) {
                OutputField outputField = (OutputField) var;

                ResultFeature reusltFeature = outputField.getResultFeature();
                List<OutputField> outputFields = this.featureToVarsMap.get(reusltFeature);
                if (null == outputFields) {
                    outputFields = new ArrayList<OutputField>();
                    this.featureToVarsMap.put(reusltFeature, outputFields);
                }
                outputFields.add(outputField);
                ++this.numberOfFields;
            }
            return retVal;
        } else {
            return false;
        }
    }

    /**
    * 指定されたResultFeatureに紐づけられるOutputFieldのリストを取得する。<br>
    *
    * @param feature ResultFeature
    * @return ResultFeatureに対応するListが見つからない場合は<code>null</code>
    */
    public List<OutputField> getFieldsByResultFeature(ResultFeature feature) {
        // Returns null when no field with that feature was added.
        return this.featureToVarsMap.get(feature);
    }

    /**
     * Returns the OutputFields of the feature that corresponds to a score result type
     * (PredictedValue: predictedValue, Probability: probability, Confidence: confidence,
     * StandardError: standardError, ClusterId: clusterId, ClusterAffinity: clusterAffinity,
     * EntityId: entityId, EntityAffinity: entityAffinity, Residual: residual, Warning: warning,
     * RuleValue: ruleValue, RecordId: recordId, and the DMG features of the same name).
     *
     * @param type the score result type
     * @return the fields, or an empty list when there are none
     */
    public List<OutputField> getFieldsByResultFeature(ScoreResultType type) {
        ResultFeature feature;
        switch (type) {
        case PredictedValue:
            feature = ResultFeature.predictedValue;
            break;
        case Probability:
            feature = ResultFeature.probability;
            break;
        case Confidence:
            feature = ResultFeature.confidence;
            break;
        case StandardError:
            feature = ResultFeature.standardError;
            break;
        case ClusterId:
            feature = ResultFeature.clusterId;
            break;
        case ClusterAffinity:
            feature = ResultFeature.clusterAffinity;
            break;
        case EntityId:
            feature = ResultFeature.entityId;
            break;
        case EntityAffinity:
            feature = ResultFeature.entityAffinity;
            break;
        case Residual:
            feature = ResultFeature.residual;
            break;
        case Warning:
            feature = ResultFeature.warning;
            break;
        case RuleValue:
            feature = ResultFeature.ruleValue;
            break;
        case RecordId:
            feature = ResultFeature.recordId;
            break;
        default:
            feature = ResultFeature.fromString(type.name());
            break;
        }
        List<OutputField> fields = this.featureToVarsMap.get(feature);
        return fields != null ? fields : new ArrayList<OutputField>();
    }

    /**
     * Whether OutputFields in the <code>Output</code> is referenced by the nested <code>Output</code> element
     * 
     * @return true if OutputFields in the <code>Output</code> is referenced by the nested <code>Output</code> element
     */
    public boolean isNestedReference() {
        return isNestedReference;
    }

    /**
     * Sets whether OutputFields in the <code>Output</code> is referenced by the nested <code>Output</code> element.
     * 
     * @param isOutputFieldNestedReference OutputFields in the <code>Output</code> is referenced by the nested
     *            <code>Output</code> element
     */
    public void setNestedReference(boolean isOutputFieldNestedReference) {
        this.isNestedReference = isOutputFieldNestedReference;
    }

    /**
    * 入力Recordをセットする。
    * 
    * @param inputRecord <code>Record</code> of Predicates
    */
    public void setInputRecode(Record inputRecord) {
        // Slot 0 of the chained record.
        this.chainedRecord.setRecord(0, inputRecord);
    }

    /**
     * OutputFieldsのRecordをセットする。
     * 
     * @param outputFieldsRecord <code>ScoreRecord</code>
     */
    public void setOutputFieldsRecord(ScoreRecord outputFieldsRecord) {
        // Slot 1 of the chained record.
        this.chainedRecord.setRecord(1, outputFieldsRecord);
    }

    /**
     * @return <code>ScoreRecord</code>
     */
    public ScoreRecord getOutputFieldsRecord() {
        // The cast holds as long as slot 1 was filled through setOutputFieldsRecord. Anything else
        // placed there through getChainedRecord throws ClassCastException.
        return (ScoreRecord) this.chainedRecord.getRecord(1);
    }

    /**
     * Returns  <code>ChainedRecord</code>.
     * 
     * @return ChainedRecord
     */
    public ChainedRecord getChainedRecord() {
        return this.chainedRecord;
    }
}

package com.qualara.ac.srf.score.pmml;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.Mergeable;
import com.qualara.ac.acpmml.record.ScoreRecord;
import com.qualara.ac.srf.score.utils.CountValueMerger;
import com.qualara.ac.srf.score.utils.MergeableUtil;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.DateVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.ListVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.datarecord.TimeVal;
import com.qualara.datarecord.TimestampVal;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One record's score, built from one or more mappers; merge combines partial results that share a
 * recordID. The field order in writeObject and readObject must match exactly.
 */
public class PartialScoreResult implements ACSerializable, Mergeable<PartialScoreResult>
{
    private static final long serialVersionUID = 1L;
    
    /**
     * classificationResult is a map field to store the count of prediction
     * Key_1 -> Class_1, Value_1 -> CountOfClass_1
     * Key_2 -> Class_2, Value_2 -> CountOfClass_2
     * ...
     * Key_i -> Class_i, Value_i -> CountOfClass_i
     */
    protected Map<Integer, Integer> classificationResult = new HashMap<Integer, Integer>();
    /**
     * regressionResult is a List field holding the regression values
     */
    protected List<Double> regressionResult = new ArrayList<Double>();
    
    /**
     * nMerged is increased by 1 whenever a partial score is merged to itself.
     */
    protected int nMerged; 
    protected long recordID = 0;
    
    /**
     * inputRecord holds the input record associated with this PartialScoreResult
     */
    protected List<DataVal> inputRecord = null;
    
    /**
     * inputDataModel - the data model builds the inputRecord
     */
    protected String inputDataModel = null;
    
    protected boolean isRegression;
    
    /**
     * Statistics for predictor contributions: the accumulated numerators (LS) per
     * independent variable and the y-intercept sums.
     */
    protected PredictorContributionStat pcStat = new PredictorContributionStat();

    public PartialScoreResult(long lRecordID) {

        this.recordID = lRecordID;
    }
    
    public PartialScoreResult(){
    }
    
    /**
     * Wire order is recordID, regression values, class counts, input record, inputDataModel,
     * isRegression, then pcStat. inputRecord and pcStat are dereferenced here, so both must be set
     * before writing.
     */
    public void writeObject(DataOutput dataOutput) throws IOException {
        dataOutput.writeLong(recordID);
        

        //write List<Double> to dataOutput
        {
            int size = regressionResult.size();
            dataOutput.writeInt(size);
            for (int i = 0; i < size; i++) {
                dataOutput.writeDouble(regressionResult.get(i));
            }
        }
        
        // write Map<Integer, Integer> 
        {
            int size = classificationResult.size();
            dataOutput.writeInt(size);
            // Entries go out in HashMap iteration order; the reader rebuilds a map, so that order
            // does not matter.
            for(Map.Entry<Integer, Integer> entry : classificationResult.entrySet()){
                dataOutput.writeInt(entry.getKey());
                dataOutput.writeInt(entry.getValue());
            }
        }
        
        // write List<DataVal> to dataOutput
        {
            int size = inputRecord == null ? 0 : inputRecord.size();
            dataOutput.writeInt(size);
            for (int i = 0; i < size; i++) {
                DataVal val = inputRecord.get(i);
                DataVal.DataType dataType = val.getDataType();
                int type = dataType.toInt();
                // The type code is written even for null values; the reader uses it to rebuild the
                // right kind of null value without reading a payload.
                dataOutput.writeInt(type);
                
                if ( !val.isNull()){
                    val.write(dataOutput);
                }
            }
        }
        
        // write inputDataModel to dataOutput
        {
            // The length written only signals presence, because writeUTF carries its own length
            // prefix. A null or zero-length string writes just 0.
            int len = 0;
            if ( null != inputDataModel){
                len = inputDataModel.length();
            }
            dataOutput.writeInt(len);
            if ( 0 <  len ){
                dataOutput.writeUTF(inputDataModel);
            }
        }
        
        // write boolean variable
        dataOutput.writeBoolean(isRegression);
        
        // write PredictorContributionStat object
        pcStat.writeObject(dataOutput);
    }

    /**
     * make a DataVal object per the integer type.
     * @param intType
     * @return DataVal object with empty field 
     */
    private static DataVal makeADataValObjBy(int intType) {
        // Rebuilds an empty value of the given type for readObject to fill. The NULL_ variants
        // come back already null, so no payload is read for them. Unknown codes throw ACException.
        DataVal.DataType type = DataVal.DataType.fromInt(intType);
        DataVal val = null;
        switch (type) {
        case INT:
            val = new IntVal();
            break;
        case REAL:
            val = new RealVal();
            break;
        case STRING:
            val = new StringVal();
            break;
        case NULL_INT:
            val = IntVal.makeNull();
            break;
        case NULL_REAL:
            val = RealVal.makeNull();
            break;
        case NULL_STRING:
            val = StringVal.makeNull();
            break;
        case DATE:
            val = new DateVal();
            break;
        case NULL_DATE:
            val = DateVal.makeNull();
            break;
        case TIME:
            val = new TimeVal();
            break;
        case NULL_TIME:
            val = TimeVal.makeNull();
            break;
        case TIMESTAMP:
            val = new TimestampVal();
            break;
        case NULL_TIMESTAMP:
            val = TimestampVal.makeNull();
            break;
        case OPAQUE:
            val = new OpaqueVal();
            break;
        case NULL_OPAQUE:
            val = OpaqueVal.makeNull();
            break;
        case LIST:
            val = new ListVal();
            break;
        case NULL_LIST:
            val = ListVal.makeNull();
            break;
        default:
            throw new ACException(ACMessages.INTERNAL_ERROR);
        }
        return val;
    }
    
    public Object readObject(DataInput dataInput) throws IOException {
        recordID = dataInput.readLong();
        
        //read List<Double> from DataInput
        {
            int size = dataInput.readInt();
            // Each collection is replaced rather than appended to, so an instance can be reused
            // for reading.
            regressionResult = new ArrayList<Double>();
            for (int i = 0; i < size; i++) {
                regressionResult.add(dataInput.readDouble());
            }
        }

        // read Map<Integer, Integer> from DataInput
        {
            int size = dataInput.readInt();
            classificationResult = new HashMap<Integer, Integer>();
            for(int i = 0; i < size; i++){
                Integer key = dataInput.readInt();
                Integer val = dataInput.readInt();
                classificationResult.put(key, val);
            }
        }
        
        //read List<DataVal> from DataInput
        {
            int size = dataInput.readInt();
            inputRecord = new ArrayList<DataVal>();
            for (int i = 0; i < size; i++) {
                int type = dataInput.readInt();
                DataVal val = makeADataValObjBy(type);
                if ( !val.isNull() ){
                    val.read(dataInput);
                }
                inputRecord.add(val);
            }
        }
        
        //read inputDataModel from DataInput
        {
            // On 0 the field is null.
            int len = dataInput.readInt();
            inputDataModel = null;
            if ( 0 <  len ){
                inputDataModel = dataInput.readUTF();
            }
        }
        
        //read boolean value from DataInput
        isRegression = dataInput.readBoolean();
        
        //read PredictorContributionStat from DataInput
        pcStat = new PredictorContributionStat();
        // A fresh stat object is always created, so pcStat is never null after reading.
        pcStat.readObject(dataInput);
        
        return this;
    }

    /**
     * Combine the state information of partialScoreResult Mergeable
     * 
     */
    @Override
    public void merge(PartialScoreResult otherPartialScoreResult) {

        // A null partner is ignored and does not count towards nMerged.
        if ( null == otherPartialScoreResult ){
            return;
        }
        //PartialScoreResult which is being merged should have same recordID
        if ( this.recordID != otherPartialScoreResult.recordID ){
            throw new ACException(ACMessages.INTERNAL_ERROR);
        }
                
        MergeableUtil.Merge(this.classificationResult, otherPartialScoreResult.classificationResult, new CountValueMerger());
        
        MergeableUtil.Merge(this.regressionResult, otherPartialScoreResult.regressionResult);
        
        // this.pcStat must not be null; a null pcStat on the other side is accepted by
        // PredictorContributionStat.merge.
        pcStat.merge(otherPartialScoreResult.pcStat);

        //inputDataModel should be the same. We cannot judge it.
        if (null == inputDataModel) {
            inputDataModel = otherPartialScoreResult.inputDataModel;
        }
        // Likewise the input record and the kind of model, which an empty result starts without.
        if (null == inputRecord) {
            inputRecord = otherPartialScoreResult.inputRecord;
        }
        isRegression = otherPartialScoreResult.isRegression;
        
        // nMerged is not serialized, so a deserialized result starts counting again from 0.
        nMerged++;
    }

    /**
     * @return the nMerged
     */
    public int getNMerged() {
        return nMerged;
    }

    /**
     * @return the classificationResult
     */
    public Map<Integer, Integer> getClassificationResult() {
        return classificationResult;
    }

    /**
     * @param classificationResult the classificationResult to set
     */
    public void setClassificationResult(Map<Integer, Integer> classificationResult) {
        this.classificationResult = classificationResult;
    }

    /**
     * @return the regressionResult
     */
    public List<Double> getRegressionResult() {
        return regressionResult;
    }

    /**
     * @param regressionResult the regressionResult to set
     */
    public void setRegressionResult(List<Double> regressionResult) {
        this.regressionResult = regressionResult;
    }

    /**
     * Builds a new ScoreRecord on every call from the stored values, in field order.
     */
    public Record getInputRecord() {
        int size = inputRecord.size();
        ScoreRecord record = new ScoreRecord(size);
        for (int i = 0; i < size; i++) {
            record.setField(i, inputRecord.get(i));
        }
        return record;
    }

    public void setInputRecord(Record inputRecord) {
        int size = inputRecord.getNumFields();
        // Replaces any earlier list; values are taken field by field in index order.
        this.inputRecord = new ArrayList<DataVal>();
        for(int i = 0; i < size; i++){
            this.inputRecord.add(inputRecord.getField(i));
        }
    }

    public long getRecordID() {
        return recordID;
    }

    public void setRecordID(long recordID) {
        this.recordID = recordID;
    }

    /**
     * @return the isRegression
     */
    public boolean isRegression() {
        return isRegression;
    }

    /**
     * @param isRegression the isRegression to set
     */
    public void setRegression(boolean isRegression) {
        this.isRegression = isRegression;
    }

    /**
     * @return the statistics object for predictor contribution
     */
    public PredictorContributionStat getPCStat() {
        return pcStat;
    }

    /**
     * @param pcStat the statistics object for predictor contribution to set
     */
    public void setPCStat(PredictorContributionStat pcStat) {
        this.pcStat = pcStat;
    }

    /**
     * 
     * @return input data model
     */
    public String getInputDataModel() {
        return inputDataModel;
    }

    /**
     * set the inputDataModel
     * @param inputDataModel
     */
    public void setInputDataModel(String inputDataModel) {
        this.inputDataModel = inputDataModel;
    }

    public String toString() {
        return "PartialScoreResult " + 
              "[classificationResult=" + classificationResult + 
              ", regressionResult=" + regressionResult + 
              ", nMerged=" + nMerged + 
              ", recordID=" + recordID + 
              ", inputRecord=" + inputRecord + 
              ", inputDataModel=" + inputDataModel + 
              ", isRegression=" + isRegression + 
              ", pcStat=" + pcStat + 
              "]";
    }
}

/*
 * Holds one row as an ordered list of DataVal values and moves it to and from Hadoop's Writable
 * byte form. write emits the field count, then for each field a type byte followed by the value's
 * own encoding. readFields reads the same layout back, choosing a concrete DataVal class from each
 * type byte. Any failure in either direction is rethrown as RecordException.
 */
package com.qualara.ae.spark.io;

import com.qualara.datarecord.DataRecordMessages;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.DateVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.ListVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.RecordException;
import com.qualara.datarecord.StringVal;
import com.qualara.datarecord.TimeVal;
import com.qualara.datarecord.TimestampVal;
import com.qualara.utilities.i18n.LocMsg;
import com.qualara.utilities.io.BinaryDeserializer;
import com.qualara.utilities.io.BinarySerializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.io.Writable;

import scala.Serializable;

public class Record implements Serializable, Writable  {
    
      
    private static final long serialVersionUID = -8611452136307681473L;
    /**
     * Shared by reference: setFields stores the caller's list and getFields returns it, so changes
     * made through either are seen by the record.
     */
    private List<DataVal> fields;
    
    public Record(){
        // Starts as an empty list, so getNumFields is 0 and write emits only the count until
        // fields are set.
        fields = new ArrayList<DataVal>();
    }
    
    public List<DataVal> getFields() {
        return fields;
    }
    
    public void setFields(List<DataVal> fields) {
        this.fields = fields;
    }
    
    public int getNumFields() {
        return fields.size();
    }
    
    @Override
    public void readFields(DataInput in) {
        try{
            BinaryDeserializer deser = new BinaryDeserializer(in);
            // Previous contents are replaced, never merged, so one Record instance can be reused
            // across several reads.
            fields = new ArrayList<DataVal>();
            int numFields = deser.readInt();
            for ( int i=0; i<numFields; i++ ) {
                byte fieldType = deser.readByte();
                // For the NULL_ types only the type byte is read and a typed null is created; the
                // other types read their payload through the value class's read method.
                DataVal.DataType dt = DataVal.DataType.fromInt(fieldType);
                switch(dt) {
                case INT:
                    fields.add(new IntVal().read(deser));
                    break;
                case NULL_INT:
                    fields.add(IntVal.makeNull());
                    break;
                case REAL:
                    fields.add(new RealVal().read(deser));
                    break;
                case NULL_REAL:
                    fields.add(RealVal.makeNull());
                    break;
                case STRING:
                    fields.add(new StringVal().read(deser));
                    break;
                case NULL_STRING:
                    fields.add(StringVal.makeNull());
                    break;
                case DATE:
                    fields.add(new DateVal().read(deser));
                    break;
                case NULL_DATE:
                    fields.add(DateVal.makeNull());
                    break;
                case TIME:
                    fields.add(new TimeVal().read(deser));
                    break;
                case NULL_TIME:
                    fields.add(TimeVal.makeNull());
                    break;
                case TIMESTAMP:
                    fields.add(new TimestampVal().read(deser));
                    break;
                case NULL_TIMESTAMP:
                    fields.add(TimestampVal.makeNull());
                    break;
                case OPAQUE:
                    fields.add(new OpaqueVal().read(deser));
                    break;
                case NULL_OPAQUE:
                    fields.add(OpaqueVal.makeNull());
                    break;
                case LIST:
                    fields.add(new ListVal().read(deser));
                    break;
                case NULL_LIST:
                    fields.add(ListVal.makeNull());
                    break;
                }
            }
        } catch (Exception e) {
            // Errors are wrapped in RecordException, which leaves the method without a throws
            // clause, so callers see an unchecked exception rather than an IOException.
            throw new RecordException(e);
        }
    }
    
    @Override
    public void write(DataOutput out) {
        try{
            BinarySerializer ser = new BinarySerializer(out);
            int numFields = getNumFields();
            ser.writeInt(numFields);
            for(int i=0;i<numFields;i++) {
                DataVal value=fields.get(i);
                // A null element is rejected, since no type byte can be chosen for it.
                if ( value==null )
                    throw new RecordException(new LocMsg(DataRecordMessages.NULL_VALUE));
                DataVal.DataType dt = value.getDataType();
                // The type byte goes first because readFields needs it to pick the class that
                // decodes the value that follows.
                ser.writeByte( dt.toInt() );
                value.write(ser);
            }
        }catch(Exception e){
            throw new RecordException(e);
        }
    }

    public String toString()
    {
        StringBuilder sb=new StringBuilder();
        for(int i=0;i<fields.size();i++){
            // Each value is followed by a comma, including the last one.
            sb.append(fields.get(i).getUnderlyingValue().toString()).append(",");
        }
        return sb.toString();
    }
}

/*
 * Carries a DataModel as a one-field record whose only value is the model's XML text, so it can
 * move through the same path as BinRecord. On read the XML is decoded back into the held model.
 */
package com.qualara.mapreduce.binaries;

import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;

import java.io.DataInput;
import java.io.IOException;

public class DataModelRecord extends BinRecord
{

    private DataModel dataModel;

    public DataModelRecord()
    {
        super();
        // The no-arg form creates an empty model so readFields has an object to load the decoded
        // XML into.
        this.dataModel = new DataModel();
    }

    public DataModelRecord(final DataModel dataModel)
    {
        super();
        this.dataModel = dataModel;
        // The XML is produced once, here, so changes made to the model afterwards do not appear in
        // the serialized record.
        final StringVal dm = new StringVal(this.dataModel.toXmlString());
        this.record = new Record()
        {
            @Override
            public DataVal getField(int pos)
            {
                return dm;
            }

            @Override
            public int getNumFields()
            {
                return 1;
            }
        };
    }

    @Override
    public DataModelRecord copy()
    {
        // The copy shares the same DataModel instance and re-encodes its current state.
        return new DataModelRecord(dataModel);
    }

    public DataModel getDataModel()
    {
        return dataModel;
    }

    @Override
    public void readFields(DataInput in) throws IOException
    {
        super.readFields(in);
        // Field 0 must be a StringVal holding the model XML; any other field type fails the cast.
        dataModel.fromXMLString(((StringVal) this.record.getField(0)).getVal());
    }

}

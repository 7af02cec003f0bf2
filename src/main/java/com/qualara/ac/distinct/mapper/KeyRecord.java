package com.qualara.ac.distinct.mapper;

import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

import java.util.Arrays;

/**
 * Record used to generate a String based key from a Record
 * Used in the Distinct Map Component
 */
public class KeyRecord  implements Record {
    /**
     * Fields are read from the wrapped record on each access. Field i of this record is field
     * keysIndexs[i] of the original.
     */
    Record origRecord;
    int[] keysIndexs;
    String  generatedKey=null;
    /**
      * Constructor
      * @param origRec
      * @param keyIndex
      */
    public KeyRecord(Record origRec, int[] keyIndex)
    {
        keysIndexs = keyIndex;
        origRecord = origRec;
    }
    @Override
    /** return the field for a given index
     * @param pos the index of field to retrieve
     * @return the field
     */
    public DataVal getField(int pos) 
    {
        return origRecord.getField(keysIndexs[pos]);
    }

    /**
     * @return num of fields available in record.
     */
    public int getNumFields() 
    {
        return keysIndexs.length;
    }

    /**
     * Hash and equality both use the index array plus the selected field values. Two records with
     * the same key indexes and equal key fields are therefore equal and hash alike, whatever their
     * other fields hold.
     */
    @Override
    public int hashCode() 
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + Arrays.hashCode(keysIndexs);
        if((keysIndexs == null) || (origRecord == null))
        	return result;
        for ( int i=0; i < keysIndexs.length; i++ )
        {
        	result = prime * result + getField(i).hashCode();
        }
        return result;
    }
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        KeyRecord other = (KeyRecord) obj;
        if (!Arrays.equals(keysIndexs, other.keysIndexs))
            return false;
        if (origRecord == null) 
        {
            if (other.origRecord != null)
                return false;
        } 
        else if(keysIndexs != null)
        {
            for ( int i=0; i < keysIndexs.length; i++ )
            {
                if( !getField(i).equals(other.getField(i)) )
                {
                	return false;
                }
            }
            return true;
        }
        return true;
    }
    
    /**
     * @return the generated key string
     */
    public String  getKey()
    {
        // The key is built on first use and cached, so later changes to the wrapped record are not
        // reflected in it.
        if ( generatedKey==null)
        {
            generatedKey = generateKey();
        }
        return generatedKey;
    }
    
    private String  generateKey()
    {
        StringBuilder sb = new StringBuilder();
        for ( int i=0; i < keysIndexs.length ; i++ )
        {
            DataVal dVal = getField(i);
            if ( dVal.isNull() )
            {
                sb.append('E');  // null field
            }
            else
            {
                String fieldStrVal = dVal.getUnderlyingValue().toString();
                // The length prefix keeps keys unambiguous across field boundaries: fields
                // "ab","c" give "NE2_abNE1_c", while "a","bc" give "NE1_aNE2_bc". A null field is
                // the single letter E, which no non-null field produces.
                sb.append("NE").append(fieldStrVal.length()).append('_').append(fieldStrVal);
            }
        }
        return sb.toString();
    }

}

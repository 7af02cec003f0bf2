/*
 * Combines the GeoInfoMRResult objects from all mappers into one. mergeMapperResults decodes each
 * mapper's result from the opaque bytes in field 0 of each incoming record. The first decoded
 * result becomes the accumulator, and each later one is merged into it. getReduceResults sorts the
 * combined data and returns it as the only entry, so it must follow at least one merge of an
 * opaque record.
 */
package com.qualara.ac.association.mapreduce;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.Reducer;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class GeoInfoReducer implements Reducer {
    public String copyright() { return "Copyright Example Vendor 2011";}
    private static final Logger log = Logger.getLogger(ARReducer.class);
    
    /**
     * Null until the first opaque record arrives; it then holds the running merged result.
     */
    GeoInfoMRResult result = null;
    
    @Override
    public void initReducer(Parameters params, VarList varDefs, DataInput extra) {
    }

    @Override
    public void mergeMapperResults(RecordIterator results) {
        // For each result from the mappers
        while(results.hasNext()) {
            Record record = results.next();
            DataVal dataVal = record.getField(0);
            // Records whose first field is not opaque are skipped without error.
            if(dataVal.getDataType() == DataVal.DataType.OPAQUE) {
                OpaqueVal mapperResults = (OpaqueVal) dataVal;
                ByteBuffer byteBuff = mapperResults.getVal();
                // Decoding reads the buffer's backing array from its start, whatever the buffer's
                // position.
                DataInput dataInput = new DataInputStream(new ByteArrayInputStream(byteBuff.array()));
                GeoInfoMRResult mapRes = new GeoInfoMRResult();
                try {
                    mapRes.readObject(dataInput);
                } catch (IOException e) {
                    throw new ACException(e, ACMessages.SERIALIZATION_ERROR, new Object[0]);
                }
                
                // The first result is kept as is, with no merge, so later results are merged into
                // that object.
                if(result == null) {
                    result = mapRes;
                }
                else {
                    result.merge(mapRes);
                }
            }
        }
    }

    @Override
    public Map<String, ACSerializable> getReduceResults() {
        if(log.isEnabledFor(Level.DEBUG)) {
            log.debug("[star GeoInfoReducer] getReduceResults() Enter");
        }
        // Throws a NullPointerException if no opaque record was ever merged, because result is
        // still null.
        result.sortData();
        //Create a container for what we're going to return
        Map<String, ACSerializable> resMap = new TreeMap<String, ACSerializable>();

        // doesn't matter what we use for key for the reduce result since there will only ever be 1
        resMap.put("", result);   
        
        if(log.isDebugEnabled()) {
            String key = "";
            if(log.isEnabledFor(Level.DEBUG)) {
                log.debug("[star GeoInfoReducer] key: " + key);
            }
            if(log.isEnabledFor(Level.DEBUG)) {
                log.debug("[star GeoInfoReducer] value: ");
            }
            if(log.isEnabledFor(Level.DEBUG)) {
                log.debug(result.toString());
            }
        }

        if(log.isEnabledFor(Level.DEBUG)) {
            log.debug("[star GeoInfoReducer] getReduceResults() Exit");
        }
        
        return resMap;
    }

}

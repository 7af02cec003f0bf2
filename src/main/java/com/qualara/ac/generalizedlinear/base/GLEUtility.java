package com.qualara.ac.generalizedlinear.base;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.ac.generalizedlinear.model.OutputStats;
import com.qualara.ac.generalizedlinear.output.PMMLExporter;
import com.qualara.ac.generalizedlinear.output.StatXMLExporter;
import com.qualara.analyticframework.api.ApplicationInfo;
import com.qualara.analyticframework.api.container.ContainerService;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.values.BoolParamValue;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;
import com.qualara.utilities.functional.Tuple2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The utility class for Generalized Linear Engine analytic component.
 */
public class GLEUtility {

    /**
     * Add Copyright for the code.
     * @return The String including Copyright information.
     */
    public String copyright() {
        return "Copyright Northwind Analytics 2011";
    }
    
    private static final Logger log = Logger.getLogger(GLEUtility.class);
    
    /**
     * Write StatXML to container by XMLHelper.
     * @param dataModel data model.
     * @param containerService container service.
     * @param parameters parameters.
     * @param outStats OutputStats object from local job.
     * @param outputContainers the list used to store output containers
     */
    public static void writeStatXML2Container(DataModel dataModel, ContainerService containerService, 
            MutableParameters parameters, OutputStats outStats, List<ReadableContainer> outputContainers) {
        
        // Reads "_useVarSelect" as a boolean, so it must be set before this call. Both branches
        // then remove both names and add back "useVariableSelection" holding the flag's value, so
        // only that one name is left.
        if(((BoolParamValue) parameters.getParameter("_useVarSelect").getValue()).getValue()) {
            parameters.removeParameter("useVariableSelection");
            parameters.removeParameter("_useVarSelect");
            parameters.setParameter(Parameter.makeBoolParam("useVariableSelection", true));
        } else {
            parameters.removeParameter("useVariableSelection");
            parameters.removeParameter("_useVarSelect");

            parameters.setParameter(Parameter.makeBoolParam("useVariableSelection", false));
        }

        // The exporter is built after the rewrite above, so it sees "useVariableSelection" and no
        // longer sees "_useVarSelect".
        StatXMLExporter exporter = new StatXMLExporter(parameters, dataModel, outStats.getVarList(),
                outStats.getSettings(), outStats);
        // Each call appends exactly one container to outputContainers.
        outputContainers.add(XMLHelper.writeStatXML2Container(containerService, exporter));
    }
    
    /**
     * Write PMML to container by XMLHelper.
     * @param dataModel data model.
     * @param containerService container service.
     * @param parameters parameters.
     * @param outStats OutputStats object from local job.
     * @param outputContainers the list used to store output containers
     * @param appInfo application information passed to the PMML exporter.
     */
    public static void writePMML2Container(DataModel dataModel, ContainerService containerService, 
            MutableParameters parameters, OutputStats outStats, List<ReadableContainer> outputContainers,
            ApplicationInfo appInfo) {
        
        PMMLExporter exporter = new PMMLExporter(outStats, appInfo);
        outputContainers.add(XMLHelper.writePMML2Container(containerService, exporter));
    }
    
    /**
     * Add key-value pair to map <String, ACSerializable>.
     * @param aMap the map to be updated.
     * @param key key.
     * @param value value.
     */
    public static void addToMap(Map<String, ACSerializable> aMap, String key, ACSerializable value) {
        //key should not be duplicated
        if(aMap.containsKey(key)) {
            // A repeated key throws INTERNAL_ERROR instead of overwriting, and the map is left
            // unchanged.
            throw new ACException(ACMessages.INTERNAL_ERROR, new Object[] {"Duplicated key is found"}); 
        }
        aMap.put(key, value);
    }
    
    /**
     * Read ACSerializable object from DataInput by the specific class.
     * @param cls the class of ACSerializable object.
     * @param dataInput dataInput.
     * @return the ACSerializable object after deserialization.
     */
    public static ACSerializable readObject(Class<? extends ACSerializable> cls, DataInput dataInput) {
        ACSerializable obj = null;
        try {
            // cls needs an accessible no-argument constructor. Reflection failures and read errors
            // all become SERIALIZATION_ERROR, with the cause kept.
            obj = cls.newInstance();
            obj.readObject(dataInput);
        } catch (IOException e) {
            throw new ACException(e, ACMessages.SERIALIZATION_ERROR, new Object[0]);
        } catch (InstantiationException e) {
            throw new ACException(e, ACMessages.SERIALIZATION_ERROR, new Object[0]);
        } catch (IllegalAccessException e) {
            throw new ACException(e, ACMessages.SERIALIZATION_ERROR, new Object[0]);
        }
        
        return obj;
    }
    
    /**
     * Read ACSerializable object from Record by the specific class.
     * @param cls the class of ACSerializable object.
     * @param value reduced Record with opaque field.
     * @return the ACSerializable object after deserialization.
     */
    public static ACSerializable readObject(Class<? extends ACSerializable> cls, Record value) {
        ACSerializable obj = null;
        
        // Only field 0 of the record is read. Any type other than OPAQUE throws
        // SERIALIZATION_ERROR.
        DataVal data = value.getField(0);
        
        if (DataVal.DataType.OPAQUE == data.getDataType()) {
            OpaqueVal opaque = (OpaqueVal)data;
            final ByteBuffer byteBuff = opaque.getVal();
            
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("Buffer size of " + cls.getSimpleName() + "in reducer: "+ byteBuff.array().length);
            }
            
            // The buffer must be array-backed, and bytes are read from the start of its backing
            // array.
            ByteArrayInputStream inStream = new ByteArrayInputStream(byteBuff.array());
            
            DataInput dataInput = new DataInputStream(inStream);
            obj = readObject(cls, dataInput);
        } else {
            throw new ACException(ACMessages.SERIALIZATION_ERROR, new Object[0]);
        }
        
        return obj;
    }
    
    /**
     * Get the keyed map result. 
     * @param gleResultMap keyed map to store result information.
     * @return the specific map result.
     */
    public static ACSerializable getKeyedResult(Map<String, ACSerializable> gleResultMap) {
        ACSerializable result = null;
        // Returns the single value only when the map holds exactly one entry. An empty map or one
        // with several entries gives null.
        if(gleResultMap.size() == 1) {
            for (Map.Entry<String, ACSerializable> entry : gleResultMap.entrySet()) {
                result = entry.getValue();
            }            
        }
        return result;
    }
    /**
     * Serialize an ACSerializable object into an input stream paired with the given key.
     * @param key the key of the shared data.
     * @param obj the object to serialize.
     * @return the key together with a stream over the serialized bytes.
     */
    public static Tuple2<String, InputStream> generateSharedData(String key, ACSerializable obj) {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        DataOutput dataOutput = new DataOutputStream(outStream);
        try {
            obj.writeObject(dataOutput);
        } catch (IOException e) {
            throw new ACException(e, ACMessages.SERIALIZATION_ERROR, new Object[0]);
        }
        
        // toByteArray copies the bytes, so the returned stream no longer depends on outStream. A
        // write failure has already become SERIALIZATION_ERROR.
        ByteArrayInputStream inStream = new ByteArrayInputStream(outStream.toByteArray());
        
        return new Tuple2<String, InputStream>(key, inStream);
    }
    
    /**
     * Serialize input object to a byte buffer and deserialize the buffer to a returned new object.
     *
     * @param obj Serializable object
     * @return deserialized object, or null if obj is null
     */
    public static Object simulateSerializtion(ACSerializable obj) {
        ACSerializable result = null;
        
        // A null argument returns null. Otherwise the result is a new instance of the runtime
        // class, filled by writeObject followed by readObject.
        if (obj != null) {
            Class<? extends ACSerializable> cls = obj.getClass();
                try {
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    DataOutput dataOutput = new DataOutputStream(os);
                    obj.writeObject(dataOutput);
                    
                    if (log.isDebugEnabled()) {
                        if (log.isEnabledFor(Level.DEBUG)) {
                            log.debug("Serialize class: " + cls.getSimpleName() + " " + os.size() + " bytes to file");
                        }
                    }
                    
                    InputStream is = new ByteArrayInputStream(os.toByteArray());
                    DataInput dataInput = new DataInputStream(is);
                    
                    // The runtime class of obj needs an accessible no-argument constructor, or
                    // SERIALIZATION_ERROR is thrown.
                    result = cls.newInstance();
                    result.readObject(dataInput);
                } catch(IOException e) {
                    throw new ACException(e, ACMessages.SERIALIZATION_ERROR, new Object[0]);
                } catch(InstantiationException e) {
                    throw new ACException(e, ACMessages.SERIALIZATION_ERROR, new Object[0]);
                } catch(IllegalAccessException e) {
                    throw new ACException(e, ACMessages.SERIALIZATION_ERROR, new Object[0]);
                }
        }
        
        return result;
    }
}

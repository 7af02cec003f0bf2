package com.qualara.ac.acpmml.base;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acpmml.record.EncodedRecord;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.math.MissingValue;
import com.qualara.utilities.format.FormatWriter;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * A utility class for scoring.
 */
public class ScoreUtils {

    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }

    /**
     * Check if valid values for a variable are empty
     * @param variable
     *     input Variable
     * @return true if valid values for a variable are empty, false otherwise
     */
    public static boolean isValidValuesEmpty(Variable variable) {
        // Non-categorical variables always give false. Categorical ones are assumed to carry a
        // CategoricalEncoder; any other encoder fails the cast.
        return (variable.isCategorical()) ?
                    ((CategoricalEncoder)variable.getEncoder()).isValidValuesEmpty() : false;
    }

    /**
     * Get Categories for a Variable
     * @param variable
     *     Variable from which to return categories
     * @return a DataVal array of Categories 
     */
    public static DataVal[] getCategories(Variable variable) {
        if (variable.isCategorical()) {
            Encoder encoder = variable.getEncoder();
            int n = encoder.getNumOfCategories();
            DataVal[] result = new DataVal[n];
            // Slot i holds the value that the encoder decodes from code i, so the array follows
            // the encoder's code order.
            for (int i = 0; i < n; i++)
                result[i] = encoder.decode(i);

            return result;
        }

        // Non-categorical variables get an empty array, never null.
        return new DataVal[0];
    }

    /**
     * Used to view content as string.
     * @param record
     *     Record read from RecordIterator
     * @return String format Record
     */
    public static String toString(Record record) {
        StringBuffer result = new StringBuffer();
        
        int size = record.getNumFields();
        for (int i = 0; i < size; i++) {
            DataVal val = record.getField(i);
            // A null field prints as "$NULL" and fields are joined without a trailing comma, e.g.
            // "1,$NULL,a".
            result.append((val != null) ? ((Object) val).toString() : "$NULL");
            if (i != size - 1) {
                result.append(",");
            }
        }
        
        return result.toString();
    }
    
    /**
     * Used to view content as string.
     * @param record
     *     Record encoded from Record
     * @return String format Record
     */
    public static String toString(EncodedRecord record) {
        StringBuffer result = new StringBuffer();
        
        int size = record.getNumFields();
        for (int i = 0; i < size; i++) {
           double value = record.getEncodedField(i);
           // Missing encoded values print as "." instead of a number.
           result.append(MissingValue.isMissing(value) ? "." : Double.toString(value));
           if (i != size - 1) {
               result.append(",");
           }
        }
        
        return result.toString();
    }

    /**
     * Merger two DataModels. Field in each DataModel is unique
     * 
     * @param dataModel1
     *      input DataModel1
     * @param dataModel2
     *      input DataModel2
     * @return merged DataModel
     */
    public static DataModel mergeDataModels(final DataModel dataModel1, final DataModel dataModel2) {
        // Formats, groups, record counts and summaries come only from dataModel1. The anonymous
        // subclass's initializer sets the inherited fields directly.
        DataModel result = new DataModel() {{ 
            fieldFormats = dataModel1.getFieldFormats();
            fieldGroups = dataModel1.getFieldGroups();
            recordCounts = dataModel1.getRecordCounts();
            dataSummaries = dataModel1.getDataSummaries();
            
            /* Merge fields from two model, note that: the field should be unique */
            fields = new Fields() {{
                Fields fields1 = dataModel1.getFields();
                Fields fields2 = dataModel2.getFields();

                // Fields of dataModel1 are added first, then those of dataModel2, so the merged
                // order is model 1 then model 2.
                Iterator<com.qualara.datamodel.Field> iter1 = fields1.iterator();
                while (iter1.hasNext()) { 
                    addField(iter1.next());
                }
                
                Iterator<Field> iter2 = fields2.iterator();
                while (iter2.hasNext()) {
                    addField(iter2.next());
                }
            }};
        }};
        
        return result;
    }

    /**
     * Create empty DataModel.
     * 
     * @return empty DataModel
     */
    public static DataModel emptyDataModel() {
        return new DataModel() {{
            fields = new Fields();
        }};
    }

    /**
     * Create empty RecordIterator.
     * 
     * @return empty RecordIterator
     */
    public static RecordIterator emptyRecordIterator() {
        // Never yields a record: hasNext is always false, next always returns null and progress
        // stays 0.
        return new RecordIterator() {
            @Override
            public float getProgress() {
                return 0.0f;
            }

            @Override
            public Record next() {
                return null;
            }

            @Override
            public boolean hasNext() {
                return false;
            }
        };
    }

    /**
     * Generate XML string.
     * 
     * @param writer
     *          input writer to generate XML string
     * @return XML string, or an empty string on failure
     */
    public static String toXML(FormatWriter<XMLStreamWriter> writer) {
        // A null writer, or any XML or encoding exception, leaves the result as the empty string.
        String result = "";
        if (writer != null) {
            XMLStreamWriter xmlWriter = null;
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            try {
                xmlWriter = XMLHelper.newXMLStreamWriter(outputStream);
                writer.write(xmlWriter);
                xmlWriter.flush();
                result = outputStream.toString("UTF-8");
            } catch (XMLStreamException e) {
            } catch (UnsupportedEncodingException e) {
            } finally {
                if (xmlWriter != null) {
                    try {
                        xmlWriter.close();
                    } catch (XMLStreamException e) {
                    }
                }
            }
        }
        
        return result;
    }
    
    /**
     * Generate PMML string from input container.
     * 
     * @param container
     *          input container with PMML content
     * @return PMML string, or an empty string on read failure
     */
    public static String toPMML(ReadableContainer container) {
        String result = "";
        
        // Only the first key in the set's iteration order is read, so the container is expected to
        // hold the PMML as its single entry. An empty container makes iterator().next() throw
        // NoSuchElementException.
        Set<String> keys = container.getEntriesSet();
        String key = keys.iterator().next();
        ContainerReadEntry entry = container.getEntry(key);
        InputStream inputStream = entry.getData();

        InputStreamReader streamReader = null;
        try {
            streamReader = new InputStreamReader(inputStream, "UTF-8");
            StringBuilder builder = new StringBuilder();
            char[] cbuf = new char[1024];
            int ncount = 0;
            // Reads in chunks of up to 1024 chars, decoded as UTF-8, until end of stream.
            while ((ncount = streamReader.read(cbuf, 0, 1024)) != -1) {
                builder.append(cbuf, 0, ncount);
            }

            // The result is set only after the whole stream is read, so an IOException leaves the
            // empty string.
            result = builder.toString();
            streamReader.close();
        } catch (IOException e) {
        } finally {
            if (streamReader != null) {
                try {
                    streamReader.close();
                } catch (IOException e) {
                }
            }
        }

        return result;
    }

    /**
     * Make a null value with a Variable's storage type. 
     * 
     * @param variable
     *          input variable
     * @return a new null DataVal 
     */
    public static DataVal makeNullVal(Variable variable){         
        return makeNullVal(variable.getStorage());
    }

    /**
     * Make a null value with a certain variable storage.
     * 
     * @param storage
     *          input variable storage type
     * @return a null DataVal with a certain storage
     */
    public static DataVal makeNullVal(VariableStorage storage){
        DataVal result = null;
        switch(storage){
            case String:
                result = StringVal.makeNull(); 
                break;
            case Integer:
                result = IntVal.makeNull(); 
                break;
            // Date, time and timestamp values are stored as reals, so they share the real null.
            case Real:case Date:case Time:case Timestamp:
                result = RealVal.makeNull(); 
                break;
            // Any other storage gives null instead of a DataVal.
            default:break;                
        }
        return result;
    }
    
    /**
     * WriteDataModel to writableContainer with filename and dataModel.
     * @param writableContainer
     *              Container to write the DataModel entry into.
     * @param dataModel
     *              DataModel to be written into file in the Container.
     * @param filename
     *              Entry name in the container, without the ".xml" extension.
     */
    public static void writeDataModel(WritableContainer writableContainer, DataModel dataModel, String filename){
        // The entry name gets ".xml" appended and carries the SPSS data model mime type.
        OutputStream os = writableContainer.createEntry( new ContainerEntry(filename+".xml", new MetaData(new Tuple2("mime-type", MimeType.APPLICATION_VND_SPSS_DATAMODEL_XML.getMimeType()))));
        XMLStreamWriter xmlWriter = null;
        
        try {
            xmlWriter = XMLHelper.newXMLStreamWriter(os);
            dataModel.write(xmlWriter);
            
            // Flushes before closing so that buffered XML reaches the entry stream.
            xmlWriter.flush();
            xmlWriter.close();
            os.close();
        } catch (Exception ex) {
            if (xmlWriter != null) {
                try {
                    xmlWriter.close();
                } catch (Exception e) {
                }
            }
            IOUtils.close(os);
            // Any failure while writing or closing is rethrown as an ACException with
            // XML_EXPORT_ERROR.
            throw new ACException(ex, ACMessages.XML_EXPORT_ERROR);
        }
    }    
}

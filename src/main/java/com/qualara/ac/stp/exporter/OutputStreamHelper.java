/*
 * Serializes transformed predictor matrices and a covariance matrix for export. Each public write
 * method builds a VarList of continuous input variables from the given field names. It then either
 * writes a comma-separated header plus matrix rows, or converts the VarList to a DataModel and
 * writes it as UTF-8 XML. Afterwards the caller's stream is flushed but not closed, so the caller
 * keeps ownership of it. Helpers also write and read a symmetric matrix as a binary double array
 * and open a buffered file stream.
 */
package com.qualara.ac.stp.exporter;

import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.MeasureLevel;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableRole;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.datamodel.DataModel;
import com.qualara.math.MissingValue;
import com.qualara.math.matrix.DenseRectMatrix;
import com.qualara.math.matrix.DenseSymMatrix;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class OutputStreamHelper {
    public String copyright() {
        return "Copyright Example Vendor 2011";
    }
    
    private static final Logger log = Logger.getLogger(OutputStreamHelper.class);

    /**
     * Separators, line breaks, names and numbers are all turned into bytes with the platform
     * default charset each time they are written.
     */
    private static String separator = ",";
    private static String linebreak = "\n";

    /**
     * The header comes first, then every matrix in list order is appended row by row under that
     * one header, so each matrix is expected to have one column per field name.
     */
    public void writeTransPredictorsCsvData(List<String> fieldNames, List<DenseRectMatrix> transPredictors, OutputStream csvOutput) throws IOException {
        // write the header
        VarList varList = createVarList(fieldNames);
        writeCsvHeader(csvOutput, varList);
        
        // write the content to the csv file
        for(DenseRectMatrix mat : transPredictors) {
            writeDenseRectMatrix(csvOutput, mat);
        }
        
        // flush stream
        freeObject(csvOutput);
    }
    
    public void writeTransPredictorsDataModel(List<String> fieldNames, OutputStream xmlOutput) throws IOException {
        VarList varList = createVarList(fieldNames);
        writeVarList(varList, xmlOutput);
        
        // flush stream
        freeObject(xmlOutput);
    }
    
    /**
     * The header holds the single field name, and the matrix follows as its stored values, one per
     * line, matching that one-column header.
     */
    public void writeCovMatCsvData(String fieldName, DenseSymMatrix covarMatrix, OutputStream csvOutput) throws IOException {
        VarList varList = new VarList();
        varList.addVar(createContVar(fieldName));
        writeCsvHeader(csvOutput, varList);
        writeDenseSymMatrix(csvOutput, covarMatrix);
        
        // flush stream
        freeObject(csvOutput);
    }
    
    public void writeCovMatDataModel(String fieldName, OutputStream xmlOutput) throws IOException {
        VarList varList = new VarList();
        varList.addVar(createContVar(fieldName));
        writeVarList(varList, xmlOutput);
        
        // flush stream
        freeObject(xmlOutput);
    }
    
    /**
     * Every variable built here is continuous, real-valued and has role Input, with the given name
     * used for both name arguments; writeCsvHeader depends on the Input role because it writes
     * only input names.
     */
    protected Variable createContVar(String name) {
        Variable contVar = new Variable(name, name, MeasureLevel.Continuous);
        contVar.setRole(VariableRole.Input);
        contVar.setStorage(VariableStorage.Real);
        return contVar;
    }

    /**
     * create the VarList object from the list of variables
     */
    protected VarList createVarList(List<String> fields) {
        VarList varList = new VarList();
        
        // Field order is kept, so header columns follow the order of the given list.
        for(String name : fields) {
            varList.addVar(createContVar(name));
        }
        
        return varList;
    }
    
    protected void writeCsvHeader(OutputStream output, VarList varList) throws IOException {
        // check input parameter
        if((output == null || varList == null || varList.indexesOfInputs().isEmpty())
                && log.isEnabledFor(Level.DEBUG)) {
            log.debug("ERROR: writeCsvHeader()");
        }
        
        // Target names are gathered by getVarNames but never written, so only inputs make up the
        // header.
        List<String> inpNames = new ArrayList<String>(varList.indexesOfInputs().size());
        List<String> outNames = new ArrayList<String>(varList.indexesOfTargets().size());
        
        // get all the fields
        varList.getVarNames(inpNames, outNames);
        
        // write the CSV headers
        try {
            final int count = inpNames.size();
            for(int i = 0; i < count; i ++) {
                output.write(inpNames.get(i).getBytes());
                
                // check, and write header separator
                if(i != count - 1) {
                    output.write(separator.getBytes());
                }
            }
            
            // write linebreak
            output.write(linebreak.getBytes());
        }catch(IOException ex) {
            throw ex;
        }
    }
    
    protected void writeDenseRectMatrix(OutputStream output, DenseRectMatrix mat) throws IOException {
        try {
            final int nRows = mat.getNRows();
            final int nCols = mat.getNCols();
                        
            for(int i = 0; i < nRows; i ++) {
                for(int j = 0; j < nCols; j ++) {
                    // get the element by order
                    double val = mat.getElem(i, j);
                    
                    // check missing value, then skip it
                    if(!MissingValue.isMissing(val)) {
                        output.write(Double.toString(val).getBytes());
                    }
                    
                    // check, and write separator
                    if(j != nCols -1) {
                        output.write(separator.getBytes());
                    }
                }
                
                // set line tail
                output.write(linebreak.getBytes());
            }
        }catch(IOException ex) {
            throw ex;
        }
    }
    
    protected void writeListDoubleArray(OutputStream output, List<double[]> array) throws IOException {
        try {
            final int nRows = array.size();
            // The column count comes from the first row and is used for every row. An empty list
            // throws IndexOutOfBoundsException here, and a shorter later row throws
            // ArrayIndexOutOfBoundsException.
            final int nCols = array.get(0).length;
                        
            for(int i = 0; i < nRows; i ++) {
                double[] val = array.get(i);
                for(int j = 0; j < nCols; j ++) {
                    // get the element by order                    
                    output.write(Double.toString(val[j]).getBytes());
                    
                    // check, and write separator
                    if(j != nCols -1) {
                        output.write(separator.getBytes());
                    }
                }
                
                // set line tail
                output.write(linebreak.getBytes());
            }
        }catch(IOException ex) {
            throw ex;
        }
    }
    
    protected void writeDenseSymMatrix(OutputStream output, DenseSymMatrix mat) throws IOException {
        try {
            double[] symMat = mat.getMatrix();
        
            // Each stored value goes on its own line with no separators; a missing value leaves an
            // empty line, so the line count still equals the array length.
            for(int i = 0; i < symMat.length; i ++) {
                // check missing value, then skip it
                if(!MissingValue.isMissing(symMat[i])) {
                    output.write(Double.toString(symMat[i]).getBytes());
                }
                
                // set line tail
                output.write(linebreak.getBytes());
            }
        }catch(IOException ex) {
            throw ex;
        }
    }

    protected void writeDenseSymMatrixInBinary(OutputStream output, DenseSymMatrix mat) throws IOException {
        try {
            double[] symMat = mat.getMatrix();
            
            // DataOutputStream does no buffering of its own, so leaving this wrapper unclosed
            // holds back no bytes and keeps the caller's stream open.
            DataOutputStream dataOutput = new DataOutputStream(output);
            
            // write the matrix data
            ACSerializationUtils.writeDoubleArray(symMat, dataOutput);
        }catch(IOException ex) {
            throw ex;
        }
    }
    
    protected InputStream getInputStream(String file) {
        InputStream fileStream = null;

        try {
            // The caller must close the returned stream; a missing file surfaces as a
            // RuntimeException wrapping the FileNotFoundException.
            fileStream = new BufferedInputStream(new FileInputStream(file));
        } catch(Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        return fileStream;
    }

    protected DenseSymMatrix readDenseSymMatrixInBinary(int rows, InputStream input) {
        DenseSymMatrix mat = new DenseSymMatrix(rows);

        DataInputStream dataInput = new DataInputStream(input);
        
        try {
            double[] data = ACSerializationUtils.readDoubleArray(dataInput);
            // The array read from the stream must fit in the matrix built from rows, or arraycopy
            // throws and is rethrown as RuntimeException.
            System.arraycopy(data, 0, mat.getMatrix(), 0, data.length);
        } catch(Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        
        return mat;
    }

    /**
     * write the VarList
     */
    protected void writeVarList(VarList varList, OutputStream output) {
        // A null VarList or stream makes this call do nothing, with no error.
        if(varList != null && output != null) {
            DataModel dataModel = VarListHelper.createDataModel(varList);
            writeDataModel(dataModel, output);
        }
    }
    
    /**
     * write the data model to output stream as XML format
     */
    protected void writeDataModel(DataModel dataModel, OutputStream output) {
        if(dataModel != null && output != null) {
            // get the stream writer, and save the dataModel to stream
            XMLOutputFactory factor = XMLOutputFactory.newInstance();
            
            try {
                XMLStreamWriter writer = factor.createXMLStreamWriter(output, "UTF-8");
                dataModel.write(writer);
                
                // Closing the XMLStreamWriter finishes its output, but under the StAX contract it
                // does not close the underlying stream, which stays with the caller.
                writer.close();
            }catch(Exception ex) {
                // Any failure, including one from dataModel.write, is rethrown as ACException with
                // the export message, so callers see no checked exception.
                throw new ACException(ACMessages.PMML_EXPORT_ERROR, new Object[]{ex});
            }
        }
    }
    
    /**
     * This only flushes: the stream is left open, and a null stream is ignored.
     */
    private void freeObject(OutputStream output) throws IOException {
        if(output != null) {
            try {
                output.flush();
            }catch(IOException ex) {
                throw ex;
            }
        }
    }
}

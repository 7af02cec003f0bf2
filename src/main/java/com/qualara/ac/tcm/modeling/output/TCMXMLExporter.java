package com.qualara.ac.tcm.modeling.output;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.acxml.PMMLHelper;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.ac.tcm.Utility;
import com.qualara.ac.tcm.modeling.model.ARModel;
import com.qualara.ac.tcm.modeling.model.PValue;
import com.qualara.ac.tcm.modeling.model.TCMModel;
import com.qualara.analyticframework.api.ApplicationInfo;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.utilities.io.IOUtils;

import java.io.OutputStream;
import java.util.List;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * A writer that writes TCM and AR models to a stream in the XML format.
 */
public class TCMXMLExporter {

    public String copyright() {
        return "Copyright Northwind Labs 2011";
    }

    /**
     * maxLag is the width of each predictor's block in the gamma vector, in the t-test list and in
     * the covariance matrix. All the slicing below steps by it.
     */
    private ApplicationInfo appInfo = null;
    private int maxLag = 0;

    /** XML writer. */
    private XMLStreamWriter xmlWriter = null;

    /**
     * exportStart sets the writer field and the rest of the export uses it until exportEnd, so one
     * instance must not run two exports at the same time.
     */
    public TCMXMLExporter(ApplicationInfo appInfo, int maxLag) {
        this.appInfo = appInfo;
        this.maxLag = maxLag;
    }

    /**
     * Exports TCM model to a WritableContainer.
     * 
     * @param   metaData
     *              Metadata of the model.
     * @param   writableContainer
     *              An instance of WritableContainer for storing metadata and
     *              model.
     * @param   containEntryName
     *              A name for an entity in the writableContainer that stores
     *              the model.
     * @param   tcmModel
     *              The model to be saved.
     * @param   exportCovarianceMatrix
     *              <code>true</code> if covariance matrix is to be exported.
     */
    public void exportTCMModel(MetaData metaData, WritableContainer writableContainer, String containEntryName,
            TCMModel tcmModel, boolean exportCovarianceMatrix) {
        OutputStream os = null;
        try {
            os = Utility.createContainerEntry(writableContainer, containEntryName, metaData);
            // This opens the TCMXML root and writes the header. The root stays open here and is
            // closed by writeEndDocument in exportEnd.
            exportStart(os); // Root document element

            FieldID targetField = tcmModel.getTarget();

            xmlWriter.writeStartElement("TemporalCausalModeling");
            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "algorithmName", "TCM");
            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "targetField", targetField.toString());
            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "maxLags", maxLag);

            // The order of predictors fixes the block layout. Predictor i owns gamma and t-test
            // positions i*maxLag through i*maxLag+maxLag-1.
            List<FieldID> predictors = tcmModel.getSelectedPredictorList();
            exportPredictors(xmlWriter, targetField, predictors, tcmModel);
            exportModelDiagnostics(xmlWriter, tcmModel);
            // When requested, the covariance matrix follows the diagnostics, inside
            // TemporalCausalModeling.
            if (exportCovarianceMatrix)
                exportCovariance(xmlWriter, tcmModel.getCovariance(), predictors);
            xmlWriter.writeEndElement();

            exportEnd(os);
        } catch (XMLStreamException e) {
            throw new ACException(e, ACMessages.XML_EXPORT_ERROR);
        }
    }

    /**
     * Exports AR model to a WritableContainer.
     * 
     * @param   metaData
     *              Metadata of the model.
     * @param   writableContainer
     *              An instance of WritableContainer for storing metadata and
     *              model.
     * @param   containEntryName
     *              A name for an entity in the writableContainer that stores
     *              the model.
     * @param   arModel
     *              The model to be saved.
     */
    public void exportARModel(MetaData metaData, WritableContainer writableContainer, String containEntryName,
            ARModel arModel) {
        OutputStream os = null;
        try {
            os = Utility.createContainerEntry(writableContainer, containEntryName, metaData);
            exportStart(os); // Root document element

            FieldID targetField = arModel.getTargetFieldID();

            xmlWriter.writeStartElement("TemporalCausalModeling");
            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "algorithmName", "AR");
            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "targetField", targetField.toString());
            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "maxLags", maxLag);

            xmlWriter.writeStartElement("Predictors");

            // ar intercept
            xmlWriter.writeStartElement("Intercept");
            XMLHelper.writeAttributeIfNotMissing(xmlWriter, "value", arModel.getIntercept());
            xmlWriter.writeEndElement();

            // ar predictor
            xmlWriter.writeStartElement("Predictor");
            // The AR model has a single predictor made of the target's own lags. It is named after
            // the target field and carries only coefficients, with no per-lag statistics.
            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "name", targetField.toString());
            // change the order of gamma
            double[] arGamma = reverse(arModel.getGamma());
            xmlWriter.writeStartElement("Coefficients");
            XMLHelper.writeArrayElement(xmlWriter, arGamma);
            xmlWriter.writeEndElement();
            xmlWriter.writeEndElement();

            xmlWriter.writeEndElement();

            xmlWriter.writeStartElement("ModelDiagnostics");
            exportStatistic(xmlWriter, "residualSumOfSquares", arModel.getRSS());
            // Adding 0.1 before the cast keeps a DOF stored just under a whole number from
            // dropping by one: 11.9999999 gives 12, not 11. A fraction of 0.9 or more is rounded
            // up, and any smaller fraction is truncated.
            exportStatistic(xmlWriter, "degreeOfFreedom", Integer.toString((int) (arModel.getDOF() + 0.1)));
            xmlWriter.writeEndElement();

            xmlWriter.writeEndElement();

            exportEnd(os);
        } catch (XMLStreamException e) {
            throw new ACException(e, ACMessages.XML_EXPORT_ERROR);
        }
    }

    /**
     * Prepares for exporting a TCM or AR model.
     * <p>
     * Sets up the XML writer on the stream and writes the root element and
     * header. Call this method before writing model elements, and call
     * {@link #exportEnd} afterwards.
     * </p>
     * 
     * @param   outputStream
     *              The output stream for exporting XML elements.
     * @see     #exportEnd
     */
    private void exportStart(OutputStream outputStream) {
        try {
            XMLOutputFactory factory = XMLOutputFactory.newInstance();
            xmlWriter = factory.createXMLStreamWriter(outputStream, "UTF-8");
            xmlWriter.writeStartDocument();
            xmlWriter.writeStartElement("TCMXML");
            PMMLHelper.writeHeaderElement(xmlWriter, appInfo, "TCM Engine");
        } catch (XMLStreamException e) {
            throw new ACException(e, ACMessages.XML_EXPORT_ERROR);
        } catch (FactoryConfigurationError e) {
            throw new ACException(e, ACMessages.XML_EXPORT_ERROR);
        }
    }

    /**
     * Finishes exporting a TCM or AR model.
     * 
     * @param   outputStream
     *              The output stream for exporting XML elements.
     * @see     #exportStart
     */
    private void exportEnd(OutputStream outputStream) {
        try {
            // writeEndDocument closes every element still open, including the TCMXML root started
            // in exportStart.
            xmlWriter.writeEndDocument();
            // Closing a StAX writer leaves the underlying stream open, so the stream is closed
            // explicitly next.
            xmlWriter.close();
            IOUtils.close(outputStream);
        } catch (XMLStreamException e) {
            throw new ACException(e, ACMessages.XML_EXPORT_ERROR);
        }
    }

    /**
     * Exports predictors (intercept and lag coefficients) with F, T, and p
     * values.
     * 
     * @param   xmlWriter
     *              An XMLStreamWriter.
     * @param   target
     *              The target FieldID.
     * @param   predictors
     *              List of FieldIDs of predictors.
     * @param   tcmModel
     *              TCM model that holds predictor and statistic information.
     * @throws  XMLStreamException
     *              If any IO errors occur.
     */
    private void exportPredictors(XMLStreamWriter xmlWriter, FieldID target, List<FieldID> predictors,
            TCMModel tcmModel) throws XMLStreamException {
        xmlWriter.writeStartElement("Predictors");

        // tcm intercept
        PValue pv = tcmModel.getInterceptTTestStatistics();
        xmlWriter.writeStartElement("Intercept");
        XMLHelper.writeAttributeIfNotMissing(xmlWriter, "value", tcmModel.getIntercept());
        XMLHelper.writeAttributeIfNotMissing(xmlWriter, "tTest", pv.getTestStats());
        XMLHelper.writeAttributeIfNotMissing(xmlWriter, "stdError", pv.getStdError());
        XMLHelper.writeAttributeIfNotMissing(xmlWriter, "sig", pv.getpValue());
        XMLHelper.writeAttributeIfNotMissing(xmlWriter, "confIntervalLower", pv.getConfIntevalLower());
        XMLHelper.writeAttributeIfNotMissing(xmlWriter, "confIntervalUpper", pv.getConfIntevalUpper());
        xmlWriter.writeEndElement();

        // tcm predictors
        int i;
        double[] tcmGamma = null;
        // fTest has one entry per predictor, in the same order as predictors, so it must be at
        // least as long as that list.
        List<PValue> fTest = tcmModel.getFTestStatistics();
        List<PValue> TTestStats = null;
        for (i = 0; i < predictors.size(); i++) {
            FieldID predictorIndex = predictors.get(i);

            xmlWriter.writeStartElement("Predictor");
            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "name", predictorIndex.toString());
            XMLHelper.writeAttributeIfNotMissing(xmlWriter, "sig", fTest.get(i).getpValue());
            XMLHelper.writeAttributeIfNotMissing(xmlWriter, "fTest", fTest.get(i).getTestStats());
            XMLHelper.writeAttributeIfNotMissing(xmlWriter, "df1", fTest.get(i).getDf1());
            XMLHelper.writeAttributeIfNotMissing(xmlWriter, "df2", fTest.get(i).getDf2());

            // get part of tcmGamma for the current Predictor
            int s = i * maxLag;
            tcmGamma = getSubArrayReverse(tcmModel.getGamma(), s, maxLag);

            // Write Coefficients to xml
            xmlWriter.writeStartElement("Coefficients");
            XMLHelper.writeArrayElement(xmlWriter, tcmGamma);
            xmlWriter.writeEndElement();

            // Write Sig to xml
            xmlWriter.writeStartElement("Sigs");
            // The per-lag lists are sliced and reversed the same way as the coefficients. Position
            // k in Coefficients, Sigs, TTests, StdError and both confidence bounds therefore
            // refers to the same lag.
            TTestStats = tcmModel.getTTestStatistics();
            double[] sigs = getPValues(maxLag, TTestStats, s);
            XMLHelper.writeArrayElement(xmlWriter, sigs);
            xmlWriter.writeEndElement();

            // Write TTests to xml
            xmlWriter.writeStartElement("TTests");
            double[] stats = getTStats(maxLag, TTestStats, s);
            XMLHelper.writeArrayElement(xmlWriter, stats);
            xmlWriter.writeEndElement();

            // Write StdError to xml
            xmlWriter.writeStartElement("StdError");
            double[] stdError = getStdError(maxLag, TTestStats, s);
            XMLHelper.writeArrayElement(xmlWriter, stdError);
            xmlWriter.writeEndElement();

            // Write ConfIntervalLower to xml
            double[] confIntervalLower = getConfIntervalLower(maxLag, TTestStats, s);
            xmlWriter.writeStartElement("ConfIntervalLower");
            XMLHelper.writeArrayElement(xmlWriter, confIntervalLower);
            xmlWriter.writeEndElement();

            // Write ConfIntervalUpper to xml
            double[] confIntervalUpper = getConfIntervalUpper(maxLag, TTestStats, s);
            xmlWriter.writeStartElement("ConfIntervalUpper");
            XMLHelper.writeArrayElement(xmlWriter, confIntervalUpper);
            xmlWriter.writeEndElement();

            xmlWriter.writeEndElement();
        }

        xmlWriter.writeEndElement();
    }

    /**
     * Exports covariance matrix.
     * 
     * @param   xmlWriter
     * @param   covariance
     *              Symmetric matrix that holds covariance matrix information.
     * @param   predictors
     *              List of FieldIDs of predictors.
     * @throws  XMLStreamException
     *              If any IO errors occur.
     */
    private void exportCovariance(XMLStreamWriter xmlWriter, DenseSymMatrix covariance, List<FieldID> predictors)
            throws XMLStreamException {
        xmlWriter.writeStartElement("PCovMatrix");

        // decsribe the rows and/or columns
        xmlWriter.writeStartElement("RowColumns");
        xmlWriter.writeStartElement("RowColumnFiled");
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "isIntercept", "true");
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "name", "intercept");
        xmlWriter.writeEndElement();
        for (FieldID id : predictors) {
            xmlWriter.writeStartElement("RowColumnFiled");
            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "isIntercept", "false");
            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "name", id.toString());
            xmlWriter.writeEndElement();
        }
        xmlWriter.writeEndElement();

        // Write array to xml
        xmlWriter.writeStartElement("Values");
        int r = covariance.getNRows();
        for (int i = 0; i < r; i++) {
            // copy the matching row (mirrored within its lag segment) and reverse each predictor's lag segment
            int row = i;
            if (i >= 1) {
                int blockStart = 1 + (i - 1) / maxLag * maxLag;
                if (blockStart <= r - maxLag)
                    row = 2 * blockStart + maxLag - 1 - i;
            }
            double[] values = new double[r];
            for (int j = 0; j < r; j++) {
                values[j] = covariance.getElem(row, j);
            }
            // Index 0 is the intercept, so the blocks start at 1, and m <= r - maxLag takes only
            // whole blocks. With r = 7 and maxLag = 3, this reverses columns 1..3 and then 4..6.
            // The step is maxLag, so the loop relies on maxLag being at least 1.
            for (int m = 1; m <= r - maxLag; m = m + maxLag) {
                reverse(values, m, maxLag);
            }

            // write the upper triangular part of the row
            double[] v = new double[r - i];
            System.arraycopy(values, i, v, 0, v.length);
            XMLHelper.writeArrayElement(xmlWriter, v);
        }
        xmlWriter.writeEndElement(); // values

        xmlWriter.writeEndElement();
    }

    /**
     * Exports model diagnostics.
     * 
     * @param   xmlWriter
     * @param   model
     *              RSS, degree of freedom, MSE, RMSE, BIC, AIC, RMSPE, and
     *              r-square of the model to be saved.
     * @throws  XMLStreamException
     *              If any IO errors occur.
     */
    private void exportModelDiagnostics(XMLStreamWriter xmlWriter, TCMModel model) throws XMLStreamException {
        xmlWriter.writeStartElement("ModelDiagnostics");

        // fit_info
        exportStatistic(xmlWriter, "residualSumOfSquares", model.getRSS());
        exportStatistic(xmlWriter, "degreeOfFreedom", Integer.toString((int) (model.getDOF() + 0.1)));
        exportStatistic(xmlWriter, "meanSquaredError", model.getMSE());
        exportStatistic(xmlWriter, "rootMeanSquaredError", model.getRMSE());
        exportStatistic(xmlWriter, "BIC", model.getBIC());
        exportStatistic(xmlWriter, "AIC", model.getAIC());
        exportStatistic(xmlWriter, "RMSPE", model.getRMSPE());
        exportStatistic(xmlWriter, "r-Squared", model.getRSquare());

        xmlWriter.writeEndElement();
    }

    /**
     * Exports a statistic.
     * 
     * @param   xmlWriter
     * @param   name
     *              The statistic name.
     * @param   value
     *              The statistic value.
     */
    private void exportStatistic(XMLStreamWriter xmlWriter, String name, double value) {
        // Double.toString can produce forms such as NaN, Infinity or 1.0E-5.
        exportStatistic(xmlWriter, name, Double.toString(value));
    }

    /**
     * Exports a statistic.
     * 
     * @param   xmlWriter
     * @param   name
     *              The statistic name.
     * @param   value
     *              The statistic value.
     */
    private void exportStatistic(XMLStreamWriter xmlWriter, String name, String value) {
        XMLHelper.writeElement(xmlWriter, "Statistic", "name", name, "value", value);
    }

    /**
     * Gets p values of a lag segment; these results are in the opposite order.
     * 
     * @param   maxLag
     *              Maximum lag length.
     * @param   pValues
     *              List of PValues that holds T, p values, confidence
     *              intervals, etc.
     * @param   index
     *              PValue index.
     * @return  Array of p values.
     */
    private double[] getPValues(int maxLag, List<PValue> pValues, int index) {
        double[] sigs = new double[maxLag];
        PValue p;
        for (int i = 0; i < maxLag; i++) {
            p = pValues.get(index + i);
            // Element index+i lands in slot maxLag-1-i. For example, with maxLag 3 and index 6,
            // entries 6, 7 and 8 fill slots 2, 1 and 0. The list needs at least index+maxLag
            // entries.
            sigs[maxLag - 1 - i] = p.getpValue();
        }
        return sigs;
    }

    /**
     * Gets T statistics of a lag segment; these results are in the opposite
     * order.
     * 
     * @param   maxLag
     *              Maximum lag length.
     * @param   pValues
     *              List of PValues that holds T, p values, confidence
     *              intervals, etc.
     * @param   index
     *              PValue index.
     * @return  Array of T statistics.
     */
    private double[] getTStats(int maxLag, List<PValue> pValues, int index) {
        double[] stats = new double[maxLag];
        PValue p;
        for (int i = 0; i < maxLag; i++) {
            p = pValues.get(index + i);
            stats[maxLag - 1 - i] = p.getTestStats();
        }
        return stats;
    }

    /**
     * This is the same reversed slice as getPValues, but for standard errors.
     */
    private double[] getStdError(int maxLag, List<PValue> pValues, int index) {
        double[] stdError = new double[maxLag];
        PValue p;
        for (int i = 0; i < maxLag; i++) {
            p = pValues.get(index + i);
            stdError[maxLag - 1 - i] = p.getStdError();
        }
        return stdError;
    }

    /**
     * This is the same reversed slice as getPValues, but for the lower confidence bounds.
     */
    private double[] getConfIntervalLower(int maxLag, List<PValue> pValues, int index) {
        double[] value = new double[maxLag];
        PValue p;
        for (int i = 0; i < maxLag; i++) {
            p = pValues.get(index + i);
            value[maxLag - 1 - i] = p.getConfIntevalLower();
        }
        return value;
    }

    /**
     * This is the same reversed slice as getPValues, but for the upper confidence bounds.
     */
    private double[] getConfIntervalUpper(int maxLag, List<PValue> pValues, int index) {
        double[] value = new double[maxLag];
        PValue p;
        for (int i = 0; i < maxLag; i++) {
            p = pValues.get(index + i);
            value[maxLag - 1 - i] = p.getConfIntevalUpper();
        }
        return value;
    }

    /**
     * Reverses an array.
     * 
     * @param   array
     *              The input array to be reversed.
     * @return  The reversed array <code>array</code> itself.
     */
    private double[] reverse(double[] array) {
        return reverse(array, 0, array.length);
    }

    /**
     * Reverses a segment of an array in place.
     * 
     * @param   array
     *              The input array to be reversed.
     * @param   start
     *              The start index to be reversed.
     * @param   len
     *              The segment length to be reversed.
     * @return  The reversed array <code>array</code> itself.
     */
    private double[] reverse(double[] array, int start, int len) {
        int i = start;
        double t = 0;
        int last = start + len - 1;
        // Only len/2 swaps are done, so an odd-length segment keeps its middle element. For
        // example, start 1 with len 3 swaps indices 1 and 3 and leaves 2 alone. A len of 0 or 1
        // changes nothing.
        int middle = start + len / 2;
        while (i < middle) {
            t = array[i];
            array[i] = array[last];
            array[last] = t;
            i++;
            last--;
        }
        return array;
    }

    /**
     * Gets a segment portion of an array in reversed order. For example, it gets
     * {3, 2, 1} where start is 0 and lag is 3 against array {1, 2, 3}.
     * 
     * @param   array
     * @param   start
     *              Start index of the portion to be extracted.
     * @param   lag
     *              Number of elements in the portion to be extracted.
     * @return  A reversed portion of the array.
     */
    private double[] getSubArrayReverse(double[] array, int start, int lag) {
        double[] data = new double[lag];
        for (int i = 0; i < lag; i++) {
            // This fills a new array and leaves the source untouched. start + lag must not exceed
            // array.length.
            data[lag - 1 - i] = array[start + i];
        }
        return data;
    }
}

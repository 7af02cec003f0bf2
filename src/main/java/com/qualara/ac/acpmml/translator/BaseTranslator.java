package com.qualara.ac.acpmml.translator;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acpmml.i18n.Messages;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.datarecord.DataVal;

import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Base class for all concrete translators.
 * Provides helpers for reading and validating PMML attributes and values.
 */
public abstract class BaseTranslator implements ScoreTranslator {

    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }

    private static final Logger log = Logger.getLogger(BaseTranslator.class);

    /****************************************************************************************
     * Gets the given XML attribute.
     * as read from xml
     *
     * @param xmlReader   the xml stream reader
     * @param name        name of attribute
     * @return the value of the attribute
     ****************************************************************************************/
    public static String getAttribute(XMLStreamReader xmlReader, String name) {
        // Callers treat null as an absent optional attribute.
        return XMLHelper.getAttributeValue(xmlReader, name);
    }

    /****************************************************************************************
     * Gets the given "required" attribute.
     * If the attribute was not found, a score error is thrown. 
     *
     * @param xmlReader   The PMML xml stream reader
     * @param name        The name of the attribute
     * @return  The attribute value
     ****************************************************************************************/
    public static String getAttributeForced(XMLStreamReader xmlReader, String name) {
        // The reader must be on a start element, because the element's local name is used in the
        // log text and the exception.
        String result = XMLHelper.getAttributeValue(xmlReader, name);
        if (result == null) {
            // The level check avoids building the message string when ERROR logging is off.
            if (log.isEnabledFor(Level.ERROR))
                    log.error("Score error: the attribute " + name + " is required for " + xmlReader.getLocalName());
            throw new ACException(Messages.ATTRIBUTE_NOT_FOUND_ERROR, new Object[]{xmlReader.getLocalName(), name});
        }
        return result;
    }


    /****************************************************************************************
     * Validates the given value as double.
     * In case of failure, a score error is thrown.
     *
     * @param value The numeric value
     * @return The numeric value as double
     ****************************************************************************************/
    public static double verifyDouble(String value) {
        try {
            // Double.valueOf also accepts surrounding whitespace, "NaN" and "Infinity". Only
            // NumberFormatException is converted to ACException.
            double result = Double.valueOf(value);
            return result;

        } catch (NumberFormatException e) {
            if (log.isEnabledFor(Level.ERROR))
                    log.error("Score error: " + value + " is an invalid double.");
            throw new ACException(Messages.INVALID_NUMERIC_VALUE, new Object[]{value});
        }
    }

    /****************************************************************************************
     * Validates the given value as integer.
     * In case of failure, a score error is thrown.
     *
     * @param value The numeric value
     * @return The numeric value as int
     ****************************************************************************************/
    public static int verifyInt(String value) {
        try {
            // Out-of-range text such as "2147483648" and text with spaces are rejected, and both
            // become INVALID_NUMERIC_VALUE.
            int result = Integer.valueOf(value);
            return result;
        } catch (NumberFormatException e) {
            if (log.isEnabledFor(Level.ERROR))
                    log.error("Score error: " + value + " is an invalid integer.");
            throw new ACException(Messages.INVALID_NUMERIC_VALUE, new Object[]{value});
        }
    }

    /****************************************************************************************
     * Gets the given "required" double attribute.
     * If the attribute was not found, a score error is thrown.
     *
     * @param xmlReader   The PMML xml stream reader
     * @param name        The name of the attribute
     * @return  The attribute value as double
     ****************************************************************************************/
    public static double getDoubleAttributeForced(XMLStreamReader xmlReader, String name) {
        return verifyDouble(getAttributeForced(xmlReader, name));
    }

    /****************************************************************************************
     * Gets the given "required" number attribute.
     * If the attribute was not found, a score error is thrown.
     *
     * @param xmlReader   The PMML xml stream reader
     * @param name        The name of the attribute
     * @return  The attribute value as int
     ****************************************************************************************/
    public static int getIntAttributeForced(XMLStreamReader xmlReader, String name) {
        return verifyInt(getAttributeForced(xmlReader, name));
    }


    public static DataVal toDataVal(Variable var, String value) {
        try {
            // Only NumberFormatException is mapped to INVALID_NUMERIC_VALUE. Any other failure
            // from var.toDataVal propagates unchanged.
            DataVal result = var.toDataVal(value);
            return result;
        } catch (NumberFormatException e) {
            if (log.isEnabledFor(Level.ERROR))
                    log.error("Score error: " + value + " is an invalid integer or double.");
            throw new ACException(Messages.INVALID_NUMERIC_VALUE, new Object[]{value});
        }

    }

    public static double encode(Variable var, DataVal val) {
        double result = var.getEncoder().encode(val);
        return result;
    }

    public static double encode(Variable var, String val) {
        DataVal dataVal = toDataVal(var, val);
        double result = var.getEncoder().encode(dataVal);
        return result;
    }

    public static boolean isValidValue(Variable var, DataVal val) {
        return var.getEncoder().isValidValue(val);
    }

    public static boolean isValidValue(Variable var, String val) {
        DataVal dataVal = toDataVal(var, val);
        return isValidValue(var, dataVal);
    }

    /**
     * Returns the same result as encode for the same arguments.
     */
    public static double addValue(Variable var, DataVal val) {
        return encode(var, val);
    }

    public static double addValue(Variable var, String val) {
        return encode(var, val);
    }

    @Override
    public ScoreModel parseModel(XMLStreamReader xmlReader, ScoreModel parent) {
        // The base returns null. Concrete translators override this.
        return null;
    }

    @Override
    public String getModelName() {
        return null;
    }
}

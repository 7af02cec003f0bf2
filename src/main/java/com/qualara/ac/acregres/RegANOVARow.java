/*
 * Holds one row of an ANOVA table: a row kind (Model, Error or Total) and five doubles that start
 * as the MissingValue marker until set. The three-argument constructor fills only kind, sum of
 * squares and degrees of freedom, so mean square, F and p stay missing unless set separately. A
 * row can be written and read back in binary form, copied with clone, or emitted as an AnovaRow
 * XML element. The binary writer and reader must keep the same field order.
 */
package com.qualara.ac.acregres;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class RegANOVARow implements ACSerializable, Cloneable {

    private static final long serialVersionUID = -4280302561671611388L;
    
    public enum Type {
        Model, Error, Total;

        /**
         * The switch covers all three constants, so the "Model" default is always overwritten and
         * each constant prints as its own name.
         */
        public String toString() {
            String type = "Model";
            switch (this) {
            case Model:
                type = "Model";
                break;
            case Error:
                type = "Error";
                break;
            case Total:
                type = "Total";
                break;
            }
            return type;
        }

        /**
         * Matching is exact and case-sensitive, and any unmatched text, such as "model", yields
         * Model rather than an error. A null value throws NullPointerException from equals.
         */
        public static Type fromString(String value) {
            Type type = Model;
            if (value.equals("Model")) {
                type = Model;
            } else if (value.equals("Error")) {
                type = Error;
            } else if (value.equals("Total")) {
                type = Total;
            }
            return type;
        }
    }
    
    private Type  etype            = Type.Model;
    /**
     * Every numeric field starts at the missing marker so that an unset statistic can be told
     * apart from a computed one.
     */
    private double sumOfSquares    = MissingValue.getMissing();
    private double degreeOfFreedom = MissingValue.getMissing();
    private double meanOfSquares   = MissingValue.getMissing();
    private double fValue          = MissingValue.getMissing();
    private double pValue          = MissingValue.getMissing();

    /**
     * Creates empty row with Model type and missing values
     * of other properties
     */
    public RegANOVARow() {
    }
    
    public RegANOVARow(Type etype, double sumOfSquares, double degreeOfFreedomm) {
        setEtype(etype);
        setSumOfSquares(sumOfSquares);
        setDegreeOfFreedom(degreeOfFreedomm);
    }

    public Type getEtype() {
        return etype;
    }

    public void setEtype(Type etype) {
        this.etype = etype;
    }

    public double getSumOfSquares() {
        return sumOfSquares;
    }

    public void setSumOfSquares(double sumOfSquares) {
        this.sumOfSquares = sumOfSquares;
    }

    public double getDegreeOfFreedom() {
        return degreeOfFreedom;
    }

    public void setDegreeOfFreedom(double degreeOfFreedom) {
        this.degreeOfFreedom = degreeOfFreedom;
    }

    public double getMeanOfSquares() {
        return meanOfSquares;
    }

    public double getfValue() {
        return fValue;
    }

    public double getpValue() {
        return pValue;
    }

    public void setMeanOfSquares(double meanOfSquares) {
        this.meanOfSquares = meanOfSquares;
    }

    public void setfValue(double fValue) {
        this.fValue = fValue;
    }

    public void setpValue(double pValue) {
        this.pValue = pValue;
    }

    //-------------------------------------------------------------------------
    //
    //  Serialization support
    //
    //-------------------------------------------------------------------------    
    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        // The write order here is the binary layout: type text, then sum of squares, degrees of
        // freedom, mean square, F and p. readObject reads in exactly this order, so a change to
        // one method without the other shifts every field.
        ACSerializationUtils.writeString(getEtype().toString(), dataOutput);
        dataOutput.writeDouble(getSumOfSquares());
        dataOutput.writeDouble(getDegreeOfFreedom());
        dataOutput.writeDouble(getMeanOfSquares());
        dataOutput.writeDouble(getfValue());
        dataOutput.writeDouble(getpValue());
    }

    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        // Fills this instance in place and returns it. An unrecognised type string silently
        // becomes Model.
        setEtype(Type.fromString(ACSerializationUtils.readString(dataInput)));
        setSumOfSquares(dataInput.readDouble());
        setDegreeOfFreedom(dataInput.readDouble());
        setMeanOfSquares(dataInput.readDouble());
        setfValue(dataInput.readDouble());
        setpValue(dataInput.readDouble());
        return this;
    }

    @Override
    public RegANOVARow clone() {
        try {
            // The fields are primitives plus an enum constant, so the shallow copy from
            // Object.clone shares no mutable state with this row.
            return (RegANOVARow)super.clone();
        }
        catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so this branch is reached only if that changes; it
            // surfaces as an internal error.
            throw new ACException(e, ACMessages.INTERNAL_ERROR);
        }
    }
    
    //-------------------------------------------------------------------------
    //
    //  Serialization to XML
    //
    //-------------------------------------------------------------------------
    public void writeXMLElement(XMLStreamWriter xmlWriter) throws XMLStreamException {
        xmlWriter.writeStartElement("AnovaRow");
        // The type attribute is always written, while each numeric attribute goes through
        // writeAttributeIfNotMissing. The XML name "degreesOfFreedom" differs from the field name.
        xmlWriter.writeAttribute("type", etype.toString());
        XMLHelper.writeAttributeIfNotMissing(xmlWriter, "sumOfSquares", sumOfSquares);
        XMLHelper.writeAttributeIfNotMissing(xmlWriter, "degreesOfFreedom", degreeOfFreedom);
        XMLHelper.writeAttributeIfNotMissing(xmlWriter, "meanOfSquares", meanOfSquares);
        XMLHelper.writeAttributeIfNotMissing(xmlWriter, "fValue", fValue);
        XMLHelper.writeAttributeIfNotMissing(xmlWriter, "pValue", pValue);
        xmlWriter.writeEndElement();
    }

    @Override
    public String toString() {
        return "RegANOVARow [etype=" + etype + ", sumOfSquares=" + sumOfSquares + 
                     ", degreeOfFreedom=" + degreeOfFreedom +
                     ", meanOfSquares=" + meanOfSquares + ", fValue=" + fValue +
                     ", pValue=" + pValue + "]";
    }
}

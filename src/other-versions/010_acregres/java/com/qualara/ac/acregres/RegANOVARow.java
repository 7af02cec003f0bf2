package com.qualara.ac.acregres;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Regression ANOVA row class.
 */
public class RegANOVARow implements ACSerializable, Cloneable {
	public String copyright() {return "Copyright IBM Corp. 2011";}
	
	private static final long serialVersionUID = -4280302561671611388L;
	
	/**
	 * The type of a regression anova row.
	 */
	public static enum Type {Model, Error, Total;
		/**
		 * These strings are what writeObject and writeXMLElement emit, and fromString must accept
		 * them back unchanged.
		 */
		public String toString() {
			String type = "Model";
			switch (this) {
				case Model: type = "Model"; break;
				case Error: type = "Error"; break;
				case Total: type = "Total"; break;
			}
			return type;
		}
		
		/**
		 * Any unrecognized string falls back to Model instead of throwing. A null value throws
		 * NullPointerException at equals.
		 */
		public static Type fromString(String value) {
			Type type = Model;
			if (value.equals("Model")) type = Model;
			else if (value.equals("Error")) type = Error;
			else if (value.equals("Total")) type = Total;
			return type;
		}
	};
	
	/**
	 * A new row has type Model and missing values in every numeric field until the setters run.
	 */
	private Type etype = Type.Model;
	private double sumOfSquares = MissingValue.getMissing();
	private double degreeOfFreedom = MissingValue.getMissing();
	private double meanOfSquares = MissingValue.getMissing();
	private double fValue = MissingValue.getMissing();
	private double pValue = MissingValue.getMissing();
	
	/**
	 * Constructor for the class.
	 */
	public RegANOVARow() { }
	
	/**
	 * Constructor for the class.
	 * @param etype type of ANOVA row
	 * @param sumOfSquares sum of squares
	 * @param degreeOfFreedomm degrees of freedom
	 */
	public RegANOVARow(Type etype, double sumOfSquares, double degreeOfFreedomm) {
		// This constructor sets only three fields, so mean of squares, F and p stay missing.
		this.setEtype(etype);
		this.setSumOfSquares(sumOfSquares);
		this.setDegreeOfFreedom(degreeOfFreedomm);
	}
	
	/**
	 * Get type of ANOVA row
	 * @return the type
	 */
	public Type getEtype() {
		return etype;
	}
	
	/**
	 * Set type of ANOVA row
	 * @param etype the type to set
	 */
	public void setEtype(Type etype) {
		this.etype = etype;
	}
	
	/**
	 * Get sum of squares
	 * @return the sum of squares
	 */
	public double getSumOfSquares() {
		return sumOfSquares;
	}
	
	/**
	 * Set sum of squares
	 * @param sumOfSquare the sum of squares to set
	 */
	public void setSumOfSquares(double sumOfSquare) {
		this.sumOfSquares = sumOfSquare;
	}

	/**
	 * Get degree of freedom
	 * @return the degree of freedom
	 */
	public double getDegreeOfFreedom() {
		return degreeOfFreedom;
	}

	/**
	 * Set degree of freedom
	 * @param degreeOfFreedomm the degree of freedom to set
	 */
	public void setDegreeOfFreedom(double degreeOfFreedomm) {
		this.degreeOfFreedom = degreeOfFreedomm;
	}

	/**
	 * Get mean of squares 
	 * @return the mean of squares
	 */
	public double getMeanOfSquares() {
		return meanOfSquares;
	}
	/**
	 * Get F-Value
	 * @return F-Value
	 */
	public double getfValue() {
		return fValue;
	}
	
	/**
	 * Get P-Value
	 * @return P-Value
	 */
	public double getpValue() {
		return pValue;
	}
	
	/**
	 * Set mean of squares 
	 * @param meanOfSquares the mean of squares to set
	 */
	public void setMeanOfSquares(double meanOfSquares) {
		this.meanOfSquares = meanOfSquares;
	}
	
	/**
	 * Set F-Value
	 */
	public void setfValue(double fValue) {
		this.fValue = fValue;
	}
	
	/**
	 * Set P-Value
	 */
	public void setpValue(double pValue) {
		this.pValue = pValue;
	}
	

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		// The type is written as its name string, followed by five doubles in a fixed order that
		// readObject must mirror.
		ACSerializationUtils.writeString(this.getEtype().toString(), dataOutput);
		dataOutput.writeDouble(this.getSumOfSquares());
		dataOutput.writeDouble(this.getDegreeOfFreedom());
		dataOutput.writeDouble(this.getMeanOfSquares());
		dataOutput.writeDouble(this.getfValue());
		dataOutput.writeDouble(this.getpValue());
	}
	
	public Object readObject(DataInput dataInput) throws IOException {
		// An unknown type name in the stream is read back as Model.
		this.setEtype(Type.fromString(ACSerializationUtils.readString(dataInput)));
		this.setSumOfSquares(dataInput.readDouble());
		this.setDegreeOfFreedom(dataInput.readDouble());
		this.setMeanOfSquares(dataInput.readDouble());
		this.setfValue(dataInput.readDouble());
		this.setpValue(dataInput.readDouble());

		return this;
	}
	
	@Override
	public RegANOVARow clone() {
		try{
			// A shallow copy is enough because every field is a primitive or an enum constant.
			RegANOVARow newObj = (RegANOVARow)super.clone();
			return newObj;
		} catch (CloneNotSupportedException e) {
			throw new ACException(e, ACMessages.INTERNAL_ERROR,new Object[0]);
		}
	}
	
	public void writeXMLElement(XMLStreamWriter xmlWriter) throws XMLStreamException {
		// The type attribute is always written. Each numeric attribute goes through
		// writeAttributeIfNotMissing.
		xmlWriter.writeStartElement("AnovaRow");
		xmlWriter.writeAttribute("type", etype.toString());
		XMLHelper.writeAttributeIfNotMissing(xmlWriter, "sumOfSquares", this.sumOfSquares);
		XMLHelper.writeAttributeIfNotMissing(xmlWriter, "degreesOfFreedom", this.degreeOfFreedom);
		XMLHelper.writeAttributeIfNotMissing(xmlWriter, "meanOfSquares", this.meanOfSquares);
		XMLHelper.writeAttributeIfNotMissing(xmlWriter, "fValue", this.fValue);
		XMLHelper.writeAttributeIfNotMissing(xmlWriter, "pValue", this.pValue);
		xmlWriter.writeEndElement();
	}

	@Override
	public String toString() {
		return "RegANOVARow [etype=" + etype + ", sumOfSquares=" + sumOfSquares
				+ ", degreeOfFreedom=" + degreeOfFreedom + ", meanOfSquares="
				+ meanOfSquares + ", fValue=" + fValue + ", pValue=" + pValue
				+ "]";
	}
}

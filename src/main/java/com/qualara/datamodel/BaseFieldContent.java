package com.qualara.datamodel;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * What a field knows about its values besides name and types: the valid range, the valid values,
 * missing values, value labels, display format and labels, summary statistics, the model-score
 * description and the geospatial description. Every part may be null. In XML the parts are child
 * elements of the Field (or BaseField) element: Range, Values, MissingValues, ValueLabels,
 * FieldFormat, DisplayLabels, ContinuousStatistics, DiscreteStatistics, ModelField and Geo.
 */
public class BaseFieldContent {
    protected Range range;
    protected ValidValues values;
    protected MissingValues missingValues;
    protected ValueLabels valueLabels;
    protected FieldFormat fieldFormat;
    protected DisplayLabels displayLabels;
    protected ContinuousStatistics continuousStatistics;
    protected DiscreteStatistics discreteStatistics;
    protected ModelField modelField;
    protected GeoElement geoElement;

    public BaseFieldContent() {
    }

    /**
     * Copies the parts of the given content (the part objects themselves are shared). A null
     * content gives an empty one.
     */
    public BaseFieldContent(BaseFieldContent content) {
        if (content != null) {
            range = content.range;
            values = content.values;
            missingValues = content.missingValues;
            valueLabels = content.valueLabels;
            fieldFormat = content.fieldFormat;
            displayLabels = content.displayLabels;
            continuousStatistics = content.continuousStatistics;
            discreteStatistics = content.discreteStatistics;
            modelField = content.modelField;
            geoElement = content.geoElement;
        }
    }

    public String copyright() {
        return "Copyright Qualara 2011";
    }

    public Range getRange() {
        return range;
    }

    public ValidValues getValues() {
        return values;
    }

    public MissingValues getMissingValues() {
        return missingValues;
    }

    public ValueLabels getValueLabels() {
        return valueLabels;
    }

    public FieldFormat getFieldFormat() {
        return fieldFormat;
    }

    public DisplayLabels getDisplayLabels() {
        return displayLabels;
    }

    public ContinuousStatistics getContinuousStatistics() {
        return continuousStatistics;
    }

    public DiscreteStatistics getDiscreteStatistics() {
        return discreteStatistics;
    }

    public ModelField getModelField() {
        return modelField;
    }

    public GeoElement getGeoElement() {
        return geoElement;
    }

    /**
     * True when no part is set; such content is not written.
     */
    boolean isEmpty() {
        return range == null && values == null && missingValues == null && valueLabels == null && fieldFormat == null
                && displayLabels == null && continuousStatistics == null && discreteStatistics == null
                && modelField == null && geoElement == null;
    }

    /**
     * Reads the child element the reader is on if it is a content part and returns true;
     * otherwise reads nothing and returns false.
     */
    boolean readPart(XMLStreamReader r, boolean strict) throws XMLStreamException {
        String tag = r.getLocalName();
        if (tag.equals("Range")) {
            range = new Range();
            range.readXml(r, strict);
        } else if (tag.equals("Values")) {
            values = new ValidValues();
            values.readXml(r, strict);
        } else if (tag.equals("MissingValues")) {
            missingValues = new MissingValues();
            missingValues.readXml(r, strict);
        } else if (tag.equals("ValueLabels")) {
            valueLabels = new ValueLabels();
            valueLabels.readXml(r, strict);
        } else if (tag.equals("FieldFormat")) {
            fieldFormat = new FieldFormat();
            fieldFormat.readXml(r);
        } else if (tag.equals("DisplayLabels")) {
            displayLabels = new DisplayLabels();
            displayLabels.readXml(r);
        } else if (tag.equals("ContinuousStatistics")) {
            continuousStatistics = new ContinuousStatistics();
            continuousStatistics.readXml(r, strict);
        } else if (tag.equals("DiscreteStatistics")) {
            discreteStatistics = new DiscreteStatistics();
            discreteStatistics.readXml(r, strict);
        } else if (tag.equals("ModelField")) {
            modelField = new ModelField();
            modelField.readXml(r, strict);
        } else if (tag.equals("Geo") || tag.equals("GeoElement")) {
            geoElement = new GeoElement();
            geoElement.readXml(r, strict);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Writes the set parts as child elements of the current element.
     */
    void writeParts(XMLStreamWriter w) throws XMLStreamException {
        if (range != null)
            range.writeXml(w);
        if (values != null)
            values.writeXml(w);
        if (missingValues != null)
            missingValues.writeXml(w);
        if (valueLabels != null)
            valueLabels.writeXml(w);
        if (fieldFormat != null)
            fieldFormat.writeXml(w);
        if (displayLabels != null)
            displayLabels.writeXml(w);
        if (continuousStatistics != null)
            continuousStatistics.writeXml(w);
        if (discreteStatistics != null)
            discreteStatistics.writeXml(w);
        if (modelField != null)
            modelField.writeXml(w);
        if (geoElement != null)
            geoElement.writeXml(w);
    }

    public static class Builder {
        private Range range;
        private ValidValues values;
        private MissingValues missingValues;
        private ValueLabels valueLabels;
        private GeoElement geoElement;

        public Builder setRange(Range range) {
            this.range = range;
            return this;
        }

        public Builder setValues(ValidValues values) {
            this.values = values;
            return this;
        }

        public Builder setMissingValues(MissingValues missingValues) {
            this.missingValues = missingValues;
            return this;
        }

        public Builder setValueLabels(ValueLabels valueLabels) {
            this.valueLabels = valueLabels;
            return this;
        }

        public Builder setGeoElement(GeoElement geoElement) {
            this.geoElement = geoElement;
            return this;
        }

        public BaseFieldContent build() {
            BaseFieldContent c = new BaseFieldContent();
            c.range = range;
            c.values = values;
            c.missingValues = missingValues;
            c.valueLabels = valueLabels;
            c.geoElement = geoElement;
            return c;
        }
    }
}

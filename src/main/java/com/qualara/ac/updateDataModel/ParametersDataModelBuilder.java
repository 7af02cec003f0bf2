/*
 * Converts a Parameters tree into a DataModel. The constructor reads the "fields" list parameter
 * and turns each struct entry into a Field, including optional content such as missing values,
 * valid values, value labels, range and geo element, plus an optional nested base field. It then
 * hands the resulting Fields to the inherited setFields, and build() wraps them in a DataModel.
 * Every optional entry is read the same way: an absent key gives null, a key whose value is null
 * throws LocException through checkForNullValue, and any other value is cast to the expected
 * ParamValue subtype. Parsing happens in the constructor, so build() always sees fully processed
 * fields.
 */
package com.qualara.ac.updateDataModel;

import com.qualara.ac.updateDataModel.i18n.Messages;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.BoolParamValue;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.datamodel.BaseField;
import com.qualara.datamodel.BaseFieldContent;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.GeoElement;
import com.qualara.datamodel.GeoEnvelope;
import com.qualara.datamodel.GeometryType;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.MissingValues;
import com.qualara.datamodel.Partition;
import com.qualara.datamodel.PlainValue;
import com.qualara.datamodel.PlainValues;
import com.qualara.datamodel.Range;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datamodel.Structure;
import com.qualara.datamodel.ValidValue;
import com.qualara.datamodel.ValidValues;
import com.qualara.datamodel.ValueLabels;
import com.qualara.utilities.i18n.LocException;
import com.qualara.utilities.i18n.LocMsg;

import java.util.Iterator;

/**
 * <code>ParametersDataModelBuilder</code> is the concrete subclass that returns
 * a DataModel object given a Parameters object. Each entry of the <em>fields</em>
 * list parameter is turned into a <em>Field</em>. A parameter that is present but
 * carries a null value causes a <code>LocException</code>.
 * @see DataModel.Builder
 */
public class ParametersDataModelBuilder extends DataModel.Builder {

    /**
     * Parsing is eager, so bad input makes construction fail. A null value raises LocException,
     * and a value of an unexpected ParamValue subtype raises ClassCastException from the casts
     * below.
     */
    public ParametersDataModelBuilder(Parameters parameters) {
        super();
        processParameters(parameters);
    }
    
    /**
     * Return the DataModel built from the parameters passed to this builder.
     * @return the <code>DataModel</code> built from the supplied parameters. 
     */
    public DataModel build() {
        // Each call creates a new DataModel, so build() may be called more than once on the same
        // builder.
        return new DataModel(f);
    }
    
    // Reads the "fields" list parameter into the Fields of this builder.
    private void processParameters(Parameters parameters) {
        // This collects fields in list order. If "fields" is absent, nothing is added and an empty
        // Fields is still built and set.
        Fields.Builder builder = new Fields.Builder();
        // Process each <Field>...</Field> parameter into a Field object.
        Parameter fieldsParam = parameters.getParameter("fields");
        if (fieldsParam != null) {
            ListParamValue listParams = (ListParamValue)fieldsParam.getValue();
            Iterator<ParamValue> it = listParams.iterator();
            
            while (it.hasNext()) {
                // Each list element must be a struct; any other ParamValue subtype fails this cast
                // with ClassCastException.
                StructParamValue structParamValue = (StructParamValue) it.next();
                
                Field.Builder fieldBuilder = new Field.Builder();
                
                Parameter param = null;
                // The pattern assigns param inside the condition, and && short-circuits, so
                // checkForNullValue runs only when the key exists. It either throws or returns
                // true, so the ternary then takes the cast value. Example: name "age" gives
                // setName("age"); no name key gives setName(null); a name key with a null value
                // throws LocException naming "name".
                fieldBuilder.setName(((param = structParamValue.get("name")) != null && checkForNullValue(param))
                        ? ((StringParamValue)param.getValue()).getValue() : null);
                fieldBuilder.setDisplayLabel(((param = structParamValue.get("displayLabel")) != null && checkForNullValue(param))
                        ? ((StringParamValue)param.getValue()).getValue() : null);
                // Measure, role, storage and structure arrive as text and are converted through
                // the fromString method of each type.
                fieldBuilder.setMeasure(((param = structParamValue.get("measure")) != null && checkForNullValue(param))
                        ? Measure.fromString(((StringParamValue)param.getValue()).getValue()) : null);
                fieldBuilder.setRole(((param = structParamValue.get("role")) != null && checkForNullValue(param))
                        ? Role.fromString(((StringParamValue)param.getValue()).getValue()) : null);
                fieldBuilder.setStorage(((param = structParamValue.get("storage")) != null && checkForNullValue(param))
                        ? Storage.fromString(((StringParamValue)param.getValue()).getValue()) : null);
                fieldBuilder.setStructure(((param = structParamValue.get("structure")) != null && checkForNullValue(param))
                        ? Structure.fromString(((StringParamValue)param.getValue()).getValue()) : null);
                // Unlike the string entries, elementCount is used only when its value is an
                // IntParamValue. Any other value type quietly gives null instead of failing, and
                // the int is taken through intValue().
                fieldBuilder.setElementCount(((param = structParamValue.get("elementCount")) != null && checkForNullValue(param))
                        ? ((param.getValue() instanceof IntParamValue) ? new Integer(((IntParamValue)param.getValue()).getValue().intValue()) : null) : null);
                // Content sections are read from the same struct as name and role, so they sit
                // beside them rather than inside a sub-struct.
                fieldBuilder.setBaseFieldContent(buildBaseFieldContent(structParamValue));
                // process baseField.
                if (structParamValue.get("baseField") != null)
                    fieldBuilder.setBaseField(buildBaseField(structParamValue));
                
                // A Field is added for every struct, even one with no recognised keys, in which
                // case all its properties are null.
                builder.addField(fieldBuilder.build());
            }
        }
        
        // This must run even when no fields were read, so the builder always ends with a Fields
        // value to pass to DataModel.
        setFields(builder.build());
    }
    
    // Builds the BaseField from the "baseField" struct of the given field struct.
    private static BaseField buildBaseField(StructParamValue structParamValue) {
        
        BaseField.Builder baseFieldBuilder = new BaseField.Builder();
        
        Parameter param = null;
        // Precondition: the caller has checked that "baseField" exists. Its value must be a
        // struct, which then supplies every key read below.
        StructParamValue baseFieldStructParamValue = (StructParamValue)structParamValue.get("baseField").getValue();

        baseFieldBuilder.setName(((param = baseFieldStructParamValue.get("name")) != null && checkForNullValue(param))
                ? ((StringParamValue)param.getValue()).getValue() : null);
        baseFieldBuilder.setDisplayLabel(((param = baseFieldStructParamValue.get("displayLabel")) != null && checkForNullValue(param))
                ? ((StringParamValue)param.getValue()).getValue() : null);
        baseFieldBuilder.setMeasure(((param = baseFieldStructParamValue.get("measure")) != null && checkForNullValue(param))
                ? Measure.fromString(((StringParamValue)param.getValue()).getValue()) : null);
        baseFieldBuilder.setRole(((param = baseFieldStructParamValue.get("role")) != null && checkForNullValue(param))
                ? Role.fromString(((StringParamValue)param.getValue()).getValue()) : null);
        // subRole appears only on the base field and is kept as plain text, with no fromString
        // conversion.
        baseFieldBuilder.setSubRole(((param = baseFieldStructParamValue.get("subRole")) != null && checkForNullValue(param))
                ? ((StringParamValue)param.getValue()).getValue() : null);
        baseFieldBuilder.setStorage(((param = baseFieldStructParamValue.get("storage")) != null && checkForNullValue(param))
                ? Storage.fromString(((StringParamValue)param.getValue()).getValue()) : null);
        baseFieldBuilder.setStructure(((param = baseFieldStructParamValue.get("structure")) != null && checkForNullValue(param))
                ? Structure.fromString(((StringParamValue)param.getValue()).getValue()) : null);
        baseFieldBuilder.setElementCount(((param = baseFieldStructParamValue.get("elementCount")) != null && checkForNullValue(param))
                ? ((param.getValue() instanceof IntParamValue) ? new Integer(((IntParamValue)param.getValue()).getValue().intValue()) : null) : null);

        // The base field's content comes from its own nested struct. This method does not look for
        // a further "baseField", so nesting stops at one level.
        baseFieldBuilder.setBaseFieldContent(buildBaseFieldContent(baseFieldStructParamValue));

        
    	return baseFieldBuilder.build();
    }
    
    // Builds missing values, valid values, value labels, range and geo element of a field struct.
    private static BaseFieldContent buildBaseFieldContent(StructParamValue structParamValue) {
    	
        Parameter param = null;
        // All five optional sections are resolved before building, each under the exact key
        // written here, including the capitalised "Geo". Any of them may be null, and that section
        // is then skipped.
        StructParamValue missingParamVal    = ((param = structParamValue.get("missingValues")) != null && checkForNullValue(param)) ? ((StructParamValue)param.getValue()) : null;
        ListParamValue validValParamVal     = ((param = structParamValue.get("values")) != null && checkForNullValue(param)) ? (ListParamValue)param.getValue() : null;
        StructParamValue rangeParamVal      = ((param = structParamValue.get("range")) != null && checkForNullValue(param)) ? (StructParamValue)param.getValue() : null;
        ListParamValue valueLabelsParamVal  = ((param = structParamValue.get("valueLabels")) != null && checkForNullValue(param)) ? (ListParamValue)param.getValue() : null;
        StructParamValue geoParamVal        = ((param = structParamValue.get("Geo")) != null && checkForNullValue(param)) ? (StructParamValue)param.getValue() : null;
        
        BaseFieldContent.Builder contentBuilder = new BaseFieldContent.Builder();

        
        if (missingParamVal != null) {
        	MissingValues.Builder missingBuilder = new MissingValues.Builder();
            // These are boolean entries; a value that is not a BoolParamValue fails the cast.
            missingBuilder.setTreatNullAsMissing(((param = missingParamVal.get("treatNullAsMissing")) != null && checkForNullValue(param)) ? ((BoolParamValue)param.getValue()).getValue() : null);
            missingBuilder.setTreatWhitespaceAsMissing(((param = missingParamVal.get("treatWhitespaceAsMissing")) != null && checkForNullValue(param)) ? ((BoolParamValue)param.getValue()).getValue() : null);
            
            // A bound may be real or integer: a RealParamValue is used directly and anything else
            // is cast to IntParamValue. Example: an integer minValue of 0 becomes 0.0, and a real
            // -99.5 stays -99.5.
            Double min = ((param = missingParamVal.get("minValue")) != null && checkForNullValue(param)) ? (param.getValue() instanceof RealParamValue ? new Double(((RealParamValue)param.getValue()).getValue()) : (new Double(((IntParamValue)param.getValue()).getValue()))) : null;
            Double max = ((param = missingParamVal.get("maxValue")) != null && checkForNullValue(param)) ? (param.getValue() instanceof RealParamValue ? new Double(((RealParamValue)param.getValue()).getValue()) : (new Double(((IntParamValue)param.getValue()).getValue()))) : null;

            // A range is created only when at least one bound is given, and it may be one-sided.
            // Example: minValue -99 with no maxValue gives a Range of min -99.0 and max null.
            if (min != null || max != null)
            	missingBuilder.setRange(new Range.Builder().setMinValue(min).setMaxValue(max).build());
            
            
            // The "Value" list may hold entries of any ParamValue subtype. Each is stored as text
            // through toString() of its raw value, with no display label.
            if ((param = missingParamVal.get("Value")) != null && checkForNullValue(param)) {
                Iterator<ParamValue> itpv = ((ListParamValue)param.getValue()).iterator();
                PlainValues.Builder plainValBuilder = new PlainValues.Builder();
                while (itpv.hasNext()) {
                    ParamValue pv = itpv.next();
                    // A null raw value would fail here, since toString() is called on it directly.
                    plainValBuilder.addPlainValue(new PlainValue.Builder().setValue(pv.getRawValue().toString()).build());
                }
                missingBuilder.setPlainValues(plainValBuilder.build());
            }
            
            // MissingValues is set whenever the struct exists, even if none of its keys were
            // present.
            contentBuilder.setMissingValues(missingBuilder.build());
        }
        

        // Each entry of "values" must be a struct and is converted by makeValidValue. Input order
        // is kept.
        if (validValParamVal != null) {
        	Iterator<ParamValue> validValIt = validValParamVal.iterator();
        	ValidValues.Builder vValuesBuilder = new ValidValues.Builder();
            while (validValIt.hasNext()) {
            	vValuesBuilder.addValidValue(
            		makeValidValue((StructParamValue)validValIt.next()));
            }
            
            // An empty "values" list still sets an empty ValidValues on the content.
            contentBuilder.setValues(vValuesBuilder.build());
        }

        
        if (valueLabelsParamVal != null) {
        	Iterator<ParamValue> valueLabelsIt = valueLabelsParamVal.iterator();
        	ValueLabels.Builder valueLabelsBuilder = new ValueLabels.Builder();
        	// All value/label pairs go into one PlainValues, which is wrapped in ValueLabels after
        	// the loop.
        	PlainValues.Builder pvsBuilder = new PlainValues.Builder();
            while (valueLabelsIt.hasNext()) {
            	StructParamValue sParamValue = (StructParamValue)valueLabelsIt.next(); 
            	PlainValue.Builder pvBuilder = new PlainValue.Builder();
                // Both value and displayLabel must be strings here, unlike the missing "Value"
                // list, which accepts any type.
                pvBuilder
                        .setValue(((param = sParamValue.get("value")) != null && checkForNullValue(param)) ? ((StringParamValue)param.getValue()).getValue() : null)
                        .setDisplayLabel(((param = sParamValue.get("displayLabel")) != null && checkForNullValue(param)) ? ((StringParamValue)param.getValue()).getValue() : null);
                pvsBuilder.addPlainValue(pvBuilder.build());
            }
            
            contentBuilder.setValueLabels(valueLabelsBuilder.setPlainValues(pvsBuilder.build()).build());
        }
        

        // The field's own range follows the same rules as the missing-value range: real or integer
        // bounds, and it is created only if at least one bound exists.
        if (rangeParamVal != null) {
            Double min = ((param = rangeParamVal.get("minValue")) != null && checkForNullValue(param)) ? (param.getValue() instanceof RealParamValue ? new Double(((RealParamValue)param.getValue()).getValue()) : (new Double(((IntParamValue)param.getValue()).getValue()))) : null;
            Double max = ((param = rangeParamVal.get("maxValue")) != null && checkForNullValue(param)) ? (param.getValue() instanceof RealParamValue ? new Double(((RealParamValue)param.getValue()).getValue()) : (new Double(((IntParamValue)param.getValue()).getValue()))) : null;

            if (min != null || max != null)
            	contentBuilder.setRange(new Range.Builder().setMinValue(min).setMaxValue(max).build());
        }
        
        
        if (geoParamVal != null) {
            
            // All geo entries except isProjected are read as strings. coordinates and wkid are
            // parsed later with Integer.valueOf, so non-numeric text throws NumberFormatException.
            String type = (param = geoParamVal.get("type")) != null && checkForNullValue(param) ? ((StringParamValue)param.getValue()).getValue() : null;
            String coordinates = (param = geoParamVal.get("coordinates")) != null && checkForNullValue(param) ? ((StringParamValue)param.getValue()).getValue() : null;
            String wkid = (param = geoParamVal.get("wkid")) != null && checkForNullValue(param) ? ((StringParamValue)param.getValue()).getValue() : null;
            String csname = (param = geoParamVal.get("csname")) != null && checkForNullValue(param) ? ((StringParamValue)param.getValue()).getValue() : null;
            Boolean isProjected = (param = geoParamVal.get("isProjected")) != null && checkForNullValue(param) ? ((BoolParamValue)param.getValue()).getValue() : null;
            
            StructParamValue geoEnvelope = (param = geoParamVal.get("GeoEnvelope")) != null && checkForNullValue(param) ? (StructParamValue)param.getValue() : null;
            GeoEnvelope envelope = null; 
            if(geoEnvelope != null) {
	            // Envelope corners must be RealParamValue; an integer corner fails this cast,
	            // unlike range bounds, which accept integers.
	            Double geo_envlope_leftUpperX 	= (param = geoEnvelope.get("leftUpperX")) != null && checkForNullValue(param) ? new Double(((RealParamValue)param.getValue()).getValue()) : null;
	            Double geo_envlope_leftUpperY 	= (param = geoEnvelope.get("leftUpperY")) != null && checkForNullValue(param) ? new Double(((RealParamValue)param.getValue()).getValue()) : null;
	            Double geo_envlope_rightLowerX  = (param = geoEnvelope.get("rightLowerX")) != null && checkForNullValue(param) ? new Double(((RealParamValue)param.getValue()).getValue()) : null;
	            Double geo_envlope_rightLowerY 	= (param = geoEnvelope.get("rightLowerY")) != null && checkForNullValue(param) ? new Double(((RealParamValue)param.getValue()).getValue()) : null;
	            
	            // The envelope is built whenever the "GeoEnvelope" struct exists, even if all four
	            // corners are absent and therefore null.
	            envelope = new GeoEnvelope.Builder().setLeftUpperX(geo_envlope_leftUpperX).setLeftUpperY(geo_envlope_leftUpperY).setRightLowerX(geo_envlope_rightLowerX).setRightLowerY(geo_envlope_rightLowerY).build();
            }
            
            String wkt = (param = geoParamVal.get("wkt")) != null && checkForNullValue(param) ? ((StringParamValue)param.getValue()).getValue() : null;
            
            // Inside this block geoParamVal is non-null, so a GeoElement is always set, even for
            // an empty Geo struct.
            if (type != null || coordinates != null || wkid != null || csname != null || isProjected != null || wkt != null || geoParamVal != null)
            	contentBuilder.setGeoElement(new GeoElement.Builder()
                        .setType(GeometryType.fromString(type))
                        .setCoordinates(coordinates == null ? null : Integer.valueOf(coordinates))
                        .setWkid(wkid == null ? null : Integer.valueOf(wkid))
                        .setCsname(csname)
                        .setIsProjected(isProjected)
                        .setWkt(wkt)
                        .setEnvelope(envelope)
                        .build());
        }
        
        // Content is returned even when every section is absent, so every Field and BaseField
        // receives a BaseFieldContent.
        return contentBuilder.build();
    }
    
    /**
     * This never returns false: it either throws LocException with the parameter name in the
     * message, or returns true. That is what lets it serve as the middle term of the && guards
     * above.
     */
    private static boolean checkForNullValue(Parameter param) {
    	if (param.getValue() == null)
    		throw new LocException(new LocMsg(Messages.NULL_VALUE_SUPPLIED, new Object[]{param.getName()}));
    	else
    		return true;
    }
    
    // Builds a ValidValue from one entry of the "values" list.
    private static ValidValue makeValidValue(StructParamValue structParamValue) {
        // flagValue must be a BoolParamValue. definePartition is text converted through
        // Partition.fromString, and value and displayLabel are plain strings; any key may be
        // absent and then gives null.
        ValidValue.Builder builder = new ValidValue.Builder();
        Parameter param = null;
        builder
            .setValue(((param = structParamValue.get("value")) != null && checkForNullValue(param) ? ((StringParamValue)param.getValue()).getValue() : null))
            .setDisplayLabel(((param = structParamValue.get("displayLabel")) != null && checkForNullValue(param))? ((StringParamValue)param.getValue()).getValue() : null)
            .setFlagValue(((param = structParamValue.get("flagValue")) != null && checkForNullValue(param)) ? ((BoolParamValue)param.getValue()).getValue() : null)
            .setDefinePartition(((param = structParamValue.get("definePartition")) != null && checkForNullValue(param)) ? Partition.fromString(((StringParamValue)param.getValue()).getValue()) : null);
            
        return builder.build();
    }
     
}

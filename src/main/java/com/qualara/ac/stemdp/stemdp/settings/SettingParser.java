/*
 * Turns framework Parameters into one StemdpSettings object for a single data set of a data
 * bundle, checking each named field against a VarList and its structure against the data model's
 * Fields. parse reads the bundle type and the regular, layout and point occurrence structs, then
 * builds the date/time convertor settings, then parses the struct chosen by the DataSetType, then
 * the new output field names and a few flags. parseAndvalidate runs parse and then applies the
 * cross-field rules, throwing ACException with a message key at the first rule broken. Later steps
 * read values that earlier steps leave in parser fields, so the call order inside parse matters.
 */
package com.qualara.ac.stemdp.stemdp.settings;

import com.qualara.ac.acbase.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.actimeseries.datetime.ConvertorSettings;
import com.qualara.ac.actimeseries.datetime.CyclicValidRange;
import com.qualara.ac.actimeseries.datetime.DateTimeConvertor;
import com.qualara.ac.actimeseries.datetime.DayOfWeek;
import com.qualara.ac.actimeseries.datetime.TimeInterval;
import com.qualara.ac.stemdp.stemdp.base.StemdpUtils;
import com.qualara.ac.stemdp.stemdp.i18n.Messages;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Structure;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * A parser for setting parameters.
 */
public class SettingParser {
    public String copyright() {
        return "Copyright Example Corp. 2011";
    }

    /**
     * Picks which data set's fields parse reads. REGULAR_DATA and LAYOUT_DATA work in both bundle
     * types, and POINT_OCCURRENCE_DATA works only in a point occurrence bundle. OTHER matches no
     * branch, so only the convertor, new-field and flag settings get parsed.
     */
    public enum DataSetType {
        REGULAR_DATA, LAYOUT_DATA, POINT_OCCURRENCE_DATA, OTHER
    }

    /**
     * Set to true only by the three-argument constructor. When true, parseAndvalidate also checks
     * the coordinate index lists built from the variable list.
     */
    private boolean validateWithVarList = false;

    private VarList varList;
    private DataModel dataModel;
    private Fields fields;
    private Parameters parameters;
    /**
     * Typed reader over the top-level parameters, such as dataBundleType and the time settings.
     * Members of the struct parameters are read through get on the StructParamValue fields below.
     */
    private ParamParser parser;;
    /**
     * The single result object. getSettings and both parse methods return this same instance, so a
     * second parse on the same parser overwrites values in place and keeps any value it does not
     * reach.
     */
    private StemdpSettings settings = new StemdpSettings();
    /**
     * Struct values chosen in parse by bundle type. pointOccData stays null for a regular bundle,
     * and the parse helpers read the members of these structs by name.
     */
    private StructParamValue regularData = null;
    private StructParamValue layoutData = null;
    private StructParamValue pointOccData = null;
    private StructParamValue newFieldsData = null;

    /**
     * Holds the names of input fields already in use: the cyclic, geo key and input fields of
     * regular data and the cyclic fields of point occurrence data. It is cleared when a bundle is
     * parsed, and parseAndvalidate then adds the new output names to it, rejecting any name
     * already present.
     */
    private Set<String> fieldsNameSet = new HashSet<String>(); // record all updated field name

    /**
     * Output field names read by parseNewField. They stay null when the newFields parameter is
     * absent, and parseAndvalidate then fails on the time index name.
     */
    private String newTargetName = null;
    private String newTimeIndexName = null;
    private String newAreaName = null;
    private List<String> newCoordinatesFieldNames = new LinkedList<String>();

    /**
     * Built in parseConvertorSettings. parseDataTimeFields reads its time interval, so the
     * convertor must be parsed before any data set is parsed.
     */
    protected ConvertorSettings inputConvertorSettings;
    protected DateTimeConvertor inputConvertor;

    /**
     * Receives the convertor settings and then reads its own values from the same ParamParser
     * inside parseConvertorSettings.
     */
    protected ValuesSelectSettings valuesSelectSettings = new ValuesSelectSettings();

    /**
     * Period and offset lists for a cyclic time interval, filled by setConvertorSettings.
     * parseDataTimeFields requires each list to hold one entry fewer than the cyclic field list.
     */
    protected List<Integer> cycPeriodList = new ArrayList<Integer>();
    protected List<Integer> cycOffsetList = new ArrayList<Integer>();

    /**
     * Constructs a setting parser without variable list and data model.
     * 
     * @param parameters
     */
    public SettingParser(Parameters parameters) {
        // dataModel and fields stay null here, and validateWithVarList is false, so
        // parseAndvalidate skips its coordinate index checks. The fields lookups elsewhere run
        // only after varList has found the name.
        varList = new VarList();
        this.parameters = parameters;
        parser = ParamParser.getParser(parameters);
        validateWithVarList = false;
    }

    public StemdpSettings getSettings() {
        return settings;
    }

    /**
     * Constructs a setting parser with variable list and data model.
     * 
     * @param varList
     * @param parameters
     * @param dataModel
     */
    public SettingParser(VarList varList, Parameters parameters, DataModel dataModel) {
        // dataModel must be non-null, because its Fields are fetched here and then used for every
        // LIST-structure check in the parse methods.
        this.varList = varList;
        this.dataModel = dataModel;
        this.fields = this.dataModel.getFields();
        this.parameters = parameters;
        parser = ParamParser.getParser(parameters);
        validateWithVarList = true;
    }

    /**
     * Parse all settings from parameters
     * 
     * @param dataType
     * @return the parsed settings
     */
    public StemdpSettings parse(DataSetType dataType) {
        // A missing dataBundleType is treated as REGULAR. A regular bundle reads the regular and
        // layout structs and the flag that shows whether layout data is present. A point
        // occurrence bundle also reads pointOccData but leaves hasLayoutData at whatever the
        // settings already hold. Any other string sets the bundle type to null.
        String dataBundleType = parser.getString("dataBundleType");
        if (dataBundleType == null || dataBundleType.equals(DataBundleType.REGULAR.name())) {
            settings.setDataBundleType(DataBundleType.REGULAR);
            // Regular Data
            regularData = (StructParamValue) (parameters.getParameter("regularData").getValue());
            // Layout Data
            layoutData = (StructParamValue) (parameters.getParameter("layoutData").getValue());
            // check if the layout data input field is visible
            boolean hasLayoutData = parser.getBool("hasLayoutForRegDataBundle");
            settings.setHasLayoutData(hasLayoutData);
        } else if (dataBundleType.equals(DataBundleType.POINT_OCCURRENCE.name())) {
            settings.setDataBundleType(DataBundleType.POINT_OCCURRENCE);
            // Regular Data
            regularData = (StructParamValue) (parameters.getParameter("regularData").getValue());
            // Point Occurrence Data
            pointOccData = (StructParamValue) (parameters.getParameter("pointOccData").getValue());
            // Layout Data
            layoutData = (StructParamValue) (parameters.getParameter("layoutData").getValue());
        } else {
            settings.setDataBundleType(null);
        }

        // Must run before the bundle parsing below. parseDataTimeFields reads
        // inputConvertorSettings and the cyclic period and offset lists, and this call fills them.
        parseConvertorSettings();

        // The same null-or-REGULAR test routes to the regular bundle. Every other value goes to
        // the point occurrence bundle, including a value that set the bundle type to null above.
        if (dataBundleType == null || dataBundleType.equals(DataBundleType.REGULAR.name())) {
            parseRegularDataBundle(dataType);
        } else {
            parsePointOccDataBundle(dataType);
        }

        // Runs after the bundle parse, so fieldsNameSet, which that parse cleared, holds only
        // input names when parseAndvalidate compares the new names against it.
        parseNewField();

        // Coordinate Type
        String coordinateType = parser.getString("coordinateType");
        // A missing coordinate type defaults to TWO_D. A string that matches neither constant's
        // toString leaves the stored coordinate type unchanged.
        if (coordinateType == null) {
            settings.setCoordinateType(CoordinateType.TWO_D);
        } else {
            if (coordinateType.equals(CoordinateType.THREE_D.toString())) {
                settings.setCoordinateType(CoordinateType.THREE_D);
            } else if (coordinateType.equals(CoordinateType.TWO_D.toString())) {
                settings.setCoordinateType(CoordinateType.TWO_D);
            }
        }

        // Both this flag and checkInputFieldsRange default to true when the parser yields null for
        // them.
        Boolean isHandleMissRecs = parser.getBool("isHandleMissRecs");

        if (isHandleMissRecs == null) {
            settings.setHandleMissRecs(true);
        } else
            settings.setHandleMissRecs(isHandleMissRecs);

        Boolean isCheckInputFieldsRange = parser.getBool("checkInputFieldsRange");
        if (isCheckInputFieldsRange == null) {
            settings.setCheckInputFieldsRange(true);
        } else
            settings.setCheckInputFieldsRange(isCheckInputFieldsRange);

        return settings;
    }

    /**
     * Parse parameters and validate them
     * 
     * @param dataType
     * @return the parsed and validated settings
     */
    public StemdpSettings parseAndvalidate(DataSetType dataType) {
        parse(dataType);

        // For a regular bundle: LAYOUT_DATA requires a layout stream. When layout data is shown,
        // the layout geo key list must not be empty, and a list holding only one empty string also
        // counts as empty. Without layout data, a coordinate list must have 2 entries for TWO_D or
        // 3 for THREE_D.
        if (settings.getDataBundleType().equals(DataBundleType.REGULAR)) {
            // should exist data stream
            String regularStream = settings.getLayoutDataStream();
            if (dataType.equals(DataSetType.LAYOUT_DATA)) {
                if (regularStream == null || regularStream.equals(""))
                    throw new ACException(Messages.SETTING_NO_SPATIAL_DATA);
            }
            // should has geo Key

            if (settings.isHasLayoutData()) {
                List<String> li = getParamStrListValFromStruct(layoutData, "geoKeyList");
                if (li == null || li.size() == 0 || li.size() == 1 && li.get(0).equals("")) {
                    throw new ACException(Messages.SETTING_NO_GEO_KEY_IN_LAYOUT_DATA);
                }
            } else {
                List<Integer> coordinatesList = settings.getRegularCoorFieldIdxList();
                if (coordinatesList != null) {
                    // && binds tighter than ||, so the test reads (TWO_D and size not 2) or
                    // (THREE_D and size not 3). For example, TWO_D with x, y and z fields gives
                    // size 3 and throws.
                    if (settings.getCoordinateType().equals(CoordinateType.TWO_D) && coordinatesList.size() != 2 || settings.getCoordinateType().equals(CoordinateType.THREE_D) && coordinatesList.size() != 3)
                        throw new ACException(Messages.SETTING_COORDINATE_TYPE_MISMATCH);
                }
            }

        } else {
            // For a point occurrence bundle, REGULAR_DATA requires the regular stream and either
            // geo keys or coordinate field names. A regular data set with coordinates but no geo
            // key passes.
            if (dataType.equals(DataSetType.REGULAR_DATA)) {
                // should exist data stream
                String regStream = settings.getRegularDataStream();
                if (regStream == null || regStream.equals(""))
                    throw new ACException(Messages.SETTING_NO_REGULAR_DATA);
                // should has geo Key
                List<String> li = settings.getRegularGeoKeyList();
                if (li == null || li.size() == 0 || li.size() == 1 && li.get(0).equals("")) {
                    List<String> coor = settings.getRegularCoorFieldNameList();
                    if (coor == null || coor.size() <= 0)
                        throw new ACException(Messages.SETTING_NO_GEO_KEY_IN_REGULAR_DATA);
                }
            }
            // POINT_OCCURRENCE_DATA requires its stream, and a bandwidth above 0 needs a unit.
            // With a variable list, the coordinate index list must also start with a non-negative
            // index. parsePointOccData leaves that list empty when the coordinatesField name is
            // blank, so a blank name fails here.
            if (dataType.equals(DataSetType.POINT_OCCURRENCE_DATA)) {
                // should exist data stream
                String pointOccStream = settings.getPointOccDataStream();
                if (pointOccStream == null || pointOccStream.equals(""))
                    throw new ACException(Messages.SETTING_NO_POINT_OCC_DATA);
                if (settings.getPointOccBandWidth() > 0 && settings.getPointOccBandWidthUnit() == null)
                    throw new ACException(Messages.SETTING_NO_BANDWIDTH_UNIT);
                if (validateWithVarList) {
                    List<Integer> coor = settings.getPointOccCoorFieldIdxList();
                    if (coor == null || coor.isEmpty() || coor.get(0) < 0) {
                        throw new ACException(Messages.INVALID_COORDINATE_FIELD);
                    }
                }
            }
        }

        // if define layout data, then
        // should exist spatial data stream

        if (settings.isHasLayoutData()) {
            // hasLayoutData is only set for a regular bundle. This block checks the layout stream
            // read straight from the struct, then applies the polygon, centroid and geo key rules
            // in checkLayoutSettings.
            String s = getParamStrValFromStruct(layoutData, "dataStream");
            if (s == null || s.equals(""))
                throw new ACException(Messages.SETTING_NO_SPATIAL_DATA);
            checkLayoutSettings();
        }

        // In a point occurrence bundle, the layout rules apply when the layout stream is set or
        // the intensity measure is COUNT. By precedence the test is (stream set) or isCount, so
        // COUNT with no layout stream throws SETTING_NO_SPATIAL_DATA. Otherwise the regular struct
        // must list coordinate fields whose count matches the coordinate type.
        if (settings.getDataBundleType().equals(DataBundleType.POINT_OCCURRENCE)) {
            boolean isCount = false;

            String intenstityMeasure = getParamStrValFromStruct(pointOccData, "intensityMeasure");
            if (IntensityMeasure.COUNT.name().equals(intenstityMeasure)) {
                isCount = true;
            }
            String s = getParamStrValFromStruct(layoutData, "dataStream");
            if ((s != null) && (!s.equals("")) || isCount) {// if point occurrence data, and it has layout data, then we need valid
                // geoKeys,
                // or use default 2D or 3D
                // should exist spatial data stream
                if (s == null || s.equals(""))
                    throw new ACException(Messages.SETTING_NO_SPATIAL_DATA);
                // should has geo Key
                checkLayoutSettings();

            } else { // should has coordinate Fieldname in Regular data when there is no layout data
                // The list is read raw from the struct with empty entries dropped, so blank names
                // do not count toward the required 2 or 3.
                List<String> coor = getParamStrListValFromStruct(regularData, "coordinatesFieldList");
                if (coor == null || coor.size() <= 0)
                    throw new ACException(Messages.SETTING_NO_GEO_KEY_IN_REGULAR_DATA);
                if (settings.getCoordinateType().equals(CoordinateType.TWO_D) && coor.size() != 2 || settings.getCoordinateType().equals(CoordinateType.THREE_D) && coor.size() != 3)
                    throw new ACException(Messages.SETTING_COORDINATE_TYPE_MISMATCH);
            }
        }
        // check duplicated field names in new target, area size and time index

        if (this.newTargetName != null && !this.newTargetName.isEmpty()) {
            // Each new name is checked against the input names and against the new names added
            // before it, in this order: target, area, time index, coordinates. A blank target or
            // area name is skipped. For example, a new area name equal to the new target name
            // throws with that name.
            if (this.fieldsNameSet.contains(newTargetName)) {
                throw new ACException(Messages.SETTING_DUPLICATED_FIELD_NAME_IN_NEW_TARGET, newTargetName);
            } else {
                this.fieldsNameSet.add(newTargetName);
            }
        }

        if (this.newAreaName != null && !this.newAreaName.isEmpty()) {
            if (this.fieldsNameSet.contains(newAreaName)) {
                throw new ACException(Messages.SETTING_DUPLICATED_FIELD_NAME_IN_NEW_AREA_SIZE, newAreaName);
            } else {
                this.fieldsNameSet.add(newAreaName);
            }
        }

        // The new time index name is required, unlike the target and area names. The new
        // coordinate names are checked only after it passes, and blank coordinate names are
        // skipped.
        if (this.newTimeIndexName == null || this.newTimeIndexName.isEmpty()) {
            throw new ACException(Messages.TIME_INDEX_NAME_NOT_DEFINED);
        } else if (this.fieldsNameSet.contains(newTimeIndexName)) {
            throw new ACException(Messages.SETTING_DUPLICATED_FIELD_NAME_IN_NEW_TIME_INDEX, newTimeIndexName);
        } else {
            this.fieldsNameSet.add(newTimeIndexName);

            for (String val : newCoordinatesFieldNames) {
                if (val == null || val.isEmpty()) {
                    continue;
                }
                if (this.fieldsNameSet.contains(val)) {
                    throw new ACException(Messages.SETTING_DUPLICATED_FIELD_NAME_IN_NEW_COORDINATE_FIELD, val);
                } else {
                    this.fieldsNameSet.add(val);
                }
            }
        }

        // With a variable list, a regular data set's coordinate index list, when present and not
        // empty, must match the coordinate type. This also covers the point occurrence bundle,
        // where the regular-bundle branch above did not run.
        if (validateWithVarList) {
            if (dataType.equals(DataSetType.REGULAR_DATA)) {
                List<Integer> coor = settings.getRegularCoorFieldIdxList();
                if (coor != null && !coor.isEmpty()) {
                    if (settings.getCoordinateType().equals(CoordinateType.TWO_D) && coor.size() != 2 || settings.getCoordinateType().equals(CoordinateType.THREE_D) && coor.size() != 3)
                        throw new ACException(Messages.SETTING_COORDINATE_TYPE_MISMATCH);
                }
            }
        }

        return settings;
    }

    /**
     * Checks setting relationship between Layout data and Regular data
     */
    private void checkLayoutSettings() {
        // should has spatial data field (boundary, center, etc)
        String boundFld = getParamStrValFromStruct(layoutData, "polygonField");
        // A layout needs a polygon field or, failing that, a centroid field. It throws only when
        // both names are missing or empty.
        if (boundFld == null || boundFld.equals("")) {
            // may has centroid instead of boundary
            String centerFld = getParamStrValFromStruct(layoutData, "centroidField");
            if (centerFld == null || centerFld.equals("")) {
                throw new ACException(Messages.INVALID_POLYGON_FIELD);
            }
        }

        // should has geo Key
        List<String> liLayout = getParamStrListValFromStruct(layoutData, "geoKeyList");
        // Both geo key lists come from the structs with empty entries removed, and each must be
        // non-empty and the same length as the other. For example, layout keys STATE and COUNTY
        // against the single regular key STATE give sizes 2 and 1, which throws
        // SETTING_GEOKEY_NUM_NOT_MATCH.
        if (liLayout == null || liLayout.size() == 0)
            throw new ACException(Messages.SETTING_NO_GEO_KEY_IN_LAYOUT_DATA);
        List<String> liReg = getParamStrListValFromStruct(regularData, "geoKeyList");
        if (liReg == null || liReg.size() == 0)
            throw new ACException(Messages.SETTING_NO_GEO_KEY_IN_REGULAR_DATA);
        if (liLayout.size() != liReg.size())
            throw new ACException(Messages.SETTING_GEOKEY_NUM_NOT_MATCH);
    }

    /**
     * Parses Regular Data Bundle or Layout Data Bundle
     * 
     * @param dataType
     */
    private void parseRegularDataBundle(DataSetType dataType) {
        // The name set is reset for each bundle parse, so names left from an earlier parse do not
        // count as duplicates.
        this.fieldsNameSet.clear();

        if (dataType.equals(DataSetType.REGULAR_DATA)) {
            parseRegularData();
        } else if (dataType.equals(DataSetType.LAYOUT_DATA)) {
            parseLayoutData();
        }
    }

    /**
     * The area and target fields store -1 when their name is not in varList. Each name in the
     * coordinate, cyclic, geo key and input lists must be found, or METADATA_VAR_IS_MISSING is
     * thrown. Every one of these fields must be a non-LIST field.
     */
    private void parseRegularData() {
        // Data Stream
        String s = getParamStrValFromStruct(regularData, "dataStream");
        settings.setRegularDataStream(s);

        // Area size field
        s = getParamStrValFromStruct(regularData, "areaField");
        settings.setRegularRegionSizeField(varList.indexOf(s));

        if (settings.getRegularRegionSizeField() != -1) {
            if (fields.getField(s).getStructure() == Structure.LIST) {
                throw new ACException(ACMessages.METADATA_VAR_NOT_SUPPORT_LIST_FIELD, s);
            }
        }
        // Target field
        s = getParamStrValFromStruct(regularData, "targetField");
        settings.setRegularTargetField(varList.indexOf(s));

        if (settings.getRegularTargetField() != -1) {
            if (fields.getField(s).getStructure() == Structure.LIST) {
                throw new ACException(ACMessages.METADATA_VAR_NOT_SUPPORT_LIST_FIELD, s);
            }
        }
        // Coordinate fields
        Parameter param = regularData.get("coordinatesFieldList");
        // A missing parameter stores null. A parameter whose value is null leaves the previous
        // coordinate settings untouched.
        if (param == null) {
            settings.setRegularCoorFieldIdxList(null);
        } else {
            ListParamValue locValue = (ListParamValue) param.getValue();
            if (locValue != null) {
                Iterator<ParamValue> locIter = locValue.iterator();
                List<Integer> locations = new ArrayList<Integer>();
                List<String> keyList = new ArrayList<String>();
                String coordinate;

                // A null raw value ends the loop, so any entries after it are ignored. Blank names
                // are skipped and the loop goes on. Names and indexes are added in step, so
                // position i in both lists refers to the same field.
                while (locIter.hasNext()) {
                    ParamValue loc = locIter.next();
                    if (loc.getRawValue() == null) {
                        break;
                    }
                    coordinate = ((StringParamValue) loc).getValue();
                    if (!StemdpUtils.isValidString(coordinate)) {
                        // no defined field name in the list;
                        continue;
                    }

                    int idx = this.varList.indexOf(coordinate);
                    if (idx != -1) {
                        if (fields.getField(coordinate).getStructure() == Structure.LIST) {
                            throw new ACException(ACMessages.METADATA_VAR_NOT_SUPPORT_LIST_FIELD, coordinate);
                        }
                        if (idx >= 0) {
                            keyList.add(coordinate);
                            locations.add(idx);
                        }
                    } else {
                        throw new ACException(ACMessages.METADATA_VAR_IS_MISSING, coordinate);
                    }
                }
                settings.setRegularCoorFieldIdxList(locations);
                settings.setRegularCoorFieldNameList(keyList);
            }
        }

        // Cycle fields
        param = regularData.get("cyclicFieldList");
        // Cyclic names that are found are also recorded in fieldsNameSet. For a non-standard
        // interval, the later parseDataTimeFields call overwrites this list with one built from
        // the same parameter.
        if (param == null) {
            settings.setRegularCycFieldList(null);
        } else {
            ListParamValue keysVal = (ListParamValue) param.getValue();
            if (keysVal != null) {
                Iterator<ParamValue> iter = keysVal.iterator();
                List<Integer> idxList = new ArrayList<Integer>();
                while (iter.hasNext()) {
                    ParamValue key = iter.next();
                    if (key.getRawValue() == null) {
                        break;
                    }
                    String value = (String) (key.getRawValue());
                    if (!StemdpUtils.isValidString(value)) {
                        // no defined field name in the list;
                        continue;
                    }
                    int id = this.varList.indexOf(value);
                    if (id != -1) {
                        if (fields.getField(value).getStructure() == Structure.LIST) {
                            throw new ACException(ACMessages.METADATA_VAR_NOT_SUPPORT_LIST_FIELD, value);
                        }
                        if (value != null) {
                            this.fieldsNameSet.add(value);
                        }
                        idxList.add(id);
                    } else {
                        throw new ACException(ACMessages.METADATA_VAR_IS_MISSING, value);
                    }

                }

                settings.setRegularCycFieldList(idxList);
            }
        }
        // Stores names and indexes in step. parseAndvalidate reads the name list to decide whether
        // a regular data set has geo keys.
        param = regularData.get("geoKeyList");
        if (param == null) {
            settings.setRegularGeoKeyList(null);
        } else {
            ListParamValue keysVal = (ListParamValue) param.getValue();
            if (keysVal != null) {
                Iterator<ParamValue> iter = keysVal.iterator();
                List<String> keyList = new ArrayList<String>();
                List<Integer> keyInds = new ArrayList<Integer>();
                while (iter.hasNext()) {
                    ParamValue key = iter.next();
                    if (key.getRawValue() == null) {
                        break;
                    }
                    String value = (String) (key.getRawValue());
                    if (!StemdpUtils.isValidString(value)) {
                        // no defined field name in the list;
                        continue;
                    }

                    int ind = this.varList.indexOf(value);
                    if (ind != -1) {
                        if (fields.getField(value).getStructure() == Structure.LIST) {
                            throw new ACException(ACMessages.METADATA_VAR_NOT_SUPPORT_LIST_FIELD, value);
                        }
                        if (value != null) {
                            this.fieldsNameSet.add(value);
                        }
                        keyList.add(value);
                        keyInds.add(ind);
                    } else {
                        throw new ACException(ACMessages.METADATA_VAR_IS_MISSING, value);
                    }

                }

                settings.setRegularGeoKeyList(keyList);
                settings.setRegularGeoKeyIdxList(keyInds);
            }
        }

        // Comes after the cyclic block, so for a non-standard interval its validated cyclic list
        // is the one kept. For a standard interval it sets the regular time field.
        parseDataTimeFields(regularData, DataSetType.REGULAR_DATA);

        // Input field
        param = regularData.get("inputFieldList");
        if (param == null) {
            settings.setRegularInputFieldIdxList(null);
        } else {
            ListParamValue inputValue = (ListParamValue) param.getValue();
            if (inputValue != null) {
                Iterator<ParamValue> inputIter = inputValue.iterator();
                List<Integer> inputs = new ArrayList<Integer>();
                while (inputIter.hasNext()) {
                    ParamValue input = inputIter.next();
                    if (input.getRawValue() == null) {
                        break;
                    }
                    String value = ((StringParamValue) input).getValue();
                    if (!StemdpUtils.isValidString(value)) {
                        // no defined field name in the list;
                        continue;
                    }
                    // Input names go into fieldsNameSet before the varList lookup, unlike in the
                    // blocks above. An unknown name still throws right after.
                    if (value != null) {
                        this.fieldsNameSet.add(value);
                    }

                    int id = this.varList.indexOf(value);
                    if (id != -1) {

                        if (fields.getField(value).getStructure() == Structure.LIST) {
                            throw new ACException(ACMessages.METADATA_VAR_NOT_SUPPORT_LIST_FIELD, value);
                        }
                        inputs.add(id);
                    } else {
                        throw new ACException(ACMessages.METADATA_VAR_IS_MISSING, value);
                    }

                }

                settings.setRegularInputFieldIdxList(inputs);
            }
        }
    }

    /**
     * Geo keys and region names use the same loop as the regular lists (stop at null, skip blanks,
     * throw on unknown names) but add nothing to fieldsNameSet. The polygon and centroid fields
     * must be LIST fields, the reverse of the rule for other fields. The area field must not be a
     * LIST field.
     */
    private void parseLayoutData() {
        // Data Stream
        String s = getParamStrValFromStruct(layoutData, "dataStream");
        settings.setLayoutDataStream(s);

        // Geo Key
        Parameter param = layoutData.get("geoKeyList");
        if (param == null) {
            settings.setLayoutGeoKeyList(null);
        } else {
            ListParamValue keysVal = (ListParamValue) param.getValue();
            if (keysVal != null) {
                Iterator<ParamValue> iter = keysVal.iterator();
                List<String> keyList = new ArrayList<String>();
                List<Integer> keyInds = new ArrayList<Integer>();
                while (iter.hasNext()) {
                    ParamValue key = iter.next();
                    if (key.getRawValue() == null) {
                        break;
                    }
                    String value = (String) (key.getRawValue());
                    if (!StemdpUtils.isValidString(value)) {
                        // no defined field name in the list;
                        continue;
                    }
                    int ind = this.varList.indexOf(value);
                    if (ind != -1) {
                        if (fields.getField(value).getStructure() == Structure.LIST) {
                            throw new ACException(ACMessages.METADATA_VAR_NOT_SUPPORT_LIST_FIELD, value);
                        }
                        keyList.add(value);
                        keyInds.add(ind);
                    } else {
                        throw new ACException(ACMessages.METADATA_VAR_IS_MISSING, value);
                    }

                }

                settings.setLayoutGeoKeyList(keyList);
                settings.setLayoutGeoKeyIdxList(keyInds);
            }
        }
        // Layout Region Name
        Parameter paramName = layoutData.get("regionNames");
        if (paramName == null) {
            settings.setLayoutRegionNameList(null);
        } else {
            ListParamValue keysVal = (ListParamValue) paramName.getValue();
            if (keysVal != null) {
                Iterator<ParamValue> iter = keysVal.iterator();
                List<String> keyList = new ArrayList<String>();
                List<Integer> keyInds = new ArrayList<Integer>();
                while (iter.hasNext()) {
                    ParamValue key = iter.next();
                    if (key.getRawValue() == null) {
                        break;
                    }
                    String value = (String) (key.getRawValue());
                    if (!StemdpUtils.isValidString(value)) {
                        // no defined field name in the list;
                        continue;
                    }
                    int ind = this.varList.indexOf(value);
                    if (ind != -1) {
                        if (fields.getField(value).getStructure() == Structure.LIST) {
                            throw new ACException(ACMessages.METADATA_VAR_NOT_SUPPORT_LIST_FIELD, value);
                        }
                        keyList.add(value);
                        keyInds.add(ind);
                    } else {
                        throw new ACException(ACMessages.METADATA_VAR_IS_MISSING, value);
                    }

                }

                settings.setLayoutRegionNameList(keyList);
                settings.setLayoutRegionNameIdxList(keyInds);
            }

        }
        // layout polygonField
        s = getParamStrValFromStruct(layoutData, "polygonField");

        settings.setLayoutPolygonField(varList.indexOf(s));
        if (settings.getLayoutPolygonField() != -1) {
            if (fields.getField(s).getStructure() != Structure.LIST) {
                throw new ACException(Messages.INVALID_POLYGON_FIELD, s);
            }
        }

        // Export geo id field
        s = getParamStrValFromStruct(layoutData, "exportedGeoID");
        // The exported geo ID field only gets its index; it has no structure check.
        settings.setLayoutGeoIdField(varList.indexOf(s));

        // Centroid field
        s = getParamStrValFromStruct(layoutData, "centroidField");
        settings.setLayoutCentroidField(varList.indexOf(s));
        if (settings.getLayoutCentroidField() != -1) {
            if (fields.getField(s).getStructure() != Structure.LIST) {
                throw new ACException(Messages.INVALID_CENTROID_FIELD, s);
            }
        }

        // area field
        s = getParamStrValFromStruct(layoutData, "areaField");
        settings.setLayoutAreaField(varList.indexOf(s));
        if (settings.getLayoutAreaField() != -1) {
            if (fields.getField(s).getStructure() == Structure.LIST) {
                throw new ACException(ACMessages.METADATA_VAR_NOT_SUPPORT_LIST_FIELD, s);
            }
        }
    }

    /**
     * Parses Point Occurrence Data Bundle
     * 
     * @param dataType
     */
    private void parsePointOccDataBundle(DataSetType dataType) {
        // Resets the name set the same way parseRegularDataBundle does. OTHER falls into the empty
        // default and parses nothing.
        this.fieldsNameSet.clear();

        switch (dataType) {
            case REGULAR_DATA: {
                parseRegularData();
            }
                break;
            case POINT_OCCURRENCE_DATA: {
                parsePointOccData();
            }
                break;
            case LAYOUT_DATA: {
                parseLayoutData();
            }
                break;
            default: {
            }
        }
    }

    /**
     * Parses Point Occurrence Data
     */
    private void parsePointOccData() {
        // Data Stream
        String s = getParamStrValFromStruct(pointOccData, "dataStream");
        settings.setPointOccDataStream(s);

        // Coordinates Field
        Parameter param = pointOccData.get("coordinatesField");
        // coordinatesField is a single name, stored as a list of at most one index, and the field
        // must have LIST structure. A blank name leaves the list empty, which parseAndvalidate
        // rejects when it validates against the variable list.
        if (param == null) {
            settings.setPointOccCoorFieldIdxList(null);
        } else {
            StringParamValue locValue = (StringParamValue) param.getValue();
            if (locValue != null) {
                List<Integer> locations = new ArrayList<Integer>();
                if (StemdpUtils.isValidString(locValue.getValue())) {
                    int id = varList.indexOf(locValue.getValue());
                    if (id != -1) {
                        if (fields.getField(locValue.getValue()).getStructure() != Structure.LIST) {
                            throw new ACException(Messages.INVALID_COORDINATE_FIELD, locValue.getValue());
                        }
                        locations.add(id);
                    } else {
                        throw new ACException(ACMessages.METADATA_VAR_IS_MISSING, locValue.getValue());
                    }
                }
                settings.setPointOccCoorFieldIdxList(locations);
            }
        }

        // Date time field
        parseDataTimeFields(this.pointOccData, DataSetType.POINT_OCCURRENCE_DATA);

        // Cycle fields
        param = pointOccData.get("cyclicFieldList");
        // Runs after parseDataTimeFields, so when cyclicFieldList is present, the list built here
        // replaces the one that method stored. This loop stops at the first null entry and does
        // not check that the fields are numeric.
        if (param == null) {
            settings.setPointOccCycFieldList(null);
        } else {
            ListParamValue keysVal = (ListParamValue) param.getValue();
            if (keysVal != null) {
                Iterator<ParamValue> iter = keysVal.iterator();
                List<Integer> idxList = new ArrayList<Integer>();
                while (iter.hasNext()) {
                    ParamValue key = iter.next();
                    if (key.getRawValue() == null) {
                        break;
                    }
                    String value = (String) (key.getRawValue());
                    if (!StemdpUtils.isValidString(value)) {
                        // no defined field name in the list;
                        continue;
                    }
                    int id = this.varList.indexOf(value);
                    if (id != -1) {
                        if (fields.getField(value).getStructure() == Structure.LIST) {
                            throw new ACException(ACMessages.METADATA_VAR_NOT_SUPPORT_LIST_FIELD, value);
                        }
                        if (value != null) {
                            this.fieldsNameSet.add(value);
                        }
                        idxList.add(id);
                    } else {
                        throw new ACException(ACMessages.METADATA_VAR_IS_MISSING, value);
                    }

                }

                settings.setPointOccCycFieldList(idxList);
            }
        }

        // Intensity Measure
        String intensityMeasure = getParamStrValFromStruct(pointOccData, "intensityMeasure");
        // A missing measure or KDE gives KDE, and COUNT gives COUNT. Any other string leaves the
        // stored value unchanged. parseAndvalidate reads the raw string again to decide whether
        // layout data is needed.
        if (intensityMeasure == null || intensityMeasure.equals(IntensityMeasure.KDE.name())) {
            settings.setPointOccIntensityMeasure(IntensityMeasure.KDE);
        } else {
            if (intensityMeasure.equals(IntensityMeasure.COUNT.name())) {
                settings.setPointOccIntensityMeasure(IntensityMeasure.COUNT);
            }
        }

        // Band width
        Parameter p = pointOccData.get("bandWidth");
        // A missing bandwidth or bandwidth percent defaults to 0. A bandwidth above 0 needs a unit
        // in parseAndvalidate.
        if (p == null) {
            settings.setPointOccBandWidth(0D);
        } else {
            RealParamValue bw = (RealParamValue) (p.getValue());

            settings.setPointOccBandWidth(bw.getValue());
        }

        Parameter percent = pointOccData.get("bandWidthPercent");
        if (percent == null) {
            settings.setPointOccBandWidthPercent(0D);
        } else {
            RealParamValue bw = (RealParamValue) (percent.getValue());
            settings.setPointOccBandWidthPercent(bw.getValue());
        }

        // Band width unit
        s = getParamStrValFromStruct(pointOccData, "bandWidthUnit");
        // An empty, missing or unrecognised unit name stores null.
        if (s == null || s.equals("")) {
            settings.setPointOccBandWidthUnit(null);
        } else {
            if (s.equals(BandWidthUnit.FEET.name())) {
                settings.setPointOccBandWidthUnit(BandWidthUnit.FEET);
            } else if (s.equals(BandWidthUnit.METER.name())) {
                settings.setPointOccBandWidthUnit(BandWidthUnit.METER);
            } else if (s.equals(BandWidthUnit.MILE.name())) {
                settings.setPointOccBandWidthUnit(BandWidthUnit.MILE);
            } else if (s.equals(BandWidthUnit.DEGREE.name())) {
                settings.setPointOccBandWidthUnit(BandWidthUnit.DEGREE);
            } else
                settings.setPointOccBandWidthUnit(null);
        }

        // Frequency weight field

        s = getParamStrValFromStruct(pointOccData, "frequencyWeightField");
        // An index of -1 means no weight field. A field that is found must not be a LIST field.
        settings.setPointOccFrequencyWeightField(varList.indexOf(s));

        if (settings.getPointOccFrequencyWeightField() != -1) {
            if (fields.getField(s).getStructure() == Structure.LIST) {
                throw new ACException(ACMessages.METADATA_VAR_NOT_SUPPORT_LIST_FIELD, s);
            }
        }
    }

    /**
     * Parses New Field
     */
    private void parseNewField() {
        // Without a newFields parameter nothing is read, so the new names keep their earlier
        // values, which are null on first use. parseAndvalidate then reports the time index name
        // as undefined.
        Parameter param = this.parameters.getParameter("newFields");
        if (param == null) {
            return;
        }

        newFieldsData = (StructParamValue) param.getValue();

        // New Target Field
        this.newTargetName = getParamStrValFromStruct(newFieldsData, "targetField");
        // Indexes are looked up in the input varList, so a name not in that list stores -1.
        settings.setNewTargetField(varList.indexOf(this.newTargetName));

        // New Time index field
        this.newTimeIndexName = getParamStrValFromStruct(newFieldsData, "timeIndexField");
        settings.setNewTimeIndexField(varList.indexOf(this.newTimeIndexName));

        settings.setNewTimeIndexFieldName(this.newTimeIndexName);

        // New Area field
        this.newAreaName = getParamStrValFromStruct(newFieldsData, "areaField");
        settings.setNewAreaSizeField(varList.indexOf(this.newAreaName));

        // New coordinates field list
        this.newCoordinatesFieldNames.clear();
        // The name list is cleared first so repeated parses do not append to it. Entries stop at
        // the first null raw value. A null name is left out of the names while its index is still
        // appended.
        param = this.newFieldsData.get("coordinatesFieldList");
        if (param != null && param.getValue() != null) {
            ListParamValue locValue = (ListParamValue) param.getValue();
            Iterator<ParamValue> locIter = locValue.iterator();
            List<Integer> locations = new ArrayList<Integer>();
            while (locIter.hasNext()) {
                ParamValue loc = locIter.next();
                if (loc.getRawValue() == null) {
                    break;
                }
                String field = ((StringParamValue) loc).getValue();
                if (field != null) {
                    this.newCoordinatesFieldNames.add(field);
                }
                locations.add(varList.indexOf(field));
            }

            settings.setNewCoordinatesFieldNameList(this.newCoordinatesFieldNames);
            settings.setNewCoordinateFieldIdxList(locations);
        } else {
            // When there is no coordinate list, the stored name list stays as it was and the index
            // list is set to null.
            settings.setNewCoordinateFieldIdxList(null);
        }
    }

    /**
     * Parses all setting parameters for convertor settings
     */
    public void parseConvertorSettings() {

        // With automatic range checking off, explicit start and end times and the non-standard
        // start and end lists are read. With it on, these values are not touched.
        boolean isAutoCheckTimeRange = parser.getBool("autoCheckTimeRange");
        settings.setAutoCheckTimeField(isAutoCheckTimeRange);
        if (!isAutoCheckTimeRange) {
            settings.setStartTime(parser.getDouble("startTime"));
            settings.setEndTime(parser.getDouble("endTime"));
            settings.setNonStdStartTime(parser.getIntList("nonStdStartTime"));
            settings.setNonStdEndTime(parser.getIntList("nonStdEndTime"));
        }

        // The interval must resolve to something other than UNKNOWN, or SETTING_NO_TIME_UNIT is
        // thrown.
        TimeInterval inputInterval = TimeInterval.valueOf(parser.getString("inputInterval"));
        if (inputInterval.equals(TimeInterval.UNKNOWN)) {
            throw new ACException(Messages.SETTING_NO_TIME_UNIT);
        }
        settings.setDateTimeUnit(inputInterval);

        // The builder gets the interval first. setConvertorSettings then adds the values for that
        // interval and fills the cyclic lists, and the built settings are stored both in this
        // parser and in the result.
        ConvertorSettings.Builder builder = new ConvertorSettings.Builder();
        builder.setTimeInterval(inputInterval); // input interval
        setConvertorSettings(inputInterval, builder);

        this.inputConvertorSettings = builder.getSettings();
        this.settings.setInputConvertorSettings(this.inputConvertorSettings);

        // The values-select settings receive the convertor before they parse their own parameters.
        this.valuesSelectSettings.setConvertorSettings(inputConvertorSettings);
        this.valuesSelectSettings.parseParameters(parser);
        settings.setValuesSelectSettings(valuesSelectSettings);
    }

    /**
     * Sets input convertor settings
     * 
     * @param interval
     * @param builder
     */
    private void setConvertorSettings(TimeInterval interval, ConvertorSettings.Builder builder) {

        // timeIncrement is read once and passed to every branch that sets increments. Intervals
        // without a case, such as WEEK or QUARTER, get only the interval the caller set.
        int increments = parser.getInt("timeIncrement");

        switch (interval) {
            // A missing period or offset list becomes an empty list. If periods exist but no
            // offsets do, the offsets are filled with 1 per period; otherwise both lists must be
            // the same length.
            case CYCLIC_PERIOD: {
                builder.setIncrements(increments);

                cycPeriodList = parser.getIntList("cycPeriodList");
                if (cycPeriodList == null) {
                    cycPeriodList = new ArrayList<Integer>();
                }

                cycOffsetList = parser.getIntList("cycOffsetList");
                if (cycOffsetList == null) {
                    cycOffsetList = new ArrayList<Integer>();
                }

                // For periods [7, 24] with no offsets, the offsets become [1, 1]. Periods [7, 24]
                // with offsets [1] throw NOT_EQUAL_PARAMETER_SIZE.
                if (!cycPeriodList.isEmpty() && cycOffsetList.isEmpty()) {
                    final int DEFAULT_OFFSET = 1;
                    cycOffsetList = new ArrayList<Integer>(cycPeriodList.size());
                    for (int i = 0; i < cycPeriodList.size(); i++) {
                        cycOffsetList.add(DEFAULT_OFFSET);
                    }
                }

                if (cycOffsetList.size() != cycPeriodList.size()) {
                    throw new ACException(Messages.NOT_EQUAL_PARAMETER_SIZE, "cycPeriodList", "cycOffsetList");
                }

                // The range list starts with a default range, then adds one range per period, so
                // it holds one more entry than cycPeriodList. Only the last period uses
                // timeIncrement as its increment; the others use 1. With periods [7, 24], offsets
                // [1, 1] and increment 2, the list is default, (1, 7, 1), (1, 24, 2).
                List<CyclicValidRange> cycRangeList = new ArrayList<CyclicValidRange>();
                cycRangeList.add(new CyclicValidRange());

                for (int i = 0; i < cycPeriodList.size(); i++) {
                    int offset = cycOffsetList.get(i);
                    int period = cycPeriodList.get(i);
                    CyclicValidRange range = new CyclicValidRange();
                    if (i == cycPeriodList.size() - 1) {
                        range.setOffsetPeriod(offset, period, increments);
                    } else {
                        range.setOffsetPeriod(offset, period, 1);
                    }
                    cycRangeList.add(range);
                }

                builder.setCyclicRangeList(cycRangeList);
            }
                break;
            // For DAY, the week layout is read only when the increment is one day. Larger
            // increments set the increment alone.
            case DAY: {
                builder.setIncrements(increments);
                if (increments == 1) {
                    int num = parser.getInt("numOfDaysPerWeek");
                    builder.setNumOfDaysPerWeek(num);
                    String day = parser.getString("startDayOfWeek");
                    builder.setStartDayOfWeek(DayOfWeek.valueOf(day));
                }
            }
                break;
            // HOUR reads days per week, the start day, valid points per day and the start hour.
            // MINUTE and SECOND read hours per day in place of valid points.
            case HOUR: {
                builder.setIncrements(increments);
                int numOfValidPointsPerDay = parser.getInt("numOfValidPointsPerDay");
                int num = parser.getInt("numOfDaysPerWeek");
                builder.setNumOfDaysPerWeek(num);
                String day = parser.getString("startDayOfWeek");
                builder.setStartDayOfWeek(DayOfWeek.valueOf(day));
                builder.setNumOfValidPointsPerDay(numOfValidPointsPerDay); // didn't
                                                                           // check
                                                                           // whether
                                                                           // the
                                                                           // valid
                                                                           // hours
                                                                           // really
                                                                           // equals
                                                                           // 24
                int startHour = parser.getInt("startHourOfDay");
                builder.setStartHourOfDay(startHour);
            }
                break;
            case MINUTE: {
                builder.setIncrements(increments);
                int days = parser.getInt("numOfDaysPerWeek");
                builder.setNumOfDaysPerWeek(days);
                String day = parser.getString("startDayOfWeek");
                builder.setStartDayOfWeek(DayOfWeek.valueOf(day));
                int hours = parser.getInt("numOfHoursPerDay");
                builder.setNumOfHoursPerDay(hours);
                int startHour = parser.getInt("startHourOfDay");
                builder.setStartHourOfDay(startHour);
            }
                break;
            case SECOND: {
                builder.setIncrements(increments);
                int days = parser.getInt("numOfDaysPerWeek");
                builder.setNumOfDaysPerWeek(days);
                String day = parser.getString("startDayOfWeek");
                builder.setStartDayOfWeek(DayOfWeek.valueOf(day));
                int hours = parser.getInt("numOfHoursPerDay");
                builder.setNumOfHoursPerDay(hours);
                int startHour = parser.getInt("startHourOfDay");
                builder.setStartHourOfDay(startHour);
            }
                break;
            case YEAR: {
                builder.setIncrements(increments);
            }
                break;
            case MONTH: {
                builder.setIncrements(increments);
            }
                break;
            default: {
            }
        }
    }

    /*
     * Gets field name in struct parameter
     */
    private String getParamStrValFromStruct(StructParamValue value, String param) {
        // Returns null for an absent member. A present member is cast to StringParamValue and its
        // value is returned as is, so it may be empty.
        Parameter p = value.get(param);
        if (p == null) {
            return null;
        }
        StringParamValue sp = (StringParamValue) p.getValue();
        return sp.getValue();
    }

    /**
     * Returns null for an absent member and an empty list for a member whose value is null. Null
     * and empty entries are skipped rather than ending the loop, unlike the loops in the parse
     * methods.
     */
    private List<String> getParamStrListValFromStruct(StructParamValue value, String param) {
        List<String> ret = new ArrayList<String>();
        Parameter p = value.get(param);
        if (p == null) {
            return null;
        }
        ListParamValue vals = (ListParamValue) p.getValue();
        if (vals != null) {
            Iterator<ParamValue> iter = vals.iterator();
            while (iter.hasNext()) {
                ParamValue strVal = iter.next();
                if (strVal.getRawValue() == null) {
                    continue;
                }
                String str = (String) (strVal.getRawValue());
                if (str.isEmpty()) {
                    continue;
                }
                ret.add(str);
            }
        }
        return ret;
    }

    /**
     * remove the empty String from list
     * 
     * @param strList
     */
    private void removeEmptyString(List<String> strList) {
        // Removes through the iterator so the list can shrink while it is being walked.
        Iterator<String> it = strList.iterator();
        while (it.hasNext()) {
            String str = it.next();
            if (str == null || str.isEmpty() || str == "") {
                it.remove();
            }
        }
    }

    /**
     * Gets one or a list of Date time fields for regular data or point occurrence data
     * 
     * @param dataParam
     * @param type
     */
    private void parseDataTimeFields(StructParamValue dataParam, DataSetType type) {
        // Non-standard intervals take their time from cyclic fields, and standard ones from a
        // single date/time field. The result goes to the regular or point occurrence slot
        // according to type; other types store nothing.
        if (TimeInterval.isNonStdDateTime(this.inputConvertorSettings.getTimeInterval())) {
            // The cyclic list must exist and must still hold a name after blanks are removed. Each
            // name must be in varList, must not be a LIST field and must be numeric.
            List<String> cycNameList = getParamStrListValFromStruct(dataParam, "cyclicFieldList");

            if (cycNameList == null) {
                throw new ACException("The cyclic field is not specified.", Messages.NULL_CYCLIC_FIELD);
            }

            removeEmptyString(cycNameList);
            if (cycNameList.isEmpty()) {
                throw new ACException("The cyclic field is not specified.", Messages.NULL_CYCLIC_FIELD);
            }

            List<Integer> cycIndexList = new ArrayList<Integer>();
            for (String name : cycNameList) {
                Integer index = this.getFieldIndex(name, this.varList);
                if (fields.getField(name).getStructure() == Structure.LIST) {
                    throw new ACException(ACMessages.METADATA_VAR_NOT_SUPPORT_LIST_FIELD, name);
                }
                // The index comes from getFieldIndex, which has already thrown for any unknown
                // name.
                Variable var = this.varList.getVar(index);
                if (!var.isNumeric()) {
                    String varName = var.getName();
                    throw new ACException(Messages.INVALID_CYCLIC_FIELD_STORAGE, varName);
                }
                cycIndexList.add(index);
            }

            // The period and offset lists must each have one entry fewer than the cyclic fields,
            // just as setConvertorSettings builds one range more than there are periods. For
            // example, three cyclic fields need two periods and two offsets.
            if (this.cycPeriodList.size() != cycIndexList.size() - 1) {
                throw new ACException(Messages.PARAMETER_SIZE_EQUALS_NUM, "cycPeriodList", cycIndexList.size() - 1);
            }

            if (this.cycOffsetList.size() != cycIndexList.size() - 1) {
                throw new ACException(Messages.PARAMETER_SIZE_EQUALS_NUM, "cycOffsetList", cycIndexList.size() - 1);
            }

            switch (type) {
                case REGULAR_DATA: {
                    settings.setRegularCycFieldList(cycIndexList);
                }
                    break;
                case POINT_OCCURRENCE_DATA: {
                    settings.setPointOccCycFieldList(cycIndexList);
                }
                    break;
                default:
                    break;
            }
        } else // standard time interval
        {
            // A blank name keeps the index at -1 and throws the missing-time-field message for the
            // data set. A name that is set but not in varList throws METADATA_VAR_IS_MISSING from
            // getFieldIndex.
            String dateTimeFieldName = getParamStrValFromStruct(dataParam, "timeField");

            int dateTimeFieldIndex = -1;

            if (StemdpUtils.isValidString(dateTimeFieldName)) {

                dateTimeFieldIndex = this.getFieldIndex(dateTimeFieldName, this.varList);
            }

            if (dateTimeFieldIndex < 0) {
                // REGULAR_DATA gets the regular-data message; any other type gets the point
                // occurrence message.
                if (type.equals(DataSetType.REGULAR_DATA) || type.equals(DataSetType.REGULAR_DATA)) {
                    throw new ACException("The date/time field is not specified.", Messages.SETTING_NO_TIME_FIELD_IN_REGULAR_DATA);
                } else {
                    throw new ACException("The date/time field is not specified.", Messages.SETTING_NO_TIME_FIELD_IN_POINT_OCC_DATA);
                }
            }

            // The field must be a date/time variable, and its storage limits the interval: Time
            // allows SECOND, MINUTE and HOUR, Date allows DAY, WEEK, MONTH, QUARTER and YEAR, and
            // other storages are not checked. A LinkedHashSet keeps this order in the error, so a
            // Date field with HOUR lists the five date intervals.
            Variable var = this.varList.getVar(dateTimeFieldIndex);
            if (!var.isDateTime()) {
                String varName = var.getName();
                throw new ACException(Messages.SETTING_WRONG_STORAGE_TYPE_TIME_FIELD, varName);
            }

            // Time field: VarStorage.Time
            if (var.getStorage() == VariableStorage.Time) {
                Set<TimeInterval> validIntervals = new LinkedHashSet<TimeInterval>();
                validIntervals.add(TimeInterval.SECOND);
                validIntervals.add(TimeInterval.MINUTE);
                validIntervals.add(TimeInterval.HOUR);

                boolean validInputInterval = validIntervals.contains(this.inputConvertorSettings.getTimeInterval());

                if (!validInputInterval) {
                    throw new ACException(Messages.INVALID_INTERVALS_FOR_TIME_FIELD, var.getStorage().toString(), validIntervals);
                }

                tuneConvertorSettingsForTimeField(this.inputConvertorSettings);
            } else if (var.getStorage() == VariableStorage.Date) {
                Set<TimeInterval> validIntervals = new LinkedHashSet<TimeInterval>();
                validIntervals.add(TimeInterval.DAY);
                validIntervals.add(TimeInterval.WEEK);
                validIntervals.add(TimeInterval.MONTH);
                validIntervals.add(TimeInterval.QUARTER);
                validIntervals.add(TimeInterval.YEAR);

                boolean validInputInterval = validIntervals.contains(this.inputConvertorSettings.getTimeInterval());

                if (!validInputInterval) {
                    throw new ACException(Messages.INVALID_INTERVALS_FOR_TIME_FIELD, var.getStorage().toString(), validIntervals);
                }
            }

            // The structure check comes after the storage check, so a wrong storage type is
            // reported first.
            if (fields.getField(dateTimeFieldName).getStructure() == Structure.LIST) {
                throw new ACException(ACMessages.METADATA_VAR_NOT_SUPPORT_LIST_FIELD, dateTimeFieldName);
            }

            switch (type) {
                case REGULAR_DATA: {
                    settings.setRegularTimeField(dateTimeFieldIndex);
                }
                    break;
                case POINT_OCCURRENCE_DATA: {
                    settings.setPointOccTimeField(dateTimeFieldIndex);
                }
                    break;
                default: {
                }
            }
        }
    }

    /**
     * Returns the index of the name, or throws METADATA_VAR_IS_MISSING for any negative index.
     * Because the method is protected, a subclass can replace the lookup.
     */
    protected Integer getFieldIndex(String fieldName, VarList varList) {
        int index = varList.indexOf(fieldName);
        if (index < 0) {
            throw new ACException(ACMessages.METADATA_VAR_IS_MISSING, fieldName);
        }

        return index;
    }

    /**
     * Adjusts the convertor settings for a time field: a full week starting on Sunday and full days starting at hour 0.
     */
    private void tuneConvertorSettingsForTimeField(ConvertorSettings convertorSettings) {
        ConvertorSettings.Builder builder = new ConvertorSettings.Builder(convertorSettings);
        builder.setNumOfDaysPerWeek(7);
        builder.setStartDayOfWeek(DayOfWeek.SUNDAY);

        builder.setNumOfHoursPerDay(24);
        builder.setStartHourOfDay(0);
    }
}

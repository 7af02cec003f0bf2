/*
 * Collects the time series of each location through the detect-missing job and checks them. On the
 * mapper, parseRecord adds records to one Location per point, and generateMultiSortRecordList
 * emits one record per point. On the reducer, readMultiSortRecord merges those records, and
 * handleMissingValues drops invalid locations and flags duplicated or differing times. Reducer
 * results are combined with merge. generateFinalValidAndInvalidLocatios then enforces the
 * conditions, throwing ACException when one fails, and builds the sorted valid locations, the
 * missing record indexes and the means. Instances pass between stages through writeObject and
 * readObject.
 */
package com.qualara.ac.ppm.mr.detectmissing;

import com.qualara.ac.stp.mr.detectmissing.RecordSTIndexes;

import com.qualara.ac.stp.mr.detectmissing.LocationMeanModeResults;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.Mergeable;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acstem.base.STPoint;
import com.qualara.ac.acstem.i18n.ACStemMessages;
import com.qualara.ac.acstem.mr.detectmissing.CatMode;
import com.qualara.ac.acstem.mr.detectmissing.ContMean;
import com.qualara.ac.acstem.mr.detectmissing.MeanOrMode;
import com.qualara.ac.ppm.base.PPMLocations;
import com.qualara.ac.ppm.base.PPMMessageService;
import com.qualara.ac.ppm.base.PPMUtils;
import com.qualara.ac.ppm.mr.MultiSortRecord;
import com.qualara.ac.ppm.settings.PPMSettings;
import com.qualara.ac.stp.mr.MultiSortRecordable;
import com.qualara.ac.stp.mr.detectmissing.CheckCond2L2;
import com.qualara.ac.stp.mr.detectmissing.Span;
import com.qualara.datarecord.DataVal;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Locations implements ACSerializable, Mergeable<Locations>, MultiSortRecordable{
    private static final Logger log = Logger.getLogger(Locations.class);
    private static final long serialVersionUID = 5505828993895252669L;

    /**
     * Maps each point to its time series; it is emptied once the final valid list is built, or
     * when handleMissingValues finds a duplicated or differing time.
     */
    private Map<STPoint,Location> locations = new HashMap<STPoint,Location>();
    private int[] indexesOfTargetAndPredictors;
    /**
     * Holds points that failed a condition; a reducer removes them from locations, and the final
     * step adds the points that fail the L2 pair check.
     */
    private Set<STPoint> invalidLocations = new HashSet<STPoint>();
    private PPMLocations validLocationList ;
    private LocationMeanModeResults locationMeans ;
    /**
     * recordsQ and recordsQZ are keyed by a location's position in the sorted valid list and are
     * filled from each location's invalid times.
     */
    private RecordSTIndexes recordsQZ = new RecordSTIndexes();
    private RecordSTIndexes recordsQ = new RecordSTIndexes();
    /**
     * Holds the time range shared by the valid locations; handleMissingValues takes it from the
     * first valid one, and it is serialized only when locations is not empty.
     */
    private Span timeIndexRange;
    private boolean hasDuplicatedTime = false;
    private boolean hasDifferentTimes = false;

    /**
     * Set when a record lacks a coordinate or its time; such records are skipped, and the final
     * step only warns about them.
     */
    private boolean hasMissingInLocationTimeFields = false;
    /**
     * Serves as the key of the marker record that tells the reducer records were skipped; it has
     * the dimension of the skipped record's point.
     */
    private STPoint ptMissingLocationTime;
    
    /**
     * Starts at 1 for this instance itself.
     */
    private int nMerged = 1;
    
    public Locations(){
    }
    
    /** index of the area size field in the records, -1 if none */
    private int areaSizeIndex = -1;

    /**
     * Mapper-side constructor; indexes lists the target and predictor positions in each record,
     * and each new Location gets one accumulator per index.
     */
    public Locations(int[] indexes, int areaSizeIndex){
        indexesOfTargetAndPredictors = indexes;
        this.areaSizeIndex = areaSizeIndex;
    }
    
    public void parseRecord(VarList varList, STPoint pt, double time, double[] record){
        // A record missing any coordinate or its time is not stored; only the flag and the marker
        // point are set.
        if (PPMUtils.hasMissingValue(pt) || MissingValue.isMissing(time)){
            hasMissingInLocationTimeFields = true;
            // Recreated for each such record with that record's point dimension.
            ptMissingLocationTime = new STPoint(pt.dimension());
            return;
        }else{
            Location curLocation = locations.get(pt);
            if (curLocation == null){
                // The first record of a point creates its Location.
                curLocation = new Location(this.createMeanList(varList, indexesOfTargetAndPredictors));
                locations.put(pt, curLocation);
            }
            // The time is truncated to an int, so for example 3.7 becomes time index 3.
            curLocation.parseRecord((int)time, indexesOfTargetAndPredictors, record); 
            // With no area size field the area size stays missing; otherwise the first non-missing
            // value a record gives is kept.
            if (areaSizeIndex >= 0) {
                curLocation.updateAreaSize(record[areaSizeIndex]);
            }
            
        }
        
    }

    /**
     * Categorical variables get a mode over the encoder's number of categories; all others get a
     * mean.
     */
    private MeanOrMode createMeanObject(VarList varList, int index) {
        if (varList.getVar(index).isCategorical()){
            return new CatMode(varList.getVar(index).getEncoder().getNumOfCategories());
        }else{
            return new ContMean();
        }
        
    }
    
    private List<MeanOrMode> createMeanList(VarList varList, int[] indexes) {
        List<MeanOrMode> ret = new ArrayList<MeanOrMode>();
        for (int i = 0; i < indexes.length; i++){
            ret.add(createMeanObject(varList, indexes[i]));
        }
        return ret;
    }
    
    public void collectInvalidLocation(STPoint pt){
        invalidLocations.add(pt);
    }
    
    
    /**
     * Reads the flags, invalid points and timeIndexRange left by handleMissingValues and merge.
     * Duplicated times and differing time ranges throw, while skipped records and points failing
     * condition 1 only send warnings.
     */
    public void generateFinalValidAndInvalidLocatios(VarList varList, PPMSettings setting){
        if (this.hasDuplicatedTime){
            throw new ACException(ACStemMessages.ALG_DUPLICATED_LOCATIONTIME);
        }
        if (hasDifferentTimes){
            throw new ACException(ACStemMessages.ALG_MISSING_LOCATIONTIME);
        }
        if (hasMissingInLocationTimeFields){
            PPMMessageService.getIntance().sendWarningMessage(ACStemMessages.ALG_SKIP_MISSING_LOCATION_TIME);
        }
        
        if (invalidLocations.size() > 0){
            PPMMessageService.getIntance().sendWarningMessage(ACStemMessages.ALG_REMOVE_LOCATIONS_COND_1_L2_LOCATION, setting.getArLag());
        }
        
        // The number of location fields gives the point dimension of the valid list.
        int dimension = setting.getLocationFieldList().size();
        validLocationList = new PPMLocations(dimension);
        int originalCount = locations.size();
        //filter l2 location pair
        int arLag = setting.getArLag();
        // The map is copied with the STP Location type for the check. getValidSortedPts returns
        // the surviving points in sorted order, and their positions index recordsQ, recordsQZ and
        // locationMeans below.
        CheckCond2L2 check = new CheckCond2L2(new HashMap<STPoint, com.qualara.ac.stp.mr.detectmissing.Location>(locations));
        check.check(arLag, dimension);
        List<STPoint> validPts = check.getValidSortedPts();
        // Warns only when the check removed points; for example, 10 points with 8 valid sends the
        // warning.
        if (originalCount > validPts.size()){
            PPMMessageService.getIntance().sendWarningMessage(ACStemMessages.ALG_REMOVE_LOCATIONS_COND_2_L2_LOCATION_PAIR);
        } 
        invalidLocations.addAll(check.getInvalidLocations());
        //check cond3
        boolean cond3 = false;
        // Condition 3 sums the L2 counts of the valid points in order until the sum reaches arLag.
        // For example, with arLag 3 and counts 1, 0, 2 it holds at the third point; with no valid
        // points it fails.
        int numOfL2 = 0;
        for (STPoint pt : validPts){
            numOfL2 += locations.get(pt).calculateL2Numbers(arLag);
            if (numOfL2 >= arLag){
                cond3 = true;
                break;
            }
        }
        if (!cond3){
            throw new ACException(ACStemMessages.ALG_COND_L_L2);
        }
        
        // At least three valid locations must remain after the checks.
        int MIN_LOCATION_NUM = 3;

        if (validPts.size() < MIN_LOCATION_NUM){
            throw new ACException(ACStemMessages.ALG_NOT_ENOUGH_LOCATIONS);
        }

        locationMeans = new LocationMeanModeResults();
        // Only locations with invalid Q times get entries, keyed by index i in validPts, so the
        // keys can skip positions, for example only 0 and 4.
        for (int i = 0; i < validPts.size(); i++){
            Location loc = locations.get(validPts.get(i));
            if (loc.getInvalidTimesQ().size() > 0){
                this.recordsQ.addRecords(i, loc.getInvalidTimesQ());
                this.recordsQZ.addRecords(i, loc.getInvalidTimesQZ());
                this.locationMeans.addValue(i, loc.getMeans());
            }
        }
        int qNum = recordsQ.calculateSize();
        int qzNum = recordsQZ.calculateSize();
        // The record count is the number of locations times the number of time indexes in
        // timeIndexRange; for example, 5 locations over 20 time indexes give 100.
        int recordCount = validPts.size() * timeIndexRange.count();
        int parameterNumber = PPMUtils.getParameterNumber(varList, setting.getInputFieldList(), setting.isIntercept());
        if (log.isEnabledFor(Level.DEBUG)){
            log.debug("qNum=" + qNum + " |qzNum="+qzNum+" |recordCount=" + recordCount + " |parameterNumber=" + parameterNumber);
        }
        
        // There must be more non-missing records than the parameters need. For example, with 4
        // parameters, arLag 2, 100 records and 10 missing, 4+2+2=8 is at most 90, so the check
        // passes.
        if (parameterNumber + arLag + 2 > recordCount - qNum){
            throw new ACException(ACStemMessages.ALG_COND_VALID_COUNT_DL2);
        }        
        
        if (log.isEnabledFor(Level.DEBUG)){
            log.debug("MissingRecordsRatio" + setting.getMissingRecordsRatio());
        }
        
        // For example, a ratio of 0.2 with 100 records allows at most 20 missing records.
        if (qNum > recordCount * setting.getMissingRecordsRatio()){
            throw new ACException(ACStemMessages.ALG_COND_TOO_MANY_MISSING, setting.getMissingRecordsRatio());
        }
        // A threshold of zero or less skips these checks; otherwise each count above it sends a
        // warning but does not stop the run.
        if (setting.getDataSizeThreshold() > 0){
           //# locations, # regression coefficients excluding missing times model, # regression coefficients for AR model, and arLag*# locations*# regression coefficients
           int n = validPts.size();
           int regParaNumber = parameterNumber + 1 +qNum;
           int arParaNumber = arLag + 1 + qzNum;
           int threshold =  setting.getDataSizeThreshold();
           if (n > threshold){
               PPMMessageService.getIntance().sendWarningMessage(ACStemMessages.ALG_REACH_DATA_SIZE_THRESHOLD_N, threshold);
           }
           if (regParaNumber > threshold){
               PPMMessageService.getIntance().sendWarningMessage(ACStemMessages.ALG_REACH_DATA_SIZE_THRESHOLD_P, threshold);
           }
           if (arParaNumber > threshold){
               PPMMessageService.getIntance().sendWarningMessage(ACStemMessages.ALG_REACH_DATA_SIZE_THRESHOLD_AR_P, threshold);
           }
           
           // For example, with threshold 100, arLag 2, 50 locations and 120 regression parameters,
           // 12000 exceeds 10000 and the warning is sent.
           if (arLag*n*regParaNumber > threshold*threshold){
               PPMMessageService.getIntance().sendWarningMessage(ACStemMessages.ALG_REACH_DATA_SIZE_THRESHOLD_L_N_P, threshold);
           }
        }
        
        // Must run before the clear below, since addValidLocations reads each point's area size
        // from locations.
        addValidLocations(validPts);

        // The per-point series are no longer needed once the valid list, missing indexes and means
        // are built.
        locations.clear();
    }
    
    private void addValidLocations(List<STPoint> pts) {
        for (STPoint pt : pts){
            // Adds points in validPts order, so positions in the list match the indexes used in
            // recordsQ, recordsQZ and locationMeans.
            validLocationList.addLocation(pt, locations.get(pt).getAreaSize());
        }
    }

    
    /**
     * Once either error flag is set, later partials are not added, but nMerged still counts them.
     * A point present in both partials throws INTERNAL_ERROR, so each point must come from exactly
     * one partial. timeIndexRange is not merged, and ptMissingLocationTime is taken from the partial
     * that first brings the missing location/time flag.
     */
    public void merge(Locations result) {
        nMerged++;
        if (this.hasDuplicatedTime){
            return;
        }
        // Reached only when this instance has no duplicated-time flag, so the partial's flag is
        // copied as is; hasDifferentTimes is handled the same way below.
        this.hasDuplicatedTime = result.hasDuplicatedTime;
        if (hasDifferentTimes){
            return;
        }
        this.hasDifferentTimes = result.hasDifferentTimes;
        if (!this.hasMissingInLocationTimeFields){
            this.hasMissingInLocationTimeFields = result.hasMissingInLocationTimeFields;
            this.ptMissingLocationTime = result.ptMissingLocationTime;
        }
        // The partial's Location objects are taken over as they are, not copied.
        for (Iterator<Entry<STPoint, Location>> iter = result.locations.entrySet().iterator(); iter.hasNext();){
            Entry<STPoint, Location> cur = iter.next();
            if (this.locations.containsKey(cur.getKey())){
                throw new ACException(ACMessages.INTERNAL_ERROR);
            }else{
                this.locations.put(cur.getKey(), cur.getValue());
            }
        }
        // Invalid points of each added partial are joined into this set.
        for (Iterator<STPoint> invalids = result.invalidLocations.iterator(); invalids.hasNext();){
            this.invalidLocations.add(invalids.next());
        }        
    }

    public int getNMerged() {
        return nMerged;
    }

    /**
     * Clears both error flags and then rechecks each location. A duplicated time stops the scan,
     * and a location failing condition 1 for arLag is marked invalid. The first valid location's
     * time range must equal that of every later valid location. timeIndexRange itself is not
     * reset, so a value kept from earlier is compared against.
     */
    public void handleMissingValues(int arLag) {
        // fill missing value with mean or mode
        this.hasDuplicatedTime = false;
        this.hasDifferentTimes = false;
        
        for (Iterator<Entry<STPoint, Location>> iter = this.locations.entrySet().iterator(); iter.hasNext();){
            Entry<STPoint, Location> cur = iter.next();

            // Assigned rather than combined, so the flag reflects the location just examined; the
            // break keeps a true value.
            hasDuplicatedTime = cur.getValue().isHasDuplicatedTime();
            if (hasDuplicatedTime){
                break;
            }
            // A failing location stays in the map during the loop and is removed after it.
            if (!cur.getValue().checkCondition1AndHandleMissing(arLag)){
                invalidLocations.add(cur.getKey());
            }else{
                // The first valid location in HashMap iteration order sets the range; any later
                // valid location with another range sets hasDifferentTimes.
                if (timeIndexRange == null){
                    timeIndexRange = cur.getValue().getTimeIndexRange();
                }else{
                    if (!timeIndexRange.equals(cur.getValue().getTimeIndexRange())){
                        hasDifferentTimes = true;
                        break;
                    }
                }
            }
        }
        // Without an error the invalid points leave the map; with one, every location is dropped,
        // and only the flags and invalid points are passed on.
        if (!hasDuplicatedTime && !hasDifferentTimes){

            for (Iterator<STPoint> iterInvalid = invalidLocations.iterator(); iterInvalid.hasNext();){
                locations.remove(iterInvalid.next());
            }
        }else{
            locations.clear();
        }
    }

    
    /**
     * Writes the three flags, the point dimension, each point with its Location, the invalid
     * points, and then the time range only when there are points; readObject reads them in this
     * same order.
     */
    public void writeObject(DataOutput dataOutput) throws IOException {
       dataOutput.writeBoolean(hasDuplicatedTime);
       dataOutput.writeBoolean(hasDifferentTimes);
       dataOutput.writeBoolean(hasMissingInLocationTimeFields);
       // The dimension comes from any stored point, else from any invalid point, else it is 0;
       // readObject builds every point with this one dimension.
       int dimension = 0;
       Iterator<Entry<STPoint, Location>> iterFind = locations.entrySet().iterator();
       if (iterFind.hasNext()){
           dimension = iterFind.next().getKey().dimension();        
       }
       if (dimension == 0){
           Iterator<STPoint> invalids = invalidLocations.iterator();
           if (invalids.hasNext()){
               dimension = invalids.next().dimension();
           }
       }
       dataOutput.writeInt(dimension);
       dataOutput.writeInt(locations.size());
       for (Iterator<Entry<STPoint, Location>> iter = locations.entrySet().iterator(); iter.hasNext();){
           Entry<STPoint, Location> cur = iter.next();
           cur.getKey().writeObject(dataOutput);
           cur.getValue().writeObject(dataOutput);
       }
       dataOutput.writeInt(invalidLocations.size());
       for (Iterator<STPoint> invalids = invalidLocations.iterator(); invalids.hasNext();){
           invalids.next().writeObject(dataOutput);
       }
       // The range is written only when points exist, which matches the validSize check in
       // readObject; with points present it must already be set.
       if (locations.size() > 0){
           this.timeIndexRange.writeObject(dataOutput);
       }
    }

    
    /**
     * Points are added to the existing locations map, while invalidLocations is replaced.
     * When the missing location/time flag is set, ptMissingLocationTime is recreated with the read
     * dimension.
     */
    public Object readObject(DataInput dataInput) throws IOException {
        hasDuplicatedTime = dataInput.readBoolean();
        hasDifferentTimes = dataInput.readBoolean();
        hasMissingInLocationTimeFields = dataInput.readBoolean();
        int dimension = dataInput.readInt();
        if (hasMissingInLocationTimeFields && ptMissingLocationTime == null){
            ptMissingLocationTime = new STPoint(dimension);
        }
        int validSize = dataInput.readInt();
        for (int i = 0; i < validSize; i++){
            STPoint pt = new STPoint(dimension);
            pt.readObject(dataInput);
            Location val = new Location();
            val.readObject(dataInput);
            locations.put(pt, val);
        }
        int invalidSize = dataInput.readInt(); 
        // Read invalid points replace the earlier set.
        invalidLocations = new HashSet<STPoint>(invalidSize);
        for (int i = 0; i < invalidSize; i++){
            STPoint pt = new STPoint(dimension);
            pt.readObject(dataInput);
            invalidLocations.add(pt);
        }
        if (validSize > 0){
            this.timeIndexRange = new Span();
            timeIndexRange.readObject(dataInput);
        }
        return this;
    }

    public Set<STPoint> getInvalidLocations() {
        return invalidLocations;
    }

    public boolean isHasMissingInLocationTimeFields() {
        return hasMissingInLocationTimeFields;
    }

    public void setHasMissingInLocationTimeFields(boolean hasMissingInLocationTimeFields) {
        this.hasMissingInLocationTimeFields = hasMissingInLocationTimeFields;
    }

    public PPMLocations getValidLocationList() {
        return validLocationList;
    }

    public Span getTimeIndexRange() {
        return timeIndexRange;
    }

    public RecordSTIndexes getRecordsQZ() {
        return recordsQZ;
    }

    public RecordSTIndexes getRecordsQ() {
        return recordsQ;
    }

    public LocationMeanModeResults getLocationMeans() {
        return locationMeans;
    }

    @Override
    public List<MultiSortRecord> generateMultiSortRecordList() {
        List<MultiSortRecord> ret = new ArrayList<MultiSortRecord>();
        for (Iterator<Entry<STPoint, Location>> iter = locations.entrySet().iterator(); iter.hasNext();){
            Entry<STPoint, Location> entry = iter.next();
            // We don't need sort fields and projection fields
            ret.add(new MultiSortRecord(entry.getKey().toDataVals(), null, null, entry.getValue()));
        }
        if (hasMissingInLocationTimeFields){
            ret.add(new MultiSortRecord(ptMissingLocationTime.toDataVals(), null, null, new Location()));
        }
        return ret;
    }

    @Override
    public void readMultiSortRecord(MultiSortRecord multiSortRecord) {
        Location cur = (Location) multiSortRecord.getResultObject();
        // A Location with neither valid nor invalid times is the marker record, so it only sets
        // the flag.
        if (cur.getInvalidTimes().size() == 0 && cur.getValidTimes().size() == 0){
            hasMissingInLocationTimeFields = true;
            return;
        }
        List<DataVal> coordinates = multiSortRecord.getSortingFields();
        STPoint pt = STPoint.fromDataVals(coordinates);
        // The same point can arrive from several mappers; their series are merged into the first
        // Location received.
        Location existLocation = locations.get(pt);
        if (existLocation == null){
            locations.put(pt, cur);
        }else{
            existLocation.merge(cur);
        }
        
    }

}

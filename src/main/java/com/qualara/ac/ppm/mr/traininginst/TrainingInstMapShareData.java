/*
 * Carries the data that each training-instance mapper shares: the study locations, the
 * per-location means and the last time index. writeObject and readObject use one fixed order
 * (locations, then means, then maxTimeIndex as an int), so the two must change together.
 * TrainingInstMapResult reads an instance from its shared input and compares each record's time
 * with maxTimeIndex minus the AR lag.
 */
package com.qualara.ac.ppm.mr.traininginst;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.ppm.base.PPMLocations;
import com.qualara.ac.stp.mr.detectmissing.LocationMeanModeResults;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class TrainingInstMapShareData implements ACSerializable{
    private static final long serialVersionUID = 5510467566883408749L;

    private PPMLocations stLocations;
    private LocationMeanModeResults locationMeans;

    /**
     * It stays 0 unless set by the constructor, a setter or readObject.
     */
    private int maxTimeIndex = 0;

    /**
     * Needed so an empty instance can be created and then filled by readObject.
     */
    public TrainingInstMapShareData() {
    }

    public TrainingInstMapShareData(PPMLocations stLocations, LocationMeanModeResults locationMeans,
            int maxTimeIndex) {
        this.stLocations = stLocations;
        this.locationMeans = locationMeans;
        this.maxTimeIndex = maxTimeIndex;
    }

    public PPMLocations getStLocations() {
        return stLocations;
    }
    public LocationMeanModeResults getLocationMeans() {
        return locationMeans;
    }

    /**
     * Both objects must be set before writing, because a method is called on each of them; the int
     * follows them so that readObject can read it last.
     */
    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        this.stLocations.writeObject(dataOutput);
        this.locationMeans.writeObject(dataOutput);
        dataOutput.writeInt(this.maxTimeIndex);
    }

    /**
     * Builds new location and mean objects instead of reusing the old ones, then returns this, so
     * the result can be cast to this class.
     */
    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        this.stLocations = new PPMLocations();
        this.stLocations.readObject(dataInput);
        this.locationMeans = new LocationMeanModeResults();
        this.locationMeans.readObject(dataInput);
        this.maxTimeIndex = dataInput.readInt();
        return this;
    }

    /**
     * TrainingInstMapResult keeps times at or above maxTimeIndex minus arLag; with maxTimeIndex 10
     * and arLag 2, times 8 to 10 go to block 0 and earlier times to no block.
     */
    public int getMaxTimeIndex() {
        return maxTimeIndex;
    }

    public void setMaxTimeIndex(int maxTimeIndex) {
        this.maxTimeIndex = maxTimeIndex;
    }


}

/*
 * Carries the data handed to training-instance mappers: the locations, the per-location mean
 * results, the maximum time index and the arLag value. writeObject and readObject move these in
 * one fixed order, two objects followed by two ints, so the two methods must change together.
 */
package com.qualara.ac.stp.mr.traininginst;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acstem.base.STLocations;
import com.qualara.ac.stp.mr.detectmissing.LocationMeanModeResults;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class TrainingInstMapShareData implements ACSerializable{
    private static final long serialVersionUID = 5510467566883408749L;
    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }

    private STLocations stLocations;
    private LocationMeanModeResults locationMeans;

    /**
     * Both ints stay zero after the no-argument constructor until a setter or readObject sets
     * them.
     */
    private int maxTimeIndex = 0;
    private int arLag = 0;

    /**
     * Meant for readObject, which fills every field from the stream.
     */
    public TrainingInstMapShareData() {
    }

    public TrainingInstMapShareData(STLocations stLocations, LocationMeanModeResults locationMeans,
            int maxTimeIndex, int arLag) {
        this.stLocations = stLocations;
        this.locationMeans = locationMeans;
        this.maxTimeIndex = maxTimeIndex;
        this.arLag = arLag;
    }

    public STLocations getStLocations() {
        return stLocations;
    }
    public LocationMeanModeResults getLocationMeans() {
        return locationMeans;
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        // Both objects are dereferenced here, so an instance built with the no-argument
        // constructor needs readObject or the other constructor before it can be written.
        this.stLocations.writeObject(dataOutput);
        this.locationMeans.writeObject(dataOutput);
        dataOutput.writeInt(this.maxTimeIndex);
        dataOutput.writeInt(this.arLag);
    }

    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        // Fresh objects are read in exactly the order writeObject wrote them; any other order
        // would misparse the stream.
        this.stLocations = new STLocations();
        this.stLocations.readObject(dataInput);
        this.locationMeans = new LocationMeanModeResults();
        this.locationMeans.readObject(dataInput);
        this.maxTimeIndex = dataInput.readInt();
        this.arLag = dataInput.readInt();
        return this;
    }

    public int getMaxTimeIndex() {
        return maxTimeIndex;
    }

    public void setMaxTimeIndex(int maxTimeIndex) {
        this.maxTimeIndex = maxTimeIndex;
    }

    public int getArLag() {
        return arLag;
    }

    public void setArLag(int arLag) {
        this.arLag = arLag;
    }
}

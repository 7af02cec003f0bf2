package com.qualara.ac.ppm.mr.detectmissing;

import com.qualara.ac.acstem.mr.detectmissing.MeanOrMode;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

/**
 * The time series of one PPM location, as for the STP, with the size of the location's area:
 * the first one a record gives.
 */
public class Location extends com.qualara.ac.stp.mr.detectmissing.Location {

    private static final long serialVersionUID = 2938227712460951437L;

    private double areaSize = MissingValue.getMissing();

    public Location() {
    }

    public Location(List<MeanOrMode> means) {
        super(means);
    }

    public double getAreaSize() {
        return areaSize;
    }

    /**
     * Keeps the first area size that is not missing.
     */
    public void updateAreaSize(double value) {
        if (MissingValue.isMissing(areaSize)) {
            areaSize = value;
        }
    }

    @Override
    public void merge(com.qualara.ac.stp.mr.detectmissing.Location result) {
        super.merge(result);
        if (result instanceof Location) {
            updateAreaSize(((Location) result).areaSize);
        }
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        super.writeObject(dataOutput);
        dataOutput.writeDouble(areaSize);
    }

    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        super.readObject(dataInput);
        areaSize = dataInput.readDouble();
        return this;
    }
}

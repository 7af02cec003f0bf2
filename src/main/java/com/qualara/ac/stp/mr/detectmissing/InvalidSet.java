/*
 * Holds, for one location, a span of valid time indexes and a set of points judged invalid, and
 * serializes both. The writer emits the span, then a point count, then the point dimension once,
 * followed by each point's data. The reader follows that same order and builds every point with
 * that single dimension.
 */
package com.qualara.ac.stp.mr.detectmissing;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.acstem.base.STPoint;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 *  Description
 *   The class implements the invalid information of one location for detecting missing algorithm
 *
 *  Major classes contained
 *  InvalidSet
 */
public class InvalidSet implements ACSerializable {

    private static final long serialVersionUID = -4135073803003468323L;

    /**
     *   @return Mr version of copyright
     */
    public String copyright() {
        return "Copyright Northwind Analytics 2011";
    }

    private Span validTimeIndexes;
    private Set<STPoint> invalidLocations;

    public InvalidSet(Span validTimeIndexes, Set<STPoint> invalidLocations) {
        this.validTimeIndexes = validTimeIndexes;
        this.invalidLocations = invalidLocations;
    }

    public InvalidSet() {
        validTimeIndexes = new Span();
        invalidLocations = new HashSet<STPoint>();
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        ACSerializationUtils.writeObject(Span.class, validTimeIndexes, dataOutput);
        // A null set is written as a count of 0 with no dimension, which the reader handles in the
        // same way as an empty set.
        int size = 0;
        if (invalidLocations == null)
            dataOutput.writeInt(size);
        else {
            size = invalidLocations.size();
            dataOutput.writeInt(size);
            Iterator<STPoint> invalidIter = invalidLocations.iterator();
            STPoint pt;
            if (invalidIter.hasNext()) {
                pt = invalidIter.next();
                // The dimension is taken from the first point only. The reader builds all points
                // with this one value, so a point of a different dimension would not read back
                // correctly.
                int dimension = pt.dimension();
                dataOutput.writeInt(dimension);
                pt.writeObject(dataOutput);
            }
            for (; invalidIter.hasNext();) {
                pt = invalidIter.next();
                pt.writeObject(dataOutput);
            }
        }
    }

    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        validTimeIndexes = ACSerializationUtils.readObject(Span.class, dataInput);
        int invalidSize = dataInput.readInt();
        // When the count is 0, no dimension follows, so nothing more is read. invalidLocations
        // then keeps whatever it held before, such as the empty set from the no-argument
        // constructor.
        if (invalidSize > 0) {
            invalidLocations = new HashSet<STPoint>(invalidSize);
            int dimension = dataInput.readInt();
            for (int i = 0; i < invalidSize; i++) {
                STPoint pt = new STPoint(dimension);
                pt.readObject(dataInput);
                invalidLocations.add(pt);
            }
        }
        return this;
    }

    public Span getValidTimeIndexes() {
        return validTimeIndexes;
    }

    public Set<STPoint> getInvalidLocations() {
        return invalidLocations;
    }
}

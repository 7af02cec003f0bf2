/*
 * Names a series by its dimension values plus a metric value, with null-aware equality and
 * hashing, a quoted text form and a binary form. asList flattens the two parts into one fresh
 * list, dimensions first. The copy constructor copies the list but shares the DataVal objects. The
 * list constructor keeps the caller's list itself, so later changes to that list show through.
 */
package com.qualara.ac.actimeseries.meta;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.datarecord.DataVal;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SeriesID implements ACSerializable {
    private static final long serialVersionUID = 1L;

    protected List<DataVal> dimValueList;
    protected DataVal metricValue;

    /**
     * Leaves both parts null, for readObject to fill.
     */
    public SeriesID() {
    }

    public SeriesID(final List<DataVal> dimValueList, final DataVal metricValue) {
        this.dimValueList = dimValueList;
        this.metricValue = metricValue;
    }

    public SeriesID(final SeriesID series) {
        this.metricValue = series.metricValue;

        if (series.dimValueList != null) {
            this.dimValueList = new ArrayList<DataVal>(series.dimValueList.size());

            for (int i = 0; i < series.dimValueList.size(); i++) {
                this.dimValueList.add(series.dimValueList.get(i));
            }
        }
    }

    /**
     * Returns a new list on each call, so callers may change it freely. A null metric is left out
     * and a null dimension list counts as empty; for example, dimensions [a, b] with metric m give
     * [a, b, m].
     */
    public List<DataVal> asList() {
        List<DataVal> result;
        if (this.dimValueList != null) {
            result = new ArrayList<DataVal>(this.dimValueList.size() + 1);
            result.addAll(this.dimValueList);
        } else {
            result = new ArrayList<DataVal>(1);
        }

        if (this.metricValue != null) {
            result.add(this.metricValue);
        }

        return result;
    }

    public List<DataVal> getDimValueList() {
        return this.dimValueList;
    }

    public DataVal getMetricValue() {
        return this.metricValue;
    }

    /**
     * Hashing and equality follow List.equals on the dimensions, so order matters and elements are
     * compared with DataVal.equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                        + ((this.dimValueList == null) ? 0 : this.dimValueList.hashCode());
        result = prime * result
                        + ((this.metricValue == null) ? 0 : this.metricValue.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SeriesID other = (SeriesID) obj;
        if (this.dimValueList == null) {
            if (other.dimValueList != null) {
                return false;
            }
        } else if (!this.dimValueList.equals(other.dimValueList)) {
            return false;
        }
        if (this.metricValue == null) {
            if (other.metricValue != null) {
                return false;
            }
        } else if (!this.metricValue.equals(other.metricValue)) {
            return false;
        }
        return true;
    }

    /**
     * Each value is quoted, escaped by XMLHelper and followed by a space. Null dimensions print as
     * ". " and a null metric prints nothing. For dimensions ["a", null] and metric "m" the result
     * is "a" . "m" with a trailing space.
     */
    @Override
    public String toString() {
        final StringBuffer content = new StringBuffer();

        if (this.dimValueList != null) {
            for (final Object o : this.dimValueList) {
                if (o == null || ((DataVal) o).isNull()) {
                    content.append(". ");
                } else {
                    content.append(new StringBuilder("\"").append(XMLHelper.escapeStringForArray(o.toString())).append("\"").append(" ").toString());
                }
            }
        }
        if (this.metricValue != null && !this.metricValue.isNull()) {
            content.append(new StringBuilder("\"").append(XMLHelper.escapeStringForArray(this.metricValue.toString())).append("\"").append(" ").toString());
        }

        return content.toString();
    }

    @Override
    public void writeObject(final DataOutput dataOutput) throws IOException {
        ACSerializationUtils.writeDataValList(this.dimValueList, dataOutput);
        ACSerializationUtils.writeDataVal(this.metricValue, dataOutput);
    }

    /**
     * Reads the list and then the metric, the order writeObject uses, and replaces both parts.
     */
    @Override
    public SeriesID readObject(final DataInput dataInput) throws IOException {
        this.dimValueList = ACSerializationUtils.readDataValArrayList(dataInput);
        this.metricValue = ACSerializationUtils.readDataVal(dataInput);

        return this;
    }
}

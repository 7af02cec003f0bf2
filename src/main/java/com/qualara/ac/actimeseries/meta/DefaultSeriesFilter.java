/*
 * Decides which series pass a filter. accept first rejects a series with a null dimension value or
 * a null metric. It then lays the dimension values, followed by the metric, into one
 * position-indexed list. The series passes if any one filter map allows every position that map
 * constrains.
 */
package com.qualara.ac.actimeseries.meta;

import com.qualara.datarecord.DataVal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * SeriesFilter implementation. Accepts series which value fields
 * (dimension fields and metric field) are in the set specified
 * for the field.
 */
public class DefaultSeriesFilter implements SeriesFilter
{
    /**
     * Each map keys a value position to its allowed values; a series must satisfy only one map in
     * the list.
     */
    protected List<Map<Integer, Set<DataVal>>> filterDataList = null;
    /**
     * Scratch list reused and cleared on every accept call, so all calls on one instance share it.
     */
    protected List<DataVal>             idList     = new ArrayList<DataVal>();

    /**
     * @return copyright statement
     */
    public String copyright()
    {
        return "Copyright Example Company 2011"; //$NON-NLS-1$
    }

    @SuppressWarnings("nls")
    public DefaultSeriesFilter(Map<Integer, Set<DataVal>> filterData)
    {
        filterDataList = new ArrayList<>(1);
        filterDataList.add(filterData);
    }

    public DefaultSeriesFilter(List<Map<Integer, Set<DataVal>>> filterDataList)
    {
        this.filterDataList = filterDataList;
    }


    @Override
    public boolean accept(SeriesID id)
    {
        if (id.getDimValueList() != null)
        {
            for (DataVal data : id.getDimValueList())
            {
                if (data == null || data.isNull())
                {
                    return false;
                }
            }
        }

        if (id.getMetricValue() != null && id.getMetricValue().isNull())
        {
            return false;
        }

        // With no filter maps, any series without nulls is accepted.
        if (filterDataList == null || filterDataList.isEmpty())
        {
            return true;
        }

        idList.clear();
        if (id.getDimValueList() != null)
        {
            idList.addAll(id.getDimValueList());
        }

        if (id.getMetricValue() != null)
        {
            idList.add(id.getMetricValue());
        }

        boolean result = true;
        for (Map<Integer, Set<DataVal>> filterData : filterDataList)
        {
            int i=0;
            // Reset for each map so that a failure against an earlier map does not carry over.
            result = true;
            for (DataVal val : idList)
            {
                // With dimensions [a,b] and metric m, the positions are 0, 1 and 2, so the map
                // {2:{m}} accepts the series whatever the dimensions are.
                Set<DataVal> fvals = filterData.get(i);
                if(fvals != null)
                {
                    if(!fvals.contains(val))
                    {
                        result = false;
                        break;
                    }
                }
                i++;
            }
            if(result)
            {
                break;
            }
        }
        // This is false only when every map rejected the series.
        return result;
    }

}

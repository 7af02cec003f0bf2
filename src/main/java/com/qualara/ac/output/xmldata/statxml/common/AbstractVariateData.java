package com.qualara.ac.output.xmldata.statxml.common;

import com.qualara.ac.output.xmldata.copyright.Copyright;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What univariate, bivariate and multivariate data share: a description, named statistics and
 * coordinates, each the values of one feature or statistic of a field.
 */
@Copyright
public abstract class AbstractVariateData {
    private String description;
    private List<Statistic> statisticList;
    private Map<String, Double> statistics = new HashMap<String, Double>();
    private List<Coordinates> coordinatesList;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<Statistic> getStatisticList() {
        return statisticList;
    }

    public void setStatisticList(List<Statistic> statisticList) {
        this.statisticList = statisticList;
        for (Statistic stat : statisticList) {
            statistics.put(stat.getName(), stat.getValue());
        }
    }

    /**
     * The value of the named statistic, or null.
     */
    public Double getStatistic(String name) {
        return statistics.get(name);
    }

    public List<Coordinates> getCoordinatesList() {
        return coordinatesList;
    }

    public void setCoordinatesList(List<Coordinates> coordinatesList) {
        this.coordinatesList = coordinatesList;
    }

    /**
     * The coordinates of the feature, or null when none has it.
     */
    public List<Coordinates> getCoordinateByFeature(String feature) {
        Coordinates check = new Coordinates();
        check.setFeature(feature);
        List<Coordinates> found = findAll(coordinatesList, check, 0);
        return found.isEmpty() ? null : found;
    }

    /**
     * The first coordinates of the feature whose statistic is name, or null.
     */
    public Coordinates getCoordsByFeatureStatistic(String feature, StatisticName name) {
        Coordinates check = new Coordinates();
        check.setFeature(feature);
        check.setStatistic(name.toString());
        List<Coordinates> found = findAll(coordinatesList, check, 1);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * The coordinates agreeing with the probe on each property the probe sets (feature, field,
     * statistic), at most max of them when max is above 0. A null list gives an empty result.
     */
    protected List<Coordinates> findAll(List<Coordinates> coordinates, Coordinates probe, int max) {
        List<Coordinates> found = new ArrayList<Coordinates>();
        if (coordinates == null)
            return found;
        for (Coordinates c : coordinates) {
            if (matches(probe.getFeature(), c.getFeature()) && matches(probe.getField(), c.getField())
                    && matches(probe.getStatistic(), c.getStatistic())) {
                found.add(c);
                if (max > 0 && found.size() == max)
                    break;
            }
        }
        return found;
    }

    private static boolean matches(String wanted, String value) {
        return wanted == null || wanted.equals(value);
    }
}

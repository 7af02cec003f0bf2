/*
 * Holds a model's predictive summary: predictor and model-size figures, total, dropped and
 * frequency counts, the statistic list, the algorithm name and a Counts object. Setters marked
 * @Path take their value from the named attribute of the Counts element. setStatisticList can also
 * fill predictors and modelSize from named statistics, and whichever setter runs last decides the
 * stored value.
 */
package com.qualara.ac.output.xmldata.statxml;

import com.qualara.ac.output.xmldata.copyright.Copyright;
import com.qualara.ac.output.xmldata.statxml.common.Counts;
import com.qualara.ac.output.xmldata.statxml.common.Statistic;
import com.qualara.ac.output.xmlhelper.annotation.Path;

import java.util.List;

/**
 * Predictive summary of a PMML model, read from its Counts attributes and statistics.
 */

@Copyright
public class PredictiveSummary {

    private Integer predictors;
    private Integer modelSize;
    private Integer totalFreq;
    private Integer totalCount;
    private Integer droppedCount;
    private List<Statistic> stats;
    private String algorithmName;
    private Counts counts;

    /**
     * Sets the statistics and takes the predictors and modelSize values from them.
     * @param stats statistic list
     */
    public void setStatisticList(final List<Statistic> stats) {
        // Names are matched exactly and by case. intValue truncates, so a value of 12.7 is stored
        // as 12. If a name appears twice, the later statistic wins, and a null list throws before
        // anything is stored.
        for (Statistic s : stats) {
            if (s.getName().equals("predictors")) {
                setPredictors(s.getValue().intValue());
            } else if (s.getName().equals("modelSize")) {
                setModelSize(s.getValue().intValue());
            }
        }
        // The list is kept as given, including the two statistics read above.
        setStats(stats);
    }

    public Integer getPredictors() {
        return predictors;
    }

    @Path(xpath = "Counts/@predictors")
    public void setPredictors(Integer predictors) {
        this.predictors = predictors;
    }

    public Integer getModelSize() {
        return modelSize;
    }

    public void setModelSize(Integer modelSize) {
        this.modelSize = modelSize;
   	}

    public Integer getTotalFreq() {
        return totalFreq;
   	}

    @Path(xpath = "Counts/@totalFreq")
    public void setTotalFreq(Integer totalFreq) {
        this.totalFreq = totalFreq;
   	}

    public List<Statistic> getStats() {
        return stats;
   	}

    /**
     * Finds a statistic by name.
     * @param name stat name
     * @return the statistic, or null if none has the name
     */
    public Statistic getStatsByName(final String name) {
        // Requires the statistic list to be set, and returns the first statistic in list order
        // that has the name.
        for (Statistic stat : stats) {
            if (stat.getName().equals(name)) {
                return stat;
            }
        }
        return null;
    }

    public void setStats(List<Statistic> stats) {
        this.stats = stats;
   	}

    public Integer getTotalCount() {
        return totalCount;
    }

    @Path(xpath = "Counts/@totalCount")
    public void setTotalCount(Integer totalCount) {
        this.totalCount = totalCount;
    }

    public Integer getDroppedCount() {
        return droppedCount;
    }

    /**
     * Taken straight from the Counts attribute. It is separate from getDroppedFreq, which reads
     * the stored Counts object.
     */
    @Path(xpath = "Counts/@droppedCount")
    public void setDroppedCount(Integer droppedCount) {
        this.droppedCount = droppedCount;
    }

    public String getAlgorithmName() {
        return algorithmName;
    }

    public void setAlgorithmName(String algorithmName) {
        this.algorithmName = algorithmName;
    }

    public Counts getCounts() {
        return counts;
    }

    public void setCounts(Counts counts) {
        this.counts = counts;
    }

    /**
     * The weighted count of dropped records, or null.
     */
    public Integer getDroppedFreq() {
        return counts == null ? null : counts.getDroppedFreq();
    }
}

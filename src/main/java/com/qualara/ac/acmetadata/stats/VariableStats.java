package com.qualara.ac.acmetadata.stats;

import com.qualara.ac.acbase.serialization.ACSerializable;

import java.io.Serializable;

/**
 * Statistics kept for one variable: {@link ContinuousStats} for continuous variables,
 * {@link CategoricalStats} (weighted category counts) for categorical ones. The type is written
 * before the stats when a Variable is serialized, so the reader can create the right class.
 */
public interface VariableStats extends ACSerializable, Serializable {

    /**
     * @return which kind of statistics this is
     */
    StatsType getStatsType();

    /**
     * @return a deep copy
     */
    Object clone() throws CloneNotSupportedException;
}

package com.qualara.ac.sdp.stat;

import com.qualara.ac.acbase.serialization.ACSerializable;

/**
 * A statistic that a mapper accumulates, writes to its output and a reducer merges. Univariate
 * ones are {@link UniStat}, bivariate ones {@link SDPBivStat}.
 */
public interface Statistics extends ACSerializable {
}

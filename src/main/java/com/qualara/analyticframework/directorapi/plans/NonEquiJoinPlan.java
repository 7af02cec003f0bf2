package com.qualara.analyticframework.directorapi.plans;

import com.qualara.analyticframework.api.stream.ExecutionStream;

import java.util.List;

/**
 * Joins two branches on a condition that is not an equality of keys (ranges, distances ...),
 * which the reduce stream evaluates. The map stream runs over the input data and hands out one
 * record channel per branch (named like the branch). Every reduce task reads all records of the
 * smaller branch and a share of the records of the larger one, as two channels named like the
 * branches, so each pair of records meets in exactly one task; the reduce stream's output is the
 * result.
 */
public interface NonEquiJoinPlan extends ExecutionPlan {

    /**
     * The two branch names (map output channel names): left, then right.
     */
    List<String> getBranches();

    ExecutionStream getMapStream();

    ExecutionStream getReduceStream();
}

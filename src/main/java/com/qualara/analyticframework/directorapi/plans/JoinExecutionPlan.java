package com.qualara.analyticframework.directorapi.plans;

import com.qualara.analyticframework.api.stream.ExecutionStream;

import java.util.List;

/**
 * Joins branches of records on their keys. The map stream runs over the input data and hands out
 * one record channel per branch (named like the branch); without a map stream the input channels
 * named like the branches are the branches. A record's join key is its KeyedRecord
 * key (a record without a key matches no other record). Records of the branches that share a key
 * are joined as the join type says; a joined record holds the fields of one record of each branch,
 * in branch order. The reduce stream, when there is one, reads the joined records; without one the
 * joined records are the result.
 */
public interface JoinExecutionPlan extends ExecutionPlan {

    /**
     * How records of the branches are put together.
     */
    enum JoinType {
        /** Every combination of records of all branches that share a key. */
        Inner,
        /** As Inner; a key that some branches lack gets null fields for those branches. */
        Outer,
        /** The records of the first branch whose key no other branch has. */
        Anti,
        /** Every combination of records of all branches, keys ignored. */
        Cartesian
    }

    JoinType getJoinType();

    /**
     * The branch names (map output channel names) in join order.
     */
    List<String> getBranches();

    /**
     * The stream that hands out the branches, or null.
     */
    ExecutionStream getMapStream();

    /**
     * The stream that reads the joined records, or null.
     */
    ExecutionStream getReduceStream();
}

package com.qualara.analyticframework.directorapi.plans.mixins;

import com.qualara.utilities.functional.Tuple2;

import java.util.Set;

/**
 * The order in which map output reaches the reduce stream: records are grouped on the sorting
 * fields and, within a group, ordered on the secondary sorting fields. Fields are named as in the
 * map output's data model.
 */
public interface SortSpec {
    enum Direction {
        ASC, DESC
    }

    Set<Tuple2<String, Direction>> getSortingFields();

    Set<Tuple2<String, Direction>> getSecondarySortingFields();
}

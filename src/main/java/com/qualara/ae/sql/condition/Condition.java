package com.qualara.ae.sql.condition;

import com.qualara.ae.sql.Matchable;

/**
 * A condition of a WHERE clause; a query's conditions are joined with AND.
 */
public interface Condition extends Matchable {
}

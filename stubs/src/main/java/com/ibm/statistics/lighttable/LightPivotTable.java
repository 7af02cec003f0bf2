/*
 * Stand-in for the light pivot table of the maker's statistics client (com.ibm.statistics), not
 * served: the type the client's table editors hand out.
 */
package com.ibm.statistics.lighttable;

/** A pivot table shown in an editor. */
public class LightPivotTable {
}

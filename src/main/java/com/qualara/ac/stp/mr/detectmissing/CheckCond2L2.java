package com.qualara.ac.stp.mr.detectmissing;

import com.qualara.ac.acstem.base.STLocations;
import com.qualara.ac.acstem.base.STPoint;
import com.qualara.math.matrix.DenseSymMatrix;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *  Description
 *     The class implements condition 2: At every t, every location should have at least 2 neighbours
 *      which have at least L2+1 same timestamps
 *
 *  Major classes contained
 *  CheckCond2L2
 */
public class CheckCond2L2 {
    /**
     * Maps each location key to its accumulated time spans. check() reads it but never changes it.
     */
    private Map<STPoint, Location> locations;
    private LinkedList<Integer> validLocIndexes; // Temporary variable ,store the valid location indexes ,
                                                  //which is used to calculate row count
    private List<STPoint> validSortedPts;
    private Set<STPoint> invalidLocations;
    DenseSymMatrix checkMatrix;

    /**
     *   @return Mr version of copyright
     */
    public String copyright() {
        return "Copyright Northwind Analytics 2011";
    }

    /**
     *   Constructor
     *   @param locations Locations Information
     */
    public CheckCond2L2(Map<STPoint, Location> locations) {
        this.locations = locations;
        validLocIndexes = new LinkedList<Integer>();
        validSortedPts = new ArrayList<STPoint>();
        invalidLocations = new HashSet<STPoint>();
    }

    public List<STPoint> getValidSortedPts() {
        return validSortedPts;
    }

    public Set<STPoint> getInvalidLocations() {
        return invalidLocations;
    }

    /**
     *   Do the check
     */
    public void check(int arLag, int dimension) {
        // All result state is reset, so check() can be rerun on the same instance. The getters
        // only reflect the latest call.
        validLocIndexes.clear();
        validSortedPts.clear();
        invalidLocations.clear();

        // Create the matrix to store check results ,
        // note the number of rows should equals to number of valid locations (which satisfy condition 1)
        STLocations sortLocs = new STLocations(dimension);
        Iterator<Map.Entry<STPoint, Location>> iter = locations.entrySet().iterator();
        for (; iter.hasNext();) {
            Map.Entry<STPoint, Location> cur = iter.next();
            sortLocs.addLocation(cur.getKey());
        }
        // With no locations, checkMatrix is left as it was and both result collections stay empty.
        if (sortLocs.getNLocations() == 0)
            return;
        // After sorting, row and column i of checkMatrix stand for sortLocs.getLocation(i), and
        // the valid points come out in this sorted order.
        sortLocs.sortLocationList();
        // Both row and column represent the valid locations ,value 0 means satisfied or is the diagonal
        checkMatrix = new DenseSymMatrix(sortLocs.getNLocations());
        for (int i = 0; i < sortLocs.getNLocations(); i++) {
            validLocIndexes.add(i);
            STPoint iPt = sortLocs.getLocation(i);
            Location iloc = locations.get(iPt);
            for (int j = i + 1; j < sortLocs.getNLocations(); j++) {
                STPoint jPt = sortLocs.getLocation(j);
                Location jloc = locations.get(jPt);
                // Only pairs with j > i are set, and the symmetric matrix makes getElem(row, i)
                // work in either order. A 1 marks a pair that fails condition 2.
                checkMatrix.setElem(i, j, !iloc.checkCondition2(arLag, jloc) ? 1 : 0);
            }
        }
        // Simplify the matrix, until every row has no invalid element,find out all invalid locations
        for (int row = findMaxCountRow(); row != -1; row = findMaxCountRow()) {
            // Integer.valueOf makes this remove by value; remove(int) would remove by position.
            validLocIndexes.remove(Integer.valueOf(row));
            invalidLocations.add(sortLocs.getLocation(row));
        }
        // Fill the valid point list
        for (int i : validLocIndexes) {
            validSortedPts.add(sortLocs.getLocation(i));
        }
    }

    // Find the row which has largest invalid count
    private int findMaxCountRow() {
        // Because maxCount starts at 0, rows with no failures are never returned. The strict >
        // keeps the earliest row on ties.
        int maxRowCountIndex = -1, maxCount = 0;
        for (int i : validLocIndexes) {
            int cur = calculateCountOfRow(i);
            if (cur > maxCount) {
                maxCount = cur;
                maxRowCountIndex = i;
            }
        }
        return maxRowCountIndex;
    }

    // Calculate invalid count of a row
    private int calculateCountOfRow(int row) {
        int ret = 0;
        for (int i : validLocIndexes)
            ret += checkMatrix.getElem(row, i);
        return ret;
    }

}

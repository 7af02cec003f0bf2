/*
 * Walks every choice of one record per branch, like an odometer. at holds the current index into
 * each branch's list, and the last branch changes fastest.
 */
package com.qualara.ae.spark.jobs.join.joiners.inner;

import com.qualara.ae.mapreduce.common.join.JoinBinRecord;
import com.qualara.mapreduce.Binary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Every combination of one record of each branch (by branch name); none when a branch has no
 * record.
 */
class CartesianProduct implements Iterator<Map<String, JoinBinRecord>> {

    private final List<String> branches;
    private final List<List<Binary>> records = new ArrayList<List<Binary>>();
    private final int[] at;
    private boolean more;

    CartesianProduct(Map<String, List<Binary>> byBranch) {
        branches = new ArrayList<String>(byBranch.keySet());
        // No branches at all, or any branch with an empty list, means there are no combinations.
        more = !branches.isEmpty();
        for (String b : branches) {
            records.add(byBranch.get(b));
            more &= !byBranch.get(b).isEmpty();
        }
        at = new int[branches.size()];
    }

    @Override
    public boolean hasNext() {
        return more;
    }

    @Override
    public Map<String, JoinBinRecord> next() {
        Map<String, JoinBinRecord> combination = new HashMap<String, JoinBinRecord>();
        for (int i = 0; i < at.length; i++)
            combination.put(branches.get(i), (JoinBinRecord) records.get(i).get(at[i]));
        int i = at.length - 1;
        // Advances like a counter: bump the last index, and while an index reaches its list's
        // size, reset it to 0 and carry into the next branch to the left. Sizes [2, 2] give (0,0),
        // (0,1), (1,0), (1,1), and a carry past the first branch ends the iteration.
        while (i >= 0 && ++at[i] == records.get(i).size())
            at[i--] = 0;
        more = i >= 0;
        return combination;
    }
}

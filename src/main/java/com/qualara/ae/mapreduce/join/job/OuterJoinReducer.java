package com.qualara.ae.mapreduce.join.job;

import com.qualara.mapreduce.task.TaskContext;

import java.util.ArrayList;
import java.util.List;

/**
 * The reducer of an outer (or anti) join: a combination is joined only when one of its records
 * comes from the non-matching sources ("@nonMatchingSources", comma separated; none: every
 * combination).
 */
public class OuterJoinReducer extends InnerJoinReducer {

    private static final long serialVersionUID = 1L;

    protected List<String> nonMatchingSources = new ArrayList<String>();

    @Override
    public void init(TaskContext context) {
        super.init(context);
        nonMatchingSources.clear();
        for (String s : properties.array("@nonMatchingSources", new String[0]))
            if (!s.isEmpty())
                nonMatchingSources.add(s);
    }
}

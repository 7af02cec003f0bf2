package com.qualara.ae.sharedobjectmodel.services;

import com.qualara.ae.sharedobjectmodel.locations.LocInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Data T cached by the set of locations it was read from (and, for one branch of a job, by
 * branch).
 */
public abstract class CacheData<T> {

    public abstract T cache(Collection<? extends LocInfo> locations, T data);

    public abstract T get(Collection<? extends LocInfo> locations);

    public abstract T get(Collection<? extends LocInfo> locations, String branch);

    /**
     * The key of a set of locations (and branch): their names in order, joined; with
     * ignoreBranches the locations' own branches are left out, so the same data read as another
     * branch is found too.
     */
    protected String makeKey(Collection<? extends LocInfo> locations, String branch, boolean ignoreBranches) {
        if (locations == null || locations.isEmpty())
            return "";
        List<String> names = new ArrayList<String>();
        for (LocInfo l : locations)
            names.add(ignoreBranches ? l.toString().replaceAll(" \\(.*\\)$", "") : l.toString());
        Collections.sort(names);
        StringBuilder key = new StringBuilder(branch == null ? "" : branch + ":");
        for (String n : names)
            key.append(n).append(';');
        return key.toString();
    }
}

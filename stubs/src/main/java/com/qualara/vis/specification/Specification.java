/*
 * Stand-in for the visualisation engine (com.qualara.vis), a renderer that is not rebuilt: the
 * members the client views call, over a plain tree of specifications.
 */
package com.qualara.vis.specification;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of a visualization specification: it has an id, a parent, children, attributes and
 * references to other specifications (variables) by role.
 */
public class Specification {
    private final String mId;
    private final Specification mParent;
    private final List<Specification> mChildren = new ArrayList<Specification>();
    private final Map<String, Object> mAttributes = new LinkedHashMap<String, Object>();
    private final Map<String, Specification> mReferences = new LinkedHashMap<String, Specification>();

    /** A specification under parent (null for the top). */
    public Specification(Specification parent, String id) {
        mId = id;
        mParent = parent;
        if (parent != null)
            parent.mChildren.add(this);
    }

    public String getId() {
        return mId;
    }

    public Specification getParent() {
        return mParent;
    }

    public VisualizationSpecification getTop() {
        Specification s = this;
        while (s.mParent != null)
            s = s.mParent;
        return (VisualizationSpecification) s;
    }

    public Object getAttribute(String name) {
        return mAttributes.get(name);
    }

    public void setAttribute(String name, Object value) {
        mAttributes.put(name, value);
    }

    public ExtensionSpecification[] getExtensionSpecifications() {
        List<ExtensionSpecification> found = new ArrayList<ExtensionSpecification>();
        for (Specification c : mChildren)
            if (c instanceof ExtensionSpecification)
                found.add((ExtensionSpecification) c);
        return found.toArray(new ExtensionSpecification[found.size()]);
    }

    /** The descendants of the type, depth first, as an array of that type. */
    public Specification[] findDescendantsOfType(Class<? extends Specification> type) {
        List<Specification> found = new ArrayList<Specification>();
        collect(type, found);
        return found.toArray((Specification[]) Array.newInstance(type, found.size()));
    }

    private void collect(Class<? extends Specification> type, List<Specification> found) {
        for (Specification c : mChildren) {
            if (type.isInstance(c))
                found.add(c);
            c.collect(type, found);
        }
    }

    /** The descendants referring to the specification with the id. */
    public Specification[] getReferencesTo(String id) {
        List<Specification> found = new ArrayList<Specification>();
        for (Specification s : findDescendantsOfType(Specification.class))
            for (Specification r : s.mReferences.values())
                if (r != null && id.equals(r.getId()) && !found.contains(s))
                    found.add(s);
        return found.toArray(new Specification[found.size()]);
    }

    protected Specification getReference(String role) {
        return mReferences.get(role);
    }

    protected void setReference(String role, Specification target) {
        mReferences.put(role, target);
    }
}

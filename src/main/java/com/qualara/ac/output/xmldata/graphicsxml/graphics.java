/*
 * Holds embedded sources and graphs, and keeps a Hashtable index from source id to source so that
 * getEmbeddedSource can find one without scanning the list.
 */
package com.qualara.ac.output.xmldata.graphicsxml;

import java.util.Hashtable;
import java.util.List;

public class graphics {
    private List<embeddedSource> embeddedSourcelist;
    private List<gplGraph> gplGraphList;
    private Hashtable<String, embeddedSource> mSourceTable;

    public List<embeddedSource> getEmbeddedSourcelist() {
        return embeddedSourcelist;
    }

    public void setEmbeddedSourcelist(List<embeddedSource> embeddedSourcelist) {
        this.embeddedSourcelist = embeddedSourcelist;
        // The index is built from the list as it stands now, so sources added to the list
        // afterwards are not indexed.
        fillTheTable();
    }

    public List<gplGraph> getGplGraphList() {
        return gplGraphList;
    }

    public void setGplGraphList(List<gplGraph> gplGraphList) {
        this.gplGraphList = gplGraphList;
    }

    public embeddedSource getEmbeddedSource(String id)
    {
        if(mSourceTable != null)
            return mSourceTable.get(id);
        return null;
    }

    private void fillTheTable()
    {

        if (embeddedSourcelist != null && embeddedSourcelist.size() > 0)
        {
            mSourceTable = new Hashtable<>();
            for(embeddedSource source:embeddedSourcelist)
            {
                String id = source.getId();
                // A repeated id replaces the earlier entry, so the last source with that id is the
                // one returned.
                mSourceTable.put(id, source);
            }
        }
    }
}

/*
 * Bean for a graphics XML embedded source with id, name and ref strings; each stays null until its
 * setter is called.
 */
package com.qualara.ac.output.xmldata.graphicsxml;

import com.qualara.ac.output.xmldata.copyright.Copyright;

@Copyright
public class embeddedSource {
    private String id;
    private String name;
    private String ref;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRef() {
        return ref;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }
}

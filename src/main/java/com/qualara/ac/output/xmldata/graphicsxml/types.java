/*
 * Stores an element's trimmed text and splits it on semicolons into a Vector of type strings.
 */
package com.qualara.ac.output.xmldata.graphicsxml;

import com.qualara.ac.output.xmlhelper.annotation.Path;

import java.util.StringTokenizer;
import java.util.Vector;

public class types {
    private String typeContent;
    @Path(xpath="text()")
    public String getTypeContent() {
        return typeContent;
    }
    @Path(xpath="text()")
    public void setTextContent(String textContent) {
        this.typeContent = textContent.trim();
    }


    public Vector<String> getTypeData()
    {
        Vector<String> data = new Vector<>();
        // Null or empty text gives an empty Vector.
        if(typeContent != null && typeContent.length() > 0) {
            // StringTokenizer skips empty tokens and keeps surrounding spaces: "x;;y" gives [x,
            // y], and "x; y" gives [x, " y"].
            StringTokenizer tokens = new StringTokenizer(typeContent, ";");
            while(tokens.hasMoreTokens())
            {
                data.add(tokens.nextToken());
            }
        }
        return data;
    }
}

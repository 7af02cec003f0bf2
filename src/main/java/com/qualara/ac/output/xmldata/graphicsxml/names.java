/*
 * Stores an element's trimmed text and splits it on semicolons into a Vector of names.
 */
package com.qualara.ac.output.xmldata.graphicsxml;

import com.qualara.ac.output.xmlhelper.annotation.Path;

import java.util.StringTokenizer;
import java.util.Vector;

public class names {
    private String nameContent;
    @Path(xpath="text()")
    public String getNameContent() {
        return nameContent;
    }
    @Path(xpath="text()")
    public void setTextContent(String nameContent) {
        this.nameContent = nameContent.trim();
    }

    public Vector<String> getNameData()
    {
        Vector<String> data = new Vector<>();
        // Null or empty text gives an empty Vector.
        if(nameContent != null && nameContent.length() > 0) {
            // StringTokenizer drops empty tokens and does not trim them: "a;;b" gives [a, b], and
            // "a; b" gives [a, " b"].
            StringTokenizer tokens = new StringTokenizer(nameContent, ";");
            while(tokens.hasMoreTokens())
            {
                data.add(tokens.nextToken());
            }
        }
        return data;
    }
}

/*
 * Stores a row's trimmed text and splits it on semicolons into a Vector of cell strings.
 */
package com.qualara.ac.output.xmldata.graphicsxml;

import com.qualara.ac.output.xmlhelper.annotation.Path;

import java.util.StringTokenizer;
import java.util.Vector;

public class row
{
    private String rowContent;
    @Path(xpath="text()")
    public String getRowContent() {
        return rowContent;
    }
    @Path(xpath="text()")
    public void setTextContent(String rowContent) {
        this.rowContent = rowContent.trim();
    }


    public Vector<String> getData()
    {
        Vector<String> data = new Vector<>();
        if(rowContent != null && rowContent.length() > 0) {
            // Empty fields vanish and spaces stay: "1;;2" gives [1, 2], and "1; 2" gives [1, "
            // 2"]. Null or empty text yields an empty Vector.
            StringTokenizer tokens = new StringTokenizer(rowContent, ";");
            while(tokens.hasMoreTokens())
            {
                data.add(tokens.nextToken());
            }
        }
        return data;
    }
}

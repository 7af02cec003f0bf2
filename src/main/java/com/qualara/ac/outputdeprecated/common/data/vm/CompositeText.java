/*
 * Builds the JSON for a composite text from a list of VMText children, collected at construction
 * or through addchildrens. toString joins the children's own JSON strings with commas inside a
 * children array.
 */
package com.qualara.ac.outputdeprecated.common.data.vm;

import java.util.ArrayList;
import java.util.List;

/*
{
   "compositeText" : {
      "children" : [
         {
            "text" : {
               "stringText" : {
                  "value" : "复合文本（一）"
               }
            }
         },
         {
            "text" : {
               "stringText" : {
                  "value" : "1-1"
              }
            }
         }
      ]
   }
 }
*/
public class CompositeText implements VMText{
	private List<VMText> childrens;
	
	/**
	 * Keeps the given list itself rather than a copy, so addchildrens writes into the caller's
	 * list, and a null list makes addchildrens throw.
	 */
	public CompositeText (List<VMText> childrens) {
		this.childrens = childrens;
	}
	
	public CompositeText() {
		this.childrens = new ArrayList<VMText>();
	}
	
	public String toString() {
		// A null or empty list renders as "" rather than as an empty children array.
		if (childrens == null || childrens.size() <= 0)
			return "";
		String ret = "{\"text\": {\"compositeText\":{\"children\":[";
		boolean multiple = false;
		for (VMText child : this.childrens) {
			if (multiple)
				ret = ret + ",";
			ret = ret + child.toString();
			multiple =true;
		}
		ret = ret + "]}}}";
		return ret;
	}

	public void addchildrens(VMText text) {
		this.childrens.add(text);
	}
}

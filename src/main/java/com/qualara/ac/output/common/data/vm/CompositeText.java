/*
 * Groups child texts into one compositeText JSON object whose children array holds each child's
 * toString output in list order.
 */
package com.qualara.ac.output.common.data.vm;

import java.util.ArrayList;
import java.util.List;

public class CompositeText implements VMText
{
	private List<VMText> childrens;
	
	public CompositeText(List<VMText> childrens)
	{
		this.childrens = childrens;
	}
	
	public CompositeText()
	{
		childrens = new ArrayList<VMText>();
	}
	
	public String toString()
	{
		// An absent or empty child list yields an empty string rather than an empty children
		// array.
		if (childrens != null && childrens.size() > 0)
		{
			String ret = "{\"text\": {\"compositeText\":{\"children\":[";
			boolean multiple = false;
			
			for (VMText child : childrens)
			{
				if (multiple)
					ret += ",";
				ret += child.toString();
				multiple = true;
			}
			ret += "]}}}";
			return ret;
		}
		return "";
		
	} 

	public void addchildrens(VMText text) {
		childrens.add(text);
	}
}

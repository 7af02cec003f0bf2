/*
 * Collects texts and joins their JSON strings with commas but no surrounding brackets, so the
 * caller supplies the enclosing array; getList gives the same strings separately.
 */
package com.qualara.ac.output.common.data.vm;

import java.util.ArrayList;
import java.util.List;

public class VMTextList implements VMText
{

	List<VMText> values;

	public VMTextList()
	{
		values = new ArrayList<VMText>();
	}

	public void add(VMText value)
	{
		values.add(value);
	}

	public String toString()
	{
		if (values != null && values.size() > 0) {
			String ret = "";
			// The leading item takes no comma, so items A and B give "A,B".
			ret += values.get(0);
			for (int i = 1; i < values.size(); i++) {
				ret += ",";
				ret += values.get(i).toString();
			}
			return ret;
		}
		return "";
	}

	public List<String> getList()
	{
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < values.size(); i++) {
			result.add(values.get(i).toString());
		}
		return result;
	}

	/**
	 * @return the values
	 */
	public List<VMText> getValues()
	{
		return values;
	}
}

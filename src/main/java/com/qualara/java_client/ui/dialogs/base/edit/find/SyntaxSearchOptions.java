package com.qualara.java_client.ui.dialogs.base.edit.find;

/**
 * The options of a find or replace in a syntax window.
 */
public class SyntaxSearchOptions implements Cloneable
{
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
}

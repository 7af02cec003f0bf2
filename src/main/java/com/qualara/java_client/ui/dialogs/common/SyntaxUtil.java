package com.qualara.java_client.ui.dialogs.common;

/**
 * Helpers for the command syntax dialogs generate.
 */
public class SyntaxUtil
{
	private SyntaxUtil()
	{
	}

	/** What ends a command: its period and a line break. */
	public static String terminateSyntax()
	{
		return ".\n"; //$NON-NLS-1$
	}
}

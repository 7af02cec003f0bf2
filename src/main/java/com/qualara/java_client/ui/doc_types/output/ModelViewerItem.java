package com.qualara.java_client.ui.doc_types.output;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Map;

/**
 * A model shown in the output viewer: its fields with their importance, and the cluster
 * membership field of the data. Syntax its dialogs make goes to its listeners (the model viewer
 * frame) for the client to run or paste, as the property "runSyntax" or "pasteSyntax".
 */
public class ModelViewerItem
{
	/** Where a model's parts are placed in the model viewer's map. */
	public static class ModelMapInfo
	{
	}

	private final Map<String, Double> mFieldImportance;
	private final String mMemberVarName;
	private final PropertyChangeSupport mSyntaxListeners = new PropertyChangeSupport(this);

	public ModelViewerItem(Map<String, Double> fieldImportance, String memberVarName)
	{
		mFieldImportance = fieldImportance;
		mMemberVarName = memberVarName;
	}

	public Map<String, Double> getFieldImportance()
	{
		return mFieldImportance;
	}

	public String getMemberVarName()
	{
		return mMemberVarName;
	}

	/**
	 * 1 when the name may be a new field: a letter, "@" or "#" first, then letters, digits or
	 * "_.@#$", not one of the model's fields; 0 otherwise.
	 */
	public int isValidVarName(String varName)
	{
		boolean valid = varName.matches("[\\p{L}@#][\\p{L}\\p{N}_.@#$]*") //$NON-NLS-1$
				&& !mFieldImportance.containsKey(varName) && !varName.equalsIgnoreCase(mMemberVarName);
		return valid ? 1 : 0;
	}

	public void addSyntaxListener(PropertyChangeListener listener)
	{
		mSyntaxListeners.addPropertyChangeListener(listener);
	}

	public void pasteOrRunSyntax(String cmd, boolean paste)
	{
		mSyntaxListeners.firePropertyChange(paste ? "pasteSyntax" : "runSyntax", null, cmd); //$NON-NLS-1$ //$NON-NLS-2$
	}
}

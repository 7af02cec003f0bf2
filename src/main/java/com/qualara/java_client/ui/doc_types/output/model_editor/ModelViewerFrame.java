package com.qualara.java_client.ui.doc_types.output.model_editor;

import com.qualara.java_client.ui.doc_types.output.ModelViewerItem;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;

/**
 * The model viewer window of a model: it keeps the fields chosen by importance (the top number,
 * or those above a value) and whether they are kept or dropped. The syntax of the dialogs it opens
 * (GenerateFieldSelectionDlg, FieldSelectionNewDataSetDlg, filterRecords) goes to the model, and
 * from the model on to this frame's listeners, as its property "runSyntax" or "pasteSyntax".
 */
@SuppressWarnings("serial")
public class ModelViewerFrame extends JFrame implements PropertyChangeListener
{
	/** Whether a lookup succeeded. */
	public static class ReturnResult
	{
		public boolean isSuccess;
	}

	private final ModelViewerItem mViewerItem;
	private final List<String> mSelectedFields = new ArrayList<String>();
	private boolean mIncludeFields = true;

	public ModelViewerFrame(ModelViewerItem viewerItem)
	{
		mViewerItem = viewerItem;
		viewerItem.addSyntaxListener(e -> firePropertyChange(e.getPropertyName(), null, e.getNewValue()));
	}

	/** A dialog's syntax, its property "runSyntax" or "pasteSyntax". */
	public void propertyChange(PropertyChangeEvent e)
	{
		mViewerItem.pasteOrRunSyntax((String) e.getNewValue(), "pasteSyntax".equals(e.getPropertyName())); //$NON-NLS-1$
	}

	/** Opens the Filter Records dialog on the selected clusters (values of the membership field). */
	public void filterRecords(String[] selectedClusters)
	{
		FilterRecordsDlg dialog = new FilterRecordsDlg(this, selectedClusters);
		dialog.setLocationRelativeTo(this);
		dialog.setVisible(true);
	}

	public ModelViewerItem getViewerItem()
	{
		return mViewerItem;
	}

	public String getMemberVarName()
	{
		return mViewerItem.getMemberVarName();
	}

	public boolean isIncludeFields()
	{
		return mIncludeFields;
	}

	public void setIsIncludeFields(boolean include)
	{
		mIncludeFields = include;
	}

	/** Chooses the n most important fields; false when the model has none. */
	public boolean setTopFields(int n)
	{
		List<Map.Entry<String, Double>> fields = new ArrayList<Map.Entry<String, Double>>(
				mViewerItem.getFieldImportance().entrySet());
		fields.sort((a, b) -> Double.compare(b.getValue(), a.getValue()));
		mSelectedFields.clear();
		for (int i = 0; i < n && i < fields.size(); i++)
		{
			mSelectedFields.add(fields.get(i).getKey());
		}
		return !mSelectedFields.isEmpty();
	}

	/** Chooses the fields more important than the value; false when there are none. */
	public boolean setImportanceFields(double importance)
	{
		mSelectedFields.clear();
		for (Map.Entry<String, Double> e : mViewerItem.getFieldImportance().entrySet())
		{
			if (e.getValue() > importance)
			{
				mSelectedFields.add(e.getKey());
			}
		}
		return !mSelectedFields.isEmpty();
	}

	/**
	 * The chosen fields, separated by spaces; result.isSuccess is false when none was chosen.
	 */
	public String getFieldsList(ReturnResult result)
	{
		result.isSuccess = !mSelectedFields.isEmpty();
		return result.isSuccess ? String.join(" ", mSelectedFields) : null; //$NON-NLS-1$
	}
}

package com.qualara.java_client.ui.doc_types.output;

import com.qualara.java_client.core.documents.output.interactive.JsonInteractiveItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An interactive item in the output viewer. Items copied into the viewer from its interactive
 * window follow it, in the order they were copied.
 */
public class JsonInteractiveViewerItem
{
	private final JsonInteractiveItem mItem;
	private final List<Object> mFollowing = new ArrayList<Object>();

	public JsonInteractiveViewerItem(JsonInteractiveItem item)
	{
		mItem = item;
	}

	public JsonInteractiveItem getItem()
	{
		return mItem;
	}

	public void insertAfter(Object item)
	{
		mFollowing.add(item);
	}

	/** The items copied into the viewer, in order. */
	public List<Object> getItemsAfter()
	{
		return Collections.unmodifiableList(mFollowing);
	}
}

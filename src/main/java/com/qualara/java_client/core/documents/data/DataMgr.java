package com.qualara.java_client.core.documents.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The client's open data sets, in the order they were opened.
 */
public class DataMgr
{
	private static final DataMgr sDataMgr = new DataMgr();
	private final List<DataDocument> mDocuments = new ArrayList<DataDocument>();

	public static DataMgr getDataMgr()
	{
		return sDataMgr;
	}

	public int getDataDocumentCount()
	{
		return mDocuments.size();
	}

	public DataDocument getDataDocument(int index)
	{
		return mDocuments.get(index);
	}
}

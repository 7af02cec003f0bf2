package com.qualara.java_client.core.documents.data;

/**
 * An open data set of the client.
 */
public class DataDocument
{
	private final String mDatasetName;

	public DataDocument(String datasetName)
	{
		mDatasetName = datasetName;
	}

	public String getDatasetName()
	{
		return mDatasetName;
	}
}

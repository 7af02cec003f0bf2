/*
 * Pairs a fixed integer node ID with a replaceable string value; the one-argument constructor
 * starts that value as an empty string.
 */
package com.qualara.ac.output.common.data;

public class NetworkNode
{
	private int mNodeID;
	private String mNodeValue;

	public NetworkNode(int nodeID)
	{
		this(nodeID, "");
	}

	public NetworkNode(int nodeID, String nodeValue)
	{
		mNodeID = nodeID;
		mNodeValue = nodeValue;
	}

	public void setNodeValue(String nodeValue)
	{
		mNodeValue = nodeValue;
	}

	public int getNodeID()
	{
		return mNodeID;
	}

	public String getNodeValue()
	{
		return mNodeValue;
	}
}

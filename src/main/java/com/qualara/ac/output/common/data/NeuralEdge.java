/*
 * Immutable record of a weighted link from one integer node ID to another, exposed only through
 * getters.
 */
package com.qualara.ac.output.common.data;

public class NeuralEdge
{
	private int mFromId;
	private int mToId;
	private double mWeight;

	public NeuralEdge(int from, int to, double weight)
	{
		mFromId = from;
		mToId = to;
		mWeight = weight;
	}

	public int getFromId()
	{
		return mFromId;
	}

	public int getToId()
	{
		return mToId;
	}

	public double getEdgeWeight()
	{
		return mWeight;
	}
}

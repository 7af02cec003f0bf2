package com.qualara.java_client.ui.interactive;

import com.qualara.vis.graphboard.Graphboard;

/**
 * Singleton for graphboard object in interactive window.
 * reset() discards the current graphboard object so that the next call to createGraphboard() creates a new one.
 */
public class GraphboardFactory
{
	static String copyright() { return "\n\n(C) Copyright IBM Corp. 1989, 2013.\n\n"; } // $NON-NLS-1$	
    private static Graphboard sGraphboard;    
	private GraphboardFactory(){}
    /**
     * Creates the shared Graphboard on first use. Every caller gets that same instance until
     * reset(). There is no synchronization, so calls must come from one thread.
     */
    public static Graphboard createGraphboard()
	{
    	if (sGraphboard == null)
		{
    		sGraphboard = new Graphboard();
		}
		return sGraphboard;
	}
    
    public static void reset()
    {
    	sGraphboard = null;
    }

}

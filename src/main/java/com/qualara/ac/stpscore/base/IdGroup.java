/*
 * Holds the four ids a stream plan needs to place its components: the module id, the mapper and
 * reducer component ids, and the stream id.
 */
package com.qualara.ac.stpscore.base;

public class IdGroup {

    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }
    
	// '______Member Variables' used by the class instances.
	
	private String moduleID = "";
	private String mapperID = "";
	private String reducerID = "";
	private String streamID = "";
	
	/**
	 * The stream id must parse as an integer, because the sort plan adds one to it for the scoring
	 * component, so "0" gives "1".
	 */
	public IdGroup(String modelID, String mapperID, String reducerID,
				   String streamID) {
		this.moduleID = modelID;
		this.mapperID = mapperID;
		this.reducerID = reducerID;
		this.streamID = streamID;
	}

	public String getModuleID() {
		return this.moduleID;
	}

	public String getMapperID() {
		return this.mapperID;
	}

	public String getReducerID() {
		return this.reducerID;
	}

	public String getStreamID() {
		return this.streamID;
	}
	
	
	@Override
	public String toString() {
		return "ExecutionStreamID [modelID=" + this.moduleID + ", mapperID="
				+ this.mapperID + ", reducerID=" + this.reducerID
				+ ", streamID=" + this.streamID + "]";
	}
	
	
}

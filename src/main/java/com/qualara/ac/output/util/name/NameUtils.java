package com.qualara.ac.output.util.name;

import com.qualara.ac.output.util.Clock;
import com.qualara.ac.output.util.ResourceKeyUtil;

import java.text.DateFormat;
import java.util.Date;

public class NameUtils {
	
    private static long lastId = 0;
	/**
	 * dsId formula "ds_" + hashCode(userId+datasourceName) +  "_" + unique current time;
	 */
	public static String makeDataSourceId(String userId, String dsName) {
		int hashCode = (userId + dsName).hashCode();
		// Math.abs(Integer.MIN_VALUE) is still negative, so that one value is kept as is and shows
		// up as "-2147483648" in the id.
		if (Integer.MIN_VALUE != hashCode) {
			hashCode = Math.abs(hashCode);
		}
		return "ds_" + hashCode + "_" + getUniqueId();
	}
	
	/**
	 * This is to separate the data sources on different directories.
	 * @param dsId the DataSource Id
	 * @return the folder for the data source
	 */
	public static String getFolderForDataSource(String dsId) {
		return dsId;
	}
	
	public static String makeDataSourceFilePath(String dsId, String fName) { 
		return dsId + "/" + ResourceKeyUtil.makeStringKey(fName);
	}

	/**
	 * projectId formula "pro_" + userId + "_" + unique current time; <br>
	 * we use userId to make project
	 */
	public static String makeProjectId(String userId) {
	    // current time into the project name.
		 return "pro_" + userId + "_" + getUniqueId();
	}

	public static boolean isCAProjectId(String proId, String userId) {
		// Requires userId after the 4-character "pro_" prefix, e.g. "pro_u1_..." finds "u1" at
		// index 4.
		return proId.startsWith("pro_") && proId.indexOf(userId) >= 4;
	}

	public static String suggestName(NameVerifier nv, String defName, String ...more) {
		String sugName = null;
		for (String ap : more) {
		    // try all the names in the list, until a valid name is found.
			int index = 15;
			if (ap.length() < index) {
				index = ap.length();
			}
			sugName = defName + " " + ap.substring(0, index);
			if(nv.verify(sugName)) {
				return sugName;
			}			
		}
	    // make time suffix.
		sugName = defName + " " + DateFormat.getDateInstance(DateFormat.SHORT).format(new Date());
		if(nv.verify(sugName)) {
			return sugName;
		}
		
		// Does not end until the verifier accepts some "defName N".
		for(int count = 1;;count++) {
			sugName = defName + " " + count;
			if(nv.verify(sugName)) {
				return sugName;
			}
		}
	}
	
	private static synchronized long getUniqueId() {	    
	    // get unique id make sure that every times return different digits added to current time
	    long time = Clock.getInstance().currentTimeMillis();
	    // Ids strictly increase even within one millisecond or if the clock steps back: two calls
	    // at time 1000 give 1000 and 1001.
	    lastId = Math.max(time, lastId);
	    return lastId++;
	}
}

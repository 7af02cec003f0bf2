/*
 * Holds one dimension's hierarchy as two ordered name lists, levels and values, plus three maps
 * keyed by positions in those lists: parent level to child levels, level to its values, and parent
 * value to child values. The add methods turn names into positions with indexOf and the get
 * methods turn positions back into names, so both lists must be set before either kind of call and
 * must keep their order afterwards. restore fills everything from one JSON object in a fixed
 * order: name and level count, level list, level relations, value list, level values, then value
 * relations, returning false at the first missing or empty part.
 */
package com.qualara.ac.htcm.hierarchy;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DimensionHierarchy {

    public String copyright() { return"Copyright IBM Corp. 2011"; }

	String dimName=null;
	int levelNum = 0;
	List<String> levelList = null;
	String rootLevel = null;
	List<String> valueList=null;
	/**
	 * Parent level position in levelList mapped to the positions of its child levels.
	 */
	Map<Integer, List<Integer>> levelRelations = new HashMap<Integer,List<Integer>>();
	/**
	 * Level position in levelList mapped to the positions in valueList of the values on that
	 * level.
	 */
	Map<Integer, List<Integer>> levelValuesList = new HashMap<Integer,List<Integer>>();
	/**
	 * Parent value position in valueList mapped to the positions of its child values.
	 */
	Map<Integer, List<Integer>> valueRelations = new HashMap<Integer,List<Integer>>();
	
	public DimensionHierarchy() {};
	
	public DimensionHierarchy(String dimName) {
		this.dimName = dimName;
	}
	
	public String getDimName() {
		return this.dimName;
	}
	
	public void setLevelNum(int levelNum) {
		this.levelNum = levelNum;
	}
	
	public int getLevelNum() {
		return this.levelNum;
	}
	
	public void setLevelList(List<String> levelList) {
		this.levelList = levelList;
	}
	
	public List<String> getLevelList() {
		return this.levelList;
	}
	
	public void setRootLevel(String rootLevel) {
		this.rootLevel = rootLevel;
	}
	
	/**
	 * Without an explicit root the first level becomes the root and is stored, so levelList must
	 * be set before the first call.
	 */
	public String getRootLevel() {
		if ( this.rootLevel == null ) 
			this.rootLevel = this.levelList.get(0);
		
		return this.rootLevel;
	}
	
	public void addLevelRelation(String parentLevel, List<String> childLevelList) {
		// A name not in levelList gives -1, which is stored as is. Example: levels [Year, Quarter,
		// Month] and addLevelRelation("Year", ["Quarter", "Month"]) store 0 -> [1, 2].
		Integer parentIdx = this.levelList.indexOf(parentLevel);
		List<Integer> childIdxList = new ArrayList<Integer>();
		for ( String childLevel : childLevelList ) {
			childIdxList.add(this.levelList.indexOf(childLevel));
		}
		// A second call for the same parent replaces its children instead of merging them.
		this.levelRelations.put(parentIdx, childIdxList);
	}
	
	// get child levels of parent level
	public List<String> getChildLevelList(String parentLevel) {
		// Returns null, not an empty list, when no children are recorded for the level.
		List<String> childLevelList = null;
		List<Integer> childIdxList = this.levelRelations.get(this.levelList.indexOf(parentLevel));
		if ( childIdxList != null && childIdxList.size() > 0 ) {
			childLevelList = new ArrayList<String>();
			for ( Integer childIdx : childIdxList) {
				childLevelList.add(this.levelList.get(childIdx)); 
			}
		}
		return childLevelList;
	}
	
	public void setValueList(List<String> valueList) {
		this.valueList = valueList;
	}
	
	public List<String> getValueList() {
		return this.valueList;
	}
	
	public void addLevelValuesList(String levelName,List<String> values) {
		// Same scheme as levelRelations: the level name becomes its levelList position and each
		// value its valueList position, with -1 for unknown names.
		Integer levelIdx = this.levelList.indexOf(levelName);
		List<Integer> valuesIdxList = new ArrayList<Integer>();
		for ( String value : values ) {
			valuesIdxList.add(this.valueList.indexOf(value));
		}
		this.levelValuesList.put(levelIdx, valuesIdxList);
	}
	
	public List<String> getValuesofLevel(String levelName) {
		List<String> valuesList = null;
		// Returns null when the level has no recorded values.
		List<Integer> valuesIdxList = this.levelValuesList.get(this.levelList.indexOf(levelName));
		if ( valuesIdxList != null && valuesIdxList.size() >0) {
			valuesList = new ArrayList<String>();
			for ( Integer valueIdx : valuesIdxList ) {
				valuesList.add(this.valueList.get(valueIdx));
			}
		}
		
		return valuesList;
	}
	
	public Map<Integer, List<Integer>> getAllLevelValuesList() {
		return this.levelValuesList;
	}
	
	public void addValueRelation(String parentVal,List<String> childValList) {
		// Keys and children are valueList positions; a later call for the same parent value
		// replaces the earlier children.
		Integer parentValIdx = this.valueList.indexOf(parentVal);
		List<Integer> childValIdxList = new ArrayList<Integer>();
		for (String childVal : childValList) {
			childValIdxList.add(this.valueList.indexOf(childVal));
		}
		this.valueRelations.put(parentValIdx, childValIdxList);
	}
	
	// get all child values for a parent value
	public List<String> getChildValueOfValue(String parentValName) {
		List<String> childValList = null;
		// An unknown parent gives -1, which finds children only if an unknown parent was also
		// added under -1.
		Integer parentValIdx = this.valueList.indexOf(parentValName);
		List<Integer> childValIdxList = this.valueRelations.get(parentValIdx);
		if ( childValIdxList != null && childValIdxList.size() >0) {
			childValList = new ArrayList<String>();
			for ( Integer childValIdx : childValIdxList) {
				childValList.add(this.valueList.get(childValIdx));
			}
		}
		return childValList;
	}
	
	public Map<Integer, List<Integer>> getAllValueRelatons() {
		return this.valueRelations;
	}
	
	// restore from JSON object
	public boolean restore(JSONObject obj) {
		boolean result = false;
		// The dimensionName key must be present, since toString is called on its value directly.
		this.dimName = obj.get("dimensionName").toString();
		// The levelNum key must be present, because getInt's Integer result is unboxed into the
		// int field.
		this.levelNum = getInt(obj,"levelNum");
		
		// levelNum is only checked to be positive; it is not compared with the size of levelList.
		if ( dimName == null || dimName.isEmpty() || this.levelNum <=0 ) 
			return false;
		
		String[] levelListTmp = getStringArray(obj,"levelList");
		if ( levelListTmp == null || levelListTmp.length <=0 ) 
			return false;
		
		this.levelList = toList(levelListTmp);
		result = restoreLevelRelations(obj);
		if ( result == false ) return false;
		
		String[] valueListTmp = getStringArray(obj,"valueList");
		if ( valueListTmp == null || valueListTmp.length <=0 ) 
			return false;
		this.valueList = toList(valueListTmp);
		
		result = restoreLevelValueList(obj);
		if ( result == false ) return false;
		
		result = restoreValueRelations(obj);
		if ( result == false ) return false;
			
		return result;
	}

	// restore hierarchy of level
	private boolean restoreLevelRelations(JSONObject obj) {
		boolean result = false;
		// Expected shape is an array of pairs [[parent], [child, ...]]; for example [[[0], [1,
		// 2]]] maps level 0 to levels 1 and 2.
		JSONArray relationArr = (JSONArray)obj.get("levelRelations");
		if ( relationArr == null || relationArr.size() <=0 ) 
			return false;
		
		for (Object relObj : relationArr) {
			JSONArray parentIdxArr = (JSONArray)((JSONArray)relObj).get(0);
			JSONArray childIdxArr = (JSONArray)((JSONArray)relObj).get(1);
			this.levelRelations.put(new Integer(getIntArray(parentIdxArr)[0]),toList(getIntArray(childIdxArr)));
		}
		
		// restoreRelation returns null only for a null or empty array, which was already rejected
		// above, so a non-empty array yields true.
		this.levelRelations = restoreRelation(relationArr);
		if ( this.levelRelations != null )
			result = true;
		
		return result;
	}
	
	// restore values of each level
	private boolean restoreLevelValueList(JSONObject obj) {
		boolean result = false;
		// Uses the same pair shape as the level relations, here mapping a level position to value
		// positions.
		JSONArray relationArr = (JSONArray)obj.get("levelValuesList");
		if ( relationArr == null || relationArr.size() <=0 ) 
			return false;
		
		this.levelValuesList = restoreRelation(relationArr);
		if ( this.levelValuesList != null )
			result = true;
		
		return result;
	}
	
	// restore hierchary of values
	private boolean restoreValueRelations(JSONObject obj) {
		boolean result = false;
		// Uses the same pair shape, mapping a parent value position to child value positions.
		JSONArray relationArr = (JSONArray)obj.get("valueRelations");
		if ( relationArr == null || relationArr.size() <=0 ) 
			return false;
		
		this.valueRelations = restoreRelation(relationArr);
		if ( this.valueRelations != null )
			result = true;
		
		return result;
	}
	
	private Map<Integer, List<Integer>> restoreRelation(JSONArray relationArr) {
		Map<Integer, List<Integer>> relations = null;
		if ( relationArr == null || relationArr.size() <=0 ) 
			return null;
		
		relations = new HashMap<Integer,List<Integer>>();
		// Only the first entry of each parent array is used as the key; pairs with the same key
		// keep the last children read.
		for (Object relObj : relationArr) {
			JSONArray parentIdxArr = (JSONArray)((JSONArray)relObj).get(0);
			JSONArray childIdxArr = (JSONArray)((JSONArray)relObj).get(1);
			relations.put(new Integer(getIntArray(parentIdxArr)[0]),toList(getIntArray(childIdxArr)));
		}
		return relations;
	}
	
    /**
     * Boxes each int in order; a null array gives null rather than an empty list.
     */
    private static List<Integer> toList (int[] array) {
        if (array == null) { return null; }
        List<Integer> result = new ArrayList<Integer> (array.length);
        for (int i = 0; i<array.length; i++) {
        	result.add((Integer)array[i]);
        }
        return result;
    }
    
    private int[] getIntArray (JSONArray arr) {
    	int[] result = null;
    	if (arr != null) {
    		result = new int[arr.size()];
    		int i = 0;
    		for (Object obj : arr) {
    			if (obj instanceof Number)
                {
                    // Numbers are truncated by intValue, so 2.7 becomes 2; other entries go
                    // through parseInt, which throws NumberFormatException for text such as "two".
                    result[i] = ((Number) obj).intValue();
                }
                else
                {
                    result[i] = Integer.parseInt(obj.toString());
                }
    			i++;
    		}
    	}
        return result;
    }
	
    /**
     * Chosen for String[] arguments; the int[] overload above handles primitive arrays.
     */
    private static <T> List<T> toList(final T[] array) {
        if ( array == null ) { return null; }
        final List<T> result = new ArrayList<T>(array.length);     
        for(int i=0; i<array.length; i++)
        {
                result.add(array[i]);
        }
        return result;
    }
    
    private String[] getStringArray(JSONObject jObj, String name) {
        String[] result = null;
        JSONArray arr = (JSONArray)jObj.get(name);
        if (arr != null)
        {
            result = new String[arr.size()];
            int i = 0;
            for (Object obj : arr)
            {
                // Null entries stay null in the result, so positions still line up with the JSON
                // array.
                if (obj != null) { result[i] = obj.toString(); }
                i++;
            }
        }
        return result;
    }
    
    /**
     * Returns null when the key is absent; numeric strings such as "3" are parsed, numbers are
     * truncated by intValue.
     */
    private Integer getInt(JSONObject jObj, String name)
    {
        Integer result = null;
        Object obj = jObj.get(name);
        if (obj != null)
        {
            if (obj instanceof Number)
            {
                result = ((Number) obj).intValue();
            }
            else
            {
                result = Integer.parseInt(obj.toString());
            }
        }
        return result;
    }
	
}

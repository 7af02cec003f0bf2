/*
 * Builds a directed graph between named series. Each update call adds a target and its predictors,
 * gives every new name the next position in seriesList, and records the link both ways, target to
 * predictors and predictor to targets, keyed by those positions. finalizeUpdate stops further
 * updates and re-sorts the names numerically, remapping both index maps, so indexes read before it
 * can differ from those read after. Query methods walk the graph by distance: they list predictors
 * or targets reachable within n steps, find or test routes, and measure the longest chain. The
 * graph can be written to JSON text and restored from it, which also marks the map finished.
 */
package com.qualara.utilities.targetpredictormap;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class TargetPredictorMap
{

  @Override
  public String toString()
  {
    return "seriesList=" + seriesList + "\n" + ", maxPredictorNum =" + maxPredictorNum + "\n" + ", targetPredictorIndexMap=" + targetPredictorIndexMap + "\n" + ", predictorTargetIndexMap =" + predictorTargetIndexMap;
  }

  /**
   * Series names; a name's position here is its index in both maps, and each name is appended
   * once, so indexes stay put until finalUpdate sorts the list.
   */
  protected List<String> seriesList;

  /**
   * Once set, update changes nothing; set by finalizeUpdate or by fromJSON after a successful
   * parse.
   */
  protected boolean isFinished = false;

  /**
   * Largest predictor set size passed to any one update call; it only grows, even when a later
   * update replaces a target's set with a smaller one.
   */
  protected int maxPredictorNum = 0;

  protected Map<Integer, Set<Integer>> targetPredictorIndexMap;

  /**
   * Reverse links added by update: predictor index to the target indexes it was listed for.
   * Entries are only added, so a target re-updated with fewer predictors still appears under its
   * old ones here.
   */
  protected Map<Integer, Set<Integer>> predictorTargetIndexMap = new TreeMap<Integer, Set<Integer>>();

  public TargetPredictorMap()
  {
    seriesList = new ArrayList<String>();
    targetPredictorIndexMap = new TreeMap<Integer, Set<Integer>>();
  }

  /**
   * Update the map by adding a predictors list for a target.
   * 
   * @param target
   *          The target series name
   * @param predictors
   *          The predictors names of the target
   * @return false if the map is finished (and hence does not need to add more), otherwise true.
   */
  public boolean update(String target, Collection<String> predictors)
  {
    if (!isFinished)
    {
      // Update seriesList
      int targetIdx = seriesList.indexOf(target);
      // A known name keeps its index; a new one is appended and takes the last index, e.g. with
      // ["1","2"] a new target "3" gets index 2.
      if (targetIdx == -1)
      {
        seriesList.add(target);
        targetIdx = seriesList.size() - 1;
      }
      // A set, so a predictor listed twice counts once toward maxPredictorNum; a target listed
      // among its own predictors becomes a self-link.
      Set<Integer> predictorIdxSet = new HashSet<Integer>();
      for (String pre : predictors)
      {
        int idx = seriesList.indexOf(pre);
        if (idx == -1)
        {
          seriesList.add(pre);
          idx = seriesList.size() - 1;
        }
        predictorIdxSet.add(idx);
      }
      // Update targetPredictorIndexMap
      targetPredictorIndexMap.put(targetIdx, predictorIdxSet);
      // Update maxPredictorNum
      int preSize = predictorIdxSet.size();
      if (maxPredictorNum < preSize)
      {
        maxPredictorNum = preSize;
      }
      // Update predictorTargetIndexMap
      for (Integer preIdx : predictorIdxSet)
      {
        // Existing target sets are extended rather than replaced, so links from earlier calls
        // remain.
        if (predictorTargetIndexMap.containsKey(preIdx))
        {
          predictorTargetIndexMap.get(preIdx).add(targetIdx);
        } else
        {
          Set<Integer> targetIdxSet = new HashSet<Integer>();
          targetIdxSet.add(targetIdx);
          predictorTargetIndexMap.put(preIdx, targetIdxSet);
        }
      }
    }
    // After finishing, every call returns false and leaves the map unchanged.
    return !isFinished;
  }

  public Set<Integer> getTargetIndexSet(String predictor)
  {
    // An unknown name gives index -1, which update never uses as a key, so the result is null, as
    // it is for a series never used as a predictor; otherwise the stored set itself is returned.
    return this.predictorTargetIndexMap.get(this.seriesList.indexOf(predictor));
  }

  private Set<Integer> getTargetIndexSet(int predictorIdx)
  {
    return this.predictorTargetIndexMap.get(predictorIdx);
  }

  public void finalizeUpdate()
  {
    // The flag is set first, so update can no longer change the list that finalUpdate sorts and
    // remaps.
    isFinished = true;
    finalUpdate();
  }

  /**
   * if the given series is a target, then calculate the maximum distance it points to a predictor, otherwise it returns 0
   * @param target 
   * 
   * **/
  public int getTargetMaxDistance(String target, int disLimit)
  {
    int max = 0;
    // A non-target returns 0 without searching; the walk follows target-to-predictor links
    // (direction 0).
    if (isTarget(target))
    {
      Set<Integer> visted = new HashSet<Integer>();
      max = findMaxDistance(this.seriesList.indexOf(target), 0, visted, max, disLimit);     
    }
    return max;
  }

  /**
   * if the given series is a predictor, then calculate the maximum distance it points to a target, otherwise it returns 0
   * @param predictor 
   * 
   * **/
  public int getPredictorMaxDistance(String predictor, int disLimit)
  {
    Integer max = 0;
    // Same search as for targets, but following predictor-to-target links (direction 1).
    if (isPredictor(predictor))
    {
      Set<Integer> visted = new HashSet<Integer>();
      max = findMaxDistance(this.seriesList.indexOf(predictor), 1, visted, max, disLimit);     
    }
    return max;
  }

  private int findMaxDistance(int seriesIdx, int direction, Set<Integer> visted, int max, int disLimit)
  {
    // An out-of-range limit makes this call return 0, at any depth of the recursion.
    if(disLimit < 1 || disLimit > Constant.MAX_DISTANCE_LIMIT)
    {
      return 0;
    }

    Set<Integer>  tempToVist = null;

    // Any direction other than 0 or 1 leaves tempToVist null, so max comes back unchanged.
    if (direction == 0) // target == 0
    {
      tempToVist = getPredictorIndexSet(seriesIdx);
    } 
    else if(direction == 1) // predictor == 1
    {
      tempToVist = getTargetIndexSet(seriesIdx);
    }

    // A series with no outgoing links ends this branch at the depth reached so far.
    if(tempToVist == null)
    {
      return max;
    }
    
    // Copied because the filtering below must not alter the set stored in the map.
    Set<Integer> toVist = new HashSet<Integer>(tempToVist);
    // Marked before filtering, so a self-link is dropped as already visited; it is taken out again
    // only when every neighbour was already visited.
    visted.add(seriesIdx);

    Set<Integer> currVisted = new HashSet<Integer>();
    for (Integer i : toVist)
    {
      if (visted.contains(i))
      {
        currVisted.add(i);
      }
    }
    // Dropping neighbours already in visted keeps the walk from circling a cycle.
    toVist.removeAll(currVisted);

    if (toVist.isEmpty())
    {
      visted.remove(seriesIdx);
    } 
    else
    {
      // With every series in visted there is nowhere new to step, so the current depth is
      // returned.
      if (visted.size() == this.seriesList.size())
      {
        return max;
      }

      // Depth counts edges and reaching disLimit stops early. Example with links 1→2→3, 3 not a
      // target, limit 5: from 1 max becomes 1, from 2 it becomes 2, 3 has no predictors and
      // returns 2.
      if(++max == disLimit)
      {
        return max;
      }

      int realMax = 0, tempMax = 0;
      // Each branch returns the deepest depth it reached and the largest one wins.
      for (Integer i : toVist)
      {
        tempMax = findMaxDistance(i, direction, visted, max, disLimit);
        if (tempMax > realMax)
        {
          realMax = tempMax;
        }
      }
      max = realMax;
    }

    return max;
  }

  public boolean isPredictor(String series)
  {
    // Builds the full predictor name list on each call.
    return getAllPredictorSeries().contains(series);
  }

  public List<String> getAllPredictorSeries()
  {
    // Names come out in ascending index order because the map is a TreeMap.
    Set<Integer> keys = predictorTargetIndexMap.keySet();
    List<String> result = new ArrayList<String>();
    for (Integer key : keys)
    {
      result.add(seriesList.get(key));
    }
    return result;
  }

  /**
   * After all new series are added, it will sort the final seriesList.
   * 
   */
  private void finalUpdate()
  {
    // Snapshot of the old order, so each old index can be turned back into its name and found
    // again after sorting.
    ArrayList<String> seriesListOri = new ArrayList<String>(seriesList);

    Collections.sort(seriesList, new Comparator<String>()
        {
      public int compare(String arg0, String arg1)
      {
        // Each name must be hyphen-separated integers, or parseInt throws NumberFormatException;
        // segments compare numerically from left to right, counting segments of the first name, so
        // "2-10" sorts after "2-9" where plain string order would put it first.
        String[] s1 = arg0.split("-");
        String[] s2 = arg1.split("-");
        int num1;
        int num2;
        int len = s1.length;
        for (int i = 0; i < len; i++)
        {
          num1 = Integer.parseInt(s1[i]);
          num2 = Integer.parseInt(s2[i]);
          if (num1 < num2)
          {
            return -1;
          } else if (num1 > num2)
          {
            return 1;
          }
        }
        return 0;
      }
        });

    // Translates every key and value from old to new index, e.g. names ["10","9"] sort to
    // ["9","10"], so old index 0 becomes 1 and old 1 becomes 0.
    Map<Integer, Set<Integer>> newIndexGraph = new TreeMap<Integer, Set<Integer>>();
    for (Integer key : this.targetPredictorIndexMap.keySet())
    {
      int newTargetIdx = this.seriesList.indexOf(seriesListOri.get(key));
      Set<Integer> newPredictorIdxSet = new HashSet<Integer>();
      for (Integer val : this.targetPredictorIndexMap.get(key))
      {
        int newVal = this.seriesList.indexOf(seriesListOri.get(val));
        newPredictorIdxSet.add(newVal);
      }
      newIndexGraph.put(newTargetIdx, newPredictorIdxSet);
    }
    this.targetPredictorIndexMap = newIndexGraph;
    
    // The reverse map gets the same translation, so both maps agree with the sorted list.
    Map<Integer, Set<Integer>> newIndexGraph1 = new TreeMap<Integer, Set<Integer>>();
    for (Integer key : this.predictorTargetIndexMap.keySet())
    {
      int newTargetIdx = this.seriesList.indexOf(seriesListOri.get(key));
      Set<Integer> newTargetIdxSet = new HashSet<Integer>();
      for (Integer val : this.predictorTargetIndexMap.get(key))
      {
        int newVal = this.seriesList.indexOf(seriesListOri.get(val));
        newTargetIdxSet.add(newVal);
      }
      newIndexGraph1.put(newTargetIdx, newTargetIdxSet);
    }
    this.predictorTargetIndexMap = newIndexGraph1;
  }

  /**
   * Get the predictor index set of the specified target.
   * 
   * @param target
   *          The target series name.
   * @return The predictor indexes for this target stored in a set.
   */
  public Set<Integer> getPredictorIndexSet(String target)
  {
    // Returns the stored set itself, or null for an unknown name or a series that has no
    // predictors.
    return this.targetPredictorIndexMap.get(this.seriesList.indexOf(target));
  }

  private Set<Integer> getPredictorIndexSet(int targetIdx)
  {
    return this.targetPredictorIndexMap.get(targetIdx);
  }

  public List<Set<Integer>> getPredictorIndexSetList(String target, int distance)
  {
    // Leaves the target out of every level.
    return getPredictorIndexSetList(target, distance, false);
  }

  /**
   * Get the predictor index set list of the specified target and distance
   * 
   * @param target
   *          The target series name.
   * @return The predictor index set list for this target stored in a list.
   */
  public List<Set<Integer>> getPredictorIndexSetList(String target, int distance, boolean includedTargetItself)
  {
    // Element k holds predictors reachable in exactly k+1 steps along any path, so a series can
    // appear on several levels; a distance of 0 or less, or a non-target, gives an empty list.
    List<Set<Integer>> idxSetList = new ArrayList<Set<Integer>>();

    int maxSize = this.seriesList.size();
    if (distance > 0)
    {
      Set<Integer> idxSet = this.getPredictorIndexSet(target);
      if (idxSet != null)
      {
        // Copied so removing the target below leaves the stored set intact.
        idxSetList.add(new HashSet(idxSet));
        if (idxSetList.get(idxSetList.size() - 1).size() != maxSize)
        {
          for (int i = 2; i <= distance; i++)
          {
            Set<Integer> targetIdxSet = idxSetList.get(idxSetList.size() - 1);
            Set<Integer> preIdxSet = new HashSet<Integer>();
            for (Integer it : targetIdxSet)
            {
              // Series in the level that are not targets add nothing.
              Set<Integer> temp = this.targetPredictorIndexMap.get(it);
              if (temp != null)
              {
                preIdxSet.addAll(new HashSet<Integer>(temp));
              }
            }
            idxSetList.add(preIdxSet);
            // When a level already holds every series, expansion stops, so the list can have fewer
            // than distance levels.
            if (idxSetList.get(idxSetList.size() - 1).size() == maxSize)
            {
              break;
            }
          }
        }
      }
    }
    if (!includedTargetItself)
    {
      for (Set<Integer> it : idxSetList)
      {
        // Removes the target's index from every level; an unknown target gives -1, which update
        // never stores.
        it.remove(getSeriesIndex(target));
      }
    }
    return idxSetList;
  }

  public Set<Integer> getPredictorIndexSet(String target, int distance)
  {
    // Union of all levels without the target, e.g. links A→B and B→C with distance 2 give the
    // indexes of B and C.
    Set<Integer> result = new HashSet<Integer>();
    List<Set<Integer>> indexSetList = this.getPredictorIndexSetList(target, distance);
    for (Set<Integer> set : indexSetList)
    {
      result.addAll(set);
    }
    return result;
  }

  public Set<List<Integer>> getRouteSet(String target, String predictor, int distance)
  {
    List<Integer> route = new ArrayList<Integer>();
    Set<List<Integer>> routes = new HashSet<List<Integer>>();
    // Collects every path of at most distance steps from target to predictor; each route lists the
    // indexes after the target and ends at the predictor.
    findRoute(getSeriesIndex(target), getSeriesIndex(predictor), distance, route, routes, getSeriesIndex(target));
    return routes;
  }

  public List<Set<Integer>> getTargetIndexSetList(String predictor, int distance)
  {
    return getTargetIndexSetList(predictor, distance, false);
  }

  public List<Set<Integer>> getTargetIndexSetList(String predictor, int distance, boolean includedPredictorItself)
  {
    // Mirrors getPredictorIndexSetList over predictor-to-target links: element k holds targets
    // reachable in exactly k+1 steps.
    List<Set<Integer>> idxSetList = new ArrayList<Set<Integer>>();

    int maxSize = this.seriesList.size();
    if (distance > 0)
    {
      Set<Integer> idxSet = this.getTargetIndexSet(predictor);
      if (idxSet != null)
      {
        idxSetList.add(new HashSet(idxSet));
        if (idxSetList.get(idxSetList.size() - 1).size() != maxSize)
        {
          for (int i = 2; i <= distance; i++)
          {
            Set<Integer> targetIdxSet = idxSetList.get(idxSetList.size() - 1);
            Set<Integer> tarIdxSet = new HashSet<Integer>();
            for (Integer it : targetIdxSet)
            {
              Set<Integer> temp = this.predictorTargetIndexMap.get(it);
              if (temp != null)
              {
                tarIdxSet.addAll(new HashSet<Integer>(temp));
              }
            }
            idxSetList.add(tarIdxSet);
            if (idxSetList.get(idxSetList.size() - 1).size() == maxSize)
            {
              break;
            }
          }
        }
      }
    }
    if (!includedPredictorItself)
    {
      for (Set<Integer> it : idxSetList)
      {
        it.remove(getSeriesIndex(predictor));
      }
    }
    return idxSetList;
  }

  public boolean hasRoute(String target, String predictor, int distance)
  {
    List<Integer> route = new ArrayList<Integer>();
    // True when the predictor can be reached from the target along predictor links within distance
    // steps.
    return hasRoute(getSeriesIndex(target), getSeriesIndex(predictor), distance, route, getSeriesIndex(target));
  }

  private void findRoute(int targetIdx, int predictorIdx, int distance, List<Integer> current, Set<List<Integer>> result, int oriTargetIdx)
  {
    if (distance > 0)
    {
      Set<Integer> preIdxs = getPredictorIndexSet(targetIdx);
      if (preIdxs != null)
      {
        Set<Integer> preIdxsCopy = new HashSet<Integer>(preIdxs);
        // Self-links and links back to the starting target are skipped, and current rejects series
        // already on this path, so routes do not repeat a series.
        preIdxsCopy.remove(targetIdx);
        preIdxsCopy.remove(oriTargetIdx);
        List<Integer> newCurrent;
        for (Integer preIdx : preIdxsCopy)
        {
          if (current.contains(preIdx))
          {
            continue;
          }
          newCurrent = new ArrayList<Integer>(current);
          newCurrent.add(preIdx);
          // The walk stops at the predictor, so it only ever appears as a route's last element.
          if (preIdx == predictorIdx)
          {
            result.add(newCurrent);
            continue;
          } else
          {
            findRoute(preIdx, predictorIdx, distance - 1, newCurrent, result, oriTargetIdx);
          }
        }
      }
    }
  }

  private boolean hasRoute(int targetIdx, int predictorIdx, int distance, List<Integer> current, int oriTargetIdx)
  {
    boolean isFound = false;
    if (current != null)
    {
      if (isFound)
      {
        return isFound;
      } else
      {
        if (distance > 0)
        {
          // A direct link counts only if the predictor is not already among the indexes in
          // current.
          if (isDirect(targetIdx, predictorIdx) == true && !current.contains(predictorIdx))
          {
            isFound = true;
          }
        }
      }
      if (distance > 0 && !isFound)
      {
        Set<Integer> preIdxs = getPredictorIndexSet(targetIdx);
        if (preIdxs != null)
        {
          Set<Integer> preIdxsCopy = new HashSet<Integer>(preIdxs);
          // Apart from self-links and the starting target, revisits are bounded only by distance,
          // which drops by one per step.
          preIdxsCopy.remove(targetIdx);
          preIdxsCopy.remove(oriTargetIdx);
          List<Integer> newCurrent;
          for (Integer preIdx : preIdxsCopy)
          {
            newCurrent = new ArrayList<Integer>(current);
            newCurrent.add(preIdx);
            // The first branch that reaches the predictor ends the search.
            if (hasRoute(preIdx, predictorIdx, distance - 1, newCurrent, oriTargetIdx))
            {
              isFound = true;
              break;
            }
          }
        } else
        {
          if (current.size() > 0)
          {
            current.remove(current.size() - 1);
          }
        }
      }
    }
    return isFound;
  }

  private boolean isDirect(int targetIdx, int predictorIdx)
  {
    // True only if predictorIdx is a direct predictor of targetIdx; a non-target gives false.
    Set<Integer> preIdxSet = targetPredictorIndexMap.get(targetIdx);
    boolean result = false;
    if (preIdxSet != null)
    {
      result = preIdxSet.contains(predictorIdx);
    }
    return result;

  }

  public String toJSON()
  {
    String json = new String();
    // Output has the shape {"IDs":[names in index
    // order],"maxPredictorNum":n,"targetPredictorIndexMap":{...},"predictorTargetIndexMap":{...}},
    // the layout restore reads back.
    json = "{";
    json += "\"IDs\":[";
    int seriesCount = 0;
    int seriesListSize = this.seriesList.size();
    for (String id : this.seriesList)
    {
      seriesCount++;
      json += "\"" + id + "\"";
      // Commas go only between items, so an empty list gives "IDs":[].
      if (seriesCount < seriesListSize)
      {
        json += ",";
      }
    }
    json += "],";
    json += "\"maxPredictorNum\":";
    json += this.maxPredictorNum;
    json += ",";
    json += this.displayMap(this.targetPredictorIndexMap, "targetPredictorIndexMap");
    json += ",";
    json += this.displayMap(this.predictorTargetIndexMap, "predictorTargetIndexMap");
    json += "}";
    return json;
  }

  private String displayMap(Map<Integer, Set<Integer>> map, String name)
  {
    String json = new String();
    // Emits "name":{"key":[v,...],...} with keys quoted, since JSON object keys are strings; e.g.
    // key 2 with values {0,1} gives "2":[0,1]. Key order follows the TreeMap, value order the
    // HashSet.
    json += "\"";
    json += name;
    json += "\":{";
    Set<Integer> keys = map.keySet();
    int keyCount = 0;
    int keySetSize = keys.size();
    for (Integer it : keys)
    {
      keyCount++;
      json += "\"";
      json += it;
      json += "\":";
      Set<Integer> values = map.get(it);
      json += "[";
      Integer valCount = 0;
      int valSetSize = values.size();
      for (Integer ite : values)
      {
        valCount += 1;
        json += ite;
        if (valCount < valSetSize)
        {
          json += ",";
        }
      }
      json += "]";
      if (keyCount < keySetSize)
      {
        json += ",";
      }
    }
    json += "}";
    return json;
  }

  /**
   * Get the series name corresponding to the given series index.
   * 
   * @param index
   * @return The series name corresponding to the index, otherwise null if the index is invalid
   */
  public String getSeries(int index)
  {
    String result = null;
    if (index >= 0 && index < seriesList.size())
    {
      result = seriesList.get(index);
    }
    return result;
  }

  /**
   * Get the series name set corresponding to the given series index set.
   * 
   * @param indexSet
   * @return The series names corresponding to the indexes, with null for each invalid index
   */
  public Set<String> getSeriesSet(Set<Integer> indexSet)
  {
    // Several invalid indexes collapse into one null entry, since the result is a set.
    Set<String> seriesSet = new HashSet<String>();
    for (Integer idIdx : indexSet)
    {
      if (idIdx >= 0 && idIdx < seriesList.size())
      {
        seriesSet.add(seriesList.get(idIdx));
      } else
      {
        seriesSet.add(null);
      }
    }
    return seriesSet;
  }

  public List<String> getAllSeries()
  {
    // Returns the list itself, not a copy.
    return seriesList;
  }

  public List<String> getAllTargetSeries()
  {
    // Names in ascending target index order.
    Set<Integer> keys = targetPredictorIndexMap.keySet();
    List<String> result = new ArrayList<String>();
    for (Integer key : keys)
    {
      result.add(seriesList.get(key));
    }
    return result;
  }

  public int getSeriesIndex(String name)
  {
    // Gives -1 for an unknown name.
    return seriesList.indexOf(name);
  }

  // Restore this TargetPredictor map from a JSON representation.
  public boolean fromJSON(InputStream jsonIS)
  {
    boolean result = true;
    JSONObject obj;
    try
    {
      obj = JSONObject.parse(jsonIS);
      result = restore(obj);
      // The map is marked finished whenever parsing succeeds, even if restore returned false after
      // replacing some fields.
      this.isFinished = true;
    } catch (IOException e1)
    {
      // Skip inability to restore
      result = false;
    }

    return result;
  }

  // Restore this TargetPredictor map from a JSON representation.
  public boolean fromJSON(String jsonStr)
  {
    boolean result = true;
    JSONObject obj;
    try
    {
      obj = JSONObject.parse(jsonStr);
      result = restore(obj);
      // Same as the stream version, parsing from a string.
      this.isFinished = true;
    } catch (IOException e)
    {
      // Skip inability to restore
      result = false;
    }

    return result;
  }

  protected boolean restore(JSONObject obj)
  {
    boolean result = true;
    String[] ids = getStringArray(obj, "IDs");
    // Without a non-empty IDs array nothing is replaced and false is returned.
    if (ids == null || ids.length == 0)
    {
      result = false;
    } else
    {
      this.seriesList = toList(ids);
      // maxPredictorNum is taken as stored, not recomputed from the maps.
      this.maxPredictorNum = this.getInt(obj, "maxPredictorNum");
      // The reverse map is read only when the forward map was read completely.
      if (!restoreMap(obj, "targetPredictorIndexMap"))
      {
        result = false;
      } else
      {
        result = restoreMap(obj, "predictorTargetIndexMap");
      }
    }
    return result;
  }

  private boolean restoreMap(JSONObject obj, String mapName)
  {
    boolean result = true;
    JSONObject newobj = (JSONObject) obj.get(mapName);
    Map<Integer, Set<Integer>> tempMap = new TreeMap<Integer, Set<Integer>>();

    Set<String> keySet = newobj.keySet();
    for (String key : keySet)
    {
      int[] idxList = getIntArray(newobj, key);
      // A missing or empty index array stops reading and yields false, yet the entries read before
      // it are still installed below.
      if (idxList == null || idxList.length == 0)
      {
        result = false;
        break;
      }
      // JSON keys such as "3" are parsed back to integers; a non-numeric key throws
      // NumberFormatException.
      tempMap.put(Integer.valueOf(key), new HashSet<Integer>(toList(idxList)));
    }
    // Compares references; the names restore passes are string literals, which Java interns, so
    // they match, while any other name installs nothing.
    if (mapName == "targetPredictorIndexMap")
    {
      this.targetPredictorIndexMap = tempMap;
    } else if (mapName == "predictorTargetIndexMap")
    {
      this.predictorTargetIndexMap = tempMap;
    }
    return result;
  }

  protected static List<Integer> toList(int[] array)
  {
    List<Integer> result;
    // Build a list
    if (array != null)
    {
      result = new ArrayList<Integer>(array.length);
      for (int i = 0; i < array.length; i++)
      {
        result.add(array[i]);
      }
    } else
    {
      result = null;
    }
    return result;
  }

  /**
   * Version of dereferencing that returns an array of int type.
   * 
   * @param jObj
   *          Starting point for the dereference
   * @param name
   *          Name of the element to retrieve
   * @return Array, null if not found
   */
  protected int[] getIntArray(JSONObject jObj, String name)
  {
    int[] result = null;
    JSONArray arr = (JSONArray) jObj.get(name);
    if (arr != null)
    {
      result = new int[arr.size()];
      int i = 0;
      for (Iterator it = arr.iterator(); it.hasNext(); i++)
      {
        Object obj = it.next();
        // Numbers are truncated by intValue, e.g. 2.7 gives 2; other elements are parsed from
        // their text and throw NumberFormatException if they are not integers.
        if (obj instanceof Number)
        {
          result[i] = ((Number) obj).intValue();
        } else
        {
          result[i] = Integer.parseInt(obj.toString());
        }

      }
    }
    return result;
  }

  protected static <T> List<T> toList(T[] array)
  {
    List<T> result;
    // Build a list
    if (array != null)
    {
      result = new ArrayList<T>(array.length);
      for (int i = 0; i < array.length; i++)
      {
        result.add(array[i]);
      }
    } else
    {
      result = null;
    }
    return result;
  }

  /**
   * Version of dereferencing that returns an array of String type.
   * 
   * @param jObj
   *          Starting point for the dereference
   * @param name
   *          Name of the element to retrieve
   * @return Array, null if not found
   */
  protected String[] getStringArray(JSONObject jObj, String name)
  {
    String[] result = null;
    JSONArray arr = (JSONArray) jObj.get(name);
    if (arr != null)
    {
      result = new String[arr.size()];
      int i = 0;
      for (Iterator it = arr.iterator(); it.hasNext(); i++)
      {
        Object obj = it.next();
        // A null element leaves a null slot at its position, so the array keeps the JSON length.
        if (obj != null)
        {
          result[i] = obj.toString();
        }
      }
    }
    return result;
  }

  /**
   * Dereference to a Number object and return the int value. Return null if not found.
   * 
   * @param jObj
   *          Starting point for the dereference
   * @param name
   *          Name of the element to retrieve
   * @return Integer value, null if not found
   */
  protected Integer getInt(JSONObject jObj, String name)
  {
    Integer result = null;
    Object obj = jObj.get(name);
    // An absent name gives null; numbers are truncated by intValue and other values are parsed
    // from their text.
    if (obj != null)
    {
      if (obj instanceof Number)
      {
        result = ((Number) obj).intValue();
      } else
      {
        result = Integer.parseInt(obj.toString());
      }
    }
    return result;
  }

  /**
   * Test for membership of a target
   * 
   * @param series
   *          Series name to be tested
   * @return true if in the target list, false otherwise
   */
  public boolean isTarget(String series)
  {
    // A series counts as a target once some update call named it as one, even with an empty
    // predictor list.
    return getAllTargetSeries().contains(series);
  }
}

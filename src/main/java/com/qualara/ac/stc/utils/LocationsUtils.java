/*
 * Static helpers that combine, order and copy STLocations and lists of STPoint using a comparator
 * the caller supplies. merge expects both inputs already sorted by that same comparator, as sort
 * produces them.
 */
package com.qualara.ac.stc.utils;

import com.qualara.ac.acstem.base.STLocations;
import com.qualara.ac.acstem.base.STPoint;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * operation between two locations
 * 
 *
 */
public class LocationsUtils {
	public String copyright(){
		return "Copyright Acme Analytics 2011";
	}
	
	/**
	 * merge two STLocations needs sort it in advance
	 * @param loc1
	 * @param loc2
	 * @param comparator  the comparator used to sort the STLocations
	 * @return the merged STLocations
	 */
	public static STLocations merge(STLocations loc1, STLocations loc2, Comparator<? super STPoint> comparator){
		int count1 = loc1.getNLocations();
		int count2 = loc2.getNLocations();
		int i=0,j=0;
		STPoint p1,p2;
		STLocations merged = new STLocations(loc1.getDimension());
		
		// i and j are still 0 here, so these two checks only handle an empty input by copying the
		// other one.
		if(i>= count1){
			for(j=0; j<count2; j++){
				merged.addLocation(loc2.getLocation(j));
			}
			return merged;
		}
		if(j>= count2){
			for(i=0; i<count1; i++){
				merged.addLocation(loc1.getLocation(i));
			}
			return merged;
		}
		
		// A two-way merge in which points that compare equal are kept once, taking loc1's point;
		// e.g. {1,3} and {3,5} give {1,3,5}.
		while(i<count1 && j<count2){
			p1 = loc1.getLocation(i);
			p2 = loc2.getLocation(j);
			int tag = comparator.compare(p1, p2);
			if(0 > tag){
				merged.addLocation(p1);
				i++;
			}else if(0 < tag){
				merged.addLocation(p2);
				j++;
			}else{
				merged.addLocation(p1);
				i++;
				j++;
			}
		}
		
		// Once one side runs out, the rest of the other side is already in order and is appended
		// as is.
		if(i < count1){
			for(; i<count1; i++){
				merged.addLocation(loc1.getLocation(i));
			}

		}
		if(j < count2){
			for(; j<count2; j++){
				merged.addLocation(loc2.getLocation(j));
			}
		}
		return merged;
	}
	
	/**
	 * sort the STPoints specified with the comparator
	 * @param locations
	 * @param comparator
	 * @return
	 */
	public static STLocations sort(STLocations locations, Comparator<? super STPoint> comparator){
		// A TreeSet keeps one point per comparator-equal group, so sorting also drops such
		// duplicates, e.g. {2,1,2} gives {1,2}.
		TreeSet<STPoint> treeSet = new TreeSet<STPoint>(comparator);
		STLocations sortedLocations = new STLocations(locations.getDimension());
		STPoint p;
		int n = locations.getNLocations();
		for(int i=0; i<n; i++){
			p = locations.getLocation(i);
			treeSet.add(p);
		}
		
		Iterator<STPoint> it = treeSet.iterator();
		while(it.hasNext()){
			p = it.next();
			sortedLocations.addLocation(p);
		}
		
		return sortedLocations;
	}
	
	/**
	 * Uses the same TreeSet ordering and duplicate dropping as the STLocations overload, returned
	 * as a new ArrayList.
	 */
	public static List<STPoint> sort(List<STPoint> loc, Comparator<? super STPoint> comparator){
		TreeSet<STPoint> treeSet = new TreeSet<STPoint>(comparator);
		List<STPoint> list = new ArrayList<STPoint>();
		
		Iterator<STPoint> it;
		STPoint p;
		it = loc.iterator();
		while(it.hasNext()){
			p = it.next();
			treeSet.add(p);
		}
		
		it = treeSet.iterator();
		while(it.hasNext()){
			p = it.next();
			list.add(p);
		}
		return list;
	}
	
	/**
	 * get a copy of the STLocations which is not sorted 
	 * @param loc
	 * @return
	 */
	public static List<STPoint> toList(STLocations loc){
		// Keeps the index order of loc and does not sort.
		ArrayList<STPoint> list = new ArrayList<STPoint>();
		
		int n = loc.getNLocations();
		STPoint p;
		for(int i=0; i<n; i++){
			p = loc.getLocation(i);
			list.add(p);
		}
		
		return list;
	}
}

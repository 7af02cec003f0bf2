/*
 * Splits model targets into a univariate list and groups of targets that share one predictor set,
 * serializes that split, and maps each target to a reducer. ES targets and ARIMA targets without
 * predictors go to the univariate list; the other ARIMA targets are grouped, with targets and
 * tar_Predictors kept parallel by index. computeReducerNumber and getReducerId walk the same
 * packing: univariate targets first, then groups in list order. Derived counts and the isUseful
 * set are built lazily and are not serialized.
 */
package com.qualara.ac.tsc.reestimate.mapreduce;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.actimeseries.meta.FieldID;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MapReduceState implements ACSerializable {

	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}
	private static final long serialVersionUID = 581042568011315818L;

	private List<String> uniTargets = new ArrayList<String>();
	/**
	 * Start of the ARIMA targets in uniTargets, i.e. its size after the ES targets are added;
	 * stays -1 when arModels is null or empty.
	 */
	private int firstArimaIndex = -1;

	/*
	 * groups of targets that share the same set of predictors
	 */
	private List<List<String>> targets = new ArrayList<List<String>>();

	/**
	 * Predictors of the group at the same index in targets.
	 */
	private List<List<String>> tar_Predictors = new ArrayList<List<String>>();

	private int[] beginIndex = null;
	/**
	 * -1 until computeLocalUseVars has run.
	 */
	private int numUniTars = -1;
	/**
	 * Running totals of group sizes: groups of 700 and 300 give {700, 1000}.
	 */
	private int[] numMultiTars = null;
	private int numOfReducer = 0;

	public MapReduceState() {}

	public MapReduceState(List<String> esModels, Map<String, ArrayList<String>> arModels) {

		{//for ES models
			if ( esModels != null ) {
				for ( String one : esModels )
					uniTargets.add(one);
			}
		}

		{//for ARIMA models
			if ( arModels != null ) {
				if ( arModels.size() > 0 ) {
					/*
					 * models without predictors go to the univariate list,
					 * the others are grouped by their predictor set
					 */
					firstArimaIndex = uniTargets.size();
					// Keyed by a HashSet, so predictor lists that differ only in order or repeats
					// form one group; group order in targets follows this map's iteration.
					Map<Set<String>, List<String>> pres_tars = new HashMap<Set<String>, List<String>>();
					for ( Map.Entry<String, ArrayList<String>> one : arModels.entrySet() ) {
						if ( one.getValue().size() == 0 ) {
							uniTargets.add(one.getKey());
							continue;
						}

						Set<String> pre_list = new HashSet<String>(one.getValue());
						List<String> tar_lisit = pres_tars.get(pre_list);
						if ( tar_lisit == null ) {
							tar_lisit = new ArrayList<String>();
							pres_tars.put(pre_list, tar_lisit);
						}

						tar_lisit.add(one.getKey());
					}//for arimamaps

					for ( Map.Entry<Set<String>, List<String>> one : pres_tars.entrySet() ) {
						targets.add(one.getValue());
						tar_Predictors.add( new ArrayList<String>(one.getKey()) );
					}
				}//if arima size > 0
			}//if arimamaps != null
		}//for arima
	}//constructor


	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		// Field order must match readObject.
		dataOutput.writeInt(firstArimaIndex);

		ACSerializationUtils.writeStringList(uniTargets, dataOutput);

		int size = targets.size();
		dataOutput.writeInt(size);
		for ( int i = 0; i < size; i++ ) {
			ACSerializationUtils.writeStringList(targets.get(i), dataOutput);
			ACSerializationUtils.writeStringList(tar_Predictors.get(i), dataOutput);
		}
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		// Appends to the current lists, so this expects a freshly constructed instance; cached
		// counts are rebuilt lazily on first use.
		firstArimaIndex = dataInput.readInt();

		uniTargets = (List<String>) ACSerializationUtils.readStringArrayList(dataInput);

		int size = dataInput.readInt();
		for ( int i = 0; i < size; i++ ) {
			targets.add((List<String>)ACSerializationUtils.readStringArrayList(dataInput));
			tar_Predictors.add((List<String>) ACSerializationUtils.readStringArrayList(dataInput));
		}

		return this;
	}

	public List<String> getUniTargets() {
		return uniTargets;
	}

	public List<List<String>> getMultiTargets() {
		return targets;
	}

	public List<List<String>> getMultiTar_Predictors() {
		return tar_Predictors;
	}

	public int[] getBeginIndex() {
		return beginIndex;
	}

	/**
	 * The count is cached, so later calls return it whatever limit they pass.
	 */
	public int getNumOfReducer(int maxHandlePerReducer) {
		if ( numOfReducer <= 0 ) {
			computeReducerNumber(maxHandlePerReducer);
		}

		return numOfReducer;
	}

	/**
	 * A univariate Index is a position in uniTargets; a multivariate one is a position across all
	 * groups laid end to end, and the loop replays computeReducerNumber's packing up to its group.
	 * With a limit of 1000, 2500 univariate targets and groups of 700 and 300, index 10 falls in
	 * the first group, which cannot join the 500 left over, giving 2+1+0 = 3.
	 */
	public int getReducerId(boolean isUniList, int Index, int maxHandlePerReducer) {
		int id = 0;

		if ( numUniTars < 0 )
			computeLocalUseVars();

		/*
		 * universal array as the first portion 
		 */
		if ( !isUniList ) {
			id = uniTargets.size()/maxHandlePerReducer;
			int total = uniTargets.size()%maxHandlePerReducer;
			for ( int i = 0; i < targets.size(); i++ ) {

				if ( total/maxHandlePerReducer > 0 ) {
					id = id + total/maxHandlePerReducer;
					total %= maxHandlePerReducer;
				}

				if ( Index < numMultiTars[i] ) {
					// Offset of Index within group i.
					int local = Index - (numMultiTars[i] - targets.get(i).size());
					if ( total+targets.get(i).size() > maxHandlePerReducer )
						return id + 1 + local/maxHandlePerReducer;
					id += (total+local)/maxHandlePerReducer;
					return id;
				}

				if ( total+targets.get(i).size() > maxHandlePerReducer ) {
					id++;
					total = targets.get(i).size();
				} else if ( total+targets.get(i).size() == maxHandlePerReducer ) {
					id++;
					total = 0;
				} else {
					total += targets.get(i).size();
				}
			}

			return id;

		} else {
			id = Index/maxHandlePerReducer;
			return id;
		}
	}//getReducerId


	private void computeLocalUseVars() {

		numUniTars = uniTargets.size();

		numMultiTars = new int[targets.size()];
		int all = 0;
		for ( int i = 0; i < targets.size(); i++ ) {
			all += targets.get(i).size();
			numMultiTars[i] = all;
		}
	}


	/**
	 * With a limit of 1000, 2500 univariate targets give 2 reducers and 500 left over; a 700 group
	 * cannot join them, making 3; a 300 group then fills that reducer exactly, making 4; nothing
	 * is left at the end.
	 */
	public int computeReducerNumber(int maxHandlePerReducer) {
		if ( numOfReducer <= 0 ) {
			numOfReducer = uniTargets.size()/maxHandlePerReducer;
			int total = uniTargets.size()%maxHandlePerReducer;
			for ( int i = 0; i < targets.size(); i++ ) {
				// Turns the excess left by a group larger than the limit into whole reducers.
				if ( total/maxHandlePerReducer > 0 ) {
					numOfReducer = numOfReducer + total/maxHandlePerReducer;
					total %= maxHandlePerReducer;
				}

				if ( total+targets.get(i).size() > maxHandlePerReducer ) {
					numOfReducer++;
					total = targets.get(i).size();
				} else if ( total+targets.get(i).size() == maxHandlePerReducer ) {
					numOfReducer++;
					total = 0;
				} else {
					total += targets.get(i).size();
				}
			}

			if ( total/maxHandlePerReducer > 0 ) {
				numOfReducer = numOfReducer + total/maxHandlePerReducer;
				total %= maxHandlePerReducer;
			}
			if ( total > 0 ) {
				numOfReducer++;
			}
		}//if
		return numOfReducer;
	}


	/**
	 * Built on the first isUseful call from every target and predictor name; list changes made
	 * after that are not seen.
	 */
	private Set<FieldID> allUseful = null;

	public boolean isUseful(FieldID fid) {

		if ( allUseful == null ) {
			allUseful = new HashSet<FieldID>();

			for ( String one : uniTargets )
				allUseful.add(new FieldID(one));

			for (  List<String> oneList : targets ) {
				for ( String oneTar : oneList )
					allUseful.add(new FieldID(oneTar));
			}
			
			for (  List<String> oneList : tar_Predictors ) {
				for ( String onePre : oneList )
					allUseful.add(new FieldID(onePre));
			}
		}

		if ( allUseful.contains(fid) )
			return true;

		return false;
	}

	public int getFirstArimaIndex() {
		return firstArimaIndex;
	}

	public void setFirstArimaIndex(int firstArimaIndex) {
		this.firstArimaIndex = firstArimaIndex;
	}
}//MapReduceState

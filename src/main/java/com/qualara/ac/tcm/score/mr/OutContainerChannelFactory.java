/*
 * Wraps map-side output containers in ContainerChannel objects.
 * createReestimateMapContainChannelOutput reads a MapInstruction from the instruction channel,
 * runs a TCMReestimateMapper over its entry names and exposes the one container that mapper
 * produces. outputReestimateContainer wraps the output of a mapper the caller supplies, and
 * outputEmptyContainer yields no containers. Each channel builds a new iterator per
 * getContainerIterator call over a list fixed when the channel was made, and reports progress as
 * 1.0.
 */
package com.qualara.ac.tcm.score.mr;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.tcm.score.mapper.TCMReestimateMapper;
import com.qualara.ac.tcm.score.parameter.TCMScoreSettings;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.componentapi.ComponentContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 *  Map-reduce factory to generate a container channel. 
 * 
 */
public class OutContainerChannelFactory {
	public String copyright(){
		return "Copyright IBM Corp. 2011";
		}
	/**
	 * create reestimate output container for the mapper
	 * 
	 * @param settings
	 * @param context
	 * @param inputDataVarList
	 * @param builtModelVarList
	 * @param inputRecordChannel
	 * @param instructions
	 * @param tcmxmlCon
	 * @param tsdpCon
	 * @return Container Channel for reestimate
	 */
	public static ContainerChannel createReestimateMapContainChannelOutput(TCMScoreSettings settings,
			ComponentContext context, VarList inputDataVarList, VarList builtModelVarList, RecordChannel inputRecordChannel, 
			RecordChannel instructions, ReadableContainer tcmxmlCon, ReadableContainer tsdpCon){
	    
	    // Deserializes a MapInstruction from the instructions channel; its entry list is what the
	    // mapper receives to re-estimate.
	    MapInstruction instruction=ComponentUtils.readObject(MapInstruction.class, instructions);
	    TCMReestimateMapper reestimateMapper = new TCMReestimateMapper(settings, context, inputDataVarList, 
	    		builtModelVarList, instruction.getEntryList(), tcmxmlCon, tsdpCon, inputRecordChannel);
	    // Re-estimation runs here, before the channel is returned, so the work happens when this
	    // factory method is called, not when the channel is iterated.
	    reestimateMapper.reEstimate();
	    
	    // The output container is fetched once, after reEstimate, and every iterator from the
	    // returned channel sees that same container.
	    List<ReadableContainer> outputContainers = new ArrayList<ReadableContainer>(1);
	    outputContainers.add(reestimateMapper.getOutputContainer());
	    return new ContainerChannel(){
            @Override
            public ContainerIterator getContainerIterator() {
                return new ContainerIterator() {
                    // A fresh iterator per getContainerIterator call lets the single container be
                    // iterated again from the start.
                    final Iterator<ReadableContainer> it = outputContainers.iterator();

                    // Progress is constant because the work is already finished before iteration
                    // begins.
                    public float getProgress() {
                        return 1.0F;
                    }

                    @Override
                    public ReadableContainer next() {
                        return it.next();
                    }

                    @Override
                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    
                };
            }
            @Override
            public String getName() {
               return "TCM_Reestimate_OutputContainerChannel";
            }
        };
	}
	
	/**
	 * create reestimate output container for the mapper
	 * 
	 * @param mapper
	 * @return Container Channel for reestimate
	 */
	public static ContainerChannel outputReestimateContainer(TCMReestimateMapper mapper){
		// No reEstimate call is made here; the list holds whatever mapper.getOutputContainer
		// returns at the moment this method runs.
		List<ReadableContainer> outputContainers = new ArrayList<ReadableContainer>(1);
	    outputContainers.add(mapper.getOutputContainer());
	    return new ContainerChannel(){
           @Override
           public ContainerIterator getContainerIterator() {
               return new ContainerIterator() {
                   final Iterator<ReadableContainer> it = outputContainers.iterator();

                   public float getProgress() {
                       return 1.0F;
                   }

                   @Override
                   public ReadableContainer next() {
                       return it.next();
                   }

                   @Override
                   public boolean hasNext() {
                       return it.hasNext();
                   }

                   
               };
           }
           @Override
           public String getName() {
              return "TCM_Reestimate_OutputContainerChannel";
           }
       };
	}
	
	/**
	 * create a empty container channel for the mapper
	 * @return ContainerChannel an empty containerChannel
	 */
	public static ContainerChannel outputEmptyContainer(){
		// The list stays empty. hasNext returns false without consulting it, and calling next
		// anyway throws NoSuchElementException from the ArrayList iterator.
		List<ReadableContainer> outputContainers = new ArrayList<ReadableContainer>();
	    return new ContainerChannel(){
           @Override
           public ContainerIterator getContainerIterator() {
               return new ContainerIterator() {
                   final Iterator<ReadableContainer> it = outputContainers.iterator();

                   public float getProgress() {
                       return 1.0F;
                   }

                   @Override
                   public ReadableContainer next() {
                       return it.next();
                   }

                   @Override
                   public boolean hasNext() {
                       return false;
                   }
               };
           }
           @Override
           public String getName() {
              return "TCM_Empty_OutputContainerChannel";
           }
       };
	}
}

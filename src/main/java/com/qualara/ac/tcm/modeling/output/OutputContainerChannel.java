/*
 * Presents a fixed collection of readable containers as a named ContainerChannel. Each
 * getContainerIterator call starts a new walk over the collection from its first element, so the
 * containers can be traversed more than once, and progress is always reported as complete.
 */
package com.qualara.ac.tcm.modeling.output;

import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;

import java.util.Collection;
import java.util.Iterator;

/**
 * 
 * TCM Output Container Channel
 * 
 * @spssinterface 
 * 
 */

public class OutputContainerChannel implements ContainerChannel{

	@SuppressWarnings("nls")
	public String copyright() {
		return "Copyright Example Vendor 2011";
	}
	
	private String name = null;

	private Iterator<ReadableContainer> itr = null;

	private Collection<ReadableContainer> outputContainer = null;
	
	/**
	 * constructor
	 * @param containerName
	 * @param outputContainer
	 */ 
	public OutputContainerChannel(String containerName,Collection<ReadableContainer> outputContainer) {
		super();		
		this.name = containerName;
		this.outputContainer = outputContainer;
		itr = this.outputContainer.iterator();
	}

	public String getName() {
		return name;
	}

	
	public ContainerIterator getContainerIterator() {
		
		// Every call restarts from the first container, with an iterator of its own.
		final Iterator<ReadableContainer> itr = outputContainer.iterator();
		return new ContainerIterator(){

			public float getProgress() {
				// Progress is fixed at 1 because the containers are already fully available in
				// memory.
				return 1;
			}

			public ReadableContainer next() {
				// Calling next past the end throws whatever the collection's own iterator throws,
				// usually NoSuchElementException.
				return itr.next();
			}

			public boolean hasNext() {
				return itr.hasNext();
			}
			
		};
	}
	

}

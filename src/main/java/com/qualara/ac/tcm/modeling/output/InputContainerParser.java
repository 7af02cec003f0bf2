/*
 * Finds the first container in a channel that holds a "TSDPOutput.json" entry and keeps that
 * container open so the entry can be read. Calls are expected in the order parse, then
 * getInputContainerStream, then close. A later parse first closes whatever the previous one left
 * open.
 */
package com.qualara.ac.tcm.modeling.output;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.tcm.i18n.Messages;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.utilities.io.IOUtils;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * 
 * TCM for streaming input container parser
 * 
 * @spssinterface 
 * 
 */

public class InputContainerParser {
	@SuppressWarnings("nls")
	public String copyright() {
		return "Copyright Example Vendor 2011";
	}

	private ContainerChannel containerChannel = null;
	private ReadableContainer inputContainer = null;
	private ContainerReadEntry entry = null;
	
	private InputStream is = null;

	/**
	 * parse & validate the input container 
	 * @param inputContainers
	 * @throws ACException
	 */
	public void parse(TraversableBuilder<ContainerChannel> inputContainers)  {
		parse(inputContainers.build().next());
	}
	
	/**
	 * parse & validate the input containers 
	 * @param containerChannel
	 * @throws ACException
	 */
	@SuppressWarnings("nls")
	public void parse(ContainerChannel containerChannel)  {
		
		// Resources from an earlier parse are released before the fields are reset.
		close();
		this.containerChannel = containerChannel;

		is = null;
		inputContainer = null;
		entry = null;

		if (containerChannel != null) {
			try {
				// retrieve container
				Traversable<ReadableContainer> iter = containerChannel.getContainerIterator();
				while (iter.hasNext()) {
					inputContainer = iter.next();
					inputContainer.open();

					entry = inputContainer.getEntry("TSDPOutput.json");
					// The matching container stays open, while containers without the entry are
					// closed as the search moves on. close() releases the one that is kept.
					if (entry != null) {
						break;
					} else
						IOUtils.close(inputContainer);
				}
			} catch (ACException t) {
				throw t;
			} catch (Exception t) {
				throw new ACException(t,Messages.INVALID_INPUT_CONTAINER);
			}

			// A null channel, an empty channel, and a channel with no matching entry all end in
			// the same invalid-input error.
			if (entry == null) {
				throw new ACException(Messages.INVALID_INPUT_CONTAINER);
			}
		} else {
			throw new ACException(Messages.INVALID_INPUT_CONTAINER);
		}

	}

	/**
	 * close all related streams
	 */
	public void close() {
		IOUtils.close(is);
		IOUtils.close(inputContainer);
	}

	
	/***
	 * @return current containerChannel
	 */
	public ContainerChannel getContainerChannel(){
		return containerChannel;
	}


	/**
	 * @return input stream from the last parsed container 
	 */
	public InputStream getInputContainerStream(){
		// Each call closes the previously returned stream and opens a new buffered one over the
		// entry's data. This requires a successful parse, since entry is used directly.
		IOUtils.close(is);
		is = new BufferedInputStream(entry.getData());
		return is;
	}
	
}

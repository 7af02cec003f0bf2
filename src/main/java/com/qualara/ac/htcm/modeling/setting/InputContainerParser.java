package com.qualara.ac.htcm.modeling.setting;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.htcm.i18n.Messages;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.utilities.io.IOUtils;

import java.io.BufferedInputStream;
import java.io.InputStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Finds the first container in the channel that holds both TSDPOutput.json and Hierarchy.json. It
 * hands out buffered streams over those two entries, and close() releases the streams and the
 * container.
 */
public class InputContainerParser  {

	public String copyright() {
		return "Copyright Acme Analytics 2011";
	}


	// Get instance of logger, in order to add log messages
	private static final Logger log = Logger.getLogger(InputContainerParser.class);

	private ContainerChannel containerChannel = null;
	private ReadableContainer inputContainer = null;
	private ContainerReadEntry entry = null;
	private InputStream is = null;

	private ContainerReadEntry entryHierarchy = null;
	private InputStream isHierarchy = null;

	

	/**
	 * Method is required to parse the incoming containers
	 * 
	 * @param inputContainers: iterator for incoming container stream(s)
	 */
	public void parse(TraversableBuilder<ContainerChannel> inputContainers) {
		// Only the first channel the builder yields is parsed; any further channels are ignored.
		parse(inputContainers.build().next());
	}

	/**
	 * Method is required to parse the incoming containers
	 * 
	 * @param containerChannel: channel for incoming container stream(s)
	 */
	public void parse(ContainerChannel containerChannel) {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("+");
		}

		close();
		this.containerChannel = containerChannel;
		inputContainer = null;
		entry = null;

		// Make sure we received an input container channel
		if (containerChannel != null) {
				
			try {
				Traversable<ReadableContainer> iter = containerChannel.getContainerIterator();
			
				if(iter.hasNext() == true) {
					
					while(iter.hasNext()) {
						inputContainer = iter.next();
						inputContainer.open();
						
						entry = inputContainer.getEntry("TSDPOutput.json");
						entryHierarchy = inputContainer.getEntry("Hierarchy.json");
						
						// Stop at the first container that has both entries. It stays open because
						// the stream getters and close() still need it. A container missing either
						// entry is closed before the next one is tried.
						if(entry != null && entryHierarchy != null) {
							break;
						}
						IOUtils.close(inputContainer);
					}
					
				}
			} catch (ACException e) {
				// An ACException passes through unchanged so its message is kept; any other
				// failure is wrapped as an invalid-container error.
				throw e;
			}
			catch (Exception e) {
				throw new ACException(e, Messages.INVALID_INPUT_CONTAINER);
			}
			

			// Also reached when the iterator is empty or when no container had both entries.
			if (entry == null || entryHierarchy == null) {
				throw new ACException(Messages.INVALID_INPUT_CONTAINER);
			}
			
		} else {
			throw new ACException(Messages.INVALID_INPUT_CONTAINER);
		}
			

		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("-");
		}
	}
	
	/**
	 * Close container streams
	 */
	public void close() {
		// The streams are closed before the container they read from.
		IOUtils.close(is);
		IOUtils.close(isHierarchy);
		IOUtils.close(inputContainer);
	}

	/**
	 * Provides access to the underlying container stream i/o object (required to pass it around)
	 */
	public ContainerChannel getContainerChannel() {
		return containerChannel;
	}

	/**
	 * Create and return the container stream
	 */
	public InputStream getInputContainerStream() {
		// Each call closes the stream returned by the previous call and opens a fresh one, so only
		// the latest stream stays usable. A successful parse must come first, because entry is set
		// only there.
		IOUtils.close(is);
		is = new BufferedInputStream(entry.getData());
		return is;
	}
	
	/**
	 * Create and return the container stream for hierarchy information
	 */
	public InputStream getInputContainerStreamHierarchy() {
		// Same rule as getInputContainerStream: a new call closes the previously returned
		// hierarchy stream.
		IOUtils.close(isHierarchy);
		isHierarchy = new BufferedInputStream(entryHierarchy.getData());
		return isHierarchy;
	}

}

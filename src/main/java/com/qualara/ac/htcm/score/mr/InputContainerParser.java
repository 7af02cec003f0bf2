/*
 * Reads model containers from a channel. For each container whose mime-type is the PMML XML type,
 * it loads three fixed entries (StatXML.xml, TSDPOutput.json, Hierarchy.json) into a
 * StatXMLParser, a TSDPOutput and the Hierarchy, and records every other entry name as a segment
 * FieldID. The last container seen is kept and reopened later to pull out one segment entry.
 * getTCMScoreContainerChannel copies that entry to a "<segment>.zip" file in the working directory
 * and serves it as a zip container through a one-element channel. parse must run before the
 * getters and channel methods, which read what it fills.
 */
package com.qualara.ac.htcm.score.mr;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.htcm.StatXMLParser;
import com.qualara.ac.htcm.hierarchy.Hierarchy;
import com.qualara.ac.htcm.i18n.Messages;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.zip.ZipInputStreamReadContainer;
import com.qualara.analyticframework.api.container.zip.ZipReadContainer;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class InputContainerParser
{
	public String copyright()
	{
		return "Copyright IBM Corp. 2011"; //$NON-NLS-1$
	}
	private static final Logger log =  Logger.getLogger(InputContainerParser.class);
	/**
	 * The last container taken from the channel, whether or not its mime type matched; segment
	 * extraction reopens it.
	 */
	private ReadableContainer inputContainer = null;
	private StatXMLParser statXMLParser = null;
	private TSDPOutput tsdpOutput = null;
	private Hierarchy hierarchyInfo = new Hierarchy();
	/**
	 * Accumulates across all matching containers and across repeated parse calls.
	 */
	private List<FieldID> segmentIDList = new ArrayList<FieldID>();

	public void parse(ContainerChannel containerChannel)
	{
		ContainerIterator it = containerChannel.getContainerIterator();
		while(it.hasNext())
		{
			ReadableContainer readCont = it.next();
			this.inputContainer = readCont;
			// Opened here and closed in the finally block below, so any later use must reopen it.
			readCont.open();
			try
			{
			if(log.isEnabledFor(Level.DEBUG))
			{
				log.debug("Readable container name: " + readCont.getName());
			}
			MetaData metaData = readCont.getMetaData();
			if(log.isEnabledFor(Level.DEBUG))
			{
				log.debug("Readable container metadata: " + metaData);
			}
			String mimeType = metaData.getAttribute("mime-type");
			// Containers of any other mime type are opened and closed but add nothing.
			if(mimeType.equals(MimeType.APPLICATION_VND_SPSS_PMML_XML.getMimeType()))
			{
				Set<String> entryList = readCont.getEntriesSet();
				int entrySize = entryList.size();

				// The three fixed entries are required, so fewer than three entries is rejected;
				// exactly three means the model has no segments.
				if(entrySize < 3)
				{
					throw new ACException(Messages.INVALID_INPUT_CONTAINER);
				}

				InputStream statXMLStream = null;
				statXMLStream = readCont.getEntry("StatXML.xml").getData();
				if(statXMLStream == null)
				{
					throw new ACException(ACMessages.XML_PARSE_ERROR);
				}

				this.statXMLParser = new StatXMLParser(statXMLStream);
				// Each stream is closed right after its consumer is constructed.
				IOUtils.close(statXMLStream);

				InputStream tsdpOutputStream = null;
				tsdpOutputStream = readCont.getEntry("TSDPOutput.json").getData();
				if(tsdpOutputStream == null)
				{
					throw new ACException(ACMessages.XML_PARSE_ERROR);
				}
				this.tsdpOutput = new TSDPOutput(tsdpOutputStream);
				IOUtils.close(tsdpOutputStream);

				InputStream hierarchy = readCont.getEntry("Hierarchy.json").getData();
				if(hierarchy == null)
				{
					throw new ACException(Messages.INVALID_INPUT_CONTAINER);
				}
				this.hierarchyInfo.fromJSON(hierarchy);
				IOUtils.close(hierarchy);

				// every other entry is a segment model
				for(String entry : entryList)
				{					
					// Every entry other than the three fixed names counts as a segment; for
					// example, the entries StatXML.xml, TSDPOutput.json, Hierarchy.json, A and B
					// yield segments built from A and B.
					if(	!entry.equals("Hierarchy.json") 
							&& !entry.equals("TSDPOutput.json") 
							&& !entry.equals("StatXML.xml"))
					{
						this.segmentIDList.add(new FieldID(entry));
					}
				}
			}
			}
			finally
			{
				// Runs for each container, also when one of the checks above throws.
				IOUtils.close(readCont);
			}
		}
	}

	public Hierarchy getHierarchyInfo()
	{
		return hierarchyInfo;
	}

	/**
	 * Null until parse has read a PMML container; getTsdpOutput behaves the same way.
	 */
	public StatXMLParser getStatXMLPaser()
	{
		return statXMLParser;
	}

	public TSDPOutput getTsdpOutput()
	{
		return tsdpOutput;
	}

	public List<FieldID> getSegmentIDList()
	{
		return segmentIDList;
	}

	public ReadableContainer getInputContainer()
	{
		return this.inputContainer;
	}

	/**
	 * Opens the stored container, which parse left closed, and closes it again before returning.
	 * The returned container reads the segment's zip file from disk, as last written by
	 * createZipFileContainer.
	 */
	private ReadableContainer getTCMScoreInputContainer(String segmentName)
	{
		this.inputContainer.open();
		InputStream inputStream = createZipFileInputStream(segmentName);
		new ZipInputStreamReadContainer(inputStream);
		IOUtils.close(inputStream);
		ReadableContainer ret = createZipFileContainer(segmentName);
		IOUtils.close(this.inputContainer);
		return ret;
	}
	
	/**
	 * Copies the segment entry into its zip file and returns a stream reading that file back. A
	 * failure to create the file becomes an ACException, while a copy error is only printed. If
	 * the file cannot be reopened, null is returned.
	 */
	private InputStream createZipFileInputStream(String segmentName)
	{	
		OutputStream out = null;
		try
		{
			out = new FileOutputStream(segmentZipFile(segmentName));
		}
		catch (FileNotFoundException e1)
		{
			e1.printStackTrace();
			throw new ACException(Messages.INVALID_INPUT_CONTAINER);
		}

		InputStream in = this.inputContainer.getEntry(segmentName).getData();

		try
		{
			byte[] by = new byte[1024];
			int b;
			while((b = in.read(by)) != -1)
			{
				out.write(by, 0, b);
			}
			in.close();
			out.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Covers the exception path; on success the streams were already closed above, so this
			// is a repeat close.
			IOUtils.close(in);
			IOUtils.close(out);
		}

		FileInputStream inputSream = null;
		try
		{
			inputSream = new FileInputStream(segmentZipFile(segmentName));
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		return inputSream;
	}

	/**
	 * Overwrites the segment's zip file with the entry's bytes and opens it as a zip container by
	 * absolute path; here an I/O error during the copy becomes an ACException.
	 */
	private ReadableContainer createZipFileContainer(String segmentName)
	{
		OutputStream out = null;
		try
		{
			out = new FileOutputStream(segmentZipFile(segmentName));
		}
		catch (FileNotFoundException e1)
		{
			e1.printStackTrace();
		}

		InputStream in = this.inputContainer.getEntry(segmentName).getData();

		try
		{
			byte[] by = new byte[1024];
			int b;
			while((b = in.read(by)) != -1)
			{
				out.write(by, 0, b);
			}
			in.close();
			out.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw new ACException(Messages.INVALID_INPUT_CONTAINER);
		}
		finally
		{
			IOUtils.close(in);
			IOUtils.close(out);
		}

		File file = segmentZipFile(segmentName);
		return new ZipReadContainer(file.getAbsolutePath());
	}

	/**
	 * Names resolve against the working directory, and any name whose canonical path falls outside
	 * it throws, e.g. "../x". The separator is added to the base so that a sibling such as /work2
	 * does not pass the prefix test against /work.
	 */
	private File segmentZipFile(String segmentName)
	{
		File file = new File(segmentName + ".zip");
		try
		{
			String base = new File("").getCanonicalPath();
			if(!base.endsWith(File.separator))
			{
				base = base + File.separator;
			}
			if(!file.getCanonicalPath().startsWith(base))
			{
				throw new ACException(Messages.INVALID_INPUT_CONTAINER);
			}
		}
		catch (IOException e)
		{
			throw new ACException(Messages.INVALID_INPUT_CONTAINER);
		}
		return file;
	}

	/**
	 * Builds the segment container immediately, when this method is called. Every iterator walks
	 * the same one-element list and reports progress as complete.
	 */
	public ContainerChannel getTCMScoreContainerChannel(final String segmentName) {
		final List<ReadableContainer> outputContainers = new ArrayList<ReadableContainer>(1);
		outputContainers.add(getTCMScoreInputContainer(segmentName));

		return new ContainerChannel(){
			@Override
			public ContainerIterator getContainerIterator()
			{
				return new ContainerIterator()
				{
				    final Iterator<ReadableContainer> it = outputContainers.iterator();

					public float getProgress()
					{
						return 1.0f;
					}

					@Override
					public ReadableContainer next()
					{
						return it.next();
					}

					@Override
					public boolean hasNext()
					{
						return it.hasNext();
					}

				};
			}

			public String getName()
			{
				return "TCM_Score_InputContainerChannel";
			}
		};
	}

	/**
	 * This method and closeInputContainer let callers read entries directly from the last parsed
	 * container.
	 */
	public void openInputContainer()
	{
		this.inputContainer.open();
	}

	public void closeInputContainer()
	{
		IOUtils.close(this.inputContainer);
	}
}

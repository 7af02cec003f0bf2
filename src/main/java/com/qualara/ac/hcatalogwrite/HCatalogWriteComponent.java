/*
 * Writes the records of one input channel to an HCatalog table and can also save that channel's
 * data model as an XML file. The framework is expected to call init first, which copies the
 * parameters into the string map dataDestinationParam and into the Properties configuration. Next
 * comes setInputData, which keeps the first record channel and writes the data model file. Then
 * getEmptyChannel builds the HCatalogWriter from that saved state, and its channel runs the writer
 * on compute. cancel and release only pass on to the writer, so they do nothing before
 * getEmptyChannel has run.
 */
package com.qualara.ac.hcatalogwrite;

import com.qualara.ac.hcatalogwrite.i18n.Messages;
import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.exceptions.ComponentException;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.BoolParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.EmptyChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.EmptyProducer;
import com.qualara.analyticframework.componentapi.componenttype.NoPiggyback;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.control.Progressable;
import com.qualara.utilities.i18n.LocMsg;
import com.qualara.utilities.path.Path;
import com.qualara.xml.XmlUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class HCatalogWriteComponent implements AnalyticComponent,EmptyProducer,NoPiggyback
{
	private static Logger                   log =Logger.getLogger(HCatalogWriteComponent.class);
	/**
	 * Keyed by the descriptor's parameter names, and every value is stored as a string, so the
	 * overwrite flag becomes "true" or "false". The same map object is handed to HCatalogWriter.
	 */
	private Map<String,String>				dataDestinationParam=new HashMap<String,String>();
	private Parameters                      inputParams             =null;
	private FileSystemProvider  fsProvider;
	/**
	 * Set by setInputData and read when getEmptyChannel builds the writer, so it is null until
	 * setInputData has run.
	 */
	private RecordChannel      recordChanel;
	/**
	 * Created only inside getEmptyChannel, which is why cancel and release check it for null.
	 */
	private HCatalogWriter                   hCatalogWriter;
	private DataModel                       dataModel               =null;
	private Properties                      configuration           =null;
	/**
	 * Absolute target for the data-model XML. It stays null when no destination value is given,
	 * and then serializeDataModel writes nothing.
	 */
	private Path                            dmFilePath              =null;

	@Override
	public ComponentDescriptor getDescriptor()
	{
		 ComponentDescriptor object = new HCatalogWriteComponentDescriptor();

		return object;
	}

	@Override
	public void cancel()
	{
		if (hCatalogWriter != null)
		{
			hCatalogWriter.cancel();
		}
	}

	@Override
	public void init(ComponentContext context, Parameters parameters)
	{
	    // When this yields null, serializeDataModel writes the model file through java.io instead
	    // of the provider.
	    fsProvider = context.getProperties().getAs(FileSystemProvider.class.getName(), FileSystemProvider.class);
		 this.inputParams=parameters;
		 
						
			 if(parameters !=null)
			 {
				 // The whole parameter set is also kept as raw Properties. HCatalogWriter later
				 // passes it to the authenticator to obtain the user name and password.
				 this.configuration=new StructParamValue(parameters).getRawValue();
			 }
			 
			 // Database name, table name, schema and write-context path are fetched directly and
			 // cast to StringParamValue. Only the overwrite flag and the data-model destination
			 // are checked for absence.
			 Parameter param=inputParams.getParameter(HCatalogWriteComponentDescriptor.DESTINATION_DB_DATABASE);     
			 ParamValue databaseNameValue=param.getValue();	
			 dataDestinationParam.put(HCatalogWriteComponentDescriptor.DESTINATION_DB_DATABASE,((StringParamValue)databaseNameValue).getValue());
			 
			 //Where table already exists, whether to overwrite the table.
			 param=inputParams.getParameter(HCatalogWriteComponentDescriptor.OVERWRITE_PARAMETER);     
			 if(param!=null)
			 {
				 ParamValue overwriteVal = param.getValue();
				 // A present parameter with no value counts as false, so the map gets "false". An
				 // absent parameter leaves the key out of the map entirely.
				 boolean isOverwriteEnabled = false;
				 if (overwriteVal!=null)
				 {
					 isOverwriteEnabled               =((BoolParamValue) overwriteVal).getValue();
				 }
				 dataDestinationParam.put(HCatalogWriteComponentDescriptor.OVERWRITE_PARAMETER,String.valueOf(isOverwriteEnabled));
			 }
			 
			 param=inputParams.getParameter(HCatalogWriteComponentDescriptor.DESTINATION_DB_TABLENAME);     
			 ParamValue strTableName = param.getValue();
			 dataDestinationParam.put(HCatalogWriteComponentDescriptor.DESTINATION_DB_TABLENAME,((StringParamValue)strTableName).getValue());
			 
			
			 param=parameters.getParameter(HCatalogWriteComponentDescriptor.DESTINATION_DM_FILE_PARAMETER);
			 if(param!=null)
			 {
				 StringParamValue stringVal=(StringParamValue)param.getValue();
				 if(stringVal.getValue()!=null)
				 {
					 Path path = new Path(stringVal.getValue());
					 // A relative path such as out/model.xml is turned into an absolute one with
					 // asAbsolute before it is used.
					 dmFilePath=path.isAbsolute() ? path : path.asAbsolute();
				 }
				 // The raw string goes into the map unresolved, and it is stored even when it is
				 // null.
				 dataDestinationParam.put(HCatalogWriteComponentDescriptor.DESTINATION_DM_FILE_PARAMETER,stringVal.getValue());
			 }
			 
			 param=inputParams.getParameter(HCatalogWriteComponentDescriptor.HCAT_SCHEMA_PARAMETER);     
			 StringParamValue stringVal=(StringParamValue)param.getValue();
			 dataDestinationParam.put(HCatalogWriteComponentDescriptor.HCAT_SCHEMA_PARAMETER,stringVal.getValue());
			 
			 param=inputParams.getParameter(HCatalogWriteComponentDescriptor.HCAT_WRITE_CTX_PARAMETER);     
			 stringVal=(StringParamValue)param.getValue();
			 dataDestinationParam.put(HCatalogWriteComponentDescriptor.HCAT_WRITE_CTX_PARAMETER,stringVal.getValue());
	}

	@Override
	public void release()
	{
		if (hCatalogWriter != null)
		{
			hCatalogWriter.release();
		}
	}

	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> arg0)
	{
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData)
	{
		// Custom record channels are removed first, so only ordinary data channels count toward
		// the first-channel choice and toward the empty-input error.
		Traversable<RecordChannel> it = AFUtils.filterOutCustomRecordChannels(inputData);
			
			
			if (it.hasNext())
				{
					// Only the first record channel is used
					while (it.hasNext())
					{
					 RecordChannel recordChanel=null;
					 recordChanel = it.next();
					
					 this.recordChanel=recordChanel;
					 dataModel=recordChanel.getDataModel();
					 // The model file is written here, before compute pulls any record.
					 serializeDataModel(dataModel);
					 // The break makes the loop run at most once, so any further channels are
					 // ignored.
					 break;
					}
				}
			else
			{
			    // Having no data channel at all is an error, raised before any writer exists.
			    throw new ComponentException(new LocMsg(Messages.INVALID_INPUT_DATA_MODEL));
			}
	}
	/**
	 * Does nothing unless both a destination path and a data model are present. The model is
	 * rendered completely into a string first, so a failure while serializing never opens the
	 * target file. Only after that is the file opened, encoded as UTF-8 and written. Any failure
	 * is logged and swallowed, so a bad destination does not stop the component.
	 */
	private void serializeDataModel(DataModel dataModel)
	{
		OutputStreamWriter fOut = null;
		XMLStreamWriter writer = null;
		if(dmFilePath!=null)
		{
			 if(dataModel !=null)
			 {
			        try
			        {		        	
			        	   	XMLOutputFactory factory = XMLOutputFactory.newInstance();
			                final StringWriter sw = XmlUtils.newXMLStringWriter();
			                writer = factory.createXMLStreamWriter(sw);
			                dataModel.write(writer);
			                writer.flush();
			                if(fsProvider!=null)
					        {
			                	// With a provider, the parent folder is created when it is
			                	// missing, for example /data/out for /data/out/model.xml. The
			                	// java.io branch creates no folders.
			                	Path parentFolder=dmFilePath.dropLast();
			                	if(!fsProvider.exists(parentFolder)){
			                		fsProvider.createFolder(parentFolder, true);
			                	}
			                	fOut = new OutputStreamWriter(
			    		                new BufferedOutputStream(fsProvider.createFile(dmFilePath, true)),
			    		                "UTF-8");
					        }
					        else
					        {
					        fOut = new OutputStreamWriter(
					                new BufferedOutputStream(
					                        new FileOutputStream(
					                                new File(
					                                		dmFilePath.asString()))),
					                "UTF-8");
					        }
			                fOut.write(sw.toString());      
			        }
			        catch(Exception ex)
			        {
			        	if(log.isEnabledFor(Level.ERROR)){
			        		log.error("Cannot write the data model", ex);
			        	}
			        }
			        finally
			        {
			        	try
			            {
			                // Closing the writer also flushes the buffered stream, so the content
			                // is only guaranteed to be in the file once this close succeeds.
			                if (fOut != null) fOut.close();
			            }
			            catch(IOException e)
			            {
			            	if(log.isEnabledFor(Level.ERROR)){
			            		log.error("Cannot close Closeable: " + fOut, e);
			            	}
			            }
			           
			        }
			 }
		}
	}

	@Override
	public EmptyChannel getEmptyChannel()
	{
		EmptyChannel object =new EmptyChannel() 
		{
			
			{
				// This instance initializer builds the writer when the channel is created, so
				// setInputData must already have stored recordChanel. Each call to getEmptyChannel
				// replaces the writer that cancel and release act on.
				hCatalogWriter = new HCatalogWriter(recordChanel,dataDestinationParam,configuration);
			}

			@Override
			public Progressable getProgressable()
			{
				return hCatalogWriter;
			}

			@Override
			public void compute()
			{
				hCatalogWriter.compute();
			}
		};
		
		return object;
	}

	
}

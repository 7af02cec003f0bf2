/*
 * Pulls records from one record channel, converts each one into an HCatalog record and hands them
 * to a shared HCatalog record consumer through a lazy iterator. compute authenticates against the
 * file system with credentials taken from the configuration and runs the write inside the
 * authentication callback. Cancellation is a volatile flag checked before each record. Progress is
 * read from the record iterator when that iterator supports it.
 */
package com.qualara.ac.hcatalogwrite;

import com.qualara.ac.hcatalogwrite.i18n.Messages;
import com.qualara.ae.filesystem.FileSystemAuth;
import com.qualara.ae.hcatalogcommon.HCatRecordProvider;
import com.qualara.ae.hcatalogcommon.HCatalogAuthenticator;
import com.qualara.ae.hcatalogcommon.HCatalogSchema;
import com.qualara.ae.hcatalogcommon.HCatalogService;
import com.qualara.ae.hcatalogcommon.HCatalogWriterContext;
import com.qualara.ae.hcatalogrecord.HCatRecordContext;
import com.qualara.ae.hcatalogrecord.HCatRecordConverter;
import com.qualara.analyticframework.api.exceptions.ComponentException;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;
import com.qualara.utilities.control.Cancelable;
import com.qualara.utilities.control.Progressable;
import com.qualara.utilities.i18n.LocException;
import com.qualara.utilities.i18n.LocMsg;
import com.qualara.utilities.strings.StringUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class HCatalogWriter implements Progressable,Cancelable
{

	private static Logger log =Logger.getLogger(HCatalogWriteComponent.class);
	RecordIterator recordTraversable;
	Map<String,String> dataDestinationParam;;
	private Progressable progress;
	private RecordChannel recordChannel;
	/**
	 * Static, so a single service instance is shared by every writer in the JVM.
	 */
	private static final HCatalogService hCatalogService = new HCatalogService();
	private Properties  configuration        =null;
	private DataModel   dataModel            =null;
	private HCatalogSchema hCatSchema        =null;
	private String strDataBaseName			 =null;
	private String strTableName				 =null;
	/**
	 * Volatile so that a cancel set on one thread is seen by the thread iterating the records,
	 * without any locking.
	 */
	private volatile boolean isCanceled  = false;
	HCatRecordConverter catRecordConverter;

	
	public HCatalogWriter(RecordChannel inputRecordChanel, final Map<String,String> targetParams,Properties incomingConfiguration)
	{
		recordChannel     = inputRecordChanel;
		// The iterator is obtained once here, and records are consumed from it only during
		// compute.
		this.recordTraversable = inputRecordChanel.getRecordIterator();
		if(this.recordTraversable instanceof Progressable)
		{
			this.progress = (Progressable)this.recordTraversable;
		}	
		this.dataModel=inputRecordChanel.getDataModel();
        this.dataDestinationParam = targetParams;
        this.configuration                = incomingConfiguration;
		// The converter sees the same destination map and data model as the write context built
		// later, so conversion and writing are driven by the same settings.
		catRecordConverter=new HCatRecordConverter(new HCatRecordContext() {
			@Override
			public Map<String, String> getConfiguration() {
				return dataDestinationParam;
				
			}
			@Override
			public DataModel getDataModel()
			{
				return dataModel;
			}
		});
	}
	
	@Override
	public void cancel()
	{
		isCanceled=true;
		
	}

	
	@Override
	public float getProgress()
	{
		// Without a Progressable iterator, progress stays at 0.0 for the whole run.
		return (this.progress == null) ? 0.0f : this.progress.getProgress();
	}

	public void compute()
	 {
	  try
	  {
		   final HCatalogAuthenticator hCatalogAuthenticator = HCatalogAuthenticator.getInstance();
		   final HCatalogAuthenticator.UsernameToken usernameToken = hCatalogAuthenticator.getUsernameToken(configuration);
		   final FileSystemAuth fileSystemAuth = hCatalogAuthenticator.getFileSystemAuthenticator(configuration);
		   
		   String username = usernameToken.getUsername();
		   String password = usernameToken.getPassword();
		   

		   // Credentials are passed on only when both the user name and the password are
		   // non-empty. For example, a user name with an empty password still takes the second
		   // branch.
		   if (!StringUtils.isEmpty(username) && !StringUtils.isEmpty(password))
		   {
				fileSystemAuth.auth(username, password, getFileSystemAuthCallback());
		   }
		   else
		   {
				fileSystemAuth.auth(null, getFileSystemAuthCallback());
		   }
	  }
	  catch (LocException locException)
	  {
	    // Authentication errors keep their localized message inside the ComponentException.
	    throw new ComponentException(locException.getLocMsg(), locException);
	  }
	 }
	
	private FileSystemAuth.Callback<Boolean> getFileSystemAuthCallback()
	{

		return new FileSystemAuth.Callback<Boolean>() {
		      @Override
		      public Boolean call()
		      {
		        try 
		        {
		        	 HCatalogWriterContext context=new HCatalogWriterContext() {
		     			@Override
		     			public Map<String, String> getConfiguration() {
		     				return dataDestinationParam;
		     				
		     			}
		     			@Override
		     			public DataModel getDataModel()
		     			{
		     				return dataModel;
		     			}
		     		};
		     		// The consumer drives the loop: each next call pulls one input record and
		     		// converts it, so this code buffers no records.
		     		hCatalogService.getHCatalogRecordConsumer().consumeRecords(new Iterator<HCatRecordProvider>() {
		     			
		     			// Stops early once the writer has been canceled
		     			@Override
		     			public boolean hasNext()
		     			{
		     				return (recordTraversable.hasNext() && !isCanceled);
		     			}
		     			@Override
		     			public HCatRecordProvider next()
		     			{
		     				return catRecordConverter.createRecord(recordTraversable.next());
		     			}
		     			@Override
		     			public void remove()
		     			{
		     				
		     			}
		     		}, context);
		        }
		        catch (Exception e)
		        {
		          // Any failure during the write is rethrown as FAILURE_WRITING carrying the
		          // cause's message. The return of true is reached only when consumeRecords
		          // returns normally.
		          throw new ComponentException(new LocMsg(Messages.FAILURE_WRITING, e.getMessage()), e);
		          
		        }
		 
		        return true;
		      }
		    };
	}
	

	@Override
	public void release()
	{
	}

}

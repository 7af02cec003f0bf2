/*
 * Supplies a mapper whose single output channel, named mapResultsChannel, carries no records. Its
 * data model has an empty field set and its iterator reports no next record, so running this
 * mapper produces no map output.
 */
package com.qualara.ac.srf.mr.env;

import com.qualara.ac.srf.mr.RFMapper;
import com.qualara.analyticframework.api.pull.CustomRecordChannel;
import com.qualara.analyticframework.api.pull.KeyedRecord;
import com.qualara.analyticframework.api.pull.KeyedRecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Fields;

public class GenEnvMapper implements RFMapper
{

	public String copyright() 
	{
		return "Copyright IBM Corp. 2011";
	}
	
	public float getProgress()
	{	
		return 1.0f;
	}

	@Override
	public CustomRecordChannel getRecordChannel() 
	{
		// A new channel is built on each call. Its iterator's hasNext returns false at once, so a
		// caller that checks hasNext first never reaches next, which would return null; progress
		// is always reported as complete (1.0).
		return new CustomRecordChannel()
		{
			@Override
			public String getName()	
			{
				return"mapResultsChannel";
			}
			
			@Override
			public DataModel getDataModel()
			{
				return new DataModel()
				{{
					fields = new Fields();
				}};
			}

			@Override
			public KeyedRecordIterator getRecordIterator()
			{
				return new KeyedRecordIterator()
				{
					
					@Override
					public boolean hasNext()
					{
						return false;
					}
					
					
					@Override
					public float getProgress()
					{
						return 1.0f;
					}
					
					@Override
					public KeyedRecord next() 
					{
						return null;
					}
				};
			}			
		};
	}
}

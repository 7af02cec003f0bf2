/*
 * Stands in as a mapper that produces no output. Its channel has an empty data model, its iterator
 * yields nothing and both progress methods report completion (1.0).
 */
package com.qualara.ac.srf.mr.env;

import com.qualara.ac.srf.mr.RFMapper;
import com.qualara.analyticframework.api.pull.CustomRecordChannel;
import com.qualara.analyticframework.api.pull.KeyedRecord;
import com.qualara.analyticframework.api.pull.KeyedRecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Fields;

public class GenEnvMapper implements RFMapper {

	@Override
	public float getProgress() {
		return 1.0F;
	}

	@Override
	public CustomRecordChannel getRecordChannel() {
		return new CustomRecordChannel() {

			@Override
			public DataModel getDataModel() {
				return new DataModel() {
					{
						this.fields = new Fields();
					}

				};
			}

			@Override
			public String getName() {
				return "mapResultsChannel";
			}

			@Override
			public KeyedRecordIterator getRecordIterator() {
				return new KeyedRecordIterator() {


					@Override
					public boolean hasNext() {
						// Always false, so a consumer never calls next(). If next() is called
						// anyway, it returns null.
						return false;
					}

					@Override
					public KeyedRecord next() {
						return null;
					}

					@Override
					public float getProgress() {
						return 1.0F;
					}
				
					
				};
			}
			
		};
	}

}

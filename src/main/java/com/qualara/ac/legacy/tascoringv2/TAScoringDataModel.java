/*
 * Builds the output data model of the scoring step. It first copies each input field's name,
 * storage and measure, then adds one field per score field that the scoring library reports for
 * the given scoring parameters. Input fields come first, matching the positions
 * ScoreRecordToRecord uses when it reads values. The anonymous subclasses set their inherited
 * members in instance initializers.
 */
package com.qualara.ac.legacy.tascoringv2;

import com.ibm.spss.textanalytics.scoring.ModelerScoreField;
import com.ibm.spss.textanalytics.scoring.ModelerScoreResult;
import com.ibm.spss.textanalytics.scoring.SPSSScoringParameter;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Storage;

import java.util.Iterator;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class TAScoringDataModel {
	private  static final Logger log = Logger.getLogger( TAScoringDataModel.class);
	public static DataModel getDataModel(final DataModel inputdataModel, final SPSSScoringParameter scoringParameter )
	{
		return new DataModel()
		{
			{
				// The score field iterator is fetched before the Fields initializer runs and is
				// captured by it. Its order sets the order of the score columns.
				final  Iterator<ModelerScoreField> it=ModelerScoreResult.getDataModel(scoringParameter).iterator();
				fields = new Fields()
				{
					{
						// add input fields
						final Iterator<Field> itInputFields = inputdataModel.getFields().iterator();
						while(itInputFields.hasNext())
						{
							final Field inputField = itInputFields.next();
							addField(new Field(){{
								name=inputField.getName();
								storage=inputField.getStorage();
								measure=inputField.getMeasure();
							}});
						}
						// add scoring fields
						while(it.hasNext())
						{
							ModelerScoreField field = null;
							field = it.next();
							final ModelerScoreField scoreField = field;
							addField(new Field()
							{
								{
									name = scoreField.getName();
									storage = TaStorageToASStorage( scoreField.getStorage() );
									// Every score column is marked discrete, whatever its storage.
									measure = Measure.DISCRETE;
								}
								
								private Storage TaStorageToASStorage(ModelerScoreField.Storage storage)
								{	
									// BOOL maps to INT, matching ScoreRecordToRecord, which parses
									// BOOL scores as integers. Any other unlisted storage logs a
									// warning and yields UNKNOWN.
									switch ( storage )
									{
										case STRING :

											return Storage.STRING;
										case BOOL :
											return Storage.INT;
										case INT :
											return Storage.INT;
										default:

											if (log.isEnabledFor(Level.WARN)) {
												log.warn("unexpected storage info");
								
											}
											return Storage.UNKNOWN;
									}
								
								}
							});
						}
					}
				};
			}
		};
	}
}

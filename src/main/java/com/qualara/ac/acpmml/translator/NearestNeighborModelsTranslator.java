/*
 * Builds a nearest-neighbor score model from a StAX reader positioned on a NearestNeighborModels
 * element. parseModel first reads the element's attributes into a new model, then walks its
 * children until the matching end tag, and finally marks derived predictors as inputs. Child
 * mining schemas and tables go to the outer model. Each nested NearestNeighborModel is parsed into
 * its own SingleModel with the same handlers and stored under its modelName. Tables are filled row
 * by row from semicolon-separated element text. Stream errors are rethrown as ACException with the
 * PMML parse-error message.
 */
package com.qualara.ac.acpmml.translator;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableRole;
import com.qualara.ac.acpmml.common.MiningFunction;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.model.nearestneighbor.ComplexTable;
import com.qualara.ac.acpmml.model.nearestneighbor.NearestNeighborModels;
import com.qualara.ac.acpmml.model.nearestneighbor.RowNode;
import com.qualara.ac.acpmml.model.nearestneighbor.SimpleTable;
import com.qualara.ac.acpmml.model.nearestneighbor.SingleModel;
import com.qualara.ac.acxml.XMLHelper;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;

public class NearestNeighborModelsTranslator extends PMMLTranslator {
    private static final Logger log = Logger.getLogger(NearestNeighborModelsTranslator.class);

    @Override
    public ScoreModel parseModel(XMLStreamReader xmlReader, ScoreModel parent) {
        // Order matters: the children must be parsed before setDerivedRole, because the predictor
        // list it walks is filled while the mining schema is handled.
        NearestNeighborModels knnModel = handleAttributes(xmlReader, parent);
        handleElements(xmlReader, knnModel);
        setDerivedRole(knnModel);
        return knnModel;
    }

    /**
     * Gives every derived predictor the Input role and leaves other predictors unchanged. Null
     * entries in the predictor list are skipped, not rejected.
     */
    private void setDerivedRole(NearestNeighborModels knnModel) {
        List<Variable> inputs = knnModel.getPredictors();
        for (Variable var :inputs)
        {
            if(var != null && var.isDerived())
            {
                var.setRole(VariableRole.Input);
            }
        }
    }

    /**
     * Reads only the three attributes. The reader must still sit on the start tag, so this has to
     * run before handleElements moves it forward.
     */
    public NearestNeighborModels handleAttributes(XMLStreamReader xmlReader, ScoreModel parent) {
        String modelName = BaseTranslator.getAttribute(xmlReader,"modelName");
        MiningFunction functionName = MiningFunction.fromString(BaseTranslator.getAttribute(xmlReader, "functionName"));
        String algorithmName = BaseTranslator.getAttribute(xmlReader,"algorithmName");
        NearestNeighborModels knnModel = new NearestNeighborModels(modelName, functionName, algorithmName, parent);
        return knnModel;
    }

    public void handleElements(XMLStreamReader xmlReader, NearestNeighborModels knnModel) {
        try {
            // Each pass reads the next tag event; children other than the four handled names are
            // ignored, not rejected.
            while (true) {
                int event = XMLHelper.nextTag(xmlReader);
                String element = xmlReader.getLocalName();

                // Only the closing NearestNeighborModels tag ends the loop. Each handler called
                // below consumes its own element up to its end tag, so nested end tags never reach
                // this check.
                if (XMLStreamReader.END_ELEMENT == event
                        && element.equals("NearestNeighborModels")) {
                    break;
                }

                if (XMLStreamReader.START_ELEMENT == event) {
                    if (element.equals("MiningSchema")) {
                        log.debug("Parser MiningSchema");
                        handleMiningSchema(xmlReader, knnModel);
                    } else if (element.equals("SimpleTable")) {
                        log.debug("Parser SimpleTable");
                        String tableName = getAttributeForced(xmlReader, "name");
                        SimpleTable simpleTable = new SimpleTable();
                        handleSimpleTable(xmlReader, simpleTable, tableName);
                        knnModel.addSimpleTable(tableName, simpleTable);
                    } else if (element.equals("ComplexTable")) {
                        log.debug("Parser ComplexTable");
                        String tableName = getAttributeForced(xmlReader, "name");
                        ComplexTable complexTable = new ComplexTable();
                        handleComplexTable(xmlReader, complexTable, tableName);
                        knnModel.addComplexTable(tableName,complexTable);
                    } else if (element.equals("NearestNeighborModel")) {
                        log.debug("Parser KNN");
                        String modelName = getAttributeForced(xmlReader,"modelName");
                        // The single model gets the outer model's parent, not the outer model
                        // itself, so it sits at the same level as its container.
                        SingleModel singleModel = new SingleModel(knnModel.getParent());
                        handleNeighborModel(xmlReader,singleModel);
                        knnModel.addModel(modelName,singleModel);
                    }
                }
            }
        } catch (XMLStreamException e) {
            throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
        }
    }

    /**
     * Same dispatch as handleElements but scoped to one NearestNeighborModel. Its schema and
     * tables land in the single model, and there is no further nesting.
     */
    private void handleNeighborModel(XMLStreamReader xmlReader, SingleModel singleModel) {
        try
        {
            while(true)
            {
                int event = XMLHelper.nextTag(xmlReader);
                String element = xmlReader.getLocalName();

				if (XMLStreamReader.END_ELEMENT == event
						&& element.equals("NearestNeighborModel")) {
					break;
				}

				if (XMLStreamReader.START_ELEMENT == event) {
					if (element.equals("MiningSchema")) {
						log.debug("Parser MiningSchema");
						handleMiningSchema(xmlReader, singleModel);
					} else if (element.equals("SimpleTable")) {
						log.debug("Parser SimpleTable");
						String tableName = getAttributeForced(xmlReader,
								"name");
						SimpleTable simpleTable = new SimpleTable();
						handleSimpleTable(xmlReader, simpleTable, tableName);
						singleModel.addSimpleTable(tableName, simpleTable);
					} else if (element.equals("ComplexTable")) {
						log.debug("Parser ComplexTable");
						String tableName = getAttributeForced(xmlReader,
								"name");
						ComplexTable complexTable = new ComplexTable();
						handleComplexTable(xmlReader, complexTable, tableName);
						singleModel.addComplexTable(tableName, complexTable);
					}
				}
			}
		} catch (XMLStreamException e) {
            throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
		}
	}

    /**
     * Fills the table from its children until the closing SimpleTable tag. Metadata adds a
     * name/value pair, ColumnNames sets the header and each row element adds one RowNode.
     */
    private void handleSimpleTable(XMLStreamReader xmlReader, SimpleTable simpleTable, String tableName) {
     try
     {
			boolean hasNames = false;
			boolean hasRow = false;
			while (true) {
				int event = XMLHelper.nextTag(xmlReader);
				String element = xmlReader.getLocalName();

				if (XMLStreamReader.END_ELEMENT == event
						&& element.equals("SimpleTable")) {
					break;
				}

				// RowNames start tags fall outside this branch, so they are passed over without
				// being read here.
				if (XMLStreamReader.START_ELEMENT == event && !element.equals("RowNames")) {
					if(element.equals("Metadata"))
					{
						String name = getAttributeForced(xmlReader,"name");
						String value = getAttributeForced(xmlReader,"value");
						simpleTable.setMetaData(name, value);
					}else if(element.equals("ColumnNames")) {
						hasNames = true;
						// For example, the text "a;b;c" yields the names [a, b, c].
						ArrayList<String> names = splitString(xmlReader.getElementText());
                        simpleTable.setNames(names);
					}else if(element.equalsIgnoreCase("row")) {
                        hasRow = true;
						RowNode row = new RowNode();
						ArrayList<String> vTokens = splitString(xmlReader.getElementText());
						row.setRowValue(vTokens);
                        simpleTable.setRowValues(row);
					}else {
						// Any other child is rejected if it comes before both the column names and
						// at least one row have been seen. Once both are present, further unknown
						// children are ignored.
						if (!hasNames) {
							throw new ACException(ACMessages.PMML_PARSE_ERROR);
						}
						if (!hasRow) {
							throw new ACException(ACMessages.PMML_PARSE_ERROR);
						}
					}
				}
			}
		} catch (XMLStreamException e) {
            throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
		}
	}

	/**
	 * Collects the nested SimpleTables of a ComplexTable in document order, each filled by
	 * handleSimpleTable.
	 */
	private void handleComplexTable(XMLStreamReader xmlReader, ComplexTable compleTable, String tableName) {
      try
      {
			while (true)
			{
				int event = XMLHelper.nextTag(xmlReader);
				String element = xmlReader.getLocalName();

				if (XMLStreamReader.END_ELEMENT == event
						&& element.equals("ComplexTable")) {
					break;
				}

				if (XMLStreamReader.START_ELEMENT == event) {
					String fieldName = "";
					// Only the Extension start tag is passed over here; any tags inside it are met
					// by the following passes of the loop.
					if (element.equals("Extension")) {
						continue;
					} else if (element.equals("SimpleTable")) {
						log.debug("Parser Simple table");
						fieldName = getAttributeForced(xmlReader, "name");
						SimpleTable simpleTable = new SimpleTable();
						handleSimpleTable(xmlReader, simpleTable, fieldName);
						compleTable.addComplexTable(simpleTable);
					}

				} else {
					// Reached for end events other than the closing ComplexTable tag.
					XMLHelper.skipTag(xmlReader);
				}
			}
		} catch (XMLStreamException e) {
            throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
		}
	}

    /**
     * Uses String.split, which drops trailing empty tokens but keeps inner and leading ones. For
     * example, "1;2;" gives [1, 2], ";5" gives ["", "5"] and an empty string gives one empty
     * token.
     */
    private ArrayList<String> splitString(String str) {
		String[] list = str.split(";");
        ArrayList<String> arrayList = new ArrayList<String>();
		for (String s : list) {
			arrayList.add(s);
		}
		return arrayList;
	}
}

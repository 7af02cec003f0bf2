/*
 * Helpers for a field re-encoding step: loading a DataModel from UTF-8 XML, checking variables and
 * categorical fields, and building an output model where each nominal, ordinal or flag variable
 * becomes an integer-stored field with a fresh categorical encoder. The encoder's labels are the
 * original category strings. createOutputRecordChannel pairs a given output model with record
 * iteration, wrapping each input iterator in a ReencodeFieldIterator. All methods are static and
 * share only the logger, so they can be called in any order.
 */
package com.qualara.ac.reencodefield.base;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.utilities.i18n.LocMsgId;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;

public class ReencodeFieldUtils {

    private static final Logger log = Logger.getLogger(ReencodeFieldUtils.class);

    /**
     * Parses the stream with StAX into a new DataModel and returns it. Any XMLStreamException is
     * rethrown as an ACException with XML_EXPORT_ERROR. The reader is closed in finally, and a
     * failed close is only logged at debug level. Closing an XMLStreamReader does not close the
     * underlying InputStream, so the caller still owns the stream.
     */
    public static DataModel createDataModel(InputStream inputStream) {
        DataModel dataModel = new DataModel();
        XMLInputFactory factory = XMLInputFactory.newInstance();
        // With both properties off, the parser leaves entity references unexpanded and does not
        // load external entities.
        factory.setProperty("javax.xml.stream.isReplacingEntityReferences", false); //$NON-NLS-1$ 
        factory.setProperty("javax.xml.stream.isSupportingExternalEntities", false); //$NON-NLS-1$    
        XMLStreamReader xmlReader = null;
        try {
            xmlReader = factory.createXMLStreamReader(inputStream, "UTF-8"); //$NON-NLS-1$
            dataModel.read(xmlReader);
        } catch (XMLStreamException e) {
            throw new ACException(e, ACMessages.XML_EXPORT_ERROR);
        } finally {
            if (xmlReader != null) {
                try {
                    xmlReader.close();
                } catch (XMLStreamException e) {
                    log.debug("close failed", e); //$NON-NLS-1$
                }
            }
        }
        return dataModel;
    }

    /**
     * Returns false at the first nominal, ordinal or flag field that has no base field, and true
     * otherwise, including for a model with no fields. Each field's variable is looked up by field
     * name, and the result is used without a null check.
     */
    public static boolean isEncodedDataModel(DataModel dataModel, VarList varList) {
        boolean ret = true;
        Fields fields = dataModel.getFields();
        for (int i = 0; i < fields.getNumberOfFields(); i++) {
            if (varList.getVar(fields.getField(i).getName()).isNominal() || varList.getVar(fields.getField(i).getName()).isOrdinal() || varList.getVar(fields.getField(i).getName()).isFlag()) {
                if (fields.getField(i).getBaseField() == null) {
                    ret = false;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * True as soon as one nominal variable is found, false for an empty list; the continue branch
     * changes nothing.
     */
    public static boolean isIncludeNominalVar(VarList varList) {
        boolean ret = false;
        for (Variable var : varList) {
            if (var.isNominal()) {
                ret = true;
                break;
            } else {
                continue;
            }
        }
        return ret;
    }

    /**
     * Checks only the named variables. It does not stop at the first match, but the result is the
     * same as if it did. Each name's lookup is dereferenced directly.
     */
    public static boolean isIncludeNominalVar(VarList varList, List<String> reencodeFieldList) {
        boolean ret = false;

        for (String name : reencodeFieldList) {
            if (varList.getVar(name).isNominal()) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * True only if both lists have the same size and every base variable has a same-named
     * counterpart with equal measure level and storage. Example: base {a: nominal, Integer}
     * against cmp {a: nominal, String} gives false.
     */
    public static boolean hasSameVariable(VarList basedVarList, VarList cmpVarList) {
        boolean ret = true;

        if (cmpVarList.size() == basedVarList.size()) {
            for (final Variable var : basedVarList) {
                Variable varCheck = cmpVarList.getVar(var.getName());
                if (varCheck != null) {
                    if (varCheck.getMeasureLevel() != var.getMeasureLevel() || varCheck.getStorage() != var.getStorage()) {
                        ret = false;
                        break;
                    }
                } else {
                    ret = false;
                    break;
                }
            }
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Builds the model through anonymous subclasses whose instance initializers assign the fields
     * member. Fields keep the variable list's index order: categorical variables go through
     * createEncodeField, and all others are copied by VarListHelper.createField.
     */
    public static DataModel buildOutputDataModel(final VarList varList) {
        return new DataModel() {
            {
                fields = new Fields() {
                    {
                        for (int index = 0; index < varList.size(); index++) {
                            final Variable var = varList.getVar(index);
                            if (var.isNominal() || var.isOrdinal() || var.isFlag()) {
                                addField(createEncodeField(var));
                            } else {
                                addField(VarListHelper.createField(var));
                            }
                        }
                    }
                };
            }
        };
    }

    /**
     * The bare "warning" debug line is always logged. The message is sent, and its details logged,
     * only when a service is given; a null service is skipped silently.
     */
    public static void sendWarningMessage(ACMessageService messageService, LocMsgId msgId, Object... params) {
        log.debug("warning");
        if (messageService != null) {
            messageService.sendWarningMessage(msgId, params);
            log.debug("warning:" + msgId + ":" + Arrays.toString(params));
        }
    }

    /**
     * Clones the variable, switches its storage to Integer, and gives it a new CategoricalEncoder
     * that is fed IntVal(0) through IntVal(n-1) in order. Label i is the string form of the
     * original category i. Example: original categories "low", "high" get codes 0 and 1 with
     * labels "low" and "high". The field is built from both the new and the original variable.
     */
    static Field createEncodeField(Variable var) {
        Encoder orgEncoder = var.getEncoder();

        final Variable newVar = var.clone();
        newVar.setStorage(VariableStorage.Integer);
        Encoder newEncoder = new CategoricalEncoder();

        List<String> labels = new ArrayList<String>(orgEncoder.getNumOfCategories());
        for (int i = 0; i < orgEncoder.getNumOfCategories(); i++) {
            newEncoder.encode(new IntVal(i));
            labels.add(orgEncoder.decode(i).toString());
        }
        newEncoder.setValueLabels(labels);

        // The loop leaves i at the code of the first original category equal to the original true
        // value. If none matches, i ends at the category count.
        if (var.isFlag()) {
            // set trueValue to the index of the original true value
            int i = 0;
            for (i = 0; i < orgEncoder.getNumOfCategories(); i++) {
                if (orgEncoder.decode(i).equals(orgEncoder.getTrueValue())) {
                    break;
                }
            }

            DataVal encodeTrueValue = new IntVal(i);
            newEncoder.setTrueValue(encodeTrueValue);
        }

        newVar.setEncoder(newEncoder);

        return VarListHelper.createField(newVar, var);
    }

    /**
     * getDataModel returns the given outputDataModel as is, and the name is a constant. Each
     * getRecordIterator call takes a new iterator from the input channel and wraps it, so repeated
     * calls start independent passes.
     */
    public static RecordChannel createOutputRecordChannel(final RecordChannel inputRecordChannel, final VarList inputVarList, final VarList outputVarList, final DataModel outputDataModel) {
        return new RecordChannel() {
            @Override
            public DataModel getDataModel() {
                return outputDataModel;
            }

            @Override
            public String getName() {
                return "Reencode_record_channel"; //$NON-NLS-1$
            }

            @Override
            public RecordIterator getRecordIterator() {

                return new ReencodeFieldIterator(inputVarList, outputVarList, inputRecordChannel.getRecordIterator());
            }
        };
    }

    /**
     * Appends each decoded category of var that is not already in the list, keeping first-seen
     * order. DataVal equality decides duplicates. Example: [a] plus categories a, b gives [a, b].
     */
    public static void addCategoricalVal(Variable var, List<DataVal> categoricalVals) {
        int numOfCates = var.getEncoder().getNumOfCategories();
        for (int i = 0; i < numOfCates; i++) {
            DataVal dataVal = var.getEncoder().decode(i);
            if (!categoricalVals.contains(dataVal))
                categoricalVals.add(dataVal);
        }
    }

    /**
     * A null string list gives null. Otherwise each string is converted using the variable's
     * storage, keeping order and duplicates.
     */
    public static List<DataVal> getCategoricalVal(Variable var, final List<String> categoricalStrVals) {
        List<DataVal> categoricalVals = null;
        if (categoricalStrVals != null) {
            categoricalVals = new ArrayList<DataVal>();
            for (String val : categoricalStrVals) {
                DataVal dataVal = VarListHelper.toDataVal(val, var.getStorage());
                categoricalVals.add(dataVal);
            }
        } else {
            return categoricalVals;
        }
        return categoricalVals;
    }
}

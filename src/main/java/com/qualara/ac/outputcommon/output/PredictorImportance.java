/*
 * Reads predictor importances from the mining schema of a PMML general regression model into the
 * name and importance lists inherited from PredictorImportanceBase, skipping fields whose
 * importance is zero. Both lists are then reordered by one shared sort index so each name stays
 * beside its importance, and a flag records whether more than ten predictors remain.
 */
package com.qualara.ac.outputcommon.output;

import com.qualara.ac.output.base.InputContainer;
import com.qualara.ac.output.base.OutputSettingBase;
import com.qualara.ac.output.common.Notification;
import com.qualara.ac.output.common.Sort;
import com.qualara.ac.output.common.exception.OutputMessageException;
import com.qualara.ac.output.common.i18n.as.OutputMessages;
import com.qualara.ac.output.xmldata.pmml.PMML;
import com.qualara.ac.output.xmldata.pmml.common.MiningField;
import com.qualara.ac.outputcommon.data.ContainerType;

import java.util.List;

public class PredictorImportance extends PredictorImportanceBase {

    @Override
    public Boolean extract(String outputWidgetName, OutputSettingBase outputSettings, InputContainer inputContainer) throws OutputMessageException {
        // The notification container is stored before the PMML check, so it is set even when
        // extract returns false.
        notification = (Notification) inputContainer.getContainerWhithoutException(ContainerType.NOTIFICATION);
        PMML pmml = (PMML) inputContainer.getContainerWhithoutException(ContainerType.PMML);
        if (pmml == null) {
            return false;
        }
        try {
            // A null anywhere along this chain throws NullPointerException, which the catch turns
            // into a Bad_XML_File message.
            List<MiningField> miningFields = pmml.getGeneralRegressionModel().getMiningSchema().getMiningFieldList();
            if (miningFields.size() > 0) {
                for (MiningField miningField : miningFields) {
                    if (miningField.getImportance() != 0) {
                        predictorNames.add(miningField.getName());
                        predictorImportances.add(miningField.getImportance());
                    }
                }
            }
            // set isMoreThanTen flag
            if (predictorImportances.size() > 10) {
                // Eleven nonzero predictors make the flag true; exactly ten leave it false.
                isMoreThanTen = true;
            } else {
                isMoreThanTen = false;
            }
            // The index list is computed from the importances alone and is applied to both lists.
            List<Integer> sortIndexTemp = Sort.getsortindex(predictorImportances);
            predictorNames = Sort.sortByIndex(predictorNames, sortIndexTemp);
            predictorImportances = Sort.sortByIndex(predictorImportances, sortIndexTemp);
        } catch (NullPointerException e) {
            throw new OutputMessageException(OutputMessages.Bad_XML_File, e.getLocalizedMessage(), "[COMMON]");
        }
        return true;
    }
}

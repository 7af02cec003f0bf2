package com.qualara.ac.output.svm.settings;

import com.qualara.ac.output.common.settings.OutputSettings;

/**
 * The settings of the SVM outputs: those every model's outputs take.
 */
public class SVMOutputSettings extends OutputSettings {
}

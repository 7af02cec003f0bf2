package com.qualara.ac.output.gle.settings;

import com.qualara.ac.output.common.settings.OutputSettings;

/**
 * The settings of the GLE outputs: those every model's outputs take.
 */
public class GLEOutputSettings extends OutputSettings {
}

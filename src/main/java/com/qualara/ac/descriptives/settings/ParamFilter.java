package com.qualara.ac.descriptives.settings;

/**
 * Decides which parameters the descriptives output lists (see ParamFilterFactory).
 */
public interface ParamFilter extends com.qualara.ac.acbase.ParamFilter {
}

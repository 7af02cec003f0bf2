package com.qualara.ac.outputdeprecated.common;

/**
 * The inputs an output is extracted from.
 */
public enum ParametersType {
    STATXML, STPXML, NOTIFICATE, SETTINGS, HEXBINCONFIG, INPUTDATA, FIELDS, DATAMODEL
}

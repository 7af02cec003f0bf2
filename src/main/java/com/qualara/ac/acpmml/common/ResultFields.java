package com.qualara.ac.acpmml.common;

import com.qualara.ac.acmetadata.VarList;

/**
 * The ResultField list of an embedded model. It is a plain variable list; the fields are
 * {@link ResultField}s.
 */
public class ResultFields extends VarList {

    private static final long serialVersionUID = 1L;

    public ResultFields() {
        super();
    }
}

/*
 * Names the engine's module and its director, mapper and reducer components, and the output
 * container. Every component ID is derived from MODULE_ID, so changing that value renames all of
 * them together.
 */
package com.qualara.ac.ebtspe.base;

public interface Constant {
    // module ID
    public static final String MODULE_ID                        = "ebtspe";

    // component ID prefix
    public static final String SINGLE_COMPONENT_ID              = MODULE_ID + "_";
    public static final String SINGLE_COMPONENT_DESCRIPTION     = "EBTSPE engine";

    // component ID
    public static final String DIRECTOR_COMPONENT_ID            = MODULE_ID;
    public static final String DIRECTOR_COMPONENT_DESCRIPTION   = "director component of EBTSPE engine";
    public static final String MAPPER_COMPONENT_ID              = MODULE_ID + "_mapper";
    public static final String MAPPER_COMPONENT_DESCRIPTION     = "EBTSPE mapper component";
    public static final String REDUCER_COMPONENT_ID             = MODULE_ID + "_reducer";
    public static final String REDUCER_COMPONENT_DESCRIPTION    = "EBTSPE reducer component";

    // OUTPUT CONTAINER const
    public static final String PATTERN_XML                = "PatternXML";
}

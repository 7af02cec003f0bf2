/*
 * Empty graphics XML template type with no fields or behaviour.
 */
package com.qualara.ac.output.xmldata.graphicsxml;

import com.qualara.ac.output.xmldata.copyright.Copyright;

@Copyright
public class template {
}

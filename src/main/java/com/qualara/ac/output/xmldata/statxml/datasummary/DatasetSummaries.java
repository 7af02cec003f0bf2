/*
 * Declares no members, so an instance holds no summaries or other data.
 */
package com.qualara.ac.output.xmldata.statxml.datasummary;

import com.qualara.ac.output.xmldata.copyright.Copyright;

@Copyright
public class DatasetSummaries {
}

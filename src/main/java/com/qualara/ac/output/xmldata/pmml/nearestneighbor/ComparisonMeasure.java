/*
 * Holds a comparison measure's kind string and one reference each to a euclidean and a cityBlock
 * instance; both types declare no members, so only whether each is null carries meaning.
 */
package com.qualara.ac.output.xmldata.pmml.nearestneighbor;

import com.qualara.ac.output.xmldata.copyright.Copyright;

@Copyright
@SuppressWarnings("PMD")
public class ComparisonMeasure {
	
	private String kind;
	
	private euclidean euclidean;
	
	private cityBlock cityBlock;
	
	public String getKind() {
		return kind;
	}

	public void setKind(String kind) {
		this.kind = kind;
	}

	public euclidean getEuclidean() {
		return euclidean;
	}

	public void setEuclidean(euclidean euclidean) {
		this.euclidean = euclidean;
	}

	public cityBlock getCityBlock() {
		return cityBlock;
	}

	public void setCityBlock(cityBlock cityBlock) {
		this.cityBlock = cityBlock;
	}
}

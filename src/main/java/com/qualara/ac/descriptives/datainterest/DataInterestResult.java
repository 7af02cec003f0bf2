/*
 * Carries the five interestingness outputs of one run; DataInterestBuilder.executeDIAlgorithms
 * fills the package-private fields directly, and the getters return them unchanged.
 */
package com.qualara.ac.descriptives.datainterest;

import com.qualara.ac.descriptives.base.DERectMatrix;
import com.qualara.ac.descriptives.base.DESymMatrix;

import java.util.List;

public class DataInterestResult {
	
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}
	
	/**
	 * Each part stays null when its builder's input check fails, so callers must null-check every
	 * getter's result.
	 */
	List<ScaUniInterest> scaUniInterestList = null;
	List<CatUniInterest> catUniInterestList = null;
	DESymMatrix<CatBivInterest> catBivInterestMatrix = null;
	DESymMatrix<ScaBivInterest> scaBivInterestMatrix = null;
	DERectMatrix<ScaByCatInterest> scaByCatInterestMatrix = null;
	
	public List<ScaUniInterest> getScaUniInterestList() {
		return scaUniInterestList;
	}

	public List<CatUniInterest> getCatUniInterestList() {
		return catUniInterestList;
	}

	public DESymMatrix<CatBivInterest> getCatBivInterestMatrix() {
		return catBivInterestMatrix;
	}

	public DESymMatrix<ScaBivInterest> getScaBivInterestMatrix() {
		return scaBivInterestMatrix;
	}

	public DERectMatrix<ScaByCatInterest> getScaByCatInterestMatrix() {
		return scaByCatInterestMatrix;
	}

	public DataInterestResult() {
	}

}

/*
 * Holds the merged bivariate statistics of a reduce step: three matrices of pairwise stats plus
 * seven nested lists for scalar-list, categorical-list and map fields. Unlike the map-side result
 * it has no key, so its stream starts directly with the first matrix and the two formats cannot be
 * read as one another. writeObject and readObject must keep the same field order and element
 * classes. Every field has a setter, so a caller can build an instance piece by piece before
 * writing it. Any field never set stays null and is passed to the serialization helpers as null.
 */
package com.qualara.ac.sdp.computation;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.sdp.base.SDPRectMatrix;
import com.qualara.ac.sdp.base.SDPSerializationUtils;
import com.qualara.ac.sdp.base.SDPSymMatrix;
import com.qualara.ac.sdp.stat.corr.CatCatBivStat;
import com.qualara.ac.sdp.stat.corr.CatConBivStat;
import com.qualara.ac.sdp.stat.corr.ConCatBivStat;
import com.qualara.ac.sdp.stat.corr.ConConBivStat;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

public class BivariateComputationRedResult implements ACSerializable {
    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }

    private static final long serialVersionUID = 8965528708178242202L;

    /* ======================field begin======================= */
    // matrix
    SDPSymMatrix<ConConBivStat> scaBivStatMatrix = null;

    /**
     * Written and read with the rectangular-matrix helpers, while the fields on either side use
     * the symmetric ones; swapping the helper would misread the stream.
     */
    SDPRectMatrix<ConCatBivStat> scaByCatBivStatMatrix = null;

    SDPSymMatrix<CatCatBivStat> catBivStatMatrix = null;

    // List
    // Scalar List
    List<List<ConConBivStat>> scaListByScaBivStatList = null;

    /**
     * Shares ConCatBivStat with mapScaByCatBivStatList, so only stream position tells the two
     * apart.
     */
    List<List<ConCatBivStat>> scaListByCatBivStatList = null;

    // Categorical List
    List<List<CatConBivStat>> catListByScaBivStatList = null;

    List<List<CatCatBivStat>> catListByCatBivStatList = null;

    // Map
    List<List<ConConBivStat>> mapScaByScaBivStatList = null;

    List<List<ConCatBivStat>> mapScaByCatBivStatList = null;

    /* ======================field end======================= */
    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        SDPSerializationUtils.writeSymMatrix(ConConBivStat.class,scaBivStatMatrix, dataOutput);
        SDPSerializationUtils.writeRectMatrix(ConCatBivStat.class,scaByCatBivStatMatrix, dataOutput);
        SDPSerializationUtils.writeSymMatrix(CatCatBivStat.class,catBivStatMatrix, dataOutput);
        SDPSerializationUtils.writeNestArrayList(ConConBivStat.class, scaListByScaBivStatList, dataOutput);
        SDPSerializationUtils.writeNestArrayList(ConCatBivStat.class, scaListByCatBivStatList, dataOutput);
        SDPSerializationUtils.writeNestArrayList(CatConBivStat.class, catListByScaBivStatList, dataOutput);
        SDPSerializationUtils.writeNestArrayList(CatCatBivStat.class, catListByCatBivStatList, dataOutput);
        SDPSerializationUtils.writeNestArrayList(ConConBivStat.class, mapScaByScaBivStatList, dataOutput);
        SDPSerializationUtils.writeNestArrayList(ConCatBivStat.class, mapScaByCatBivStatList, dataOutput);
    }

    @Override
    public BivariateComputationRedResult readObject(DataInput dataInput) throws IOException {
        // A null input leaves every field as it was and returns this unchanged, so a fresh object
        // stays all null.
        if(dataInput != null){
            scaBivStatMatrix = SDPSerializationUtils.readSymMatrix(ConConBivStat.class,dataInput);
            scaByCatBivStatMatrix = SDPSerializationUtils.readRectMatrix(ConCatBivStat.class,dataInput);
            catBivStatMatrix = SDPSerializationUtils.readSymMatrix(CatCatBivStat.class,dataInput);
            scaListByScaBivStatList= SDPSerializationUtils.readNestArrayList(ConConBivStat.class,dataInput);
            scaListByCatBivStatList = SDPSerializationUtils.readNestArrayList(ConCatBivStat.class,dataInput);
            catListByScaBivStatList= SDPSerializationUtils.readNestArrayList(CatConBivStat.class,dataInput);
            catListByCatBivStatList= SDPSerializationUtils.readNestArrayList(CatCatBivStat.class,dataInput);
            mapScaByScaBivStatList = SDPSerializationUtils.readNestArrayList(ConConBivStat.class,dataInput);
            mapScaByCatBivStatList = SDPSerializationUtils.readNestArrayList(ConCatBivStat.class,dataInput);
        }
        // Returning this lets a caller read into a new instance in one expression.
        return this;
    }

    /* =====================accessor begin================*/
    public void setScaBivStatMatrix(SDPSymMatrix<ConConBivStat> scaBivStatMatrix) {
        // Setters store the reference given, so later changes to that matrix or list show up here
        // and in what writeObject emits.
        this.scaBivStatMatrix = scaBivStatMatrix;
    }

    public void setScaByCatBivStatMatrix(SDPRectMatrix<ConCatBivStat> scaByCatBivStatMatrix) {
        this.scaByCatBivStatMatrix = scaByCatBivStatMatrix;
    }

    public void setCatBivStatMatrix(SDPSymMatrix<CatCatBivStat> catBivStatMatrix) {
        this.catBivStatMatrix = catBivStatMatrix;
    }

    /**
     * Getters return the stored references, null for any field not yet set or read.
     */
    public SDPSymMatrix<ConConBivStat> getScaBivStatMatrix() {
        return scaBivStatMatrix;
    }

    public SDPRectMatrix<ConCatBivStat> getScaByCatBivStatMatrix() {
        return scaByCatBivStatMatrix;
    }

    public SDPSymMatrix<CatCatBivStat> getCatBivStatMatrix() {
        return catBivStatMatrix;
    }

    public List<List<ConConBivStat>> getScaListByScaBivStatList() {
        return scaListByScaBivStatList;
    }

    public void setScaListByScaBivStatList(List<List<ConConBivStat>> scaListByScaBivStatList) {
        this.scaListByScaBivStatList = scaListByScaBivStatList;
    }

    public List<List<ConCatBivStat>> getScaListByCatBivStatList() {
        return scaListByCatBivStatList;
    }

    public void setScaListByCatBivStatList(List<List<ConCatBivStat>> scaListByCatBivStatList) {
        this.scaListByCatBivStatList = scaListByCatBivStatList;
    }

    public List<List<CatConBivStat>> getCatListByScaBivStatList() {
        return catListByScaBivStatList;
    }

    public void setCatListByScaBivStatList(List<List<CatConBivStat>> catListByScaBivStatList) {
        this.catListByScaBivStatList = catListByScaBivStatList;
    }

    public List<List<CatCatBivStat>> getCatListByCatBivStatList() {
        return catListByCatBivStatList;
    }

    public void setCatListByCatBivStatList(List<List<CatCatBivStat>> catListByCatBivStatList) {
        this.catListByCatBivStatList = catListByCatBivStatList;
    }

    public List<List<ConConBivStat>> getMapScaByScaBivStatList() {
        return mapScaByScaBivStatList;
    }

    public void setMapScaByScaBivStatList(List<List<ConConBivStat>> mapScaByScaBivStatList) {
        this.mapScaByScaBivStatList = mapScaByScaBivStatList;
    }

    public List<List<ConCatBivStat>> getMapScaByCatBivStatList() {
        return mapScaByCatBivStatList;
    }

    public void setMapScaByCatBivStatList(List<List<ConCatBivStat>> mapScaByCatBivStatList) {
        this.mapScaByCatBivStatList = mapScaByCatBivStatList;
    }
/* =====================accessor end================*/
}

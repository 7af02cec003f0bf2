/*
 * Holds one map task's bivariate statistics under a string key: three matrices of pairwise stats
 * and seven nested lists, moved through a DataOutput/DataInput pair. writeObject and readObject
 * must visit the fields in the same order with the same element classes, or readObject would
 * decode one field's bytes as another's. There are no setters; code in the same package fills the
 * package-private fields directly.
 */
package com.qualara.ac.sdp.computation;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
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

public class BivariateComputationMapResult implements ACSerializable {
    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }

    private static final long serialVersionUID = -2414331550931053240L;

    /**
     * Written first, before any statistics, so a reader must consume it before the matrices.
     */
    String key = null;
    SDPSymMatrix<ConConBivStat> scaBivStatMatrix = null;
    SDPRectMatrix<ConCatBivStat> scaByCatBivStatMatrix = null;
    SDPSymMatrix<CatCatBivStat> catBivStatMatrix = null;
    /**
     * Several of these lists share an element class with another field (ConConBivStat,
     * ConCatBivStat), so the class alone does not tell them apart in the stream; only the position
     * does.
     */
    List<List<ConConBivStat>> scaListByScaBivStatList = null;
    List<List<ConCatBivStat>> scaListByCatBivStatList = null;
    List<List<CatConBivStat>> catListByScaBivStatList = null;
    List<List<CatCatBivStat>> catListByCatBivStatList = null;
    List<List<ConConBivStat>> mapScaByScaBivStatList = null;
    List<List<ConCatBivStat>> mapScaByCatBivStatList = null;

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        ACSerializationUtils.writeString(key,dataOutput);
        SDPSerializationUtils.writeSymMatrix(ConConBivStat.class, scaBivStatMatrix, dataOutput);
        SDPSerializationUtils.writeRectMatrix(ConCatBivStat.class, scaByCatBivStatMatrix, dataOutput);
        SDPSerializationUtils.writeSymMatrix(CatCatBivStat.class, catBivStatMatrix, dataOutput);
        SDPSerializationUtils.writeNestArrayList(ConConBivStat.class, scaListByScaBivStatList, dataOutput);
        SDPSerializationUtils.writeNestArrayList(ConCatBivStat.class, scaListByCatBivStatList, dataOutput);
        SDPSerializationUtils.writeNestArrayList(CatConBivStat.class, catListByScaBivStatList, dataOutput);
        SDPSerializationUtils.writeNestArrayList(CatCatBivStat.class, catListByCatBivStatList, dataOutput);
        SDPSerializationUtils.writeNestArrayList(ConConBivStat.class, mapScaByScaBivStatList, dataOutput);
        SDPSerializationUtils.writeNestArrayList(ConCatBivStat.class, mapScaByCatBivStatList, dataOutput);
    }

    @Override
    public BivariateComputationMapResult readObject(DataInput dataInput) throws IOException {
        key=ACSerializationUtils.readString(dataInput);
        scaBivStatMatrix = SDPSerializationUtils.readSymMatrix(ConConBivStat.class, dataInput);
        scaByCatBivStatMatrix = SDPSerializationUtils.readRectMatrix(ConCatBivStat.class, dataInput);
        catBivStatMatrix = SDPSerializationUtils.readSymMatrix(CatCatBivStat.class, dataInput);
        scaListByScaBivStatList = SDPSerializationUtils.readNestArrayList(ConConBivStat.class,
                dataInput);
        scaListByCatBivStatList = SDPSerializationUtils.readNestArrayList(ConCatBivStat.class,
                dataInput);
        catListByScaBivStatList = SDPSerializationUtils.readNestArrayList(CatConBivStat.class,
                dataInput);
        catListByCatBivStatList = SDPSerializationUtils.readNestArrayList(CatCatBivStat.class,
                dataInput);
        mapScaByScaBivStatList = SDPSerializationUtils.readNestArrayList(ConConBivStat.class,
                dataInput);
        mapScaByCatBivStatList = SDPSerializationUtils.readNestArrayList(ConCatBivStat.class,
                dataInput);
        return this;
    }

    /**
     * Every getter returns the stored field, which stays null until readObject or same-package
     * code sets it.
     */
    public String getKey() {
        return key;
    }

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

    public List<List<ConCatBivStat>> getScaListByCatBivStatList() {
        return scaListByCatBivStatList;
    }

    public List<List<CatConBivStat>> getCatListByScaBivStatList() {
        return catListByScaBivStatList;
    }

    public List<List<CatCatBivStat>> getCatListByCatBivStatList() {
        return catListByCatBivStatList;
    }

    public List<List<ConConBivStat>> getMapScaByScaBivStatList() {
        return mapScaByScaBivStatList;
    }

    public List<List<ConCatBivStat>> getMapScaByCatBivStatList() {
        return mapScaByCatBivStatList;
    }
}

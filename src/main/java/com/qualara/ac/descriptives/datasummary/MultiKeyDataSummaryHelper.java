/*
 * Merges several partial data-summary results into one DataSummaryRedResult whose index lists stay
 * sorted for the original variables. init must run first to reset state and size the result lists.
 * join is then called once per partial result: it inserts each variable whose index is below the
 * original variable count at its sorted position, and queues each variable beyond that count in
 * the pending lists. verifyAfterJoin runs once at the end to append the queued entries, turn empty
 * stat lists into null and check that the parallel lists agree in size before getResult hands the
 * merged object on.
 */
package com.qualara.ac.descriptives.datasummary;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.descriptives.base.DEVarList;
import com.qualara.ac.descriptives.base.DEVariable;
import com.qualara.ac.descriptives.settings.FieldSettings;
import com.qualara.ac.descriptives.statistics.univariate.CatUniStat;
import com.qualara.ac.descriptives.statistics.univariate.CountStat;
import com.qualara.ac.descriptives.statistics.univariate.ScaOrdStat;
import com.qualara.ac.descriptives.statistics.univariate.ScaUniStat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MultiKeyDataSummaryHelper {
    
    /**
     * Merged result, rebuilt by init and filled in place by every join and by verifyAfterJoin.
     */
    private DataSummaryRedResult result;
    
    /**
     * Pending index and stat lists for variables added beyond the original list; they are kept
     * apart so that verifyAfterJoin can append them, in join order, after the sorted original
     * indices.
     */
    private List<Integer> newCatIndexList;
    private List<CountStat> newCatCountStatList;
    private List<CatUniStat> newCatUniStatList;
    private List<Integer> newScaIndexList;
    private List<CountStat> newScaCountStatList;
    private List<ScaUniStat> newScaUniStatList;
    private List<ScaOrdStat> newScaOrdStatList;

    /**
     * Size of the variable list given to init; any index below it counts as an existing variable,
     * and any index at or above it as a new one.
     */
    private int numVars;
    
    /**
     * Resets all state, so calling it again discards earlier joins; the capacities taken from the
     * field settings only size the lists.
     */
    public void init(FieldSettings fieldSettings, VarList varList) {
        List<Integer> scaIndexList = fieldSettings.getScaIndexList();
        List<Integer> catIndexList = fieldSettings.getCatIndexList();
        
        int numScaVars = scaIndexList.size();
        int numCatVars = catIndexList.size();
        numVars = varList.size();
        
        result = new DataSummaryRedResult();
        // The merged variable list starts from the input list; join overwrites entries at existing
        // indices and appends new variables at its end.
        result.newVarList = new DEVarList(varList);
        
        result.catIndexList = new ArrayList<Integer>(numCatVars);
        result.catCountStatList = new ArrayList<CountStat>(numCatVars);
        result.catUniStatList = new ArrayList<CatUniStat>(numCatVars);
        result.scaIndexList = new ArrayList<Integer>(numScaVars);
        result.scaCountStatList = new ArrayList<CountStat>(numScaVars);
        result.scaUniStatList = new ArrayList<ScaUniStat>(numScaVars);
        result.scaOrdStatList = new ArrayList<ScaOrdStat>(numScaVars);
        
        newCatIndexList = new ArrayList<Integer>();
        newCatCountStatList = new ArrayList<CountStat>();
        newCatUniStatList = new ArrayList<CatUniStat>();
        newScaIndexList = new ArrayList<Integer>();
        newScaCountStatList = new ArrayList<CountStat>();
        newScaUniStatList = new ArrayList<ScaUniStat>();
        newScaOrdStatList = new ArrayList<ScaOrdStat>();
    }
    
    public void join(DataSummaryRedResult redResult) {
        // Only a non-null list replaces the current one, so the last partial that carries it wins.
        if (redResult.timeMinNSamplesList != null) {
            result.timeMinNSamplesList = redResult.timeMinNSamplesList;
        }
        
        DEVarList redVarList = redResult.getNewVarList();
        
        List<Integer> redScaIndexList = redResult.getScaIndexList();
        if(redScaIndexList != null && !redScaIndexList.isEmpty()) {
            List<CountStat> redCountList = redResult.getScaCountStatList();
            List<ScaUniStat> redUniList = redResult.getScaUniStatList();
            List<ScaOrdStat> redOrdList = redResult.getScaOrdStatList();
            
            for(Integer scaIndex = 0; scaIndex < redScaIndexList.size(); scaIndex++) {
                Integer fullIndex = redScaIndexList.get(scaIndex);
                if(fullIndex < numVars) {// exist in full list
                    // The index list stays sorted, so binarySearch gives the slot; a miss returns
                    // -(insertion point)-1, which is turned back into the slot. For [1,4,7] and
                    // index 5 it returns -3, giving slot 2 and [1,4,5,7]; a duplicate index is
                    // inserted beside its match.
                    int insertPos = Collections.binarySearch(result.scaIndexList, fullIndex);
                    if(insertPos < 0) {
                        insertPos = -insertPos-1;
                    }
                    result.scaIndexList.add(insertPos, fullIndex);
                    result.newVarList.setVar(fullIndex, redVarList.getVar(fullIndex));
                    if(redCountList != null) {
                        // Each stat goes in at the same slot as its index, so element i of every
                        // stat list still belongs to element i of the index list; the size check
                        // in verifyAfterJoin catches lists that end up with different counts.
                        result.scaCountStatList.add(insertPos, redCountList.get(scaIndex));
                    }
                    if(redUniList != null) {
                        result.scaUniStatList.add(insertPos, redUniList.get(scaIndex));
                    }
                    if(redOrdList != null) {
                        result.scaOrdStatList.add(insertPos, redOrdList.get(scaIndex));
                    }
                } else {//beyond full list
                    // The recorded index is the merged list's current size, which is the position
                    // addVar gives the variable; with 10 entries the new variable becomes index
                    // 10.
                    newScaIndexList.add(result.newVarList.size());
                    DEVariable newVar = redVarList.getVar(fullIndex);
                    // The partial's reference index points into its own variable list, so it is
                    // remapped by looking up the referenced variable's name in the merged list.
                    String referName = redVarList.getVar(newVar.getReferVarIndex()).getName();
                    newVar.setReferVarIndex(result.newVarList.indexOf(referName));
                    result.newVarList.addVar(newVar);
                    if(redCountList != null) {
                        newScaCountStatList.add(redCountList.get(scaIndex));
                    }
                    if(redUniList != null) {
                        newScaUniStatList.add(redUniList.get(scaIndex));
                    }
                    if(redOrdList != null) {
                        newScaOrdStatList.add(redOrdList.get(scaIndex));
                    }
                }
            }
        }
        
        // Categorical variables follow the same sorted-insert and append rules as scale variables,
        // but carry no ordinal stats.
        List<Integer> redCatIndexList = redResult.getCatIndexList();
        if(redCatIndexList != null && !redCatIndexList.isEmpty()) {
            List<CountStat> redCountList = redResult.getCatCountStatList();
            List<CatUniStat> redUniList = redResult.getCatUniStatList();
            for(int catIndex = 0; catIndex < redCatIndexList.size(); catIndex++) {
                Integer fullIndex = redCatIndexList.get(catIndex);
                if(fullIndex < numVars) {// exist in full list
                    int insertPos = Collections.binarySearch(result.catIndexList, fullIndex);
                    if(insertPos < 0) {
                        insertPos = -insertPos-1;
                    }
                    result.catIndexList.add(insertPos, fullIndex);
                    result.newVarList.setVar(fullIndex, redVarList.getVar(fullIndex));
                    if(redCountList != null) {
                        result.catCountStatList.add(insertPos, redCountList.get(catIndex));
                    }
                    if(redUniList != null) {
                        result.catUniStatList.add(insertPos, redUniList.get(catIndex));
                    }
                } else {//beyond full list
                    newCatIndexList.add(result.newVarList.size());
                    DEVariable newVar = redVarList.getVar(fullIndex);
                    String referName = redVarList.getVar(newVar.getReferVarIndex()).getName();
                    newVar.setReferVarIndex(result.newVarList.indexOf(referName));
                    result.newVarList.addVar(newVar);
                    if(redCountList != null) {
                        newCatCountStatList.add(redCountList.get(catIndex));
                    }
                    if(redUniList != null) {
                        newCatUniStatList.add(redUniList.get(catIndex));
                    }
                }
            }
        }
    }
    
    /**
     * Call once, after the last join; a second call would append the pending entries again.
     */
    public void verifyAfterJoin() {
        //append list of new variables to old ones
        result.catIndexList.addAll(newCatIndexList);
        result.catCountStatList.addAll(newCatCountStatList);
        result.catUniStatList.addAll(newCatUniStatList);
        result.scaIndexList.addAll(newScaIndexList);
        result.scaCountStatList.addAll(newScaCountStatList);
        result.scaUniStatList.addAll(newScaUniStatList);
        result.scaOrdStatList.addAll(newScaOrdStatList);
        
        // Empty stat lists become null so that later code sees them as absent; hasSameSize skips
        // null lists.
        if(result.catCountStatList.isEmpty()) {
            result.catCountStatList = null;
        }
        if(result.catUniStatList.isEmpty()) {
            result.catUniStatList = null;
        }
        if(result.scaCountStatList.isEmpty()) {
            result.scaCountStatList = null;
        }
        if(result.scaUniStatList.isEmpty()) {
            result.scaUniStatList = null;
        }
        if(result.scaOrdStatList.isEmpty()) {
            result.scaOrdStatList = null;
        }
        
        // Each non-null stat list must match its index list's length, or the merge is rejected
        // with an internal error.
        boolean isCatSame = hasSameSize(result.catIndexList.size(),
                result.catCountStatList, result.catUniStatList);
        boolean isScaSame = hasSameSize(result.scaIndexList.size(),
                result.scaCountStatList, result.scaUniStatList, result.scaOrdStatList);
        
        if(!(isCatSame && isScaSame)) {
            throw new ACException("Size mismatch",ACMessages.INTERNAL_ERROR);
        }
    }
    
    public DataSummaryRedResult getResult() {
        return result;
    }
    
    /**
     * Returns false at the first non-null list whose size differs from expectSize, and ignores
     * null lists; for an expected 3 and lists of sizes 3, null and 2 it returns false.
     */
    private boolean hasSameSize(int expectSize, List<?>... listArray) {
        boolean result = true;
        for(List<?> list : listArray) {
            if(list != null && list.size() != expectSize) {
                result = false;
                break;
            }
        }
        return result;
    }
    
}

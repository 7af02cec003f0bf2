/*
 * Declares a client contract for looking up documents in a text-analytics collection by
 * categories, descriptors, terms, types and their TL counterparts, for reading one document's
 * text, concepts or TL entries, and for flagging documents. Every method takes a collection id
 * first and may throw DataDisplayAPIException. List lookups return one PagedResult page chosen by
 * offset and size, while per-document calls take a numeric document id.
 */
package com.qualara.ae.taclient;

import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.TLAInfo;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.datadisplay.DataDisplayAPI;
import com.ibm.spss.textanalytics.datadisplay.DataDisplayAPIException;
import com.ibm.spss.textanalytics.datadisplay.DocInfoWithCats;

import java.util.Collection;
import java.util.List;

public interface DataDisplayClientApi
{

    /**
     * Each list lookup pairs a DataDisplayConfig with its selectors and returns one page of
     * DocInfoWithCats starting at offset.
     */
    PagedResult<DocInfoWithCats> getMatchingDocInfoForCategories(String collectionId,
        DataDisplayAPI.DataDisplayConfig config, List<String> catNames,
        int offset, int pageSize) throws DataDisplayAPIException;

    /**
     * Unlike the other lookups, this one takes a single descriptor name with a list of its values,
     * and its page size parameter is named limit.
     */
    PagedResult<DocInfoWithCats> getMatchingDocInfoForDescriptors(String collectionId,
                                                    DataDisplayAPI.DataDisplayConfig config,
                                                    String descriptorName, List<String> descriptorValues,
                                                    int offset, int limit) throws DataDisplayAPIException;

    /**
     * Term and type lookups accept any Collection of ids rather than a List.
     */
    PagedResult<DocInfoWithCats> getMatchingDocInfoForTerms(String collectionId,
        DataDisplayAPI.DataDisplayConfig config, Collection<String> termIds, 
        int offset, int pageSize) throws DataDisplayAPIException;

    PagedResult<DocInfoWithCats> getMatchingDocInfoForTypes(String collectionId,
        DataDisplayAPI.DataDisplayConfig config, Collection<String> typeIds, 
        int offset, int pageSize) throws DataDisplayAPIException;

    PagedResult<DocInfoWithCats> getMatchingDocInfoForTLTerms(String collectionId,
        DataDisplayAPI.DataDisplayConfig config, Collection<String> termIds, 
        int offset, int pageSize) throws DataDisplayAPIException;

    PagedResult<DocInfoWithCats> getMatchingDocInfoForTLTypes(String collectionId,
        DataDisplayAPI.DataDisplayConfig config, Collection<String> typeIds, 
        int offset, int pageSize) throws DataDisplayAPIException;


    /**
     * Text calls take the same kind of selectors as the lookups plus a long document id, and
     * return the text as one String.
     */
    String getDocumentTextForCategories(String collectionId, List<String> catNames, long docId) throws DataDisplayAPIException;
    String getDocumentTextForDescriptors(String collectionId, List<String> descriptorValues, long documentId) throws DataDisplayAPIException;


    String getDocumentTextForTypes(String collectionId, List<String> typeNames, long docId) throws DataDisplayAPIException;
    String getDocumentTextForTerms(String collectionId, List<String> terms, long docId) throws DataDisplayAPIException;
    String getDocumentTextForTLTypes(String collectionId, List<String> typeNames, long docId) throws DataDisplayAPIException;
    String getDocumentTextForTLTerms(String collectionId, List<String> terms, long docId) throws DataDisplayAPIException;

    List<TermInfo> getConceptsInDoc(String collectionId, long docId) throws DataDisplayAPIException;
    List<TLAInfo> getTLsInDoc(String collectionId, long docId) throws DataDisplayAPIException;

    /**
     * Document ids are passed here as strings, not as the long ids used elsewhere in this
     * interface.
     */
    void markDocuments(String collectionId, List<String> docids, String flagType)
        throws DataDisplayAPIException;

    /**
     * Takes only the collection id, with no document ids or flag type.
     */
    void clearFlags(String collectionId) throws DataDisplayAPIException;
}

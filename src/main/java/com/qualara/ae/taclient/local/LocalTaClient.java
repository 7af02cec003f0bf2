/*
 * Gives one user's view of text-analytics collections by passing every call straight to a data
 * display API object built over a local folder of collections. The constructor reads the folder
 * from configuration once. Each method then forwards its arguments unchanged to the API method of
 * the same name and returns that result, and any DataDisplayAPIException reaches the caller as it
 * was thrown. The class keeps no state besides that one API object, so its calls may come in any
 * order.
 */
package com.qualara.ae.taclient.local;

import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.TLAInfo;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.datadisplay.DataDisplayAPI;
import com.ibm.spss.textanalytics.datadisplay.DataDisplayAPIException;
import com.ibm.spss.textanalytics.datadisplay.DocInfoWithCats;
import com.qualara.ae.security.User;
import com.qualara.ae.taclient.DataDisplayClientApi;
import com.qualara.utilities.config.Config;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * The text-analytics client of a user, working with the text-analytics engine in this process:
 * its data display over the collections in the folder the setting ta.collections.dir names.
 */
public class LocalTaClient implements DataDisplayClientApi
{
    /**
     * Created once per client in the constructor and used by every method; two clients made for
     * the same folder each get their own API object.
     */
    private final DataDisplayAPI api;

    /**
     * The engine in this process shows the same collections to every user, in one language.
     */
    public LocalTaClient(User user, Locale locale)
    {
        // The user and locale arguments are not read, so the folder comes only from the
        // ta.collections.dir setting, with "." passed as its default; the path is handed over as
        // given, with no check here that it exists.
        this.api = new DataDisplayAPI(new File(Config.getString("ta.collections.dir", "."))); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * The matching-document methods pass offset and page size (or limit) through without checking
     * them, so the API decides what a negative offset, a zero page size or an empty name list
     * gives.
     */
    public PagedResult<DocInfoWithCats> getMatchingDocInfoForCategories(String collectionId, DataDisplayAPI.DataDisplayConfig config, List<String> catNames, int offset, int pageSize) throws DataDisplayAPIException
    {
        return api.getMatchingDocInfoForCategories(collectionId, config, catNames, offset, pageSize);
    }

    public PagedResult<DocInfoWithCats> getMatchingDocInfoForDescriptors(String collectionId, DataDisplayAPI.DataDisplayConfig config, String descriptorName, List<String> descriptorValues, int offset, int limit) throws DataDisplayAPIException
    {
        return api.getMatchingDocInfoForDescriptors(collectionId, config, descriptorName, descriptorValues, offset, limit);
    }

    public PagedResult<DocInfoWithCats> getMatchingDocInfoForTerms(String collectionId, DataDisplayAPI.DataDisplayConfig config, Collection<String> termIds, int offset, int pageSize) throws DataDisplayAPIException
    {
        return api.getMatchingDocInfoForTerms(collectionId, config, termIds, offset, pageSize);
    }

    public PagedResult<DocInfoWithCats> getMatchingDocInfoForTypes(String collectionId, DataDisplayAPI.DataDisplayConfig config, Collection<String> typeIds, int offset, int pageSize) throws DataDisplayAPIException
    {
        return api.getMatchingDocInfoForTypes(collectionId, config, typeIds, offset, pageSize);
    }

    public PagedResult<DocInfoWithCats> getMatchingDocInfoForTLTerms(String collectionId, DataDisplayAPI.DataDisplayConfig config, Collection<String> termIds, int offset, int pageSize) throws DataDisplayAPIException
    {
        return api.getMatchingDocInfoForTLTerms(collectionId, config, termIds, offset, pageSize);
    }

    public PagedResult<DocInfoWithCats> getMatchingDocInfoForTLTypes(String collectionId, DataDisplayAPI.DataDisplayConfig config, Collection<String> typeIds, int offset, int pageSize) throws DataDisplayAPIException
    {
        return api.getMatchingDocInfoForTLTypes(collectionId, config, typeIds, offset, pageSize);
    }

    /**
     * The document-text methods pass the document id and the list of names straight through;
     * nothing here checks that the id belongs to the collection or that the list is non-empty.
     */
    public String getDocumentTextForCategories(String collectionId, List<String> catNames, long docId) throws DataDisplayAPIException
    {
        return api.getDocumentTextForCategories(collectionId, catNames, docId);
    }

    public String getDocumentTextForDescriptors(String collectionId, List<String> descriptorValues, long documentId) throws DataDisplayAPIException
    {
        return api.getDocumentTextForDescriptors(collectionId, descriptorValues, documentId);
    }

    public String getDocumentTextForTypes(String collectionId, List<String> typeNames, long docId) throws DataDisplayAPIException
    {
        return api.getDocumentTextForTypes(collectionId, typeNames, docId);
    }

    public String getDocumentTextForTerms(String collectionId, List<String> terms, long docId) throws DataDisplayAPIException
    {
        return api.getDocumentTextForTerms(collectionId, terms, docId);
    }

    public String getDocumentTextForTLTypes(String collectionId, List<String> typeNames, long docId) throws DataDisplayAPIException
    {
        return api.getDocumentTextForTLTypes(collectionId, typeNames, docId);
    }

    public String getDocumentTextForTLTerms(String collectionId, List<String> terms, long docId) throws DataDisplayAPIException
    {
        return api.getDocumentTextForTLTerms(collectionId, terms, docId);
    }

    /**
     * Concept and TL lists come back exactly as the API returns them; this class neither copies
     * nor filters them.
     */
    public List<TermInfo> getConceptsInDoc(String collectionId, long docId) throws DataDisplayAPIException
    {
        return api.getConceptsInDoc(collectionId, docId);
    }

    public List<TLAInfo> getTLsInDoc(String collectionId, long docId) throws DataDisplayAPIException
    {
        return api.getTLsInDoc(collectionId, docId);
    }

    /**
     * markDocuments and clearFlags return nothing, so a failure shows only as a thrown
     * DataDisplayAPIException.
     */
    public void markDocuments(String collectionId, List<String> docids, String flagType) throws DataDisplayAPIException
    {
        api.markDocuments(collectionId, docids, flagType);
    }

    public void clearFlags(String collectionId) throws DataDisplayAPIException
    {
        api.clearFlags(collectionId);
    }
}

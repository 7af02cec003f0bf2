/*
 * Stand-in for the text-analytics engine (com.ibm.spss.textanalytics), which no public registry
 * serves: the data display side its clients call. Where the engine extracts concepts with its
 * language resources, this stand-in finds the terms of a collection's text model in the
 * documents: a concept is a term that occurs, its type the term's type, a text link two concepts
 * of one sentence, a category one whose terms occur.
 */
package com.ibm.spss.textanalytics.datadisplay;

import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.TLAInfo;
import com.ibm.spss.textanalytics.TermInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Shows the documents of the collections under a folder (each collection a sub folder, see
 * {@link TextCollection}): which documents match categories, descriptors, concepts, types or
 * text links, a document's text with the matches in brackets, its concepts and links, and the
 * flags documents are marked with. Term ids are the terms' texts, type ids the types' names,
 * descriptors terms of a category; matching ignores case.
 */
public class DataDisplayAPI {

    /**
     * How a display is shown; this stand-in shows every display the same way.
     */
    public static class DataDisplayConfig {
    }

    /** Which occurrences a query is about. */
    private interface Filter {
        boolean matches(List<TextCollection.Occurrence> found, TextCollection.Occurrence o);
    }

    private final File collectionsDir;

    public DataDisplayAPI(File collectionsDir) {
        this.collectionsDir = collectionsDir;
    }

    public PagedResult<DocInfoWithCats> getMatchingDocInfoForCategories(String collectionId, DataDisplayConfig config,
            final List<String> catNames, int offset, int pageSize) throws DataDisplayAPIException {
        return matching(collectionId, category(catNames), offset, pageSize);
    }

    public PagedResult<DocInfoWithCats> getMatchingDocInfoForDescriptors(String collectionId, DataDisplayConfig config,
            final String descriptorName, final List<String> descriptorValues, int offset, int limit)
            throws DataDisplayAPIException {
        return matching(collectionId, new Filter() {
            public boolean matches(List<TextCollection.Occurrence> found, TextCollection.Occurrence o) {
                return o.term.category.equals(descriptorName) && has(descriptorValues, o.term.text);
            }
        }, offset, limit);
    }

    public PagedResult<DocInfoWithCats> getMatchingDocInfoForTerms(String collectionId, DataDisplayConfig config,
            Collection<String> termIds, int offset, int pageSize) throws DataDisplayAPIException {
        return matching(collectionId, term(termIds), offset, pageSize);
    }

    public PagedResult<DocInfoWithCats> getMatchingDocInfoForTypes(String collectionId, DataDisplayConfig config,
            Collection<String> typeIds, int offset, int pageSize) throws DataDisplayAPIException {
        return matching(collectionId, type(typeIds), offset, pageSize);
    }

    public PagedResult<DocInfoWithCats> getMatchingDocInfoForTLTerms(String collectionId, DataDisplayConfig config,
            Collection<String> termIds, int offset, int pageSize) throws DataDisplayAPIException {
        return matching(collectionId, linked(term(termIds)), offset, pageSize);
    }

    public PagedResult<DocInfoWithCats> getMatchingDocInfoForTLTypes(String collectionId, DataDisplayConfig config,
            Collection<String> typeIds, int offset, int pageSize) throws DataDisplayAPIException {
        return matching(collectionId, linked(type(typeIds)), offset, pageSize);
    }

    public String getDocumentTextForCategories(String collectionId, List<String> catNames, long docId)
            throws DataDisplayAPIException {
        return marked(collectionId, category(catNames), docId);
    }

    public String getDocumentTextForDescriptors(String collectionId, List<String> descriptorValues, long documentId)
            throws DataDisplayAPIException {
        return marked(collectionId, term(descriptorValues), documentId);
    }

    public String getDocumentTextForTypes(String collectionId, List<String> typeNames, long docId)
            throws DataDisplayAPIException {
        return marked(collectionId, type(typeNames), docId);
    }

    public String getDocumentTextForTerms(String collectionId, List<String> terms, long docId)
            throws DataDisplayAPIException {
        return marked(collectionId, term(terms), docId);
    }

    public String getDocumentTextForTLTypes(String collectionId, List<String> typeNames, long docId)
            throws DataDisplayAPIException {
        return marked(collectionId, linked(type(typeNames)), docId);
    }

    public String getDocumentTextForTLTerms(String collectionId, List<String> terms, long docId)
            throws DataDisplayAPIException {
        return marked(collectionId, linked(term(terms)), docId);
    }

    /**
     * @return the concepts of the document, in the order they first occur
     */
    public List<TermInfo> getConceptsInDoc(String collectionId, long docId) throws DataDisplayAPIException {
        Map<TextCollection.Term, Integer> counts = new LinkedHashMap<TextCollection.Term, Integer>();
        for (TextCollection.Occurrence o : collection(collectionId).occurrences(docId)) {
            Integer count = counts.get(o.term);
            counts.put(o.term, count == null ? 1 : count + 1);
        }
        List<TermInfo> concepts = new ArrayList<TermInfo>();
        for (Map.Entry<TextCollection.Term, Integer> e : counts.entrySet()) {
            concepts.add(new TermInfo(e.getKey().text, e.getKey().type, e.getValue()));
        }
        return concepts;
    }

    /**
     * @return the text links of the document: each pair of concepts of one sentence, in text order
     */
    public List<TLAInfo> getTLsInDoc(String collectionId, long docId) throws DataDisplayAPIException {
        List<TextCollection.Occurrence> found = collection(collectionId).occurrences(docId);
        List<TLAInfo> links = new ArrayList<TLAInfo>();
        for (int i = 0; i < found.size(); i++) {
            for (int j = i + 1; j < found.size(); j++) {
                TextCollection.Occurrence a = found.get(i), b = found.get(j);
                if (a.sentence == b.sentence && a.term != b.term) {
                    links.add(new TLAInfo(a.term.text, a.term.type, b.term.text, b.term.type));
                }
            }
        }
        return links;
    }

    /**
     * Marks the documents with the flag (replacing an earlier one).
     */
    public void markDocuments(String collectionId, List<String> docids, String flagType) throws DataDisplayAPIException {
        TextCollection collection = collection(collectionId);
        Properties flags = collection.flags();
        for (String id : docids) {
            long docId;
            try {
                docId = Long.parseLong(id.trim());
            } catch (NumberFormatException e) {
                throw new DataDisplayAPIException("Not a document id: " + id);
            }
            collection.text(docId);
            flags.setProperty(String.valueOf(docId), flagType);
        }
        collection.saveFlags(flags);
    }

    public void clearFlags(String collectionId) throws DataDisplayAPIException {
        collection(collectionId).saveFlags(new Properties());
    }

    private TextCollection collection(String collectionId) throws DataDisplayAPIException {
        File dir = new File(collectionsDir, collectionId == null ? "" : collectionId);
        if (collectionId == null || collectionId.isEmpty() || !new File(dir, "model.xml").isFile()) {
            throw new DataDisplayAPIException("No collection " + collectionId + " in " + collectionsDir);
        }
        return new TextCollection(dir);
    }

    private PagedResult<DocInfoWithCats> matching(String collectionId, Filter filter, int offset, int pageSize)
            throws DataDisplayAPIException {
        if (offset < 0 || pageSize < 0) {
            throw new DataDisplayAPIException("Offset and page size must not be negative");
        }
        TextCollection collection = collection(collectionId);
        Properties flags = collection.flags();
        List<DocInfoWithCats> page = new ArrayList<DocInfoWithCats>();
        int total = 0;
        for (long docId = 1; docId <= collection.documents.size(); docId++) {
            List<TextCollection.Occurrence> found = collection.occurrences(docId);
            boolean match = false;
            for (TextCollection.Occurrence o : found) {
                match |= filter.matches(found, o);
            }
            if (match) {
                if (total >= offset && page.size() < pageSize) {
                    page.add(new DocInfoWithCats(docId, collection.categories(docId),
                            flags.getProperty(String.valueOf(docId))));
                }
                total++;
            }
        }
        return new PagedResult<DocInfoWithCats>(page, offset, total);
    }

    private String marked(String collectionId, Filter filter, long docId) throws DataDisplayAPIException {
        TextCollection collection = collection(collectionId);
        String text = collection.text(docId);
        List<TextCollection.Occurrence> found = collection.occurrences(docId);
        StringBuilder marked = new StringBuilder();
        int at = 0;
        for (TextCollection.Occurrence o : found) {
            if (o.startChar >= at && filter.matches(found, o)) {
                marked.append(text, at, o.startChar).append('[').append(text, o.startChar, o.endChar).append(']');
                at = o.endChar;
            }
        }
        return marked.append(text.substring(at)).toString();
    }

    private static Filter category(final Collection<String> names) {
        return new Filter() {
            public boolean matches(List<TextCollection.Occurrence> found, TextCollection.Occurrence o) {
                return names.contains(o.term.category);
            }
        };
    }

    private static Filter term(final Collection<String> terms) {
        return new Filter() {
            public boolean matches(List<TextCollection.Occurrence> found, TextCollection.Occurrence o) {
                return has(terms, o.term.text);
            }
        };
    }

    private static Filter type(final Collection<String> types) {
        return new Filter() {
            public boolean matches(List<TextCollection.Occurrence> found, TextCollection.Occurrence o) {
                return types.contains(o.term.type);
            }
        };
    }

    /** The occurrences the filter takes that are linked to another concept of their sentence. */
    private static Filter linked(final Filter filter) {
        return new Filter() {
            public boolean matches(List<TextCollection.Occurrence> found, TextCollection.Occurrence o) {
                if (!filter.matches(found, o)) {
                    return false;
                }
                for (TextCollection.Occurrence other : found) {
                    if (other.sentence == o.sentence && other.term != o.term) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    private static boolean has(Collection<String> terms, String term) {
        for (String t : terms) {
            if (t.trim().toLowerCase(Locale.ROOT).equals(term)) {
                return true;
            }
        }
        return false;
    }
}

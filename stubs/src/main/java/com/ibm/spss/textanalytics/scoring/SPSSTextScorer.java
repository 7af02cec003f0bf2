/*
 * Stand-in for the text-analytics engine (com.ibm.spss.textanalytics), which no public registry
 * serves. Written from what this program calls. Where the engine extracts concepts with its
 * language resources, this stand-in scores plainly: a document falls into a category when one of
 * the category's terms occurs in it.
 */
package com.ibm.spss.textanalytics.scoring;

import com.ibm.spss.textanalytics.extractor.ExtractorException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Scores documents with a text model. The model is an XML document whose Category elements (at
 * any depth) each have a name attribute and Term children holding a word or a phrase:
 * 
 * <pre>
 * &lt;TextModel language="English"&gt;
 *   &lt;Category name="Price"&gt;&lt;Term&gt;cheap&lt;/Term&gt;&lt;Term&gt;too expensive&lt;/Term&gt;&lt;/Category&gt;
 *   &lt;Category name="Staff"&gt;&lt;Term&gt;waiter&lt;/Term&gt;&lt;/Category&gt;
 * &lt;/TextModel&gt;
 * </pre>
 * 
 * Text and terms are split into words (runs of letters and digits) and compared ignoring case; a
 * term occurs where its words follow one another in the document. A category's count is the
 * number of occurrences of all its terms. What the score records hold is set by the
 * {@link SPSSScoringParameter}. The model's language attribute, when present, must be one of the
 * languages set with {@link #setModuleLangs(String[])} (ignoring case) when any are set.
 */
public class SPSSTextScorer {
    private SPSSScoringParameter parameter = new SPSSScoringParameter();
    private List<String> moduleLangs = new ArrayList<String>();
    /** Category name to the word lists of its terms, in model order. */
    private Map<String, List<String[]>> categories;
    private String workDir;

    public void setScoringParameter(SPSSScoringParameter parameter) {
        this.parameter = parameter == null ? new SPSSScoringParameter() : parameter;
    }

    /**
     * The languages to load; blank names are skipped.
     */
    public void setModuleLangs(String[] langs) {
        moduleLangs = new ArrayList<String>();
        if (langs != null) {
            for (String lang : langs) {
                if (lang != null && lang.trim().length() > 0) {
                    moduleLangs.add(lang.trim());
                }
            }
        }
    }

    /**
     * Loads the text model from the stream (which the caller closes).
     * 
     * @param workDir
     *            the engine's working folder for this session (the stand-in writes nothing there)
     * @throws ExtractorException
     *             when the model cannot be read, has no category, or is of a language not loaded
     */
    public void init(InputStream model, String workDir) throws ExtractorException {
        this.workDir = workDir;
        Map<String, List<String[]>> read = new LinkedHashMap<String, List<String[]>>();
        String language = null;
        XMLStreamReader r = null;
        try {
            XMLInputFactory factory = XMLInputFactory.newInstance();
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
            factory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
            r = factory.createXMLStreamReader(model);
            boolean root = true;
            String category = null;
            StringBuilder term = null;
            while (r.hasNext()) {
                int event = r.next();
                if (event == XMLStreamConstants.START_ELEMENT) {
                    if (root) {
                        language = r.getAttributeValue(null, "language");
                        root = false;
                    }
                    if ("Category".equals(r.getLocalName())) {
                        category = r.getAttributeValue(null, "name");
                        if (category == null || category.trim().length() == 0) {
                            throw new ExtractorException("A Category of the text model has no name");
                        }
                        if (!read.containsKey(category)) {
                            read.put(category, new ArrayList<String[]>());
                        }
                    } else if ("Term".equals(r.getLocalName()) && category != null) {
                        term = new StringBuilder();
                    }
                } else if (event == XMLStreamConstants.CHARACTERS && term != null) {
                    term.append(r.getText());
                } else if (event == XMLStreamConstants.END_ELEMENT) {
                    if ("Term".equals(r.getLocalName()) && term != null) {
                        String[] words = words(term.toString());
                        if (words.length > 0) {
                            read.get(category).add(words);
                        }
                        term = null;
                    } else if ("Category".equals(r.getLocalName())) {
                        category = null;
                    }
                }
            }
        } catch (XMLStreamException e) {
            throw new ExtractorException("The text model cannot be read: " + e.getMessage(), e);
        } finally {
            if (r != null) {
                try {
                    r.close();
                } catch (XMLStreamException e) {
                    // nothing left to release
                }
            }
        }
        if (read.isEmpty()) {
            throw new ExtractorException("The text model has no Category");
        }
        if (language != null && !moduleLangs.isEmpty()) {
            boolean loaded = false;
            for (String lang : moduleLangs) {
                loaded |= lang.equalsIgnoreCase(language.trim());
            }
            if (!loaded) {
                throw new ExtractorException("The text model is for " + language + ", the languages loaded are "
                        + moduleLangs);
            }
        }
        categories = read;
    }

    /**
     * Scores one document: in "records" mode one record (category, count) per category whose
     * terms occur, in model order; in "fields" mode one record with 1 or 0 per category named in
     * the settings. A null text contains no term.
     * 
     * @param docId
     *            the document's id (not part of the score records)
     * @param text
     *            the document's text
     * @param language
     *            the document's language as the caller names it
     */
    public ModelerScoreResult scoreOneDocument(String docId, String text, String language) {
        if (categories == null) {
            throw new IllegalStateException("The scorer has no model: call init first");
        }
        String[] words = text == null ? new String[0] : words(text);
        Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        for (Map.Entry<String, List<String[]>> category : categories.entrySet()) {
            int count = 0;
            for (String[] term : category.getValue()) {
                count += occurrences(words, term);
            }
            counts.put(category.getKey(), count);
        }
        List<ModelerScoreRecord> records = new ArrayList<ModelerScoreRecord>();
        if (parameter.isFieldsMode()) {
            List<String> flags = new ArrayList<String>();
            for (String category : parameter.getCategories()) {
                Integer count = counts.get(category);
                flags.add(count != null && count > 0 ? "1" : "0");
            }
            records.add(new ModelerScoreRecord(flags));
        } else {
            for (Map.Entry<String, Integer> count : counts.entrySet()) {
                if (count.getValue() > 0) {
                    records.add(new ModelerScoreRecord(Arrays.asList(count.getKey(), String.valueOf(count.getValue()))));
                }
            }
        }
        return new ModelerScoreResult(records);
    }

    /**
     * The words of a text: runs of letters and digits, lower case.
     */
    static String[] words(String text) {
        List<String> words = new ArrayList<String>();
        for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (word.length() > 0) {
                words.add(word);
            }
        }
        return words.toArray(new String[words.size()]);
    }

    private static int occurrences(String[] words, String[] term) {
        int count = 0;
        for (int start = 0; start + term.length <= words.length; start++) {
            boolean match = true;
            for (int i = 0; i < term.length && match; i++) {
                match = words[start + i].equals(term[i]);
            }
            if (match) {
                count++;
            }
        }
        return count;
    }

    @Override
    public String toString() {
        return "SPSSTextScorer [languages=" + moduleLangs + ", workDir=" + workDir + ", categories="
                + (categories == null ? null : categories.keySet()) + "]";
    }
}

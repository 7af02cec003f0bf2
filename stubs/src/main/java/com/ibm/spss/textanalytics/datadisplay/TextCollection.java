/*
 * Stand-in for the text-analytics engine (com.ibm.spss.textanalytics), see DataDisplayAPI.
 */
package com.ibm.spss.textanalytics.datadisplay;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One collection: the folder holding model.xml (the text model: Category elements with Term
 * children, a Term's type attribute its type, "Unknown" without one), documents.txt (one
 * document a line, ids counted from 1) and flags.properties (the marked documents).
 */
class TextCollection {
    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}]+");

    /** A term of the model. */
    static class Term {
        final String text;
        final String[] words;
        final String type;
        final String category;

        Term(String text, String type, String category) {
            this.text = text.trim().toLowerCase(Locale.ROOT);
            this.words = this.text.split("[^\\p{L}\\p{N}]+");
            this.type = type;
            this.category = category;
        }
    }

    /** Where a term occurs in a document: the words from start to end, in a sentence. */
    static class Occurrence {
        final Term term;
        final int startChar;
        final int endChar;
        final int sentence;

        Occurrence(Term term, int startChar, int endChar, int sentence) {
            this.term = term;
            this.startChar = startChar;
            this.endChar = endChar;
            this.sentence = sentence;
        }
    }

    private final File dir;
    final List<Term> terms = new ArrayList<Term>();
    final List<String> documents;

    TextCollection(File dir) throws DataDisplayAPIException {
        this.dir = dir;
        try {
            NodeList categories = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new File(dir, "model.xml")).getElementsByTagName("Category");
            for (int c = 0; c < categories.getLength(); c++) {
                Element category = (Element) categories.item(c);
                NodeList termElements = category.getElementsByTagName("Term");
                for (int t = 0; t < termElements.getLength(); t++) {
                    Element term = (Element) termElements.item(t);
                    String type = term.getAttribute("type");
                    terms.add(new Term(term.getTextContent(), type.isEmpty() ? "Unknown" : type,
                            category.getAttribute("name")));
                }
            }
            documents = Files.readAllLines(new File(dir, "documents.txt").toPath(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new DataDisplayAPIException("Cannot read the collection in " + dir + ": " + e.getMessage(), e);
        }
    }

    String text(long docId) throws DataDisplayAPIException {
        if (docId < 1 || docId > documents.size()) {
            throw new DataDisplayAPIException("No document " + docId + " in " + dir.getName());
        }
        return documents.get((int) (docId - 1));
    }

    /**
     * @return the occurrences of the model's terms in the document, in text order
     */
    List<Occurrence> occurrences(long docId) throws DataDisplayAPIException {
        String text = text(docId);
        List<int[]> words = new ArrayList<int[]>();
        List<String> lower = new ArrayList<String>();
        Matcher m = WORD.matcher(text);
        int sentence = 0, last = 0;
        while (m.find()) {
            for (int i = last; i < m.start(); i++) {
                if (".!?".indexOf(text.charAt(i)) >= 0) {
                    sentence++;
                }
            }
            last = m.end();
            words.add(new int[] { m.start(), m.end(), sentence });
            lower.add(m.group().toLowerCase(Locale.ROOT));
        }
        List<Occurrence> found = new ArrayList<Occurrence>();
        for (int start = 0; start < words.size(); start++) {
            for (Term term : terms) {
                boolean match = start + term.words.length <= words.size();
                for (int i = 0; i < term.words.length && match; i++) {
                    match = lower.get(start + i).equals(term.words[i]);
                }
                if (match) {
                    found.add(new Occurrence(term, words.get(start)[0], words.get(start + term.words.length - 1)[1],
                            words.get(start)[2]));
                }
            }
        }
        return found;
    }

    /**
     * @return the document's categories, in model order
     */
    List<String> categories(long docId) throws DataDisplayAPIException {
        Map<String, Boolean> in = new LinkedHashMap<String, Boolean>();
        for (Term term : terms) {
            in.put(term.category, Boolean.FALSE);
        }
        for (Occurrence o : occurrences(docId)) {
            in.put(o.term.category, Boolean.TRUE);
        }
        List<String> categories = new ArrayList<String>();
        for (Map.Entry<String, Boolean> e : in.entrySet()) {
            if (e.getValue()) {
                categories.add(e.getKey());
            }
        }
        return categories;
    }

    Properties flags() throws DataDisplayAPIException {
        Properties flags = new Properties();
        File file = new File(dir, "flags.properties");
        if (file.isFile()) {
            try {
                InputStream in = new FileInputStream(file);
                try {
                    flags.load(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                throw new DataDisplayAPIException("Cannot read " + file, e);
            }
        }
        return flags;
    }

    void saveFlags(Properties flags) throws DataDisplayAPIException {
        File file = new File(dir, "flags.properties");
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                flags.store(out, null);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new DataDisplayAPIException("Cannot write " + file, e);
        }
    }
}

package com.qualara.ac.descriptives;

import com.qualara.analyticframework.directorrunner.DirectorRunnerMain;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Runs a job of the descriptives and SDP parts through the program's start on
 * examples/customers.csv (40 customers: continuous, categorical and date fields, some values
 * missing, the target churn) and reads what it wrote.
 */
public final class JobRun {

    public static final File DATA = new File("examples/customers.csv");

    private JobRun() {
    }

    /**
     * Runs module/id with the given parameters (JSON text) into dir/out and returns that folder.
     */
    public static File run(File dir, String module, String id, String params, String... extra) throws IOException {
        File json = new File(dir, id + "-params.json");
        Files.write(json.toPath(), params.getBytes(StandardCharsets.UTF_8));
        File out = new File(dir, id + "-out");
        List<String> args = new ArrayList<String>(Arrays.asList(module, id, "--data", DATA.getPath(), "--params",
                json.getPath(), "--out", out.getPath()));
        args.addAll(Arrays.asList(extra));
        DirectorRunnerMain.run(args.toArray(new String[0]), new PrintStream(new ByteArrayOutputStream()));
        return out;
    }

    public static String example(String name) throws IOException {
        return new String(Files.readAllBytes(new File("examples", name).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * The text of the first entry of the zip whose name ends with suffix.
     */
    public static String entry(File zip, String suffix) throws IOException {
        try (InputStream in = Files.newInputStream(zip.toPath()); ZipInputStream zis = new ZipInputStream(in)) {
            for (ZipEntry e = zis.getNextEntry(); e != null; e = zis.getNextEntry()) {
                if (e.getName().endsWith(suffix)) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    for (int n; (n = zis.read(buf)) > 0;)
                        bytes.write(buf, 0, n);
                    return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
                }
            }
        }
        throw new IOException("no entry *" + suffix + " in " + zip);
    }

    public static Element xml(String text) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new java.io.ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    /**
     * The child elements of e with the given tag.
     */
    public static List<Element> children(Element e, String tag) {
        List<Element> result = new ArrayList<Element>();
        NodeList nodes = e.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n instanceof Element && ((Element) n).getTagName().equals(tag))
                result.add((Element) n);
        }
        return result;
    }

    public static Element child(Element e, String tag) {
        List<Element> c = children(e, tag);
        return c.isEmpty() ? null : c.get(0);
    }

    /**
     * The element of the StatXML's UnivariateStatistics for a field.
     */
    public static Element field(Element statXml, String name) {
        for (Element f : children(child(statXml, "UnivariateStatistics"), "Field"))
            if (f.getAttribute("name").equals(name))
                return f;
        return null;
    }

    /**
     * The pair of the StatXML's BivariateStatistics, in either order.
     */
    public static Element pair(Element statXml, String a, String b) {
        for (Element p : children(child(statXml, "BivariateStatistics"), "Pair"))
            if (p.getAttribute("first").equals(a) && p.getAttribute("second").equals(b)
                    || p.getAttribute("first").equals(b) && p.getAttribute("second").equals(a))
                return p;
        return null;
    }

    public static double num(Element e, String attribute) {
        return Double.parseDouble(e.getAttribute(attribute));
    }
}

/*
 * Runs the star association job and the scoring job end to end through DirectorRunnerMain, and
 * reads the PMML they write into a temporary directory. The first test maps item ids to names,
 * item sets to names joined by "+", and rules to "antecedent=>consequent" keys. It compares each
 * rule's support and confidence with hand counts, then scores the same baskets with the saved
 * model. The second test writes its own data, data model and parameters to check excluded pairs.
 * The third checks that an unknown field name ends the run with an ACException.
 */
package com.qualara.ac.association;

import static com.qualara.ac.descriptives.JobRun.children;
import static com.qualara.ac.descriptives.JobRun.entry;
import static com.qualara.ac.descriptives.JobRun.xml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ac.accode.ACException;
import com.qualara.analyticframework.directorrunner.DirectorRunnerMain;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * star/star on examples/baskets.csv: ten baskets of bread, milk, butter, beer and diapers (flags).
 * With support 0.3 (3 baskets), confidence 0.6 and lift 1 the rules counted by hand are the 11
 * below; the AssociationModel recommends the most confident consequent a basket lacks.
 */
class StarJobTest {

    /**
     * JUnit gives each test a fresh directory.
     */
    @TempDir
    File dir;

    /**
     * Console output goes to a discarded buffer, but exceptions still reach the caller, which the
     * last test relies on.
     */
    private static void run(String... args) {
        DirectorRunnerMain.run(args, new PrintStream(new ByteArrayOutputStream()));
    }

    @Test
    void rulesOfTheBasketsAndTheirScores() throws Exception {
        File out = new File(dir, "model");
        run("star", "star", "--data", "examples/baskets.csv", "--datamodel", "examples/baskets.xml", "--params",
                "examples/star.json", "--out", out.getPath());
        // The first AssociationModel in the PMML.xml entry of PMML.zip.
        Element model = children(xml(entry(new File(out, "PMML.zip"), "PMML.xml")), "AssociationModel").get(0);
        Map<String, String> items = new HashMap<String, String>();
        // Item id to item value, so ItemRefs can be turned into names.
        for (Element item : children(model, "Item")) {
            items.put(item.getAttribute("id"), item.getAttribute("value"));
        }
        Map<String, String> itemsets = new HashMap<String, String>();
        for (Element set : children(model, "Itemset")) {
            StringBuilder names = new StringBuilder();
            for (Element ref : children(set, "ItemRef")) {
                // Names are joined in the ItemRef order of the PMML, so keys such as "bread+milk"
                // depend on that order.
                names.append(names.length() > 0 ? "+" : "").append(items.get(ref.getAttribute("itemRef")));
            }
            itemsets.put(set.getAttribute("id"), names.toString());
        }
        Map<String, String> rules = new HashMap<String, String>();
        for (Element rule : children(model, "AssociationRule")) {
            // A duplicate key would overwrite an entry, which the size check below would catch.
            rules.put(itemsets.get(rule.getAttribute("antecedent")) + "=>" + itemsets.get(rule.getAttribute("consequent")),
                    rule.getAttribute("support") + " " + rule.getAttribute("confidence"));
        }
        // rule: support (baskets with all its items / 10) and confidence (/ baskets with the antecedent)
        String[][] expected = { { "diapers=>beer", "0.3 1.0" }, { "beer=>diapers", "0.3 0.75" },
                { "butter=>bread", "0.4 0.8" }, { "butter=>milk", "0.4 0.8" },
                { "bread=>milk", "0.4 0.6666666666666666" }, { "milk=>bread", "0.4 0.6666666666666666" },
                { "bread=>butter", "0.4 0.6666666666666666" }, { "milk=>butter", "0.4 0.6666666666666666" },
                { "bread+milk=>butter", "0.3 0.75" }, { "bread+butter=>milk", "0.3 0.75" },
                { "milk+butter=>bread", "0.3 0.75" } };
        // Exactly these 11 rules and no others.
        assertEquals(expected.length, rules.size());
        for (String[] rule : expected) {
            assertEquals(rule[1], rules.get(rule[0]), rule[0]);
        }

        File params = new File(dir, "score.json");
        // Asks the scorer for both the predicted item and its confidence.
        Files.write(params.toPath(), "{\"isPrediction\": true, \"isConfidence\": true}".getBytes());
        File scored = new File(dir, "scored");
        run("scoring", "scoring", "--data", "examples/baskets.csv", "--datamodel", "examples/baskets.xml",
                "--container", new File(out, "PMML.zip").getPath(), "--params", params.getPath(), "--out",
                scored.getPath());
        List<String> rows = Files.readAllLines(new File(scored, "ScoringOutput.csv").toPath());
        // basket 2 (bread, milk): bread+milk=>butter; basket 3 (bread, butter): butter=>milk
        assertTrue(rows.get(2).startsWith("butter,0.75"), rows.get(2));
        // For basket 3, butter=>milk at 0.8 beats bread+butter=>milk at 0.75 and bread=>milk at
        // 0.667.
        assertTrue(rows.get(3).startsWith("milk,0.8"), rows.get(3));
    }

    @Test
    void aFieldOfAnExcludedPairStillPairsWithTheOthers() throws Exception {
        // a (2 of 10 baskets) is not frequent at support 0.3 and the pair a, b is excluded: b must
        // still pair with c in baskets 1 and 2, so b+c is frequent (3 baskets)
        File data = new File(dir, "abcd.csv");
        // a is in 2 baskets, b in 4, c in 4 and d in 5. b and c share baskets 1 to 3, so b=>c and
        // c=>b both have support 3/10 and confidence 3/4. d never shares a basket with the others.
        Files.write(data.toPath(), ("id,a,b,c,d\n1,T,T,T,F\n2,T,T,T,F\n3,F,T,T,F\n4,F,T,F,F\n5,F,F,T,F\n"
                + "6,F,F,F,T\n7,F,F,F,T\n8,F,F,F,T\n9,F,F,F,T\n10,F,F,F,T\n").getBytes());
        StringBuilder fields = new StringBuilder("<Field name=\"id\" storage=\"integer\" measure=\"continuous\"/>");
        for (String name : new String[] { "a", "b", "c", "d" }) {
            // Every field is a flag whose value T is true and F false.
            fields.append("<Field name=\"" + name + "\" storage=\"string\" measure=\"flag\"><Values><Value value=\"F\" "
                    + "flagValue=\"false\"/><Value value=\"T\" flagValue=\"true\"/></Values></Field>");
        }
        File model = new File(dir, "abcd.xml");
        Files.write(model.toPath(), ("<DataModel><Fields>" + fields + "</Fields></DataModel>").getBytes());
        File params = new File(dir, "exclude.json");
        // The excluded pair is an object whose keys "0" and "1" name its two fields.
        Files.write(params.toPath(), ("{\"BothFields\": [\"a\", \"b\", \"c\", \"d\"], \"MinSupport\": 0.3, "
                + "\"MinConfidence\": 0.6, \"MinLift\": 1.0, \"PairsToExclude\": [{\"0\": \"a\", \"1\": \"b\"}]}").getBytes());
        File out = new File(dir, "excluded");
        run("star", "star", "--data", data.getPath(), "--datamodel", model.getPath(), "--params", params.getPath(),
                "--out", out.getPath());
        Element am = children(xml(entry(new File(out, "PMML.zip"), "PMML.xml")), "AssociationModel").get(0);
        List<Element> rules = children(am, "AssociationRule");
        // b=>c and c=>b
        assertEquals(2, rules.size());
        for (Element rule : rules) {
            assertEquals("0.3 0.75", rule.getAttribute("support") + " " + rule.getAttribute("confidence"));
        }
    }

    @Test
    void aFieldTheDataLacksEndsWithTheMessage() throws Exception {
        File params = new File(dir, "bad.json");
        // yogurt is not a field of the baskets data model.
        Files.write(params.toPath(), "{\"BothFields\": [\"bread\", \"yogurt\"]}".getBytes());
        ACException e = assertThrows(ACException.class, () -> run("star", "star", "--data", "examples/baskets.csv",
                "--datamodel", "examples/baskets.xml", "--params", params.getPath(), "--out",
                new File(dir, "o").getPath()));
        // The message carries both the error code and the missing field's name.
        assertTrue(e.getMessage().contains("FIELD_NAME_NOT_EXIST_IN_DATAMODEL: yogurt"), e.getMessage());
    }
}

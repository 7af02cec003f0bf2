/*
 * Builds a collection folder named reviews, holding a text model and a documents file with one
 * document per line. It points the configuration at the parent folder and boots the local
 * text-analytics client module. The client from the registered service is queried for documents by
 * category, text-link type and term, for one document's links, concepts and marked text, and for
 * flags set on documents. Results are compared as strings, where each item prints as its document
 * number, an optional flag in parentheses and its categories in brackets.
 */
package com.qualara.ae.localtaclient;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.datadisplay.DataDisplayAPI;
import com.ibm.spss.textanalytics.datadisplay.DocInfoWithCats;
import com.qualara.ae.security.Consumer;
import com.qualara.ae.security.User;
import com.qualara.ae.taclient.local.LocalTaClient;
import com.qualara.ae.taclient.service.LocalTaClientService;
import com.qualara.utilities.config.Config;
import com.qualara.utilities.services.ServiceRegistrar;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The text-analytics client the module's service gives answers from a collection of documents.
 */
class LocalTaClientModuleTest {

    @TempDir
    File collections;

    @Test
    void theClientFindsPagesMarksAndFlagsTheDocumentsOfACollection() throws Exception {
        File reviews = new File(collections, "reviews");
        reviews.mkdirs();
        // Price holds one Negative and one Positive term. Staff holds one term with no type, which
        // later prints as Unknown.
        Files.write(new File(reviews, "model.xml").toPath(), ("<TextModel><Category name=\"Price\"><Term type=\"Negative\">too expensive</Term>"
                + "<Term type=\"Positive\">cheap</Term></Category><Category name=\"Staff\"><Term>waiter</Term></Category></TextModel>")
                .getBytes(StandardCharsets.UTF_8));
        // Documents are numbered from 1 by line. Document 1 has cheap and waiter, 2 has too
        // expensive and waiter, 3 has no term, and 4 has cheap.
        Files.write(new File(reviews, "documents.txt").toPath(), Arrays.asList("Cheap food. The waiter was rude.",
                "Too expensive for what the waiter brought.", "Nice view.", "Cheap and cheerful"), StandardCharsets.UTF_8);
        Properties settings = new Properties();
        settings.setProperty("ta.collections.dir", collections.getAbsolutePath());
        Config.load(settings);

        LocalTaClientModule module = new LocalTaClientModule();
        module.boot();
        try {
            LocalTaClient client = ServiceRegistrar.get().getService(LocalTaClientService.class)
                    .getClient(new User(new Consumer(null), "ann"), Locale.ENGLISH);
            DataDisplayAPI.DataDisplayConfig config = new DataDisplayAPI.DataDisplayConfig();

            // Price matches documents 1, 2 and 4, so the total is 3. The last two arguments give a
            // one-item page that skips the first match, so only document 2 is returned.
            PagedResult<DocInfoWithCats> price = client.getMatchingDocInfoForCategories("reviews", config, Arrays.asList("Price"), 1, 1);
            assertEquals(3, price.getTotal());
            assertEquals("[2[Price, Staff]]", price.getItems().toString());
            // A text link is two concepts of one sentence: only document 2 links expensive and waiter.
            assertEquals("[2[Price, Staff]]", client.getMatchingDocInfoForTLTypes("reviews", config, Arrays.asList("Negative"), 0, 10)
                    .getItems().toString());
            // In document 1, cheap and waiter fall in different sentences, so it has no text link.
            assertEquals("[]", client.getTLsInDoc("reviews", 1).toString());
            // Terms of the Positive type are wrapped in brackets in the document text, keeping
            // their original case.
            assertEquals("[[Cheap] food. The waiter was rude.]",
                    Arrays.asList(client.getDocumentTextForTypes("reviews", Arrays.asList("Positive"), 1)).toString());
            // Concepts print as lower-case term, type in angle brackets and occurrence count.
            assertEquals("[cheap<Positive>x1, waiter<Unknown>x1]", client.getConceptsInDoc("reviews", 1).toString());

            // Document 4 is flagged reviewed, and the flag then shows on its item.
            client.markDocuments("reviews", Arrays.asList("4"), "reviewed");
            // Term matching ignores case: "Cheap" finds documents 1 and 4.
            assertEquals("[1[Price, Staff], 4(reviewed)[Price]]",
                    client.getMatchingDocInfoForTerms("reviews", config, Arrays.asList("Cheap"), 0, 10).getItems().toString());
            client.clearFlags("reviews");
            // After clearFlags, document 4 prints without its flag. Skipping one match leaves it
            // alone.
            assertEquals("[4[Price]]", client.getMatchingDocInfoForTerms("reviews", config, Arrays.asList("cheap"), 1, 10)
                    .getItems().toString());
        } finally {
            module.release();
        }
    }
}

// The text-analytics client answers through the text-analytics stand-in, over the collection
// examples/services/ta/reviews (model.xml: categories and their terms; documents.txt: one
// document a line).
import com.ibm.spss.textanalytics.datadisplay.DataDisplayAPI
import com.qualara.ae.taclient.service.LocalTaClientService
import com.qualara.utilities.services.ServiceRegistrar
java.util.Properties settings = new java.util.Properties()
settings.setProperty("ta.collections.dir", "examples/services/ta")
com.qualara.utilities.config.Config.load(settings)
new com.qualara.ae.localtaclient.LocalTaClientModule().boot()
var client = ServiceRegistrar.get().getService(LocalTaClientService.class).getClient(new com.qualara.ae.security.User(null, "ann"), Locale.ENGLISH)
var config = new DataDisplayAPI.DataDisplayConfig()
System.out.println("Price documents: " + client.getMatchingDocInfoForCategories("reviews", config, List.of("Price"), 0, 10))
System.out.println("concepts of 4:   " + client.getConceptsInDoc("reviews", 4))
System.out.println("links of 4:      " + client.getTLsInDoc("reviews", 4))
System.out.println("text of 2:       " + client.getDocumentTextForCategories("reviews", List.of("Staff"), 2))
/exit

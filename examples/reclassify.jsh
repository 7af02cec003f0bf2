import com.qualara.utilities.services.ServiceRegistrar
import com.qualara.ae.orchestrator.reader.DataReadProviderService
import com.qualara.ae.transform.sql.reader.DatabaseDataReadProvider
import com.qualara.ae.transform.sql.impl.SqlReclassifyField
import com.qualara.ae.asl.compiler.Parser
import com.qualara.ae.asl.compiler.terms.Term
import com.qualara.ae.asl.compiler.types.RecordType
import com.qualara.ae.asl.compiler.types.StringType
new com.qualara.ae.dbdatareadprovider.DBReadProviderModule().boot()
ServiceRegistrar.get().registerService(DataReadProviderService.class, new com.qualara.ae.orchestrator.reader.impl.DataReadProviderServiceImpl())
var db = (DatabaseDataReadProvider) ServiceRegistrar.get().getService(DataReadProviderService.class).getProvider("sql")
var source = new java.util.Properties()
source.setProperty("url", System.getenv().getOrDefault("QUALARA_PG_URL", "jdbc:postgresql://127.0.0.1:5432/qualara"))
source.setProperty("user", System.getenv().getOrDefault("QUALARA_PG_USER", "qualara"))
source.setProperty("password", System.getenv().getOrDefault("QUALARA_PG_PASSWORD", "qualara"))
source.setProperty("table", "shops")
// the field's definition in the shape the ASL compiler gives it: fn $runtime -> fn r -> (old value, new value)
var definition = new Parser("val region = fn rt -> fn r -> (r.region, if r.region == 'north' or r.region == 'east' then 'NE' else if isNull(r.region) then 'unknown' else 'SW');").parseProgram(false).getDefinitions().get(0)
var reclassify = new SqlReclassifyField()
reclassify.init(new RecordType.FieldType("region", StringType.get()), 0, java.util.Set.<Term>of(definition))
var pushBack = reclassify.generate(db.createPushBack(source))
System.out.println(pushBack.toSql().getSql() + "  " + pushBack.toSql().getParameters())
var rows = db.read(pushBack)
while (rows.hasNext()) System.out.println(rows.next());
/exit

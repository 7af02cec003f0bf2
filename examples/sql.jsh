import com.qualara.utilities.services.ServiceRegistrar
import com.qualara.ae.orchestrator.reader.DataReadProviderService
import com.qualara.ae.transform.sql.reader.DatabaseDataReadProvider
import com.qualara.ae.transform.sql.impl.SqlDistinct
import com.qualara.pushback.generators.Distinct
import com.qualara.utilities.functional.Tuple2
new com.qualara.ae.dbdatareadprovider.DBReadProviderModule().boot()
ServiceRegistrar.get().registerService(DataReadProviderService.class, new com.qualara.ae.orchestrator.reader.impl.DataReadProviderServiceImpl())
var db = (DatabaseDataReadProvider) ServiceRegistrar.get().getService(DataReadProviderService.class).getProvider("sql")
var source = new java.util.Properties()
source.setProperty("url", System.getenv().getOrDefault("QUALARA_PG_URL", "jdbc:postgresql://127.0.0.1:5432/qualara"))
source.setProperty("user", System.getenv().getOrDefault("QUALARA_PG_USER", "qualara"))
source.setProperty("password", System.getenv().getOrDefault("QUALARA_PG_PASSWORD", "qualara"))
source.setProperty("table", "people")
var distinct = new SqlDistinct()
distinct.init(new Distinct.DistinctFieldsConf(java.util.List.of("city"), java.util.List.of(new Tuple2<String, Boolean>("age", true))), "includeFirst")
var pushBack = distinct.generate(db.createPushBack(source))
System.out.println(pushBack.toSql().getSql())
var rows = db.read(pushBack)
while (rows.hasNext()) System.out.println(rows.next());
/exit

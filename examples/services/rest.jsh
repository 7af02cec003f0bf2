// The REST executor for the realm list answers a request through the rule dispatcher. The
// file system says whether Kerberos is on: here the Hadoop setting turns it on, and the realms
// come from examples/services/krb5.conf.
import com.qualara.ae.http.*
import com.qualara.ae.rest.RuleDispatcher
import com.qualara.utilities.services.ServiceRegistrar
java.util.Properties settings = new java.util.Properties()
settings.setProperty("hadoop.security.authentication", "kerberos")
settings.setProperty("java.security.krb5.conf", "examples/services/krb5.conf")
com.qualara.utilities.config.Config.load(settings)
new com.qualara.ae.filesystem.hdfs.HdfsFileSystemModule().boot()
new com.qualara.ae.restapis.RestApiModule().boot()
RuleDispatcher dispatcher = ServiceRegistrar.get().getService(RuleDispatcher.class)
com.qualara.ae.security.User user = null
System.out.println(dispatcher.dispatch(new HTTPRequest(HTTPMethod.GET, "/security/realms", user, Locale.ENGLISH)))
System.out.println(dispatcher.dispatch(new HTTPRequest(HTTPMethod.DELETE, "/security/realms", user, Locale.ENGLISH)))
/exit

// Monitoring starts with the engine's notification service, counts its notifications in an
// MBean while it runs and stops with its module.
import com.qualara.ae.notification.*
import com.qualara.utilities.services.ServiceRegistrar
import javax.management.ObjectName
var server = java.lang.management.ManagementFactory.getPlatformMBeanServer()
var name = new ObjectName(com.qualara.ae.monitoring.Monitoring.NAME)
var notifications = new NotificationModule()
var monitoring = new com.qualara.ae.monitoring.MonitoringModule()
notifications.boot()
monitoring.boot()
System.out.println("started: " + server.isRegistered(name))
NotificationProducer producer = ServiceRegistrar.get().getService(NotificationProducer.class)
producer.publish(new Notification("execution.started", Map.of("executionId", "job-1")))
producer.publish(new Notification("execution.finished", Map.of("executionId", "job-1")))
Thread.sleep(200)
for (Object row : ((javax.management.openmbean.TabularData) server.getAttribute(name, "NotificationCounts")).values()) System.out.println("  " + ((javax.management.openmbean.CompositeData) row).get("key") + " = " + ((javax.management.openmbean.CompositeData) row).get("value"))
monitoring.release()
notifications.release()
System.out.println("stopped: " + !server.isRegistered(name))
/exit

// The scheduler runs a job at the time it was given.
import com.qualara.ae.scheduler.TaskSchedulerProvider
import com.qualara.utilities.services.ServiceRegistrar
var module = new com.qualara.ae.scheduler.SchedulerModule()
module.boot()
TaskSchedulerProvider scheduler = ServiceRegistrar.get().getService(TaskSchedulerProvider.class)
java.util.Date at = new java.util.Date(System.currentTimeMillis() + 2000)
var done = new java.util.concurrent.CountDownLatch(1)
System.out.println("scheduled for " + at)
scheduler.schedule(() -> { System.out.println("ran at       " + new java.util.Date() + " (" + (System.currentTimeMillis() - at.getTime()) + " ms after its time)"); done.countDown(); }, at)
done.await()
module.release()
/exit

// Managed work saves a job's initial state (its properties, the user running it and its
// execution info) to a file and restores it.
import com.qualara.ae.managedwork.JobInitialState
import java.io.*
Properties props = new Properties()
props.setProperty("step", "3")
props.setProperty("input", "/data/sales.csv")
var info = new com.qualara.ae.client.meta.ExecutionInfo() {
    public String getProgram() { return "aggregate(sales)"; }
    public String getProject() { return "retail"; }
    public String getDescription() { return "nightly totals"; }
    public Locale getLocale() { return Locale.UK; }
    public boolean coreDump() { return false; }
    public boolean isAsynchronous() { return true; }
}
File saved = File.createTempFile("job", ".state")
try (var out = new ObjectOutputStream(new FileOutputStream(saved))) { out.writeObject(new JobInitialState(props, new com.qualara.ae.security.User(new com.qualara.ae.security.Consumer("acme"), "ann"), info)); }
JobInitialState restored
try (var in = new ObjectInputStream(new FileInputStream(saved))) { restored = (JobInitialState) in.readObject(); }
System.out.println("restored " + restored.getProperties() + " for " + restored.getUser() + ": " + restored.getExecutionInfo().getProgram() + " in " + restored.getExecutionInfo().getProject() + ", " + restored.getExecutionInfo().getLocale() + ", asynchronous " + restored.getExecutionInfo().isAsynchronous())
saved.delete()
/exit

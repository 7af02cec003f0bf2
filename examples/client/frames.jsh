// Opens the cluster feature importance frame and the cluster outliers frame (both JSON split
// frames: a chart over a table) on the output JSON of examples/client, then writes a screenshot
// of the screen to frames.png.
import com.ibm.json.java.JSONObject
import com.qualara.java_client.core.documents.output.interactive.*
import com.qualara.java_client.ui.doc_types.output.JsonInteractiveViewerItem
import com.qualara.java_client.ui.interactive.*
JSONObject read(String file) throws Exception { try (var r = new java.io.FileReader(file)) { return JSONObject.parse(r); } }
var importance = new ClusterFeatureImportanceInteractiveFrame(new JsonInteractiveViewerItem(
    new ClusterFeatureImportanceInteractiveItem(read("examples/client/importance.json"))))
var outliers = new ClusterOutliersInteractiveFrame(new JsonInteractiveViewerItem(
    new ClusterOutliersInteractiveItem(read("examples/client/outliers.json"))))
outliers.setLocation(importance.getWidth(), 0)
importance.setVisible(true)
outliers.setVisible(true)
Thread.sleep(1500)
var screen = new java.awt.Rectangle(java.awt.Toolkit.getDefaultToolkit().getScreenSize())
javax.imageio.ImageIO.write(new java.awt.Robot().createScreenCapture(screen), "png", new java.io.File("frames.png"))
System.out.println("wrote frames.png")

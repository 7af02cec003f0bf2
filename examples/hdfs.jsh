import com.qualara.ae.filesystem.FileSystemProvider
import com.qualara.utilities.path.Path
import com.qualara.utilities.services.ServiceRegistrar
new com.qualara.ae.filesystem.hdfs.HdfsFileSystemModule().boot()
FileSystemProvider fs = ServiceRegistrar.get().getService(FileSystemProvider.class).getInstance()
Path dir = new Path("/tmp/hdfs-demo")
fs.createFile(new java.io.ByteArrayInputStream("hello\n".getBytes()), dir.appendPart("a.txt"), true)
System.out.println(fs.readFolder(dir))
System.out.println(new String(fs.readFile(dir.appendPart("a.txt")).readAllBytes()))
/exit

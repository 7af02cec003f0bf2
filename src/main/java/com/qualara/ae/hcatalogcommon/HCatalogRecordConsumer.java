package com.qualara.ae.hcatalogcommon;

import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.ae.security.UserScope;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.path.Path;
import com.qualara.utilities.services.ServiceRegistrar;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Iterator;

import org.apache.hive.hcatalog.data.HCatRecord;
import org.apache.hive.hcatalog.data.transfer.DataTransferFactory;
import org.apache.hive.hcatalog.data.transfer.WriterContext;

/**
 * Writes records to an HCatalog table through HCatalog's data transfer API, with the write
 * context the metastore service prepared for the table and saved (Java serialization) at the path
 * the setting hcatWriteCtxPath names. The written files join the table when the write is
 * committed, once every writer is done.
 */
public class HCatalogRecordConsumer {

    /** The setting naming the file of the prepared write context. */
    public static final String WRITE_CONTEXT_PATH = "hcatWriteCtxPath"; //$NON-NLS-1$

    /**
     * Writes the records; they are read one by one as they are written.
     */
    public void consumeRecords(final Iterator<HCatRecordProvider> records, HCatalogWriterContext context)
            throws IOException, ClassNotFoundException {
        WriterContext writerContext = readWriterContext(new Path(context.getConfiguration().get(WRITE_CONTEXT_PATH)));
        DataTransferFactory.getHCatWriter(writerContext).write(new Iterator<HCatRecord>() {
            @Override
            public boolean hasNext() {
                return records.hasNext();
            }

            @Override
            public HCatRecord next() {
                return records.next().getHCatRecord();
            }
        });
    }

    /**
     * Commits the write prepared in the write context at the path: what the writers wrote joins
     * the table.
     */
    public void commit(Path writeContextPath) throws IOException, ClassNotFoundException {
        WriterContext writerContext = readWriterContext(writeContextPath);
        DataTransferFactory.getHCatWriter(writerContext).commit(writerContext);
    }

    private static WriterContext readWriterContext(Path path) throws IOException, ClassNotFoundException {
        FileSystemProvider provider = ServiceRegistrar.get().getService(FileSystemProvider.class)
                .getInstance(UserScope.get().getValue());
        InputStream in = provider.readFile(path);
        try {
            return (WriterContext) new ObjectInputStream(in).readObject();
        } finally {
            IOUtils.close(in);
        }
    }
}

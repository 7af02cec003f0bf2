package com.qualara.analyticframework.api.container.zip;

import com.qualara.utilities.container.ContainerMetaData;
import com.qualara.utilities.container.ZipContainerStream;
import com.qualara.utilities.mimetype.MimeType;

import java.io.InputStream;
import java.util.Collections;

/**
 * A zip container nested in an entry of another container (an entry of mime-type
 * APPLICATION_VND_SPSS_CONTAINER named "PMML", or a split container) that holds a PMML model.
 * Such nested containers may have been written without entry attributes, so every entry that
 * carries no "mime-type" attribute is reported as APPLICATION_VND_SPSS_PMML_XML; lookups by the
 * PMML mime type then find the model. Entries that do declare a mime type keep it.
 */
public class ZipInputStreamPMMLReadContainer extends ZipInputStreamReadContainer {

    public ZipInputStreamPMMLReadContainer(InputStream in) {
        super(new PMMLZipContainerStream(markable(in)));
    }

    private static final class PMMLZipContainerStream extends ZipContainerStream {

        private static final long serialVersionUID = 3982315497165028371L;

        PMMLZipContainerStream(InputStream in) {
            super(in);
        }

        @Override
        protected ContainerMetaData supplementMetaData(String entryName, ContainerMetaData attrs) {
            if (ContainerMetaData.META_ENTRY_NAME.equals(entryName) || entryName.endsWith("/") //$NON-NLS-1$
                    || attrs.getAttribute(ContainerMetaData.MIME_TYPE) != null)
                return attrs;
            return new ContainerMetaData(attrs, new ContainerMetaData(Collections.singletonMap(
                    ContainerMetaData.MIME_TYPE, MimeType.APPLICATION_VND_SPSS_PMML_XML.getMimeType())));
        }
    }
}

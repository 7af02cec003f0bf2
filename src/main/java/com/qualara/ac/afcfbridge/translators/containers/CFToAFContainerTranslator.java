/*
 * Unpacks a byte array holding a zip container into the caller's writable container, entry by
 * entry, each with its metadata, and returns that same writable container. Every failure comes out
 * as a TranslationException. The read container is closed on every path.
 */
package com.qualara.ac.afcfbridge.translators.containers;

import com.qualara.ac.afcfbridge.exception.TranslationException;
import com.qualara.ac.afcfbridge.i18n.Messages;
import com.qualara.ac.afcfbridge.translators.AFCFTranslator2;
import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.container.zip.ZipInputStreamReadContainer;
import com.qualara.utilities.i18n.LocMsg;
import com.qualara.utilities.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Translates a container stream of the component framework (the bytes of an analytic-framework
 * container) into the given open writable container: each entry with its attributes. A null or
 * empty stream is a container that was not produced.
 */
public class CFToAFContainerTranslator implements AFCFTranslator2<byte[], WritableContainer, WritableContainer> {

	@Override
	public WritableContainer translate(byte[] in, WritableContainer out, Object... dummy)
			throws TranslationException {
		// Arrays of length 0 or 1 are rejected with EMPTY_CONTAINER before any reading; a single
		// byte counts as empty.
		if (in == null || in.length <= 1) {
			throw new TranslationException(new LocMsg(Messages.EMPTY_CONTAINER));
		}
		ReadableContainer container = new ZipInputStreamReadContainer(new ByteArrayInputStream(in));
		try {
			container.open();
			for (String name : container.getEntriesSet()) {
				ContainerReadEntry entry = container.getEntry(name);
				OutputStream target = out.createEntry(new ContainerEntry(name, entry.getMetaData()));
				InputStream data = entry.getData();
				// Both streams close in finally, data before target, so each entry's output closes
				// even when its copy fails.
				try {
					data.transferTo(target);
				} finally {
					data.close();
					target.close();
				}
			}
		} catch (IOException | RuntimeException e) {
			throw new TranslationException(new LocMsg(Messages.IO_ERROR_OCCURED, e.getMessage()), e);
		} finally {
			IOUtils.close(container);
		}
		return out;
	}
}

/*
 * Reads a readable container's whole input stream into memory and returns the bytes. The stream is
 * closed in a finally block, so it closes whether or not the copy succeeds.
 */
package com.qualara.ac.afcfbridge.translators.containers;

import com.qualara.ac.afcfbridge.exception.TranslationException;
import com.qualara.ac.afcfbridge.i18n.Messages;
import com.qualara.ac.afcfbridge.translators.AFCFTranslator;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.utilities.i18n.LocMsg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Translates an analytic-framework container into the stream the component framework reads: the
 * container's own bytes, entries and attributes included.
 */
public class AFToCFContainerTranslator implements AFCFTranslator<ReadableContainer, byte[]> {

	@Override
	public byte[] translate(ReadableContainer in, Object... dummy) throws TranslationException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			InputStream stream = in.asInputStream();
			try {
				stream.transferTo(out);
			} finally {
				stream.close();
			}
		} catch (IOException e) {
			// Any IOException, from opening, copying or closing, becomes a TranslationException
			// whose argument is the container's name.
			throw new TranslationException(new LocMsg(Messages.IO_ERROR_OCCURED, in.getName()), e);
		}
		return out.toByteArray();
	}
}

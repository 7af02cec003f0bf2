package com.qualara.ac.afcfbridge.translators;

import com.qualara.ac.afcfbridge.exception.TranslationException;

/**
 * Translates one object between the analytic framework and the component framework; what the
 * extra arguments are is up to each translator.
 */
public interface AFCFTranslator<I, O> {
	O translate(I in, Object... args) throws TranslationException;
}

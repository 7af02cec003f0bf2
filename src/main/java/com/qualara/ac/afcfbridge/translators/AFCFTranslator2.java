package com.qualara.ac.afcfbridge.translators;

import com.qualara.ac.afcfbridge.exception.TranslationException;

/**
 * As {@link AFCFTranslator}, with a second input that the translation needs.
 */
public interface AFCFTranslator2<I, P, O> {
	O translate(I in, P with, Object... args) throws TranslationException;
}

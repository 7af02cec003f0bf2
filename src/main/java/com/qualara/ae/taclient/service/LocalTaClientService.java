package com.qualara.ae.taclient.service;

import com.qualara.ae.security.User;
import com.qualara.ae.taclient.local.LocalTaClient;

import java.util.Locale;

/**
 * The engine's text-analytics client service: gives a client that works for a user.
 */
public interface LocalTaClientService
{
    LocalTaClient getClient(User user, Locale locale);
}

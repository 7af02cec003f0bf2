/*
 * Sends an HTTP GET to a URL built by the base class, using the HTTP controller of the client
 * bound to the current EsriClientScope. The request is kept in a field so the finally block can
 * release it on every exit path. Failures are wrapped in EsriClientRequestException.
 */
package com.qualara.ae.mapservices.restclient.impl;

import com.qualara.ae.mapservices.restclient.api.EsriRemoteClient;
import com.qualara.ae.mapservices.restclient.exception.EsriClientRequestException;
import com.qualara.ae.mapservices.restclient.i18n.Messages;
import com.qualara.utilities.i18n.LocMsg;

import java.util.Map;

import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.GetMethod;

public class Get extends MethodBase {

	private GetMethod method = null;

	public Get(String uriStr, Map<String, String> headers, String body) {
		super(uriStr, headers, body);
	}

	public Get(String uriStr, Map<String, String> headers) {
		super(uriStr, headers, null);
	}

	public Get(String uriStr) {
		super(uriStr, null, null);
	}

	@Override
	public RestResponse apply() throws EsriClientRequestException {
		HttpController hc = null;
		String url = null;
        try {
            EsriRemoteClient client = EsriClientScope.get().getValue();
            hc = client.getHttpController();
            // url is set before the request is built so the HttpException handler can report it;
            // if makeURL throws, url is still null.
            url = makeURL(hc);
            method = new GetMethod(url);
            method.setRequestHeader("Connection", "keep-alive");
            return executeMethod(method, hc);
        } catch (HttpException httpExeption) {
            // HttpException must be caught before the general Exception handler, or this handler
            // could never be reached.
            throw new EsriClientRequestException(Messages.MAP_SERVICE_CANNOT_ACCESS, httpExeption, url);
        } catch (Exception ex) {
            throw new EsriClientRequestException(new LocMsg(Messages.MAP_SERVICE_QUERY_FAILED, ex.getLocalizedMessage()), ex);
        } finally {
            // Runs after success and after both handlers; method may still be null if the failure
            // came before the GetMethod was created.
            release(method);
        }
	}
}

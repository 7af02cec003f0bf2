/*
 * Answers GET /security/realms with a JSON object listing Kerberos realms, but only when the
 * calling user's file system provider has Kerberos enabled. One shared instance serves every
 * request, and the request is read from thread-bound request state rather than passed in. Failures
 * become localized JSON error responses: a LocException supplies its own message, and any other
 * exception maps to a generic unknown-error code.
 */
package com.qualara.ae.restsecurityapi.executors;

import com.qualara.ae.codes.ApplicationCode;
import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.ae.http.HTTPMethod;
import com.qualara.ae.http.HTTPRequest;
import com.qualara.ae.http.HTTPResponse;
import com.qualara.ae.http.requeststate.RequestState;
import com.qualara.ae.http.response.JsonErrorResponse;
import com.qualara.ae.http.response.JsonResponse;
import com.qualara.ae.rest.DispatchRule;
import com.qualara.ae.rest.executor.RequestExecutor;
import com.qualara.ae.rest.executor.StatelessExecutor;
import com.qualara.ae.security.KerberosHelper;
import com.qualara.ae.security.User;
import com.qualara.json.JsonWriter;
import com.qualara.utilities.i18n.LocException;
import com.qualara.utilities.services.ServiceRegistrar;

import java.util.Collection;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * executor for getting realm/KDC list which can be used to do Kerberos authentication
 * 
 */
public class GetRealmList implements RequestExecutor, StatelessExecutor {

    /**
     * newInstance hands out this single object for every request, so the class must keep no
     * per-request state; its only fields are static.
     */
    private static GetRealmList THIS = new GetRealmList();
    private static final Logger log = Logger.getLogger(GetRealmList.class);

    @Override
    public RequestExecutor newInstance() {
        return THIS;
    }

    @Override
    public HTTPResponse execute() {
        // This works only while the dispatcher has bound the current request to this thread's
        // request state.
        HTTPRequest request = RequestState.<HTTPRequest>get().getValue();
        User user = request.getUser();
        try {
            JsonWriter writer = new JsonWriter(true);
            // Without Kerberos enabled the response is an empty body
            FileSystemProvider fs = ServiceRegistrar.get().getService(FileSystemProvider.class).getInstance(user);
            // If Kerberos is off, or no realms come back, the writer is left untouched and its
            // rendering is still sent with status 200.
            if (fs.isKerberosEnabled()) {
                Collection<String> result = KerberosHelper.getRealms();
                if (!result.isEmpty()) {
                    writer.openObject();
                    writer.field("realms").openArray();
                    // For realms A.COM and B.COM this writes an object whose realms array holds
                    // A.COM then B.COM, in the collection's iteration order.
                    for (String info : result) {
                        writer.value(info);
                    }
                    writer.closeArray();
                    writer.closeObject();
                }
                // The level check skips building the result string when debug logging is off.
                if (log.isEnabledFor(Level.DEBUG)) {
                    log.debug("GetRealmList.execute: Will return result=" + writer.toString());
                }
            }
            return new JsonResponse(200, writer.toString());
        } catch (LocException e) {
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("Cannot get realm list", e);
            }
            // A LocException is logged only at debug level and its message is returned localized
            // to the request's locale.
            return new JsonErrorResponse(e.getLocMsg(), request.getLocale());
        } catch (Exception e) {
            if (log.isEnabledFor(Level.ERROR)) {
                log.error("Error occurred at Rest API: ", e);
            }
            // Any other failure is logged at error level and reported through the generic
            // unknown-error code.
            return new JsonErrorResponse(ApplicationCode.UNKNOWN_ERROR, request.getLocale());
        }
    }

    @Override
    public DispatchRule[] getDispatchRules() {
        return new DispatchRule[] { DispatchRule.rule("/security/realms", HTTPMethod.GET) };
    }

}

package com.qualara.ae.http.response;

import com.qualara.json.JsonWriter;
import com.qualara.utilities.i18n.LocMsg;
import com.qualara.utilities.i18n.LocMsgId;

import java.util.Locale;

/**
 * A failure as JSON, {"code": "AEQAE0001E", "message": "..."}, the message in the request's
 * locale; the HTTP status is the message's sub code (500 when it is none).
 */
public class JsonErrorResponse extends JsonResponse {

    public JsonErrorResponse(LocMsg message, Locale locale) {
        super(status(message.getSubCode()), new JsonWriter(false).openObject().field("code", message.getCode()) //$NON-NLS-1$
                .field("message", message.getLocalizedMessage(locale)).closeObject().toString()); //$NON-NLS-1$
    }

    public JsonErrorResponse(LocMsgId id, Locale locale) {
        this(new LocMsg(id), locale);
    }

    private static int status(String subCode) {
        try {
            return subCode == null ? 500 : Integer.parseInt(subCode);
        } catch (NumberFormatException e) {
            return 500;
        }
    }
}

// Stand-in for the support SDK's request provider (zendesk.support.RequestProvider): support requests
// sent to the API server under the identity set on Zendesk.
package zendesk.support;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zendesk.service.ZendeskCallback;

import zendesk.core.Identity;
import zendesk.core.Zendesk;

/**
 * Sends the request's fields, the current identity's name and email, and each custom field value
 * as a string, in one POST.
 */
public class RequestProvider {
    private final SupportApi api;

    RequestProvider(SupportApi api) {
        this.api = api;
    }

    public void createRequest(CreateRequest request, ZendeskCallback<Request> callback) {
        Identity identity = Zendesk.INSTANCE.getIdentity();
        JsonObject body = new JsonObject();
        body.addProperty("subject", request.getSubject());
        body.addProperty("description", request.getDescription());
        body.addProperty("name", identity.getName());
        body.addProperty("email", identity.getEmail());
        body.add("tags", api.gson.toJsonTree(request.getTags()));
        JsonArray fields = new JsonArray();
        for (CustomField field : request.getCustomFields()) {
            JsonObject json = new JsonObject();
            json.addProperty("id", field.getId());
            json.addProperty("value", field.getValue() == null ? null : String.valueOf(field.getValue()));
            fields.add(json);
        }
        body.add("custom_fields", fields);
        api.post("support/requests", body, null, Request.class, callback);
    }
}

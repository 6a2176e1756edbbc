// Stand-in for the support SDK's entry point (zendesk.core.Zendesk): keeps the app context, the
// settings and the identity it is given. In this build the help center lives on the API server, so
// requests go to the app's base URL setting (SharedPreferences "QA_server", key "base_url").
package zendesk.core;

import android.content.Context;

public enum Zendesk {
    INSTANCE;

    private Context context;
    private String url;
    private String appId;
    private String clientId;
    private Identity identity = new AnonymousIdentity();

    public void init(Context context, String url, String appId, String clientId) {
        this.context = context.getApplicationContext();
        this.url = url;
        this.appId = appId;
        this.clientId = clientId;
    }

    public boolean isInitialized() {
        return context != null;
    }

    public Identity getIdentity() {
        return identity;
    }

    public void setIdentity(Identity identity) {
        this.identity = identity;
    }

    /** The API server's base URL, as the app's setting gives it. */
    public String getBaseUrl() {
        return context.getSharedPreferences("QA_server", Context.MODE_PRIVATE).getString("base_url", "https://api.vhx.tv");
    }
}

// Stand-in for the support SDK's support module (zendesk.support.Support): once initialised, its
// providers reach the help center and support requests on the API server.
package zendesk.support;

import zendesk.core.Zendesk;

public enum Support {
    INSTANCE;

    private ProviderStore providerStore;

    public void init(Zendesk zendesk) {
        providerStore = new ProviderStore(new SupportApi(zendesk));
    }

    /** The providers, or null before init. */
    public ProviderStore provider() {
        return providerStore;
    }
}

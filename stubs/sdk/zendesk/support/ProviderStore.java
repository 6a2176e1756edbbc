// Stand-in for the support SDK's provider store (zendesk.support.ProviderStore).
package zendesk.support;

/**
 * Builds both providers once over one shared SupportApi.
 */
public class ProviderStore {
    private final HelpCenterProvider helpCenterProvider;
    private final RequestProvider requestProvider;

    ProviderStore(SupportApi api) {
        helpCenterProvider = new HelpCenterProvider(api);
        requestProvider = new RequestProvider(api);
    }

    public HelpCenterProvider helpCenterProvider() {
        return helpCenterProvider;
    }

    public RequestProvider requestProvider() {
        return requestProvider;
    }
}

// Stand-in for Segment's AppsFlyer device-mode integration
// (com.segment.analytics.android.integrations.appsflyer.AppsflyerIntegration): it keeps the settings
// Segment gives it.
package com.segment.analytics.android.integrations.appsflyer;

import com.segment.analytics.ValueMap;
import com.segment.analytics.integrations.Integration;

public class AppsflyerIntegration extends Integration<ValueMap> {
    public static final Factory FACTORY = new Factory() {
        @Override
        public Integration<?> create(ValueMap settings, com.segment.analytics.Analytics analytics) {
            return new AppsflyerIntegration(settings);
        }

        @Override
        public String key() {
            return "AppsFlyer";
        }
    };

    private final ValueMap settings;

    AppsflyerIntegration(ValueMap settings) {
        this.settings = settings;
    }

    /**
     * Here this gives the settings map, whereas the published integration gives its AppsFlyerLib
     * instance.
     */
    @Override
    public ValueMap getUnderlyingInstance() {
        return settings;
    }
}

// Stand-in for Segment's Appboy device-mode integration
// (com.segment.analytics.android.integrations.appboy.AppboyIntegration): it keeps the settings Segment
// gives it and hands out the app's Appboy instance.
package com.segment.analytics.android.integrations.appboy;

import com.appboy.Appboy;
import com.segment.analytics.ValueMap;
import com.segment.analytics.integrations.Integration;

/**
 * Unlike Segment's real integration, which passes identify and track calls on to Appboy, this stub
 * overrides neither, so both do nothing.
 */
public class AppboyIntegration extends Integration<Appboy> {
    public static final Factory FACTORY = new Factory() {
        @Override
        public Integration<?> create(ValueMap settings, com.segment.analytics.Analytics analytics) {
            return new AppboyIntegration(Appboy.getInstance(analytics.getApplication()), settings);
        }

        @Override
        public String key() {
            return "Appboy";
        }
    };

    private final Appboy appboy;
    private final ValueMap settings;

    AppboyIntegration(Appboy appboy, ValueMap settings) {
        this.appboy = appboy;
        this.settings = settings;
    }

    public ValueMap getSettings() {
        return settings;
    }

    @Override
    public Appboy getUnderlyingInstance() {
        return appboy;
    }
}

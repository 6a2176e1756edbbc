// Stand-in for the player SDK's subtitle file description (com.vimeo.player.core.Subtitle).
package com.vimeo.player.core;

public class Subtitle {
    private final String id;
    private final String language;
    private final String label;
    private final String url;

    public Subtitle(String id, String language, String label, String url) {
        this.id = id;
        this.language = language;
        this.label = label;
        this.url = url;
    }

    public String getId() {
        return id;
    }

    public String getLanguage() {
        return language;
    }

    public String getLabel() {
        return label;
    }

    public String getUrl() {
        return url;
    }
}

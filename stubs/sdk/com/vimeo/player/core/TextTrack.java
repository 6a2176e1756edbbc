// Stand-in for the player SDK's selectable text track (com.vimeo.player.core.TextTrack).
package com.vimeo.player.core;

public class TextTrack {
    private final String id;
    private final String label;
    private final boolean closedCaption;

    public TextTrack(String id, String label, boolean closedCaption) {
        this.id = id;
        this.label = label;
        this.closedCaption = closedCaption;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public boolean isClosedCaption() {
        return closedCaption;
    }
}

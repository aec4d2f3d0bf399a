package com.kk.androidclient.util;

/**
 * A link attached to an announcement: the text shown and the url it opens.
 */
public class KkLink {
    /**
     * Both stay empty strings, not null, until their setters are called.
     */
    private String displayText = "";
    private String url = "";

    public void setDisplayText(String displayText) {
        this.displayText = displayText;
    }

    public String getDisplayText() {
        return displayText;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "KkLink{displayText=" + displayText + ", url=" + url + "}";
    }
}

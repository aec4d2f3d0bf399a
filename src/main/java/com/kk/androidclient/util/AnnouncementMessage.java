package com.kk.androidclient.util;

import java.util.Arrays;

/**
 * A message for the snackbar: either an announcement from the backend, with its audience,
 * importance, interval, display duration and links, or a plain text message.
 */
public class AnnouncementMessage {
    /**
     * Both texts start empty rather than null; only what set or the one-argument constructor store
     * can replace that.
     */
    private String message = "";
    private String messageClickAway = "";
    private int freeOrPremium;
    private int importance;
    private int interval;
    private int last;
    /**
     * Null until set or setLinks is called; toString then prints "links=null".
     */
    private KkLink[] links;

    public AnnouncementMessage() {
    }

    /**
     * Only the text is set: audience, importance, interval and last stay 0 and links stays null.
     */
    public AnnouncementMessage(String message) {
        this.message = message;
    }

    public void set(String message, String messageClickAway, int freeOrPremium, int importance,
                    int interval, int last, KkLink[] links) {
        this.message = message;
        this.messageClickAway = messageClickAway;
        this.freeOrPremium = freeOrPremium;
        this.importance = importance;
        this.interval = interval;
        this.last = last;
        // The array itself is kept, as in setLinks.
        this.links = links;
    }

    /**
     * Keeps the array itself, so links filled in after this call are seen.
     */
    public void setLinks(KkLink[] links) {
        this.links = links;
    }

    public String getMessage() {
        return message;
    }

    public String getMessageClickAway() {
        return messageClickAway;
    }

    public int getFreeOrPremium() {
        return freeOrPremium;
    }

    public int getImportance() {
        return importance;
    }

    public int getInterval() {
        return interval;
    }

    public int getLast() {
        return last;
    }

    public KkLink[] getLinks() {
        return links;
    }

    @Override
    public String toString() {
        return "AnnouncementMessage{message=" + message +
                ", messageClickAway=" + messageClickAway +
                ", freeOrPremium=" + freeOrPremium +
                ", importance=" + importance +
                ", interval=" + interval +
                ", last=" + last +
                ", links=" + Arrays.toString(links) + "}";
    }
}

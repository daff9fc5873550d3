/*
 * Stand-in for the Linphone SDK (org.linphone.core), which no registry serves for this host and whose
 * engine drives a device and the hotel's SIP server. Only the members the app calls, plus what a second
 * phone needs to play the other end; calls run through the in-process PBX in Core.
 */
package org.linphone.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Address {
    private static final Pattern SIP =
            Pattern.compile("sip:(?:([^@:;]+)@)?([A-Za-z0-9.-]+)(?::(\\d{1,5}))?(;.*)?");
    private final String username;
    private final String domain;
    private String displayName;

    private Address(String username, String domain) {
        this.username = username;
        this.domain = domain;
    }

    static Address parse(String text) {
        Matcher match = text == null ? null : SIP.matcher(text.trim());
        if (match == null || !match.matches()) return null;
        return new Address(match.group(1), match.group(2));
    }

    public String getUsername() { return username; }
    public String getDomain() { return domain; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String name) { displayName = name; }
}

/*
 * Stand-in for the Linphone SDK (org.linphone.core), which no registry serves for this host and whose
 * engine drives a device and the hotel's SIP server. Only the members the app calls, plus what a second
 * phone needs to play the other end; calls run through the in-process PBX in Core.
 */
package org.linphone.core;

/** Credentials for one username; Core registers an account only when its password is not empty. */
public final class AuthInfo {
    final String username;
    final String password;

    AuthInfo(String username, String password) {
        this.username = username;
        this.password = password;
    }
}

/*
 * Turns the pipe-separated admin.identities setting into an administrator allow-list and answers
 * permits checks against it. In sametime mode each entry must parse as an LDAP distinguished name;
 * otherwise entries are kept lower-cased and matched case-insensitively as plain text.
 */
package com.rentavo.its.bridge.security;

import com.rentavo.its.bridge.config.BridgeConfiguration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;

public final class AdminAccess {
    private final List<LdapName> nativeNames = new ArrayList<LdapName>();
    private final Set<String> demoNames = new HashSet<String>();

    public AdminAccess(BridgeConfiguration config) throws IOException {
        String raw = config.values.getProperty("admin.identities", "").trim();
        if (raw.isEmpty()) return;
        for (String item : raw.split("\\|")) {
            String value = item.trim();
            // A doubled or trailing pipe, as in "a||b", gives an empty entry and rejects the whole
            // setting instead of being skipped.
            if (value.isEmpty()) throw new IOException("Empty administrator identity");
            if (config.mode.equals("sametime")) {
                try { nativeNames.add(new LdapName(value)); }
                catch (InvalidNameException e) { throw new IOException("Administrator must be a canonical identity", e); }
            } else {
                demoNames.add(value.toLowerCase(Locale.ROOT));
            }
        }
        if (nativeNames.size() + demoNames.size() > 32) throw new IOException("Administrator list exceeds supported size");
    }

    public boolean permits(UserIdentity user) {
        if (user == null) return false;
        if (demoNames.contains(user.id.toLowerCase(Locale.ROOT))) return true;
        // Native entries are compared as parsed names, not raw text; an id that fails to parse is
        // simply refused.
        try { return nativeNames.contains(new LdapName(user.id)); }
        catch (InvalidNameException e) { return false; }
    }
}

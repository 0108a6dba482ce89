package com.apple.dnssd;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for Apple's Bonjour Java API (com.apple.dnssd, not served): the key/value pairs of a
 * service's TXT record.
 */
public class TXTRecord {
    final Map<String, String> entries = new LinkedHashMap<String, String>();

    public void set(String key, String value) {
        entries.put(key, value);
    }
}

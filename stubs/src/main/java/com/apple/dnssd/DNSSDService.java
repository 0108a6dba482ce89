package com.apple.dnssd;

/**
 * Stands in for Apple's Bonjour Java API (com.apple.dnssd, not served): an operation in progress.
 */
public interface DNSSDService {
    void stop();
}

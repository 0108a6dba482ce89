package com.apple.dnssd;

/**
 * Stands in for Apple's Bonjour Java API (com.apple.dnssd, not served): a registered service;
 * stop() withdraws it.
 */
public interface DNSSDRegistration extends DNSSDService {
}

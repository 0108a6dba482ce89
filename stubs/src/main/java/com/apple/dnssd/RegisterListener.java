package com.apple.dnssd;

/**
 * Stands in for Apple's Bonjour Java API (com.apple.dnssd, not served): the outcome of a register.
 */
public interface RegisterListener {
    void serviceRegistered(DNSSDRegistration registration, int flags, String serviceName,
                           String regType, String domain);

    void operationFailed(DNSSDService service, int errorCode);
}

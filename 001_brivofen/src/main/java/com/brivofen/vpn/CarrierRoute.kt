package com.brivofen.vpn

/** Hosts that leave through the carrier outbound: domain names and literal IPs. */
data class CarrierRoute(val domains: List<String>, val ips: List<String>) {
    val isEmpty: Boolean get() = domains.isEmpty() && ips.isEmpty()
}

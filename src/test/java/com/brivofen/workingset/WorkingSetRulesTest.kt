/*
 * Tests working-set parsing rules without a backend. It covers vv1 entitlement tickets built here
 * from JSON claims, canonical IP literals tagged by family, and vless and hysteria2 share links.
 * It also covers how WorkingSetConnectSource combines a cold node with the document's ticket into
 * a hysteria2 connection.
 */
package com.brivofen.workingset

import com.brivofen.data.server.ConcreteProtocol
import com.brivofen.data.workingset.ColdNode
import com.brivofen.data.workingset.EntitlementTicket
import com.brivofen.data.workingset.IpLiterals
import com.brivofen.data.workingset.OfflineConnection
import com.brivofen.data.workingset.WorkingSetConnectSource
import com.brivofen.data.workingset.WorkingSetDocument
import com.brivofen.data.workingset.parseHysteria2Uri
import com.brivofen.data.workingset.parseVlessUri
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class WorkingSetRulesTest {
    /**
     * Builds a three-part ticket from the vv1 prefix, the claims JSON in unpadded URL-safe Base64
     * and a fixed last part, sig.
     */
    private fun ticket(claims: String) =
        "vv1." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.encodeToByteArray()) + ".sig"

    @Test
    fun `a vv1 ticket reads its tier and expiry, other shapes do not parse`() {
        // A tier claim with surrounding spaces and a capital letter, here " Premium ", still
        // counts as premium.
        val premium = assertNotNull(EntitlementTicket.parse(ticket("""{"e":1000,"t":" Premium "}""")))
        assertTrue(premium.isPremium)
        // Expiry is inclusive: at second 1000 the ticket still holds, and at 1001 it has expired.
        assertFalse(premium.isExpiredAt(1000))
        assertTrue(premium.isExpiredAt(1001))
        // No expiry claim: never expired, and no tier claim is not premium.
        val bare = assertNotNull(EntitlementTicket.parse(ticket("{}")))
        assertFalse(bare.isPremium || bare.isExpiredAt(Long.MAX_VALUE))
        // A different version prefix, a fourth dot-separated part and a middle part that is not
        // Base64 each give null.
        assertNull(EntitlementTicket.parse(ticket("{}").replace("vv1.", "vv2.")))
        assertNull(EntitlementTicket.parse(ticket("{}") + ".extra"))
        assertNull(EntitlementTicket.parse("vv1.not*base64.sig"))
    }

    @Test
    fun `IP literals are canonical within one family`() {
        // Surrounding spaces are trimmed, and the result is tagged with its family, here v4/.
        assertEquals("v4/10.0.0.1", IpLiterals.canonical(" 10.0.0.1 "))
        // An octet with a leading zero and an octet above 255 are both refused.
        assertNull(IpLiterals.canonical("010.0.0.1"))
        assertNull(IpLiterals.canonical("256.0.0.1"))
        // Brackets are dropped, hex digits are lowercased, leading zeros are removed and :: is
        // expanded to all eight groups.
        assertEquals("v6/2001:db8:0:0:0:0:0:1", IpLiterals.canonical("[2001:DB8::0001]"))
        // The compressed and full spellings of one IPv6 address give the same canonical form.
        assertEquals(IpLiterals.canonical("::1"), IpLiterals.canonical("0:0:0:0:0:0:0:1"))
        // Eight groups plus :: is too many, and a zone suffix or a host name is refused as well.
        assertNull(IpLiterals.canonical("1:2:3:4:5:6:7:8::"))
        assertNull(IpLiterals.canonical("fe80::1%eth0"))
        assertNull(IpLiterals.canonical("example.test"))
        // An IPv4 form and an IPv6 form are not the same family.
        assertFalse(IpLiterals.sameFamily("v4/10.0.0.1", "v6/0:0:0:0:0:0:0:1"))
    }

    @Test
    fun `share links parse what can be dialled and refuse the rest`() {
        // A bracketed IPv6 host comes back without brackets, the fragment is only a label, and
        // splithttp is an accepted transport.
        val vless = assertNotNull(parseVlessUri("vless://id@[::1]:8443?type=splithttp&security=tls&sni=a.test#label"))
        assertEquals(Triple("::1", 8443, "splithttp"), Triple(vless.serverAddress, vless.serverPort, vless.transport))
        // security=tls does not count as reality.
        assertFalse(vless.usesReality)
        // Reality needs a public key; unknown transports and ports out of range are refused.
        assertNull(parseVlessUri("vless://id@h.test:443?security=reality"))
        assertNull(parseVlessUri("vless://id@h.test:443?type=ws&security=tls"))
        assertNull(parseVlessUri("vless://id@h.test:70000?security=tls"))

        // The password is percent-decoded (%40 becomes @). A port range keeps its full text in
        // serverPorts, while serverPort takes its first port, 20000. sni falls back to the host,
        // and pinSHA256 is carried through.
        val hy2 = assertNotNull(parseHysteria2Uri("hysteria2://p%40ss@h.test:20000-30000/?allowInsecure=true&pinSHA256=ab"))
        assertEquals(listOf("p@ss", "20000", "20000-30000", "h.test", "ab"),
            listOf(hy2.password, "${hy2.serverPort}", hy2.serverPorts, hy2.sni, hy2.pinSha256))
        // allowInsecure=true turns on insecure.
        assertTrue(hy2.insecure)
        // A link with an empty password is refused.
        assertNull(parseHysteria2Uri("hysteria2://@h.test:443"))
    }

    @Test
    fun `cold nodes dial hysteria2 with the ticket and need one`() {
        // A blank sni, here a single space, which the resolved leg replaces with the host.
        val cold = ColdNode(serverId = "c1", host = "h.test", port = 443, sni = " ")
        val withTicket = WorkingSetConnectSource({ WorkingSetDocument(ticket = "vv1.a.b", cold = listOf(cold)) })
        // The document's ticket becomes the hysteria2 password, dialled at the node's host with
        // the host as sni.
        val leg = assertIs<OfflineConnection.Hysteria2Connection>(withTicket.resolve("c1", ConcreteProtocol.HYSTERIA2))
        assertEquals(Triple("vv1.a.b", "h.test", "h.test"), Triple(leg.params.password, leg.params.serverAddress, leg.params.sni))
        // A cold node offers no XRAY leg.
        assertNull(withTicket.resolve("c1", ConcreteProtocol.XRAY))
        val noTicket = WorkingSetConnectSource({ WorkingSetDocument(cold = listOf(cold)) })
        // Without a ticket in the document, the cold node cannot be dialled.
        assertNull(noTicket.resolve("c1", ConcreteProtocol.HYSTERIA2))
        // A document holding only cold nodes counts as empty.
        assertTrue(WorkingSetDocument(cold = listOf(cold)).isEmpty())
    }
}

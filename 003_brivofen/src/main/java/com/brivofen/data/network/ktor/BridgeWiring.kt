/*
 * Wraps an S3BridgeTransport in a file-private class that exposes it as a read-only property.
 */
package com.brivofen.data.network.ktor

import com.brivofen.data.network.s3bridge.S3BridgeTransport

private class BridgeWiring(val transport: S3BridgeTransport)

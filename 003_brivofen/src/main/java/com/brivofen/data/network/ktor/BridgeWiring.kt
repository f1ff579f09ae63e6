/*
 * Wraps an S3BridgeTransport in a class that exposes it as a read-only property.
 */
package com.brivofen.data.network.ktor

import com.brivofen.data.network.s3bridge.S3BridgeTransport

internal class BridgeWiring(val transport: S3BridgeTransport)

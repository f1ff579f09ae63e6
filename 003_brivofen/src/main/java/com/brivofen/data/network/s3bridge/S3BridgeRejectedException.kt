/*
 * IOException that keeps the bridge's rejection reason both as a field and in its message.
 */
package com.brivofen.data.network.s3bridge

import java.io.IOException

class S3BridgeRejectedException(val reason: String) :
    IOException("S3 bridge rejected the request: $reason")

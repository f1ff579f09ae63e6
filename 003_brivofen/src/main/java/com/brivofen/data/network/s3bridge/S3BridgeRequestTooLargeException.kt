/*
 * Argument error whose message reports the request JSON's size in bytes.
 */
package com.brivofen.data.network.s3bridge

class S3BridgeRequestTooLargeException(size: Int) :
    IllegalArgumentException("request JSON is $size bytes")

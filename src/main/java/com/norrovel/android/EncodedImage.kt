package com.norrovel.android

/** An image ready for upload: its MIME type and the encoded bytes. */
class EncodedImage(val mime: String, val data: ByteArray)

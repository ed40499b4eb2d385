/*
 * Stand-in for JAI's com.sun.media.jai.codec.ByteArraySeekableStream: a stream over a byte array.
 */
package com.sun.media.jai.codec;

import java.io.ByteArrayInputStream;

public class ByteArraySeekableStream extends ByteArrayInputStream {

	public ByteArraySeekableStream(byte[] src) {
		super(src);
	}
}

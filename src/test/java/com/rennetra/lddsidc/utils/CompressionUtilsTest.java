/*
 * Checks that CompressionUtils.compress packs only the requested slice of an array, that
 * decompress and process both restore it, and that bad input yields null.
 */
package com.rennetra.lddsidc.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;

class CompressionUtilsTest {

	@Test
	void roundTripOfASliceAndNullOnBadInput() {
		byte[] data = new byte[70000];
		new Random(1).nextBytes(data);
		// Bytes 20000 to 59999 become one repeated value, so the data mixes random bytes with a
		// long run.
		Arrays.fill(data, 20000, 60000, (byte) 'a');
		// compress takes an offset and a length; decompress and process give back just that slice
		byte[] slice = Arrays.copyOfRange(data, 100, 65100);
		// Offsets 100 to 65099 cover random bytes on both sides of the run.
		byte[] packed = CompressionUtils.compress(data, 100, 65000);
		assertArrayEquals(slice, CompressionUtils.decompress(packed));
		assertArrayEquals(slice, CompressionUtils.process(packed));
		// A zero-length slice must come back as an empty array, not null.
		assertArrayEquals(new byte[0], CompressionUtils.decompress(CompressionUtils.compress(data, 0, 0)));

		assertNull(CompressionUtils.decompress("plain text, no zlib header".getBytes()));
		// Half of a valid packed stream is cut off.
		assertNull(CompressionUtils.decompress(Arrays.copyOf(packed, packed.length / 2)));
		assertNull(CompressionUtils.process(new byte[0]));
	}
}

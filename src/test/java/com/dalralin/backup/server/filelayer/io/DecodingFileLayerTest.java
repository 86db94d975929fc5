/*
 * Prepares a block the way the decoding layer reads it: 512 bytes of a repeating pattern,
 * compressed with Deflater, then encrypted with a cipher from a new key pair, and carrying a
 * checksum of the plain bytes. After writeBlock and readBlock the block must come back
 * decompressed to its plain length. verifyChecksum must accept the true checksum and throw
 * BlockFailedChecksumException for a zeroed 16-byte one.
 */
package com.dalralin.backup.server.filelayer.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.filelayer.DataBlock;
import com.dalralin.util.Checksum;
import com.dalralin.util.crypto.CipherSpec;
import com.dalralin.util.crypto.CryptoKeys;

import java.util.Arrays;
import java.util.zip.Deflater;

import org.junit.Test;

/** The decoding layer: a compressed, encrypted block is decrypted and decompressed; a bad checksum is caught. */
public class DecodingFileLayerTest {
	@Test
	public void decryptsAndDecompresses() throws Exception {
		byte[] plain = new byte[512];
		for (int i = 0; i < plain.length; i++) {
			// A period of 13 repeats often enough that the deflated output fits in a buffer the
			// size of the input.
			plain[i] = (byte) (i % 13);
		}
		Deflater deflater = new Deflater();
		deflater.setInput(plain);
		deflater.finish();
		byte[] packed = new byte[plain.length];
		// deflate returns the number of bytes it wrote, and copyOf trims the buffer to that
		// length.
		packed = Arrays.copyOf(packed, deflater.deflate(packed));
		CipherSpec key = CryptoKeys.createCipherSpec(CryptoKeys.generateKeyPair(1024), "pw");
		// The cipher obtained with true turns the compressed bytes into the stored form that the
		// layer must decode.
		byte[] stored = CryptoKeys.getCipher(key, true).doFinal(packed);

		DecodingFileLayer layer = new DecodingFileLayer(512, 2, 1, 1, key);
		DataBlock in = new DataBlock();
		in.data = stored;
		in.length = stored.length;
		in.compressed = true;
		Checksum checksum = new Checksum();
		checksum.update(plain);
		// The checksum is taken over the plain bytes, not the stored ones, so verification
		// compares it with the decoded data.
		in.checksum = checksum.digest();
		layer.writeBlock(in);
		DataBlock out = new DataBlock();
		layer.readBlock(out);
		assertFalse(out.compressed);
		assertEquals(plain.length, out.length);
		// The output buffer can be larger than the data, so only the range from dataOffset for
		// length bytes is compared.
		assertArrayEquals(plain, Arrays.copyOfRange(out.data, out.dataOffset, out.dataOffset + out.length));
		layer.verifyChecksum(out);

		// Sixteen zero bytes replace the real digest, so the next check must fail.
		out.checksum = new byte[16];
		try {
			layer.verifyChecksum(out);
			fail("a wrong checksum passed");
		} catch (BlockFailedChecksumException expected) {
		}
	}
}

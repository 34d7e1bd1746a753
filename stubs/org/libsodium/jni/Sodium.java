// Stand-in for libsodium-jni's Sodium: the called functions with libsodium's semantics, computed with BouncyCastle.
package org.libsodium.jni;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.Salsa20Engine;
import org.bouncycastle.crypto.engines.XSalsa20Engine;
import org.bouncycastle.crypto.macs.Poly1305;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.math.ec.rfc7748.X25519;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.Pack;

import java.security.SecureRandom;

public class Sodium
{
	private static final SecureRandom RANDOM = new SecureRandom();

	public static int crypto_box_macbytes() {return 16;}

	public static int crypto_secretbox_macbytes() {return 16;}

	public static int crypto_hash_sha256(byte[] out, byte[] in, int inlen)
	{
		SHA256Digest d = new SHA256Digest();
		d.update(in, 0, inlen);
		d.doFinal(out, 0);
		return 0;
	}

	/**
	 * A random secret key, kept unclamped as libsodium does; X25519 clamps it on use.
	 */
	public static int crypto_box_curve25519xsalsa20poly1305_keypair(byte[] pk, byte[] sk)
	{
		RANDOM.nextBytes(sk);
		X25519.scalarMultBase(sk, 0, pk, 0);
		return 0;
	}

	/**
	 * Output is the 16-byte Poly1305 tag followed by the XSalsa20 ciphertext. The first 32 bytes of
	 * the key stream are the one-time Poly1305 key.
	 */
	public static int crypto_secretbox_easy(byte[] c, byte[] m, int mlen, byte[] n, byte[] k)
	{
		XSalsa20Engine x = new XSalsa20Engine();
		Poly1305 mac = polyKey(x, n, k);
		x.processBytes(m, 0, mlen, c, 16);
		mac.update(c, 16, mlen);
		mac.doFinal(c, 0);
		return 0;
	}

	/**
	 * Returns -1 and writes nothing when the tag does not match.
	 */
	public static int crypto_secretbox_open_easy(byte[] m, byte[] c, int clen, byte[] n, byte[] k)
	{
		if (clen < 16) {
			return -1;
		}
		XSalsa20Engine x = new XSalsa20Engine();
		Poly1305 mac = polyKey(x, n, k);
		byte[] tag = new byte[16];
		mac.update(c, 16, clen - 16);
		mac.doFinal(tag, 0);
		if (!Arrays.constantTimeAreEqual(16, tag, 0, c, 0)) {
			return -1;
		}
		x.processBytes(c, 16, clen - 16, m, 0);
		return 0;
	}

	public static int crypto_box_easy(byte[] c, byte[] m, int mlen, byte[] n, byte[] pk, byte[] sk)
	{
		byte[] k = beforenm(pk, sk);
		return k == null ? -1 : crypto_secretbox_easy(c, m, mlen, n, k);
	}

	public static int crypto_box_open_easy(byte[] m, byte[] c, int clen, byte[] n, byte[] pk, byte[] sk)
	{
		byte[] k = beforenm(pk, sk);
		return k == null ? -1 : crypto_secretbox_open_easy(m, c, clen, n, k);
	}

	private static Poly1305 polyKey(XSalsa20Engine x, byte[] n, byte[] k)
	{
		x.init(true, new ParametersWithIV(new KeyParameter(k, 0, 32), n, 0, 24));
		byte[] pk = new byte[32];
		x.processBytes(pk, 0, 32, pk, 0);
		Poly1305 mac = new Poly1305();
		mac.init(new KeyParameter(pk));
		return mac;
	}

	/**
	 * HSalsa20(X25519(sk, pk), zero nonce); null for an all-zero shared secret, where libsodium
	 * fails. salsaCore adds the input words at the end, so they are taken off again.
	 */
	private static byte[] beforenm(byte[] pk, byte[] sk)
	{
		byte[] s = new byte[32];
		if (!X25519.calculateAgreement(sk, 0, pk, 0, s, 0)) {
			return null;
		}
		int[] in = new int[16], x = new int[16];
		in[0] = 0x61707865; in[5] = 0x3320646e; in[10] = 0x79622d32; in[15] = 0x6b206574;
		Pack.littleEndianToInt(s, 0, in, 1, 4);
		Pack.littleEndianToInt(s, 16, in, 11, 4);
		Salsa20Engine.salsaCore(20, in, x);
		byte[] k = new byte[32];
		int[] idx = {0, 5, 10, 15, 6, 7, 8, 9};
		for (int i = 0; i < 8; i++) {
			Pack.intToLittleEndian(x[idx[i]] - in[idx[i]], k, i * 4);
		}
		return k;
	}
}

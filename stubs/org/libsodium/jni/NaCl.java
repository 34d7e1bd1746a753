// Stand-in for libsodium-jni's NaCl loader: the functions are pure Java (BouncyCastle), nothing to load.
package org.libsodium.jni;

public class NaCl
{
	private static final Sodium SODIUM = new Sodium();

	public static Sodium sodium() {return SODIUM;}
}

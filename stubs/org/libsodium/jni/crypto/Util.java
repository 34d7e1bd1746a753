// Stand-in for libsodium-jni's crypto.Util (the called helper only).
package org.libsodium.jni.crypto;

public class Util
{
	public static byte[] zeros(int n) {return new byte[n];}
}

// Stand-in for SimpleDiskCache: string and stream entries kept as files, one per key, in a folder of the cache dir.
package com.simplediskcache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;

public class SimpleDiskCache
{
	private final File dir;
	private final long maxSize;

	private SimpleDiskCache(File dir, long maxSize)
	{
		this.dir = dir;
		this.maxSize = maxSize;
	}

	/**
	 * Each app version has its own folder, so entries of another version are not seen.
	 */
	public static SimpleDiskCache open(File dir, int appVersion, long maxSize) throws IOException
	{
		File d = new File(dir, "simplediskcache" + appVersion);
		if (!d.isDirectory() && !d.mkdirs()) {
			throw new IOException("can't create " + d);
		}
		return new SimpleDiskCache(d, maxSize);
	}

	private File file(String key)
	{
		return new File(dir, URLEncoder.encode(key, StandardCharsets.UTF_8));
	}

	public StringEntry getString(String key) throws IOException
	{
		File f = file(key);
		return f.isFile() ? new StringEntry(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)) : null;
	}

	public InputStreamEntry getInputStream(String key) throws IOException
	{
		File f = file(key);
		return f.isFile() ? new InputStreamEntry(new FileInputStream(f)) : null;
	}

	public void put(String key, String value) throws IOException
	{
		Files.write(file(key).toPath(), value.getBytes(StandardCharsets.UTF_8));
		trim();
	}

	public void put(String key, InputStream is) throws IOException
	{
		Files.copy(is, file(key).toPath(), StandardCopyOption.REPLACE_EXISTING);
		trim();
	}

	/**
	 * Drops the oldest entries while the folder is over maxSize.
	 */
	private void trim()
	{
		File[] fs = dir.listFiles();
		long size = 0;
		for (File f : fs) {
			size += f.length();
		}
		// Entries are evicted in order of when they were last written, so reading an entry does
		// not keep it in the cache. The library's cache is built on DiskLruCache, which evicts the
		// least recently used entries, reads included.
		Arrays.sort(fs, Comparator.comparingLong(File::lastModified));
		for (int i = 0; size > maxSize && i < fs.length; i++) {
			size -= fs[i].length();
			fs[i].delete();
		}
	}

	public static class StringEntry
	{
		private final String string;

		StringEntry(String string) {this.string = string;}

		public String getString() {return string;}
	}

	public static class InputStreamEntry
	{
		private final InputStream inputStream;

		InputStreamEntry(InputStream inputStream) {this.inputStream = inputStream;}

		public InputStream getInputStream() {return inputStream;}

		public void close() throws IOException {inputStream.close();}
	}
}

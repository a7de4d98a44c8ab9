/*
 * Wraps java.io file work in one shared, stateless instance: existence checks, recursive deletion,
 * copying, text reading and writing, folder listings, and zip packing and unpacking. Most public
 * methods catch IOException, log it through SSLog.e and return quietly, so callers see only a null
 * result or no effect. Every byte move goes through the static writeStream and copy helpers, and
 * HttpClientUtil reuses both. writeStream makes the parent folders first and then streams through
 * copy.
 */
package com.ralvevex.android.developer.natives.file;

import com.ralvevex.android.developer.RalvevexApplication;
import com.ralvevex.android.util.SSLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * File helpers for the app's files. A failure is logged, never thrown; missing paths are no
 * error. Virtual paths are relative to the web root, &lt;filesDir&gt;/html.
 */
public class FileService {

	/**
	 * Created eagerly when the class loads; the class has no fields, so calls share no state.
	 */
	private static final FileService instance = new FileService();

	public static FileService singleton() {
		return instance;
	}

	/** 1 when the file or folder exists, else 0. */
	public int isExistsFile(String path) {
		return new File(path).exists() ? 1 : 0;
	}

	/** Deletes the file (or folder, with its content). */
	public void deleteFile(String path) {
		// Same as deleteDir, since the recursive delete also handles a plain file.
		deleteDir(path);
	}

	/** Deletes the folder with its content (or the file). */
	public void deleteDir(String path) {
		// Returns before a null path can reach File's constructor, which would throw a
		// NullPointerException.
		if (path == null || path.length() == 0) {
			return;
		}
		delete(new File(path));
	}

	private static void delete(File file) {
		// listFiles gives null for a plain file or a missing path, which ends the recursion.
		// Children are deleted first because File.delete fails on a folder that is not empty.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/** Copies src to dst, replacing it; dst's folders are made. */
	public void copyFileFrom(String src, String dst) {
		try {
			// A missing src makes this constructor throw FileNotFoundException, which is logged
			// below; dst is then never opened.
			InputStream in = new FileInputStream(src);
			try {
				writeStream(in, dst);
			} finally {
				// Closing in finally releases the source handle even when writing dst fails.
				in.close();
			}
		} catch (IOException e) {
			SSLog.e("FileService.copyFileFrom", src + " -> " + dst, e);
		}
	}

	public String getRealPathByVirtualPath(String virtualPath) {
		// The web root is rebuilt on every call and virtualPath is appended as given. "a/b.html"
		// yields <filesDir>/html/a/b.html, and getAbsolutePath does not collapse ".." segments.
		File webRoot = new File(RalvevexApplication.singleton().getFilesDir(), "html");
		return new File(webRoot, virtualPath).getAbsolutePath();
	}

	/** Zips the content of dir, entries named by their paths relative to dir. */
	public void compressZipFromDir(String dir, String zipPath) {
		try {
			File zipFile = new File(zipPath);
			// getParentFile is null for a bare name such as "out.zip", so there is no folder to
			// make.
			if (zipFile.getParentFile() != null) {
				zipFile.getParentFile().mkdirs();
			}
			ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile));
			try {
				// The empty prefix makes entry names relative to dir, so dir itself gets no entry
				// of its own.
				addToZip(zip, new File(dir), "");
			} finally {
				zip.close();
			}
		} catch (IOException e) {
			SSLog.e("FileService.compressZipFromDir", dir + " -> " + zipPath, e);
		}
	}

	private static void addToZip(ZipOutputStream zip, File dir, String prefix) throws IOException {
		// A missing dir or a plain file gives null and leaves an empty zip rather than an error.
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			String name = prefix + child.getName();
			if (child.isDirectory()) {
				// A folder gets its own entry ending in '/' before its children, so empty folders
				// survive a round trip through decompressZip.
				zip.putNextEntry(new ZipEntry(name + "/"));
				zip.closeEntry();
				addToZip(zip, child, name + "/");
			} else {
				zip.putNextEntry(new ZipEntry(name));
				InputStream in = new FileInputStream(child);
				try {
					// copy leaves zip open so later entries can still be written; closeEntry then
					// ends this one.
					copy(in, zip);
				} finally {
					in.close();
				}
				zip.closeEntry();
			}
		}
	}

	/** Unzips into destDir, keeping the folders; entries that would land outside it are skipped. */
	public void decompressZip(String zipPath, String destDir) {
		try {
			decompressZip(new FileInputStream(zipPath), destDir);
		} catch (IOException e) {
			SSLog.e("FileService.decompressZip", zipPath + " -> " + destDir, e);
		}
	}

	/** The same from a zip stream, which is closed; a failure is thrown. */
	public void decompressZip(InputStream zipStream, String destDir) throws IOException {
		// The trailing separator stops a sibling folder such as /data/outside from passing the
		// prefix test for /data/out.
		String root = new File(destDir).getCanonicalPath() + File.separator;
		ZipInputStream zip = new ZipInputStream(zipStream);
		try {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				// An entry named "../x" resolves above destDir, fails the prefix test below and is
				// skipped without a log.
				File target = new File(destDir, entry.getName());
				if (!target.getCanonicalPath().startsWith(root)) {
					continue;
				}
				if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					// ZipInputStream reports end of stream at the end of each entry, so
					// writeStream copies only this entry and leaves zip open for getNextEntry.
					writeStream(zip, target.getPath());
				}
			}
		} finally {
			zip.close();
		}
	}

	/** The file's text (UTF-8); null when it cannot be read. */
	public String readAllText(String path) {
		try {
			InputStream in = new FileInputStream(path);
			try {
				java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
				copy(in, out);
				// Decoding once, after all bytes are collected, keeps multibyte characters that
				// straddle a buffer boundary intact.
				return new String(out.toByteArray(), StandardCharsets.UTF_8);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			SSLog.e("FileService.readAllText", path, e);
			return null;
		}
	}

	/** Writes the text (UTF-8), replacing the file; its folders are made. */
	public void writeTextToFile(String path, String text) {
		try {
			writeStream(new java.io.ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), path);
		} catch (IOException e) {
			SSLog.e("FileService.writeTextToFile", path, e);
		}
	}

	/**
	 * The names in dir: flag 0 gives its files, any other flag its files and folders. Empty when
	 * dir is missing.
	 */
	public List<String> listFileNamesInDir(String dir, int flag) {
		List<String> names = new ArrayList<String>();
		File[] children = new File(dir).listFiles();
		if (children != null) {
			for (File child : children) {
				// With flag 0, only entries for which isFile holds are kept. Names come in
				// listFiles order, which is not sorted.
				if (flag != 0 || child.isFile()) {
					names.add(child.getName());
				}
			}
		}
		return names;
	}

	/** Writes the rest of in to path, replacing the file; its folders are made. in is left open. */
	public static void writeStream(InputStream in, String path) throws IOException {
		File file = new File(path);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		// FileOutputStream truncates an existing file, which makes the write a replacement.
		OutputStream out = new FileOutputStream(file);
		try {
			copy(in, out);
		} finally {
			out.close();
		}
	}

	/** Copies the rest of in to out; neither is closed. */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		// read returns -1 at end of stream and never 0 with a non-empty buffer. For example,
		// 20,000 bytes are written as 8192, 8192 and 3616.
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
	}
}

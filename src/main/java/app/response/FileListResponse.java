/*
 * Builds a listing of files under a base directory. scan walks a file or directory tree
 * depth-first, and addEntry records each entry's canonical file and its base-relative path in two
 * parallel lists. toJsonObject turns those lists into an array of per-file descriptions. Directory
 * sizes are computed recursively at serialization time, not during scanning.
 */
package app.response;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import errors.ExceptionWrapper;

public final class FileListResponse extends BaseResponse {

	/**
	 * Parallel to relativePaths: index i of both lists refers to the same entry, and
	 * buildPathsArray relies on that.
	 */
	public final List canonicalFiles;
	public final List relativePaths;

	public FileListResponse() {
		this.canonicalFiles = new ArrayList();
		this.relativePaths = new ArrayList();
	}

	@Override
	public JSONObject toJsonObject() throws JSONException {
		final JSONObject jResp = super.toJsonObject();
		// Replaces the inherited status with a fixed value.
		jResp.put("status", "listAppFiles");
		jResp.put("paths", buildPathsArray());
		return jResp;
	}

	public final void collectFiles(final File baseDir, final File fileLike) {
		final File[] files = fileLike.listFiles();
		if (files == null) {
			return;
		}
		// A subdirectory's contents are added before the subdirectory itself.
		for (final File f : files) {
			if (f.isDirectory()) {
				collectFiles(baseDir, f);
			}
			addEntry(baseDir, f);
		}
	}

	/**
	 * The starting file is added after its contents; if it is baseDir itself, addEntry skips it.
	 */
	public void scan(final File baseDir, final File fileLike) {
		if (fileLike.isDirectory()) {
			collectFiles(baseDir, fileLike);
		}
		addEntry(baseDir, fileLike);
	}

	/**
	 * fileLike must resolve strictly under baseDir. For example, base /data/app and file
	 * /data/app/x/y.txt give "x/y.txt". Entries that resolve elsewhere, including baseDir itself,
	 * are not added.
	 */
	public final void addEntry(final File baseDir, final File fileLike) {
		final File canonicalDir;
		final File canonicalFile;
		try {
			canonicalDir = baseDir.getCanonicalFile();
			canonicalFile = fileLike.getCanonicalFile();
		} catch (final IOException e) {
			// Canonicalization resolves symlinks and "..", so a link pointing outside the base
			// fails the prefix check below. I/O errors are rethrown through ExceptionWrapper.wrap.
			throw ExceptionWrapper.wrap(e);
		}
		final String canonicalRootDir = canonicalDir.getAbsolutePath();
		final String canonicalBaseDir;
		// The trailing slash makes the prefix test match whole directory names only: base
		// /data/app then rejects /data/apple/f.
		if(!canonicalRootDir.endsWith("/")){
			canonicalBaseDir = canonicalRootDir + "/";
		} else {
			canonicalBaseDir = canonicalRootDir;
		}

		// Path of the file relative to the base directory
		final String canonicalFileString = canonicalFile.getAbsolutePath();
		if (!canonicalFileString.startsWith(canonicalBaseDir)) {
			return;
		}
		final String canonicalPathRelative = canonicalFileString.substring(canonicalBaseDir.length());

		this.canonicalFiles.add(canonicalFile);
		this.relativePaths.add(new File(canonicalPathRelative));
	}

	/**
	 * Recursively sums the lengths of regular files. Unlistable or empty directories count as
	 * zero, and entries that are neither files nor directories are ignored.
	 */
	public final long directorySize(final File parent) {
		long size = 0;
		final File[] files = parent.listFiles();
		if (files == null || files.length == 0) {
			return size;
		}
		for (final File file : files) {
			if(file.isFile()){
				size += file.length();
			} else if(file.isDirectory()){
				size += directorySize(file);
			}
		}
		return size;
	}

	public final JSONArray buildPathsArray() throws JSONException {
		final JSONArray paths = new JSONArray();
		final int size = this.canonicalFiles.size();

		for (int i=0; i<size; i++) {
			final File ff = (File) this.canonicalFiles.get(i);
			final File rf = (File) this.relativePaths.get(i);
			paths.put(describeFile(ff, rf));
		}
		return paths;
	}

	public final JSONObject describeFile(final File ff, final File rf) throws JSONException {
		final String type = ff.isFile()
				? "file"
				: ff.isDirectory()
					? "directory"
					: "unknown";
		// The name and path come from the relative path, so the JSON holds paths relative to the
		// base.
		final String fileName = rf.getName();
		final String filePath = rf.getPath();

		final long size;
		if (ff.isFile()) {
			size = ff.length();
		} else if (ff.isDirectory()) {
			// A directory reports the total size of its contents, so its tree is walked again for
			// each directory entry.
			size = directorySize(ff);
		}else{
			size = 0;
		}
		final boolean hidden = ff.isHidden();
		final boolean readable = ff.canRead();
		final boolean writable = ff.canWrite();
		final boolean executable = ff.canExecute();
		// The modification time is reported as 0 when the file is not readable.
		final long lastModified = readable ? ff.lastModified() : 0;

		final JSONObject data = new JSONObject();
		data.put("type", type);
		data.put("name", fileName);
		data.put("path", filePath);
		data.put("size", size);
		data.put("hidden", hidden);
		data.put("lastModified",lastModified);
		data.put("readable", readable);
		data.put("writable", writable);
		data.put("executable", executable);
		return data;
	}
}

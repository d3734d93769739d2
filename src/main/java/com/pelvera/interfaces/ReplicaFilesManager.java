/*
 * Registers one file or an array of files with a type and row id, returning the manager for
 * chaining; note that addFile takes the name before the extension while addFiles takes the
 * extension first.
 */
package com.pelvera.interfaces;

import android.content.Context;

import androidx.annotation.Keep;

import data.ReplicaFileType;

import java.io.File;

@Keep
public interface ReplicaFilesManager {

	@Keep
	ReplicaFilesManager addFile(Context context, File file, ReplicaFileType fileType, String rowID, String fileName, String fileExtension);

	@Keep
	ReplicaFilesManager addFiles(Context context, File[] files, ReplicaFileType fileType, String rowid, String extension, String fileName);

}

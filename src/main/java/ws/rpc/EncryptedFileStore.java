/*
 * Checks whether a file exists, turns raw file bytes into EncodedData and accepts an AppDescriptor
 * listener.
 */
package ws.rpc;

import java.io.File;

import app.license.AppDescriptor;

import data.EncodedData;

public interface EncryptedFileStore {
	boolean exists(File file);
	EncodedData readBytes(byte[] fileData);
	void setListener(AppDescriptor name);
}

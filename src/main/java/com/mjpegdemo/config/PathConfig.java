/*
 * Resolves everything against the external storage root: getSdcardAvilibleSize reports that
 * volume's free space and savePhoto writes a byte array into a folder below it, so both depend on
 * getRootPath.
 */
package com.mjpegdemo.config;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Where photos and videos are kept: the root of the external storage.
 */
public class PathConfig {

	// 外部存储根目录，不带末尾的斜杠
	public String getRootPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/**
	 * Free space of the external storage in MB.
	 */
	public long getSdcardAvilibleSize() {
		// Integer division rounds down twice: 1,610,612,736 usable bytes give 1536 MB, and
		// anything under 1 MB gives 0.
		return new File(getRootPath()).getUsableSpace() / 1024 / 1024;
	}

	/**
	 * Writes data to root/dir/name, creating the folders.
	 */
	public void savePhoto(String dir, String name, byte[] data) {
		File folder = new File(getRootPath() + "/" + dir);
		folder.mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(new File(folder, name));
			out.write(data);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

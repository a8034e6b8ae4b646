/*
 * deleteDir and deleteSubDirs call each other to remove a tree depth first, and a failed single
 * delete is ignored. upZipFile streams each zip entry into a target folder and passes IO errors to
 * the caller. ImageToBase64 reads a URL into memory and encodes it, swallowing every error.
 */
package com.brabetor.plugins.fileDown.util;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File helpers of the download plugin: deleting folders, unpacking zips and fetching covers.
 */
public class FileUtil {

	/**
	 * 删除目录及其下所有文件
	 */
	public static void deleteDir(File dir) {
		deleteSubDirs(dir);
		// The folder is removed last because File.delete fails on a directory that is not empty.
		dir.delete();
	}

	/**
	 * 清空目录，保留目录本身
	 */
	public static void deleteSubDirs(File dir) {
		File[] files = dir.listFiles();
		// listFiles gives null for a missing path or a plain file, so in either case nothing is
		// done.
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				deleteDir(f);
			} else {
				f.delete();
			}
		}
	}

	public static void deleteFile(File file) {
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * 解压zip文件到指定目录，按需创建子目录
	 */
	public static void upZipFile(File zipFile, String folderPath) throws IOException {
		ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
		try {
			byte[] buffer = new byte[1024 * 8];
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				// Entry names are joined to folderPath as given; for example, "img/a.txt" under
				// "/c1/a1" lands at /c1/a1/img/a.txt.
				File out = new File(folderPath, entry.getName());
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				// Creates the parent folders, so a zip that lists a file before its directory
				// entry, or without one, still unpacks.
				out.getParentFile().mkdirs();
				OutputStream os = new FileOutputStream(out);
				try {
					int len;
					// read on a ZipInputStream stops at the end of the current entry, so each file
					// gets only its own bytes.
					while ((len = zis.read(buffer)) != -1) {
						os.write(buffer, 0, len);
					}
				} finally {
					os.close();
				}
			}
		} finally {
			zis.close();
		}
	}

	/**
	 * 下载图片并转为不换行的Base64，失败时返回""
	 */
	public static String ImageToBase64(String imgUrl) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(imgUrl).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024 * 8];
			int len;
			while ((len = is.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			is.close();
			// NO_WRAP keeps the text on a single line, so it can be placed directly into a data
			// URL.
			return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
		} catch (Exception e) {
			return "";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}

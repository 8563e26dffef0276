/*
 * Moves data through GZIP in 1024-byte chunks: compressStream and decompressStream do the work,
 * and the byte-array and file methods open streams, call them, then close the streams. File
 * methods derive the output name by adding or removing ".gz", or use a given path, and can delete
 * the source afterwards. Closing the GZIP wrapper also closes the stream it wraps, so the callers'
 * own close calls repeat it.
 */
package com.alberio.muf.deviceid;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * 
 * 压缩解压缩工具类
 * 
 */

public final class GzipUtils {

	/**
	 * gz后缀
	 */
	public static final String GZIP_SUFFIX = ".gz";

	/**
	 * 缓冲区大小
	 */
	public static final int BUFFER_SIZE = 1024;

	/**
	 * 压缩bytes数组
	 * 
	 * @param data
	 *            要压缩的字节数组
	 * @return 压缩成功后的字节数组
	 */
	public static byte[] compressBytes(byte[] data) throws Exception {
		ByteArrayInputStream is = new ByteArrayInputStream(data);
		ByteArrayOutputStream os = new ByteArrayOutputStream();

		// compressStream closes os through the GZIP stream; ByteArrayOutputStream still returns
		// its bytes after close.
		compressStream(is, os);

		byte[] result = os.toByteArray();
		os.flush();
		os.close();
		is.close();
		return result;
	}

	/**
	 * 压缩单个文件(对原文件进行替换）
	 * 
	 * @param file
	 *            要压缩的文件
	 */
	public static void compressFile(File file) throws Exception {
		compressFileTo(file, true, null);
	}

	/**
	 * 压缩单个文件(可以自定义压缩后的路径)
	 * 
	 * @param file
	 *            要压缩的文件
	 */
	public static void compressFileTo(File file, boolean needDeleteOld, String newPath) throws Exception {
		// A null or empty newPath means the file's path plus ".gz", e.g. log.txt becomes
		// log.txt.gz.
		if (TextUtils.isEmpty(newPath)) {
			newPath = file.getPath() + GZIP_SUFFIX;
		}
		FileInputStream fis = new FileInputStream(file);
		FileOutputStream fos = new FileOutputStream(newPath);

		compressStream(fis, fos);

		fis.close();
		fos.flush();
		fos.close();

		// 是否删除源文件
		if (needDeleteOld) {
			file.delete();
		}
	}

	/**
	 * 使用GZip压缩一段数据
	 * 
	 * @param is
	 *            输入
	 * @param os
	 *            输出
	 */
	public static void compressStream(InputStream is, OutputStream os) throws Exception {
		// close writes the GZIP trailer; without it the output would be an incomplete archive.
		GZIPOutputStream gos = new GZIPOutputStream(os);

		int count;
		byte data[] = new byte[BUFFER_SIZE];
		// Only count bytes are written each round, since the last read usually fills part of the
		// buffer.
		while ((count = is.read(data, 0, BUFFER_SIZE)) != -1) {
			gos.write(data, 0, count);
		}

		gos.flush();
		gos.close();
	}

	/**
	 * 压缩指定路径的文件(压缩后删除原文件)
	 * 
	 * @param path
	 *            需要压缩文件的路径
	 */
	public static void compressPath(String path) throws Exception {
		// Writes path plus ".gz" and deletes the source.
		compressPathOptionally(path, true);
	}

	/**
	 * 压缩指定路径的文件(可选择是否删除原文件)
	 * 
	 * @param path
	 *            需要压缩文件的路径
	 */
	public static void compressPathOptionally(String path, boolean needDelOldFile) throws Exception {
		compressFileTo(new File(path), needDelOldFile, null);
	}

	/**
	 * 将文件压缩到指定文件
	 */
	public static void compressFileCopy(String oldfile, String newfile) throws Exception {
		// Output goes to exactly newfile, with no suffix added; the source is kept.
		FileInputStream fis = new FileInputStream(oldfile);
		FileOutputStream fos = new FileOutputStream(newfile);

		compressStream(fis, fos);

		fis.close();
		fos.flush();
		fos.close();
	}

	/**
	 * 
	 * 解压缩bytes
	 */
	public static byte[] decompressBytes(byte[] rawData) throws Exception {
		// rawData must be GZIP data, or decompressStream throws before producing output.
		ByteArrayInputStream is = new ByteArrayInputStream(rawData);
		ByteArrayOutputStream os = new ByteArrayOutputStream();

		decompressStream(is, os);

		byte[] result = os.toByteArray();
		os.flush();
		os.close();
		is.close();
		return result;
	}

	/**
	 * 解压缩文件(原文件覆盖)
	 */
	public static void decompressFile(File file) throws Exception {
		decompressFileTo(file, true, null);
	}

	/**
	 * 解压缩文件
	 * 
	 * @param file
	 *            要解压缩的文件
	 * @param needDeleteGzip
	 *            解压后是否删除压缩包
	 * @param newPath
	 *            解压的路径
	 */
	public static void decompressFileTo(File file, boolean needDeleteGzip, String newPath) throws Exception {

		FileInputStream fis = new FileInputStream(file);
		FileOutputStream fos = null;

		if (newPath == null || newPath.isEmpty()) {
			// Only the name's trailing ".gz" is removed, e.g. data.txt.gz becomes data.txt. Without
			// it the output would be the archive itself, so nothing is written.
			if (!file.getName().endsWith(GZIP_SUFFIX)) {
				fis.close();
				throw new IOException("not a " + GZIP_SUFFIX + " file: " + file);
			}
			fos = new FileOutputStream(file.getPath().substring(0, file.getPath().length() - GZIP_SUFFIX.length()));
		} else {
			// newPath names a directory, created if missing. The output inside it has every ".gz"
			// removed from the name, e.g. a.gz.txt.gz becomes a.txt.
			File dir = new File(newPath);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			fos = new FileOutputStream(newPath + File.separator + file.getName().replace(GZIP_SUFFIX, ""));
		}

		decompressStream(fis, fos);

		fis.close();
		fos.flush();
		fos.close();

		// The archive is deleted only after the output has been written and closed.
		if (needDeleteGzip) {
			file.delete();
		}
	}

	/**
	 * 将文件解压缩到指定文件
	 */
	public static void decompressFileCopy(String oldfile, String newfile) throws Exception {
		FileInputStream fis = new FileInputStream(oldfile);
		FileOutputStream fos = new FileOutputStream(newfile);

		decompressStream(fis, fos);

		fis.close();
		fos.flush();
		fos.close();
	}

	/**
	 * 
	 * 文件解压缩流
	 * 
	 * @param is
	 *            输入流
	 * @param os
	 *            输出流
	 */
	public static void decompressStream(InputStream is, OutputStream os) throws Exception {
		// The constructor reads and checks the GZIP header, so non-GZIP input throws before
		// anything is written to os.
		GZIPInputStream gis = new GZIPInputStream(is);

		int count;
		byte data[] = new byte[BUFFER_SIZE];
		while ((count = gis.read(data, 0, BUFFER_SIZE)) != -1) {
			os.write(data, 0, count);
		}
		gis.close();
	}

	/**
	 * 解压缩指定路径的文件(解压后删除压缩包)
	 * 
	 * @param path
	 *            需要解压缩的路径
	 */
	public static void decompressPath(String path) throws Exception {
		// Decompresses next to the archive, then deletes the archive.
		compressPathTo(path, true, null);
	}

	/**
	 * 解压缩指定路径的文件
	 * 
	 * @param path
	 *            需要解压缩的路径
	 * @param needDelOldFile
	 *            是否删除解压缩前的文件
	 * @param newPath
	 *            解压缩到指定的文件夹下
	 */
	public static void compressPathTo(String path, boolean needDelOldFile, String newPath) throws Exception {
		// Passes straight through to decompressFileTo.
		decompressFileTo(new File(path), needDelOldFile, newPath);
	}

}

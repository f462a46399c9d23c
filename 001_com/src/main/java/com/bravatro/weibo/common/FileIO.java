/*
 * Static helpers that delete, list, read, write, copy and move local files, with no shared state.
 * Failures are reported by a return value (false, null or -1) after printing the stack trace, not
 * by throwing. deleteFile and clearDir call each other to empty directory trees, and cutFile
 * builds on copyFile, which builds on copyNew.
 */
package com.bravatro.weibo.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class FileIO {

	/**
	 * A directory is emptied through clearDir first, because File.delete removes only empty
	 * directories. Null or missing input does nothing.
	 */
	public static void deleteFile(File fileSource) {
		if (fileSource != null && fileSource.exists()) {
			if (fileSource.isFile())
				fileSource.delete();
			else {
				clearDir(fileSource);
				fileSource.delete();
			}
		}
	}

	public static void clearDir(File dir) {
		if (dir != null && dir.exists() && !dir.isFile()) {
			File[] listFiles = dir.listFiles();
			if (listFiles != null) {
				int count = listFiles.length;
				for (int i = 0; i < count; i++)
					deleteFile(listFiles[i]);
			}
		}
	}

	/**
	 * Deletes direct entries whose modification time differs from curTime by more than expire in
	 * either direction. Example: curTime 10000, lastModified 4000 and expire 5000 give 6000 >
	 * 5000, so the entry is deleted.
	 */
	public static void clearExpire(File dir, long curTime, long expire) {
		if (dir.exists() && dir.isDirectory()) {
			File[] files = dir.listFiles();
			if (files != null)
				for (File f : files) {
					if (Math.abs(curTime - f.lastModified()) > expire)
						f.delete();
				}
		}
	}

	/**
	 * Returns entries sorted by modification time, newest first when time_t is true and oldest
	 * first otherwise, or null if dir is not a directory.
	 */
	public static File[] listFiels(File dir, boolean time_t) {
		File[] ret = null;
		if (dir.exists() && dir.isDirectory()) {
			ret = dir.listFiles();
			if (ret != null) {
				int len = ret.length;
				// The index is packed into the last three decimal digits of each key, so 1000 or
				// more entries cannot be encoded and are returned in listing order.
				if (len >= 1000) return ret;
				// sort keys: modification time with the original index in the last three digits
				long[] list = new long[len];
				for (int i = 0; i < len; i++) {
					// Example: lastModified 5000 at index 7 gives key 5000007. Sorting orders by
					// time, then by index, and key % 1000 recovers 7.
					list[i] = ret[i].lastModified() * 1000 + i;
				}
				Arrays.sort(list);
				File[] ret2 = new File[len];
				if (time_t) {
					for (int i = 0; i < len; i++) {
						int ii = (int)(list[len - i - 1] % 1000);
						ret2[i] = ret[ii];
					}
				} else {
					for (int i = 0; i < len; i++) {
						int ii = (int)(list[i] % 1000);
						ret2[i] = ret[ii];
					}
				}
				ret = ret2;
			}
		}
		return ret;
	}

	public static boolean writeFile(String strText, String strFilePath) {
		boolean bRet = false;
		try {
			FileWriter fw = new FileWriter(strFilePath);
			try {
				fw.write(strText);
			} finally {
				fw.close();
			}
			bRet = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bRet;
	}
	
	/**
	 * When not appending, the data goes to a sibling ".tmp" file, which then replaces out, so a
	 * failed read does not leave out half-written. When appending, it writes straight onto out.
	 * The caller closes input.
	 */
	public static boolean writeFile(InputStream input, File out, boolean append) {
		File tmpOut = out;
		FileOutputStream fo = null;
		try {
			if (!append)
				tmpOut = new File(out.getAbsolutePath() + ".tmp");
			if (!tmpOut.exists())
				tmpOut.createNewFile();

			fo = new FileOutputStream(tmpOut, append);
			byte[] buf = new byte[4 * 1024];
			int len;
			while ((len=input.read(buf))!=-1) {
				fo.write(buf, 0, len);
			}
			if (!append) {
				if (out.exists())
					out.delete();
				tmpOut.renameTo(out);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			Helper.closeOutputStream(fo);
		}
		return false;
	}

	/**
	 * The array is sized from the file length. Returns null if the file is missing or an I/O error
	 * occurs.
	 */
	public static byte[] readFile(File file) {
		byte[] buf = null;
		if (file.exists()) {
			int len = (int)file.length();
			buf = new byte[len];
			FileInputStream fi = null;
			try {
				fi = new FileInputStream(file);
				for (int count = 0; count < len;) {
					int cs = fi.read(buf, count, len-count);
					if (cs == -1) break;
					count += cs;
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				buf = null;
			} catch (IOException e) {
				e.printStackTrace();
				buf = null;
			} finally {
				Helper.closeInputStream(fi);
			}
		}
		return buf;
	}

	/**
	 * Returns null for a missing or empty file or on a read error. Otherwise the bytes are decoded
	 * with the given charset name.
	 */
	public static String readFile(String strFilePath, String strEncode) {
		String Ret = null;

		File fileSrc = new File(strFilePath);

		if (!fileSrc.exists())
			return Ret;

		int nLen = (int) fileSrc.length();
		if (nLen <= 0)
			return Ret;

		int nRead = 0;
		byte[] buffer = new byte[nLen];
		FileInputStream src = null;
		try {
			src = new FileInputStream(fileSrc);
			int nCount = 0;
			do {
				nCount = src.read(buffer, nRead, nLen - nRead);
				if (nCount == -1)
					break;
				nRead += nCount;
			} while (nRead != nLen);
			Ret = new String(buffer, strEncode);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			Helper.closeInputStream(src);
		}
		return Ret;
	}

	/**
	 * The destination must be deleted first because copyNew appends. Success means the number of
	 * bytes copied equals the source length.
	 */
	public static boolean copyFile(File fileSrc, File fileDest) {
		if (fileDest.exists())
			fileDest.delete();
		return (copyNew(fileSrc, fileDest, fileSrc.length()) ==  fileSrc.length());
	}
	
	/**
	 * Appends the last len bytes of src to dest and returns the count, or -1 if src is missing or
	 * on error. Example: a 10-byte source with len 4 skips 6 bytes and returns 4.
	 */
	public static long copyNew(File src, File dest, long len) {
		long Ret = -1;
		if (!src.exists()) {
			Ret = -1;
		} else {
			FileInputStream input = null;
			FileOutputStream output = null;
			try {
				if (!dest.exists()) {
					dest.createNewFile();
				}
				input = new FileInputStream(src);
				output = new FileOutputStream(dest, true);
				if (src.length() > len) {
					long skip = src.length() - len;
					input.skip(skip);
				}
				byte[] buffer = new byte[4 * 1024];
				int n = 0;
				long total = 0;
				while ((n = input.read(buffer)) != -1) {
					output.write(buffer, 0, n);
					total += n;
				}
				Ret = total;
			} catch (IOException e) {
				e.printStackTrace();
				Ret = -1;
			} finally {
				Helper.closeInputStream(input);
				Helper.closeOutputStream(output);
			}
		}
		return Ret;
	}

	/**
	 * The source is deleted only after a full copy. The result is false if either step fails.
	 */
	public static boolean cutFile(File fileSrc, File fileDest) {
		boolean bRet = false;
		if (copyFile(fileSrc, fileDest)) {
			bRet = fileSrc.delete();
		}
		return bRet;
	}
	
}

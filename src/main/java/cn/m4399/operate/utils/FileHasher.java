/*
 * Reads a channel name from a package archive by finding a directory entry whose path contains the
 * marker prefix. It returns an empty string when no entry matches or the archive cannot be read,
 * and logs start and end times.
 */
package cn.m4399.operate.utils;

import cn.m4399.recharge.utils.common.FtnnLog;

import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileHasher {

	public static String detectChannel(String apkPath) {
		FtnnLog.d("FtnnUtils", "Start at: " + System.currentTimeMillis());

		ZipFile src;
		String channel = "";
		try {
			src = new ZipFile(apkPath);
			if (null != src) {
				for (Enumeration<? extends ZipEntry> e = src.entries(); e.hasMoreElements(); ) {
					ZipEntry itemEntry = e.nextElement();
					// 核心代码，用来读取渠道信息，可以设置一个前缀，例如assets/channel_，然后取channel_后面的字符串为渠道名字
					String entryName = itemEntry.getName();
					// Only zero-size directory entries with the marker count; the first such entry
					// wins.
					if (itemEntry.isDirectory() && itemEntry.getSize() == 0 && entryName.indexOf(
							"assets/m4399") != -1) {
						// Takes the text after the first '_' up to the last '/', e.g.
						// "assets/m4399_abc/" gives "abc".
						channel = entryName.substring(entryName.indexOf('_') + 1, entryName.lastIndexOf("/"));
						break;
					}
				}
				src.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		FtnnLog.v("FtnnUtils", "End at: " + System.currentTimeMillis() + ", detect channel name: " + channel);
		return channel;
	}
}

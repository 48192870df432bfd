/*
 * Starts an archive unpack on a background thread and declares the listener interface that
 * UnZipMainThread uses to report its stages.
 */
package com.selvodex.tool;

import com.selvodex.sdk.UnZipMainThread;

public class ZipProgressUtil {
	/**
	 * 开始解压任务
	 */
	public static void UnZipFileCocos(String zipFilePath, String needUnzip, int progressSize, int progressLimit, 
			int postion, int maxProgressPosition, String unzipEqualEncryptKey ) {
		
		// When the flag is "1", maxProgressPosition is used as the entry count. Otherwise -1 makes
		// the thread count the entries itself.
		int count = "1".equals(unzipEqualEncryptKey) ? maxProgressPosition : -1;
		UnZipMainThread thread = new UnZipMainThread(zipFilePath, needUnzip, progressSize, progressLimit, postion, count);
        // Returns at once; the results arrive later through the Lua callbacks.
        thread.start();
	}

	/**
	 * 解压监听
	 */
	public interface ZipListener {
		/**
		 * 开始解压
		 */
		void zipStart();

		/**
		 * 解压进度
		 */
		void zipProgress(int progress);

		/**
		 * 解压成功
		 */
		void zipSuccess();

		/**
		 * 解压失败
		 */
		void zipFail();
	}
}

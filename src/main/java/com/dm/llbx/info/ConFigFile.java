package com.dm.llbx.info;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * The SDK's folder on external storage. Every app that carries the SDK shares it, so its name does
 * not depend on the package.
 */
public class ConFigFile {
	private static String getSD_Root(Context context) {
		return Environment.getExternalStorageDirectory() + "/dm_llbx";
	}

	public static void creatSDCardFolder(Context context) {
		new File(getSD_Log(context)).mkdirs();
		new File(getSD_Download(context)).mkdirs();
	}

	public static String getSD_Log(Context context) {
		return getSD_Root(context) + "/log";
	}

	public static String getSD_Download(Context context) {
		return getSD_Root(context) + "/download";
	}

	/** Names the package that made the desk shortcuts. */
	public static String getFile_DeskShortCutRecord(Context context) {
		return getSD_Root(context) + "/deskshortcut.txt";
	}

	/** Names the package whose ResidentService runs. */
	public static String getFile_ResidentServiceRecord(Context context) {
		return getSD_Root(context) + "/residentservice.txt";
	}
}

/*
 * Builds absolute paths under the app's private files directory and creates each folder when it is
 * first asked for. The feed and metadata paths are fixed names in the SERVER folder.
 */
package com.calderix.beehive;

import android.content.Context;

import java.io.File;

public class Resolver {
	public static final String SERVER = "";
	public static final String UPDATE = "update";
	public static final String CACHE = "cache";
	public static final String PHOTOS = "photos";
	
	public Resolver() {}
	
	public static String getFolder(Context ctx, String type) {
		// The path always ends in "/", so getFile can append a file name directly.
		String folderName = ctx.getFilesDir().getAbsolutePath() + "/" + type + "/";
		File folder = new File(folderName);
		
		if (!folder.exists()) {
			folder.mkdirs();
		}
		
		return folderName;
	}
	
	public static String getFile(Context ctx, String folder, String file) {
		return getFolder(ctx, folder) + file;
	}
	
	public static String getFeedPath(Context ctx) {
		return getFile(ctx, Resolver.SERVER, "feed.json");
	}
	
	public static String getMetadataPath(Context ctx) {
		return getFile(ctx, Resolver.SERVER, "metadata.json");
	}
}

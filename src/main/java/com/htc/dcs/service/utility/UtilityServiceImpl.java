/*
 * Serves batched image requests arriving through the binder. fetch walks the parameter bundles in
 * order and dispatches each by its type string to one of four handlers: load images from paths,
 * list image paths, register a keyed list of paths with size limits, and load one image from a
 * registered list by index. Paths are resolved by getFiles, which treats a name with an image
 * extension as one file, a ".conf" name as a list of further paths, and anything else as a folder
 * to scan. Registered lists live in a concurrent map keyed by the caller's key, so a set-source
 * request must come before index lookups for that key.
 */
package com.htc.dcs.service.utility;

import android.app.Service;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.htc.dcs.DCSServiceComponent;
import com.htc.util.media.ImageUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

public class UtilityServiceImpl extends DCSServiceComponent.Stub {
	static final private String LOG_TAG = "DCS";
	static final private String PREFIX = "[UtilityComponent] ";
	static final private boolean LOG_FLAG = true;
	static final private String JPG = ".jpg";
	static final private String PNG = ".png";
	static final private String BMP = ".bmp";
	static final private String WBMP = ".wbmp";
	static final private String GIF = ".gif";
	static final private String CONF = ".conf";
	
	/**
	 * Lower-cases the name first so extensions match regardless of case, e.g. "A.JPG" is accepted.
	 */
	static private FilenameFilter imageFileFilter = new FilenameFilter(){
		@Override
		public boolean accept(File dir, String filename) {
			return isImageFile(filename.toLowerCase());
		}
		
	};
	
	static private FileFilter directoryFilter = new FileFilter(){
		@Override
		public boolean accept(File file){
			return file.isDirectory();
		}
	};
	
	/**
	 * True while background work is paused; fetch then returns null for any batch that contains a
	 * non-forced request.
	 */
	private boolean pendingMode = false;
	
	/**
	 * A later set-source with the same key replaces that key's file list and size limits.
	 */
	private ConcurrentHashMap<String, SourceObj> source = new ConcurrentHashMap<String, SourceObj>();
	
	
	public UtilityServiceImpl(Service context) {
	}

	public void onComponentDestroy() {
		
	}
	
	public void setPendingMode(boolean flag){
		pendingMode = flag;
	}
	
	@Override
	public Bundle[] fetchData(int forceRefreshFlag, Bundle[] dataBundles,int cacheVersion) throws RemoteException {
		// forceRefreshFlag is passed as the timestamp along with fixed setting 2 and no extra
		// settings; fetch reads only the bundles.
		return fetch(forceRefreshFlag, 2, null, dataBundles);
	}

	@Override
	public Bundle[] fetch(long localTimeStamp, int DCSSetting, Bundle extraSetting,
			Bundle[] paramsBundle) throws RemoteException {
		ArrayList<Bundle> rets = new ArrayList<Bundle>();
		for(Bundle param : paramsBundle){
			Bundle ret;
			boolean force = param != null && param.getBoolean("force", false);
			// while background work is paused, only forced requests are served
			if(!force && pendingMode){
				return null;
			}
			if(!checkParameters(param)){
				// -3 marks a malformed request; its slot is kept so output entries stay aligned
				// with input order.
				ret = UtilityService.generateEmptyBundle(-3, System.currentTimeMillis(), null);
				rets.add(ret);
				continue;
			}
			String type = param.getString(UtilityService.PARAM.type.name());
			if(type.equals(UtilityService.TYPE_1_LOAD_IMAGE)){
				String[] path = param.getStringArray(UtilityService.TYPE_1_PARAM.path.name());
				boolean recursive = param.getBoolean(UtilityService.TYPE_1_PARAM.recursive.name(), false);
				// Missing size keys default to Integer.MAX_VALUE.
				int maxWidth = param.getInt(UtilityService.TYPE_1_PARAM.maxWidth.name(), Integer.MAX_VALUE);
				int maxHeight = param.getInt(UtilityService.TYPE_1_PARAM.maxHeight.name(), Integer.MAX_VALUE);
				ret = getResultType1(path, recursive, maxWidth, maxHeight);
			}else if(type.equals(UtilityService.TYPE_2_GET_IMAGE_FILE_PATH)){
				String[] path = param.getStringArray(UtilityService.TYPE_2_PARAM.path.name());
				boolean recursive = param.getBoolean(UtilityService.TYPE_2_PARAM.recursive.name(), false);
				ret = getResultType2(path, recursive);
			}else if(type.equals(UtilityService.TYPE_3_SET_SOURCE)){
				String key = param.getString(UtilityService.TYPE_3_PARAM.key.name());
				String[] path = param.getStringArray(UtilityService.TYPE_3_PARAM.path.name());
				boolean recursive = param.getBoolean(UtilityService.TYPE_3_PARAM.recursive.name(), false);
				int maxWidth = param.getInt(UtilityService.TYPE_3_PARAM.maxWidth.name(), Integer.MAX_VALUE);
				int maxHeight = param.getInt(UtilityService.TYPE_3_PARAM.maxHeight.name(), Integer.MAX_VALUE);
				boolean priorityMode = param.getBoolean(UtilityService.TYPE_3_PARAM.priorityMode.name(), false);
				ret = getResultType3(key, path, recursive, maxWidth, maxHeight, priorityMode);
			}else if(type.equals(UtilityService.TYPE_4_GET_IMAGE_BY_SOURCE_INDEX)){
				String key = param.getString(UtilityService.TYPE_4_PARAM.key.name());
				// A missing index defaults to 0.
				int index = param.getInt(UtilityService.TYPE_4_PARAM.index.name());
				ret = getResultType4(key, index);
			}else{
				// An unknown type string is answered with -3 as well.
				ret = UtilityService.generateEmptyBundle(-3, System.currentTimeMillis(), null);
			}
			rets.add(ret);
		}
		return rets.toArray(new Bundle[0]);
	}
	
	private boolean checkParameters(Bundle param){
		if(param == null){
			return false;
		}
		return param.containsKey(UtilityService.PARAM.type.name());
	}
	
	private Bundle getResultType1(String[] path, boolean recursive, int maxWidth, int maxHeight) {
		UtilityService.Type_1_ResultValues result = new UtilityService.Type_1_ResultValues();
		
		// E.g. ["/sdcard/a.jpg", "/sdcard/pics"] gives a.jpg first, then the images in pics by
		// name.
		String[] fileList = parsePath(path, recursive);
		for(String f : fileList){
			// A null bitmap from ImageUtil.loadBitmap counts as a failure; the status stays 1 even
			// if every file fails.
			Bitmap img = ImageUtil.loadBitmap(f, maxWidth, maxHeight);
			if(img == null){
				result.failFilePath.add(f);
			}else{
				result.successFilePath.add(f);
				result.images.add(img);
			}
		}
		return UtilityService.generateBundle(1, System.currentTimeMillis(), result);
	}
	
	private static boolean isImageFile(String fileName){
		// Expects lower-case input; both callers lower-case the name before checking.
		return fileName.endsWith(PNG) || fileName.endsWith(JPG) || fileName.endsWith(BMP) || fileName.endsWith(WBMP) || fileName.endsWith(GIF);
	}
	
	
	
	private String[] parsePath(String[] path, boolean recursive){
		return parsePath(path, recursive, false);
	}
	
	/** In priority mode only the first path that yields any files is used. */
	private String[] parsePath(String[] path, boolean recursive, boolean priorityMode){
		ArrayList<String> rets = new ArrayList<String>();
		for(String p : path){
			ArrayList<String> files = getFiles(p, recursive);
			if(files.size() > 0){
				rets.addAll(files);
				// E.g. paths ["/empty", "/pics", "/more"]: /empty yields nothing and is passed
				// over, the files in /pics are taken, and /more is never read.
				if(priorityMode){
					break;
				}
			}
		}
		return rets.toArray(new String[0]);
	}
	
	private ArrayList<String> getFiles(String source, boolean recursive){
		ArrayList<String> files = new ArrayList<String>();
		// The lower-case copy is used only for matching; the path is returned in its original
		// case.
		String lowerCaseSource = source.toLowerCase();
		if(isImageFile(lowerCaseSource)){
			if(LOG_FLAG)Log.v(LOG_TAG, PREFIX + source + " is an image file path");
			files.add(source);
		}else if(lowerCaseSource.endsWith(CONF)){
			if(LOG_FLAG)Log.v(LOG_TAG, PREFIX + source + " is an conf file path");
			// Conf lines are resolved through getFiles again, so nested conf files are followed to
			// any depth.
			files.addAll(parseConf(source,recursive));
		}else{
			files.addAll(parseFolder(source,imageFileFilter, recursive));
		}
		return files;
	}
	
	/** Each line of a conf file is itself resolved as an image, conf or folder path. */
	private ArrayList<String> parseConf(String conf, boolean recursive) {
		ArrayList<String> files = new ArrayList<String>();
		File confFile = new File(conf);
		// A missing conf yields an empty list; on a read error the paths from lines already read
		// are kept.
		if(confFile.exists()){
			BufferedReader input = null;
			try{
				input = new BufferedReader(new FileReader(confFile));
				String line;
				while((line = input.readLine()) != null){
					if(LOG_FLAG)Log.v(LOG_TAG, PREFIX + "read from conf: " + line);
					// Lines are used as-is; a blank line reaches parseFolder as "", which does not
					// exist and is skipped.
					files.addAll(getFiles(line, recursive));
				}
			}catch(FileNotFoundException e){
			}catch (IOException e) {
			} finally{
				if(input != null){
					try {
						input.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return files;
	}
	
	private ArrayList<String> parseFolder(String sourcePath, FilenameFilter filter, boolean recursive){
		ArrayList<String> files = new ArrayList<String>();
		if(sourcePath != null){
			File source = new File(sourcePath);
			if(!source.exists()){
				if(LOG_FLAG)Log.v(LOG_TAG, PREFIX + "skip path : " + sourcePath + " (not found)");
			}else if(source.isFile()){
				// A plain file with neither an image nor a conf extension is skipped.
				if(LOG_FLAG)Log.v(LOG_TAG, PREFIX + "skip path : " + sourcePath + " (unsupport format)");
			}else{
				if(LOG_FLAG)Log.v(LOG_TAG, PREFIX + source + " is a folder path, recursive : " + recursive);
				String directoryPath = source.getPath();
				// Ensures exactly one separator: "/sdcard/pics" plus "a.jpg" gives
				// "/sdcard/pics/a.jpg".
				if (!directoryPath.endsWith(File.separator)) {
					directoryPath += File.separator;
				}
				String[] filenames = source.list(filter);

				if (filenames != null) {
					for (String filename : filenames) {
						files.add(directoryPath + filename);
					}
				}
				// Sorted before subfolders are appended, so a folder's own images come first in
				// name order, followed by each subfolder's results in the unsorted order listFiles
				// returns.
				Collections.sort(files);
				if (recursive) {
					File[] directories = source.listFiles(directoryFilter);
					if(directories != null){
						for (File file : directories) {
							files.addAll(parseFolder(file.getPath(), filter, recursive));
						}
					}
				}
			}
		}
		return files;
	}
	
	private Bundle getResultType2(String[] path, boolean recursive) {
		UtilityService.Type_2_ResultValues result = new UtilityService.Type_2_ResultValues();
		String[] fileList = parsePath(path, recursive);
		result.filePath.addAll(Arrays.asList(fileList));
		return UtilityService.generateBundle(1, System.currentTimeMillis(), result);
	}
	
	private Bundle getResultType3(String key, String[] path, boolean recursive, int maxWidth, int maxHeight, boolean priorityMode){
		// An existing entry is updated in place and put back; a new key gets a fresh object.
		SourceObj sourceObj = source.get(key);
		if(sourceObj == null){
			sourceObj = new SourceObj();
		}
		sourceObj.source = parsePath(path, recursive, priorityMode);
		// Values below 1 mean no limit, e.g. maxWidth 0 becomes Integer.MAX_VALUE.
		sourceObj.maxWidth = maxWidth < 1 ? Integer.MAX_VALUE : maxWidth;
		sourceObj.maxHeight = maxHeight < 1 ? Integer.MAX_VALUE : maxHeight;
		source.put(key, sourceObj);
		UtilityService.Type_3_ResultValues result = new UtilityService.Type_3_ResultValues();
		// Clients index into this list with type 4 requests; valid indices run from 0 to total -
		// 1.
		result.total = sourceObj.source.length;
		return UtilityService.generateBundle(1, System.currentTimeMillis(), result);
	}
	
	private Bundle getResultType4(String key, int index){
		UtilityService.Type_4_ResultValues result = new UtilityService.Type_4_ResultValues();
		SourceObj sourceObj = source.get(key);
		Bundle bundle;
		if(sourceObj == null){
			// Status 2 means an unknown key or an index out of range; the image key then holds
			// null.
			bundle = UtilityService.generateBundle(2, System.currentTimeMillis(), result);
		}else{
			String[] files = sourceObj.source;
			if(files == null || index >= files.length || index < 0){
				bundle = UtilityService.generateBundle(2, System.currentTimeMillis(), result);
			}else{
				Log.i(LOG_TAG, PREFIX + "load image from: " + files[index]);
				// Status 1 is returned even if loadBitmap gives null.
				result.image = ImageUtil.loadBitmap(files[index], sourceObj.maxWidth, sourceObj.maxHeight);
				bundle = UtilityService.generateBundle(1, System.currentTimeMillis(), result);
			}
		}
		return bundle;
	}
	
	private class SourceObj{
		/**
		 * Null until the first set-source for the key; getResultType3 always assigns an array,
		 * possibly empty.
		 */
		public String[] source = null;
		int maxWidth = Integer.MAX_VALUE;
		int maxHeight = Integer.MAX_VALUE;
	}
}

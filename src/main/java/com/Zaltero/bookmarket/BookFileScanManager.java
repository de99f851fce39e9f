package com.Zaltero.bookmarket;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Finds the book files shown by LocalBookTransActivity: a one-level listing for browsing
 * (getScanFiles) and a recursive search (getDirFiles). Only directories and files of the
 * supported types are returned; hidden entries (name starting with ".") are skipped.
 */
public class BookFileScanManager {

	/** Set by getScanFiles: true when the last listed directory is the browse root. */
	public static boolean mIsRoot = true;

	private static final String[] BOOK_TYPES = { "pdf", "txt", "epub", "mp3", "mp4" };

	/**
	 * Lists one directory: sub-directories first, then book files, each sorted by name.
	 * Below the root, element 0 is the go-back entry, whose path is dirPath itself (the caller
	 * takes the parent from it). Returns null when the directory cannot be read.
	 */
	public static List<FileEntity> getScanFiles(String dirPath) {
		File dir = new File(dirPath);
		mIsRoot = isRoot(dir);
		File[] files = dir.listFiles();
		if (files == null) {
			return null;
		}
		List<FileEntity> dirs = new ArrayList<FileEntity>();
		List<FileEntity> books = new ArrayList<FileEntity>();
		for (File file : files) {
			if (file.getName().startsWith(".")) {
				continue;
			}
			if (file.isDirectory()) {
				dirs.add(createDirEntity(file));
			} else if (getBookType(file) != null) {
				books.add(createFileEntity(file));
			}
		}
		sortByName(dirs);
		sortByName(books);

		List<FileEntity> result = new ArrayList<FileEntity>();
		if (!mIsRoot) {
			FileEntity goBack = new FileEntity();
			goBack.setmFileName("..");
			goBack.setmFileType("");
			goBack.setmFilePath(dir.getAbsolutePath());
			goBack.setmIsFile(false);
			goBack.setmFileNum(files.length);
			result.add(goBack);
		}
		result.addAll(dirs);
		result.addAll(books);
		return result;
	}

	/**
	 * Searches dirPath and all its sub-directories for book files, sorted by name.
	 * Returns null when dirPath cannot be read, an empty list when nothing is found.
	 * Runs on a worker thread.
	 */
	public static List<FileEntity> getDirFiles(String dirPath) {
		File dir = new File(dirPath);
		if (dir.listFiles() == null) {
			return null;
		}
		List<FileEntity> books = new ArrayList<FileEntity>();
		scanDir(dir, books);
		sortByName(books);
		return books;
	}

	private static void scanDir(File dir, List<FileEntity> books) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.getName().startsWith(".")) {
				continue;
			}
			if (file.isDirectory()) {
				scanDir(file, books);
			} else if (getBookType(file) != null) {
				books.add(createFileEntity(file));
			}
		}
	}

	/**
	 * The browse root is the external storage directory. A directory without a parent also
	 * counts as root, since there is nothing to go back to.
	 */
	private static boolean isRoot(File dir) {
		if (dir.getAbsoluteFile().getParentFile() == null) {
			return true;
		}
		File root = Environment.getExternalStorageDirectory();
		if (root == null) {
			return false;
		}
		try {
			return root.getCanonicalPath().equals(dir.getCanonicalPath());
		} catch (IOException e) {
			return root.getAbsolutePath().equals(dir.getAbsolutePath());
		}
	}

	/** Lower-case extension if it is a supported book type, else null. */
	private static String getBookType(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		if (dot < 0 || dot == name.length() - 1) {
			return null;
		}
		String type = name.substring(dot + 1).toLowerCase(Locale.ENGLISH);
		for (String bookType : BOOK_TYPES) {
			if (bookType.equals(type)) {
				return type;
			}
		}
		return null;
	}

	private static FileEntity createFileEntity(File file) {
		FileEntity entity = new FileEntity();
		entity.setmFileName(file.getName());
		entity.setmFileType(getBookType(file));
		entity.setmFileSize(file.length());
		entity.setmFilePath(file.getAbsolutePath());
		entity.setmIsFile(true);
		return entity;
	}

	private static FileEntity createDirEntity(File dir) {
		FileEntity entity = new FileEntity();
		entity.setmFileName(dir.getName());
		entity.setmFileType("");
		entity.setmFilePath(dir.getAbsolutePath());
		entity.setmIsFile(false);
		File[] children = dir.listFiles();
		entity.setmFileNum(children == null ? 0 : children.length);
		return entity;
	}

	private static void sortByName(List<FileEntity> entities) {
		Collections.sort(entities, new Comparator<FileEntity>() {
			@Override
			public int compare(FileEntity lhs, FileEntity rhs) {
				return lhs.getmFileName().compareToIgnoreCase(rhs.getmFileName());
			}
		});
	}
}

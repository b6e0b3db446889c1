/*
 * Looks an extension up in five fixed lists, checked in order from documents to images, and
 * returns the first matching drawable id, or ic_file_other when no list holds it. ImageLoader
 * calls it for any entry that gets no preview.
 */
package com.fenretix.apps.downloadmanager;

import com.downloadmanager.R;

import java.util.Arrays;
import java.util.List;

/**
 * Picks the type icon shown for a file from its extension.
 */
public class IconFile {
	
	private static final List<String> DOCUMENTS = Arrays.asList("doc", "docx", "pdf", "txt", "xls", "xlsx", "ppt", "pptx", "odt", "rtf", "html", "htm");
	private static final List<String> ARCHIVES = Arrays.asList("zip", "rar", "7z", "gz", "tgz", "tar", "bz2", "apk", "jar", "exe");
	private static final List<String> AUDIOS = Arrays.asList("mp3", "wav", "ogg", "m4a", "aac", "flac", "wma", "mid");
	private static final List<String> VIDEOS = Arrays.asList("mp4", "flv", "avi", "3gp", "mkv", "mov", "wmv", "webm", "mpg", "mpeg");
	private static final List<String> IMAGES = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");
	
	/**
	 * Matching is exact and case-sensitive, so "pdf" gives the document icon but "PDF" or null
	 * falls through to the generic icon. No extension appears in two lists, so the order of the
	 * checks does not change the result.
	 */
	public int getDrawableId(String extension) {
		if (DOCUMENTS.contains(extension)) return R.drawable.ic_file_document;
		if (ARCHIVES.contains(extension)) return R.drawable.ic_file_archive;
		if (AUDIOS.contains(extension)) return R.drawable.ic_file_audio;
		if (VIDEOS.contains(extension)) return R.drawable.ic_file_video;
		if (IMAGES.contains(extension)) return R.drawable.ic_file_image;
		return R.drawable.ic_file_other;
	}
}

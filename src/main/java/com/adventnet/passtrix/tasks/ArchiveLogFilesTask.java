/*
 * Runs as a task-engine Task and never reads its task input row. Each file is fully zipped and its
 * stream closed before the file itself is deleted.
 */
package com.adventnet.passtrix.tasks;

import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Moves the log files older than a week into logs/archive, each zipped.
 */
public class ArchiveLogFilesTask implements Task {

	/**
	 * 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms.
	 */
	private static final long WEEK = 7L * 24 * 60 * 60 * 1000;

	public void executeTask(Row taskInput) throws Exception {
		File logs = new File(System.getProperty("server.home"), "logs");
		File archive = new File(logs, "archive");
		// Only regular files pass the filter, so the archive directory is never picked up.
		// listFiles gives null when logs is missing, and the next line turns that into an empty
		// loop.
		File[] files = logs.listFiles(file -> file.isFile() && file.lastModified() < System.currentTimeMillis() - WEEK);
		for (File file : files == null ? new File[0] : files) {
			archive.mkdirs();
			// An existing zip with the same name is overwritten.
			try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(archive, file.getName() + ".zip")))) {
				zip.putNextEntry(new ZipEntry(file.getName()));
				Files.copy(file.toPath(), zip);
			}
			file.delete();
		}
	}
}

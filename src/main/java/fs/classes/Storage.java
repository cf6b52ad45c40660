/*
 * Resolves a backup storage root, creates per-host folders under it, and copies a list of SMB
 * files into a new minute-stamped folder for each backup run. doBackup drives a run: it makes the
 * time folder, then for each remote file asks HostLocalStorage for a matching earlier copy, copies
 * only when there is none, and files each outcome as copied, skipped or error, keyed by the
 * share-relative path. Each copy is checked by size and by last-modified time rounded down to
 * whole seconds. Folder lookups create missing folders and delete a plain file sitting at the same
 * path.
 */
package fs.classes;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Storage {
	private static final Logger logger = LoggerFactory.getLogger(Storage.class);
	private static final String STORAGE_DIR = "storage";

	private MainProps mainProps;
	private HostProps hostProps;
	private HostLocalStorage hostLocalStorage;

	public File getStorageDir() {
		File storageDir;

		// The host's storage_directory wins over the main one, and null or empty falls through;
		// the last fallback "storage" is relative to the working directory.
		if (hostProps.storage_directory != null && !hostProps.storage_directory.equals("")) {
			storageDir = new File(hostProps.storage_directory);
		} else {
			if (mainProps.storage_directory != null && !mainProps.storage_directory.equals("")) {
				storageDir = new File(mainProps.storage_directory);
			} else {
				storageDir = new File(STORAGE_DIR);
			}
		}

		// A plain file at the path is deleted so mkdirs can put a folder there; neither result is
		// checked, so the returned File may still not exist.
		if (storageDir.exists() && !storageDir.isDirectory()) {
			storageDir.delete();
		}

		if (!storageDir.exists()) {
			storageDir.mkdirs();
		}
		return storageDir;
	}

	public File getHostStorageDir(HostProps hostProps) {
		if (hostProps == null) {
			return null;
		}
		// The subfolder name comes from the argument, but the root still comes from this object's
		// own hostProps and mainProps.
		File hostStorageDir = new File(getStorageDir() + "/" + hostProps.hostdirectory);

		if (hostStorageDir.exists() && !hostStorageDir.isDirectory()) {
			hostStorageDir.delete();
		}

		if (!hostStorageDir.exists()) {
			hostStorageDir.mkdirs();
		}
		return hostStorageDir;
	}

	public SortedSet<File> getHostTimeDirs(HostProps hostProps) {
		if (hostProps == null) {
			return null;
		}
		SortedSet<File> timeDirs = new TreeSet<>();
		// Only direct subfolders are taken, and a null from listFiles is passed on as null.
		// TreeSet orders Files by path, so "yyyy.MM.dd HH-mm" names sort oldest first.
		File[] backupDirs = getHostStorageDir(hostProps).listFiles(pathname -> pathname.isDirectory());
		if (backupDirs == null) {
			return null;
		}
		timeDirs.addAll(Arrays.asList(backupDirs));
		return timeDirs;
	}

	/**
	 * Выдает все файлы в указанной директории и всех ее поддиректориях
	 */
	public static SortedSet<File> getAllFilesInDir(final File dir) {
		if (dir == null) {
			logger.warn("getAllFilesInDir({})", dir);
			return null;
		}
		logger.trace("getAllFilesInDir({})", dir);
		if (!dir.exists()) {
			logger.warn("getAllFilesInDir({}). Dir Not Exists", dir);
			return null;
		}
		if (!dir.isDirectory()) {
			logger.warn("getAllFilesInDir({}). Not Directoryy", dir);
			return null;
		}
		// A TreeSet returns the paths sorted; if the walk fails partway, the files found so far
		// are still returned.
		final SortedSet<File> toReturn = new TreeSet<>();
		try {
			Files.walkFileTree(dir.toPath(), new SimpleFileVisitor<Path>() {
				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
					if (attrs.isRegularFile()) {
						toReturn.add(file.toFile());
					}
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
					logger.error("getAllFilesInDir - visitFileFailed {}", file);
					return FileVisitResult.CONTINUE;
				}
			});
		} catch (Exception e) {
			logger.error("getAllFilesInDir - Failed scan dir {}", dir);
		}
		return toReturn;
	}

	public Storage(MainProps mainProps, HostProps hostProps) {
		this.mainProps = mainProps;
		this.hostProps = hostProps;
		// Created last so HostLocalStorage receives a Storage whose props are already set.
		this.hostLocalStorage = new HostLocalStorage(this);
	}

	public MainProps getMainProps() {
		return mainProps;
	}

	public HostProps getHostProps() {
		return hostProps;
	}
	/**
	 * One result per remote file; for SKIPPED, localFile is the earlier matching copy rather than
	 * the path in the new folder.
	 */
	public static class CopyToStorageResult {
		enum Status {COPIED, SKIPPED, ERROR}
		public Status status;
		public String relevancePath;
		public File localFile;
		public SmbFile remoteFile;
	}

	public static class DoBackupResult
	{
		public List<SmbFile> smbFilesForBackup;	// список файлов которые должны быть бэкаплены
		/**
		 * Keyed by relevancePath in input order; a repeated path replaces the earlier entry.
		 */
		public Map<String, CopyToStorageResult> copied = new LinkedHashMap<>();
		public Map<String, CopyToStorageResult> skipped = new LinkedHashMap<>();
		public Map<String, CopyToStorageResult> error = new LinkedHashMap<>();
		public File hostCurrentTimeDir;
		public Date start;
		public Date finish;
	}

	public DoBackupResult doBackup(List<SmbFile> smbFiles) throws IOException {
		if (smbFiles == null)
			throw new IllegalArgumentException("List<SmbFile> is null");

		DoBackupResult result = new DoBackupResult();
		result.smbFilesForBackup = smbFiles;

		result.start = new Date();
		logger.info("doBackup. started for {}. FileCount={}", hostProps.hostdirectory, smbFiles.size());
		// An empty list returns with only start set: no folder is made, and hostCurrentTimeDir and
		// finish stay null.
		if (smbFiles.size() == 0) {	// if no files
			logger.warn("doBackup. Nothing to backup {}", hostProps.hostdirectory);
			return result;
		}

		// Minute resolution means two runs in the same minute build the same name; mkdirs then
		// returns false for the existing folder and the second run throws.
		File hostCurrentTimeDir = new File(getHostStorageDir(hostProps) + File.separator +
				new SimpleDateFormat("yyyy.MM.dd HH-mm").format(new Date()));
			if (!hostCurrentTimeDir.mkdirs()) {
				logger.error("doBackup. Can't create Dir. {}", hostCurrentTimeDir);
				throw new IOException("Can't create Dir " + hostCurrentTimeDir);
			}
			result.hostCurrentTimeDir = hostCurrentTimeDir;

		for (SmbFile smbFile : smbFiles) {
			// The switch files every outcome under one of the three statuses.
			CopyToStorageResult copyToStorageResult = copySmbFileToHostTimeDir(smbFile, hostCurrentTimeDir);
			switch (copyToStorageResult.status) {
				case COPIED: result.copied.put(copyToStorageResult.relevancePath, copyToStorageResult); break;
				case SKIPPED: result.skipped.put(copyToStorageResult.relevancePath, copyToStorageResult); break;
				case ERROR: result.error.put(copyToStorageResult.relevancePath, copyToStorageResult); break;
			}

		}
		logger.info("doBackup ended. {} copied={} skipped={} errors={}",
				hostProps.hostdirectory, result.copied.size(), result.skipped.size(), result.error.size());
		result.finish = new Date();
		return result;
	}

	/**
	 * Копируем файл указанный в аргументе во временную папку текущего бэкапа
	 */
	private CopyToStorageResult copySmbFileToHostTimeDir(SmbFile smbFile, File hostCurrentTimeDir) {
		logger.trace("copySmbFileToHostTimeDir: {} to {}", smbFile, hostCurrentTimeDir);
		String relevancePath = smbFile.getURL().getPath().replaceAll("^/", "");
		File file = new File(hostCurrentTimeDir + File.separator + relevancePath);
		CopyToStorageResult result = new CopyToStorageResult();
		result.relevancePath = relevancePath;
		result.localFile = file;
		result.remoteFile = smbFile;
		// A non-null result counts as an existing copy, so the file is marked SKIPPED without any
		// transfer.
		File lastLocalFile = hostLocalStorage.checkIsFileExists(smbFile, relevancePath);
		if (lastLocalFile == null) {
			try {
				copySmbFileToLocalFile(smbFile, file);
				logger.debug("copySmbFileToHostTimeDir. File copied {}", relevancePath);
				result.status = CopyToStorageResult.Status.COPIED;
			} catch (IOException | IllegalArgumentException e) {
				logger.error("copySmbFileToHostTimeDir. Can't copy file. Exception: {}. SmbFile {} to {}.", e.getMessage(),
						relevancePath, file);
				result.status = CopyToStorageResult.Status.ERROR;
			}
		} else {
			logger.debug("File Skipped {}", relevancePath);
			result.status = CopyToStorageResult.Status.SKIPPED;
			result.localFile = lastLocalFile;
		}
		return result;
	}


	private void copySmbFileToLocalFile(SmbFile smbFile, File file) throws IOException {
		logger.trace("copySmbFileToLocalFile: {} to {}", smbFile, file);
		try {
			if (smbFile == null)
				throw new IllegalArgumentException("smbFile is null");
			if (!smbFile.exists())
				throw new IllegalArgumentException("smbFile is not exists");

			if (file == null)
				throw new IllegalArgumentException("file is null");
			if (!file.getParentFile().exists()) {
				if (!file.getParentFile().mkdirs()) {
					throw new IOException("Can't create dirs " + file.getParentFile());
				}
			}

			if (file.exists()) file.delete();

			logger.debug("Start copyng {} to {}", smbFile, file);

			try (SmbFileInputStream sfis = new SmbFileInputStream(smbFile);
					BufferedInputStream fis = new BufferedInputStream(sfis);
					OutputStream os = Files.newOutputStream(file.toPath()))
			{
				// A 5 MiB buffer is allocated for each file copied.
				byte[] buffer = new byte[5 * 1024 * 1024];
				int len;
				while ((len = fis.read(buffer, 0, buffer.length)) != -1) {
					// Called once per chunk, so any wait falls between writes.
					Scanner.checkMaxOfThreadsAndWait();	// ждем, если запущено слишком много потоков
					os.write(buffer, 0, len);
				}
			}

			logger.debug("finished copyng {} to {}", smbFile, file);
			// Set only after try-with-resources has closed the output stream, so a later write
			// cannot change the time; the return value is ignored because the check below catches
			// a failed set.
			file.setLastModified(getRoundedSmbFileLastModified(smbFile));

			// A short read or write shows up here as a size mismatch.
			if (smbFile.length() != file.length())
				throw new IOException("Size of copied file not equils:" + smbFile + " = " + smbFile.length() +
						"  " + file + " = " + file.length());

			if (!isLastModifiedEquils(file, smbFile))
				throw new IOException("LastModified time of copied file not equils:" + smbFile + " = " +
						getRoundedSmbFileLastModified(smbFile) + "  " + file + " = " +
						getRoundedFileLastModified(file));
			
			logger.debug("success copySmbFileToLocalFile: {} to {}. Copied: {}", smbFile, file, file.length());
		} catch (Exception e) {
			logger.error("error copySmbFileToLocalFile: {} to {}. Exception: {}", smbFile, file, e.getMessage());
			throw e;
		}
	}

	public boolean isLastModifiedEquils(File file, SmbFile smbFile) {
		return (getRoundedFileLastModified(file) == getRoundedSmbFileLastModified(smbFile));
	}

	public long getRoundedFileLastModified(File file) {
		// Integer division drops the milliseconds, e.g. 12345 becomes 12000, so times differing
		// only below one second compare equal.
		return file.lastModified() / 1000 * 1000;
	}

	public long getRoundedSmbFileLastModified(SmbFile smbFile) {
		return smbFile.getLastModified() / 1000 * 1000;
	}

}

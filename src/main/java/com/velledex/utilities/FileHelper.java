package com.velledex.utilities;

import com.velledex.apache.commons.FileUtils;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.file.DirectoryFilter;
import com.velledex.utilities.file.DirectoryReaderFactoryAPI;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.utilities.paths.MoboPaths;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;

/**
 * This class provides information about specified file or folder
 */
public class FileHelper {
  private final static Logger LOGGER = MoboLogger.INSTANCE.getLogger(FileHelper.class.getName());

  /**
   * Reads the whole file into memory. Returns null instead of throwing on any read failure.
   */
  public static String getMD5(String filename) {
    try {
      return ApacheDigestUtils.encodeHexString(ApacheDigestUtils.md5(FileUtils.readFileToByteArray(new File(filename))));
    } catch (IOException e) {
      return null;
    }
  }

  /**
   * Removes everything from the last '.' to the end of the string representing the path to a file
   *
   * @param filePath Path to the file
   * @return Base name
   */
  public static String getBaseName(String filePath) {
    // "a/b.txt" gives "a/b". The path is returned unchanged when there is no dot, the dot is first
    // (".bashrc"), the dot is last ("name."), or the dot lies in a directory name ("dir.v1/file").
    int idx = filePath.lastIndexOf('.');
    if (idx > 0 && idx < filePath.length() - 1 && idx > filePath.lastIndexOf(File.separatorChar)) {
      return filePath.substring(0, idx);
    }
    return filePath;
  }

  /**
   * Get basename (the {@link #getBaseName(String)} representation) for the specified file
   *
   * @param file The file to get name from
   * @return Basename
   */
  public static String getBaseName(File file) {
    // getName drops the parent path, so the result never contains directories.
    String filePath = file.getName();
    return getBaseName(filePath);
  }

  /**
   * Retrieves the extension of a file
   *
   * @param fileName Name of the file to analyze
   * @return The file extension
   */
  public static String getFileExtension(String fileName) throws NotFoundException {
    // "archive.tar.gz" gives "gz". A name with no dot, a leading dot (".bashrc") or a trailing dot
    // throws.
    int posExt = fileName.lastIndexOf('.');
    // Verify if there is an extension
    if (posExt <= 0 || posExt >= fileName.length() - 1) {
      throw new NotFoundException("No extension found");
    }
    return fileName.substring(posExt + 1, fileName.length());
  }

  /**
   * Removes folder contents
   *
   * @param folderPath Path to folder
   * @return the number of deleted files
   */
  public static int deleteFolderContents(String folderPath, boolean delSelf, final DirectoryReaderFactoryAPI dirReaderFactory) throws NotFoundException, SecurityException {
    final File folder = new File(folderPath);
    // A missing folder is not an error and returns 0.
    if (!folder.exists()) return 0;
    if (!folder.isDirectory()) {
      throw new NotFoundException("Not a dir: " + folderPath);
    }
    final AtomicInteger count = new AtomicInteger();

    // The filter is used only to visit entries: returning false keeps listFiles from collecting
    // anything. Subfolders are emptied recursively and then removed, but only deleted files are
    // counted.
    new DirectoryFilter(folder, dirReaderFactory, 0L, false).listFiles(new FileFilter() {
      @Override
      public boolean accept(File file) {
        if (file.isDirectory()) {
          // A failure in one subfolder is ignored so the remaining entries are still processed.
          try {
            count.addAndGet(deleteFolderContents(file.toString(), true, dirReaderFactory));
          } catch (NotFoundException ignore) {
            // Do nothing, no problem
          }
        } else if (file.delete()) {
          count.getAndIncrement();
        }
        return false;
      }
    });
    // A failed self-delete is only logged. The count is still returned.
    if (delSelf && !folder.delete())
      LOGGER.warn("Failed to delete: {}", folder);
    return count.get();

  }

  /**
   * Copy a file to destination
   *
   * @param source      Source file
   * @param destination Destination file/folder
   * @param skipIfNewer skip copy if file in the specified destination exists and is newer than the source file
   * @throws IOException
   */
  public static void copyFile(File source, File destination, boolean skipIfNewer) throws IOException {
    copyFile(source, destination, skipIfNewer, false);
  }

  /**
   * Copy a file to destination
   *
   * @param source               Source file
   * @param destination          Destination file/folder
   * @param skipIfNewer          skip copy if file in the specified destination exists and is newer than the source file
   * @param safeLastModifiedTime If true, preserve the source file's last modified time in the destination
   * @throws IOException
   */
  public static void copyFile(File source, File destination, boolean skipIfNewer, boolean safeLastModifiedTime) throws IOException {
    // If the file exists in the destination folder, check the date and override if the source is newer
    if (skipIfNewer && destination.exists()) {
      long currentLastModified = destination.lastModified();
      long newLastModified = source.lastModified();
      // Skips only when the destination is strictly newer. Equal timestamps still copy.
      if (currentLastModified > newLastModified)
        return;
    }
    // A creation failure is only logged. Opening the output stream below still tries to create the
    // file.
    if (!destination.exists()
        && !destination.createNewFile()) {
      LOGGER.warn("Failed to create enw file: {}", destination);
    }
    // FileOutputStream truncates an existing destination. The destination is always opened as a
    // file, never as a folder.
    try (FileChannel inChannel = new FileInputStream(source)
        .getChannel(); FileChannel outChannel = new FileOutputStream(destination).getChannel()) {
      outChannel.transferFrom(inChannel, 0, inChannel.size());
    } finally {
      // Runs even when the copy threw, so a partial destination can still get the source
      // timestamp.
      if (safeLastModifiedTime) {
        if (!destination.setLastModified(source.lastModified())) {
          LOGGER.warn("Failed to set last modified time for {}", destination);
        }
      }
    }
  }

  public static void copyFile(String source, String destination) throws IOException {
    // Always overwrites.
    copyFile(source, destination, false);
  }

  public static void copyFile(String source, String destination, boolean skipIfNewer) throws IOException {
    copyFile(new File(source), new File(destination), skipIfNewer);
  }

  /**
   * Copy all files or those matching the pattern from source to destination folder
   *
   * @param sourceDir      Source directory
   * @param fileNamePattern File name to match the regex pattern
   * @param destinationDir Destinatin directory
   * @return number of copied files
   */
  public static int copyFiles(String sourceDir, String fileNamePattern, String destinationDir) throws NotFoundException {
    // Validate input folders before doing any processing
    int count = 0;
    File dirSource = new File(sourceDir);
    File dirDest = new File(destinationDir);
    if (!dirSource.exists() || !dirSource.canRead()) {
      throw new NotFoundException("Invalid folder: " + sourceDir);
    }
    // Only existence is checked for the destination, not whether it is a writable directory.
    if (!dirDest.exists()) {
      throw new NotFoundException("Invalid folder: " + destinationDir);
    }

    // Process all files found
    File[] files = dirSource.listFiles();
    // listFiles returns null on an I/O error or when the source is not a directory.
    if (files == null) {
      return 0;
    }
    // A null pattern copies every file. An invalid regex throws PatternSyntaxException to the
    // caller.
    Pattern pattern = null;
    if (fileNamePattern != null) {
      pattern = Pattern.compile(fileNamePattern);
    }
    // Not recursive: subfolders are skipped. The regex must match the whole file name, not just
    // part of it.
    for (File file : files) {
      if (file.isFile()) {
        // If there is a regex filter, apply it first
        if (pattern == null || pattern.matcher(file.getName()).matches()) {
          // Per-file copy failures are swallowed, so the count covers successful copies only.
          try {
            copyFile(file, new File(dirDest, file.getName()), false);
            count++;
          } catch (IOException e) {
            // do nothing
          }
        }
      }
    }
    return count;
  }

  /**
   * Validates a file name, the comparisons are unicode code points
   * only the following characters are not allowed "<>:\"/\\|?*". other characters are allowed
   *
   * @param name File name to verify
   * @return true if its a legal name, false if it contains one of the invalid unicode code points
   */
  public static boolean isLegalFileName(String name) {
    // Rejects only these nine characters, the ones reserved in Windows file names. Control
    // characters and an empty name pass.
    if (name.indexOf('<') == -1 && name.indexOf('>') == -1 && name.indexOf(':') == -1 && name.indexOf('\"') == -1 &&
        name.indexOf('/') == -1 && name.indexOf('\\') == -1 && name.indexOf('|') == -1 && name.indexOf('?') == -1 &&
        name.indexOf('*') == -1) {
      return true;
    }
    return false;
  }

  /**
   * Rotates files to .N extension up to N tries
   *
   * @param filename Original log file
   * @param tries    Max number of files to rotate
   * @return number of rotated files
   */
  public static int rotateFiles(String filename, int tries) {
    // With tries=3, name.2 moves to name.3, then name.1 to name.2, then name to name.1. Working
    // from the highest slot down means nothing is overwritten before it has moved. The old
    // name.<tries> is lost; tries <= 0 returns 0.
    int rotated = 0;
    while (tries > 0) {
      tries--;
      String sourceName = tries > 0 ? filename + "." + tries : filename;
      File sourceFile = new File(sourceName);
      // Missing slots are skipped without ending the loop.
      if (!sourceFile.exists() || !sourceFile.isFile()) {
        continue;
      }
      File targetFile = new File(filename + "." + (tries + 1));
      // If the old target cannot be deleted, rename is not attempted and the copy fallback runs. A
      // copy leaves the source in place.
      if (targetFile.exists() && !targetFile.delete() || !sourceFile.renameTo(targetFile)) {
        // Fallback to custom rename, just in case the rename is not permitted on this system
        try {
          copyFile(sourceFile.getAbsolutePath(), targetFile.getAbsolutePath());
        } catch (IOException e) {
          continue;
        }
      }
      // Counts both renames and fallback copies.
      rotated++;
    }
    return rotated;
  }

  public static String getFileNoExtension(String filename) {
    int idxExt = filename.lastIndexOf('.');
    // Returns "" when there is no dot, unlike the File overload, which returns the whole name. Any
    // dot counts, including a leading one: ".bashrc" gives "".
    return (idxExt != -1) ? filename.substring(0, idxExt) : "";
  }

  public static String getFileNoExtension(File file) {
    String filename = file.getName();
    int endIndex = filename.lastIndexOf('.');
    return (endIndex != -1) ? filename.substring(0, endIndex) : filename;
  }

  /**
   * Scans the specified file and returns the line-separator it contains.
   *
   * @param file
   * @return returns line-separator, for example: "\r\n" ,"\r", "\n" or null if unknown.
   * @throws IOException on read error
   */
  public static String getLineSeparator(File file) throws IOException {
    // Bytes are cast to char one at a time, so only single-byte line breaks are recognised.
    String separator = "";
    try (BufferedInputStream stream = new BufferedInputStream(new FileInputStream(file))) {
      while (stream.available() > 0) {
        char ch = (char) stream.read();
        // Only the first line break in the file is examined.
        if (ch == '\n' || ch == '\r') {
          separator += ch;
          if (stream.available() > 0) {
            char nextChar = (char) stream.read();
            // Append the second char only if it differs from the first one and is a line break char
            if (nextChar != ch) {
              if (nextChar == '\r' || nextChar == '\n') separator += nextChar;
            }
          }
          break;
        }
      }
    }
    // Returns null for an empty file or one with no line break.
    return separator.isEmpty() ? null : separator;
  }

  /**
   * Search order is BIN_DIR before USER_DIR. The first existing file wins.
   */
  private static final String[] APP_DIRS = new String[]{MoboPaths.BIN_DIR.toString(), MoboPaths.USER_DIR.toString()};

  /**
   * Checks if the given file exists in the application data directory (/bin or /user)
   *
   * @param path to file relative to app data directory
   * @return if path exists
   */
  public static boolean fileExistsInAppDir(String path) {
    for (String dir : APP_DIRS) {
      // path is appended by plain concatenation, so it must supply any separator needed between
      // the directory and the name.
      if ((new File(dir + path)).exists()) return true;
    }
    return false;
  }

  public static long getFileLastModifiedInAppDir(String path) throws NotFoundException {
    for (String dir : APP_DIRS) {
      File file = new File(dir + path);
      if (file.exists()) return file.lastModified();
    }
    throw new NotFoundException(path + " not found");
  }


  /**
   * Reads the file from the application's data directories
   *
   * @return file contents for the first file that was found
   */
  public static byte[] readFileFromAppDir(String path) throws IOException, NotFoundException {
    IOException failure = null;
    for (String mainDir : APP_DIRS) {
      File file = new File(mainDir + path);
      if (!file.exists()) continue;
      try {
        return FileUtils.readFileToByteArray(file);
      } catch (IOException ex) {
        // A read failure in one directory falls through to the next. It is rethrown only if no
        // later copy could be read.
        failure = ex;
      }
    }

    // NotFoundException means no directory had the file. An IOException means at least one had it
    // but reading failed.
    if (failure == null) {
      throw new NotFoundException("File " + path + " does not exist in " + Arrays.toString(APP_DIRS));
    } else {
      throw failure;
    }
  }

  /**
   * Write data to a file in the application's data directory (in either /bin or /user).
   * Writes to the current version (/bin) usually.
   *
   * @param  path path to file relative to application data directory
   * @param  data data to write to the file
   * @return File object for the file that was actually written
   * @throws IOException if the file could not be written to any of the directories
   */
  public static File writeFileToAppDir(String path, byte[] data) throws IOException {
    IOException failure = null;
    for (String mainDir : APP_DIRS) {
      File file = new File(mainDir + path);
      try {
        // Writes to BIN_DIR and tries USER_DIR only if that write fails.
        FileUtils.writeByteArrayToFile(file, data);
        return file;
      } catch (IOException ex) {
        failure = ex;
      }
    }

    // This should never happen! error is always set if an exception was caught
    DebugHelper.assertTrue(failure != null);

    throw failure;
  }

  /**
   * Reads the file as a string
   *
   * @return file contents for the first file that was found
   */
  public static String readAppDirFileToString(String path, Charset encoding) throws IOException, NotFoundException {
    IOException error = null;

    for (String mainDir : APP_DIRS) {
      File file = new File(mainDir + path);
      if (!file.exists()) continue;
      try {
        return FileUtils.readFileToString(file, encoding);
      } catch (IOException ex) {
        // Same fallback and error rules as readFileFromAppDir.
        error = ex;
      }
    }
    if (error == null)
      throw new NotFoundException("File " + path + " does not exist in " + Arrays.toString(APP_DIRS));
    else
      throw error;
  }

  public static void createFileIfNotExist(String file) throws IOException {
    File event_log_file = new File(file);
    if (!event_log_file.exists()) {
      boolean created = (event_log_file.createNewFile());
      if (!created) throw new IOException("Failed to create new file=" + file);
    }
  }

  public static boolean isFileEmpty(String filePath) {
    // File.length() is 0 for a missing file, so a missing file counts as empty.
    return new File(filePath).length() == 0;
  }

  public static boolean isFileExists(String filePath) {
    return new File(filePath).exists();
  }

  /**
   * A Reader decorator class that only reads lines that match the given regex pattern.
   */
  public static class RegexGrep extends BufferedReader {
    public RegexGrep(Reader in, String pattern) {
      super(in);
      try {
        // An invalid regex leaves _pattern null, after which readLine always returns null, as if
        // at the end of the stream.
        _pattern = Pattern.compile(pattern);
      } catch (PatternSyntaxException ignore) {
        // compilation failure will invalidate all reads
        _pattern = null;
      }
    }

    public Pattern getCompiledPattern() {
      return _pattern;
    }

    /**
     * Reads a single line.  The regular expression is applied to the lines until
     * there is a match.
     *
     * @return The first matching line, or null if the end of the stream has been
     * reached or the pattern is invalid.
     * @throws IOException If an I/O error occurs.
     */
    @Override
    public final String readLine() throws IOException {
      Matcher matcher = null;
      if (_pattern == null) return null;
      String line;
      do {
        // Non-matching lines are consumed and lost. The whole line must match, not just contain
        // the pattern. The matcher is created once and reset for each line.
        line = super.readLine();
        if (line == null) {
          // Regex pattern not found before end of file
          break;
        } else if (matcher == null)
          matcher = _pattern.matcher(line);
        else
          matcher.reset(line);

      } while (!matcher.matches());
      return line;
    }

    private Pattern _pattern;
  }

  // Prevent instantiation of this utility class
  private FileHelper() {
  }

} // end of class FileHelper

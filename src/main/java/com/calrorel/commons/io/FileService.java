/*
 * Declares file-system operations that mostly take paths as strings: reading, creating and
 * writing, copying, deleting, zipping and unzipping, searching, listing subdirectories, MD5
 * hashing and counting files. Most methods declare checked exceptions, so callers have to handle
 * failures. The methods share no declared state, and the interface imposes no call order.
 */
package com.calrorel.commons.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

public interface FileService {

  File toFile(String uri);

  byte[] toByteArray(String uri) throws Exception;

  String read(String uri) throws Exception;

  void zip(String folder, String targetZipFile) throws Exception;

  void zipDir(String dir, String targetZipFile) throws Exception;

  boolean unzip(String zipfile, String destDir) throws Exception;

  boolean recreateDir(String uri) throws Exception;

  boolean createDirIfNotExists(String uri) throws Exception;

  boolean delete(String uri) throws Exception;

  boolean safeDelete(String uri, int maxRetries) throws Exception;

  boolean createAndWrite(String uri, String content) throws Exception;

  boolean create(String uri) throws Exception;

  void createAndWrite(String uri, byte[] data) throws Exception;

  /**
   * Retrieve a file recursively by file/directory name.
   */
  Collection<File> findFile(String dirUri, String filename);

  /**
   * Retrieve the sub directories in the given directory.
   */
  Collection<String> getSubDirectories(String dirUri);

  /**
   * Validate if file/directory exists
   */
  boolean exist(String uri);


  void wipeDir(String uri) throws Exception;

  void copyFile(String from, String to) throws Exception;

  /**
   * Takes a File rather than a path string, unlike most neighbours.
   */
  String md5Hex(File file) throws Exception;

  void createParentIfNotExists(String filename) throws Exception;
  
  /**
   * Declares only IOException, narrower than the Exception on most methods here.
   */
  void streamToFile(String file, InputStream input) throws IOException ;
  
  /**
   * Also narrowed to IOException, so callers can catch I/O failures specifically.
   */
  int countFiles(String path) throws IOException;

}

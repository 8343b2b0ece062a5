/*
 * File operations behind FileService, where every uri becomes a java.io.File through toFile, so
 * relative paths resolve against the working directory. Reads, writes, copies and deletes go
 * through Commons IO FileUtils, searches and counts walk or list with NIO, zipping writes a
 * ZipOutputStream, and hashes come from Commons Codec. Both public zip methods share one private
 * walker and differ only in the root the entry names are made relative to. Most boolean results
 * come from checking the path again after the work, while failures surface as exceptions.
 */
package com.calrorel.commons.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;

public class SimpleFileService implements FileService {

    @Override
    public File toFile(String uri) {
        return new File(uri);
    }

    @Override
    public byte[] toByteArray(String uri) throws Exception {
        return FileUtils.readFileToByteArray(toFile(uri));
    }

    /**
     * @return the file's content, or null when there is no such file
     */
    @Override
    public String read(String uri) throws Exception {
        File file = toFile(uri);
        // A missing path and a directory both give null rather than an exception.
        if (!file.isFile()) {
            return null;
        }
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }

    /**
     * Zips the folder's files at the root of the zip
     */
    @Override
    public void zip(String folder, String targetZipFile) throws Exception {
        // With root equal to folder, a file out/a/b.txt is stored as "a/b.txt".
        zip(Paths.get(folder), Paths.get(folder), targetZipFile);
    }

    /**
     * Zips the folder itself: its name is the root of the zip's entries
     */
    @Override
    public void zipDir(String dir, String targetZipFile) throws Exception {
        Path folder = Paths.get(dir).toAbsolutePath();
        // The path is made absolute first, because a bare relative name such as "out" has no
        // parent; /x/out/a.txt is then stored as "out/a.txt".
        zip(folder, folder.getParent(), targetZipFile);
    }

    private void zip(Path folder, Path root, String targetZipFile) throws IOException {
        // The zip's parent folders must exist before FileOutputStream opens the target.
        FileUtils.forceMkdirParent(toFile(targetZipFile));
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(targetZipFile));
             Stream<Path> files = Files.walk(folder)) {
            // Only regular files get entries, so empty directories are not kept in the zip.
            for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // Zip entry names use '/', so on Windows a separator '\' is replaced.
                zip.putNextEntry(new ZipEntry(root.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }
    }

    @Override
    public boolean unzip(String zipfile, String destDir) throws Exception {
        try (ZipFile zip = new ZipFile(zipfile)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(destDir, entry.getName());
                // An entry such as "../x" normalizes to a path outside destDir and stops the unzip
                // with an IOException; entries extracted before it stay on disk.
                if (!target.toPath().normalize().startsWith(Paths.get(destDir).normalize())) {
                    throw new IOException(String.format("zip entry %s is outside %s", entry.getName(), destDir));
                }
                if (entry.isDirectory()) {
                    FileUtils.forceMkdir(target);
                } else {
                    // copyInputStreamToFile creates missing parent folders, so a file is extracted
                    // even when the zip holds no entry for its folder.
                    FileUtils.copyInputStreamToFile(zip.getInputStream(entry), target);
                }
            }
        }
        // Returns true whenever no exception was thrown.
        return true;
    }

    @Override
    public boolean recreateDir(String uri) throws Exception {
        // Deleting first means the folder comes back empty even when it held files.
        delete(uri);
        FileUtils.forceMkdir(toFile(uri));
        return true;
    }

    @Override
    public boolean createDirIfNotExists(String uri) throws Exception {
        FileUtils.forceMkdir(toFile(uri));
        // forceMkdir throws when the folder can't be made; the result is the existence check done
        // afterwards.
        return exist(uri);
    }

    @Override
    public boolean delete(String uri) throws Exception {
        File file = toFile(uri);
        // A path that doesn't exist counts as deleted and gives true.
        if (file.exists()) {
            FileUtils.forceDelete(file);
        }
        return !file.exists();
    }

    /**
     * Tries to delete the file up to maxRetries times, a second apart
     * @return whether the file is gone
     */
    @Override
    public boolean safeDelete(String uri, int maxRetries) throws Exception {
        // With maxRetries of zero or less, no attempt is made and only existence is reported; only
        // IOException is retried, other exceptions propagate.
        for (int i = 0; i < maxRetries; i++) {
            try {
                if (delete(uri)) {
                    return true;
                }
            } catch (IOException e) {
                // retry
            }
            // The sleep also follows the last failed attempt, so maxRetries 3 means at most three
            // attempts and three seconds of waiting.
            TimeUnit.SECONDS.sleep(1);
        }
        return !exist(uri);
    }

    @Override
    public boolean createAndWrite(String uri, String content) throws Exception {
        FileUtils.writeStringToFile(toFile(uri), content, StandardCharsets.UTF_8);
        return true;
    }

    @Override
    public boolean create(String uri) throws Exception {
        createParentIfNotExists(uri);
        // createNewFile gives false for an existing file; that is ignored, and the existence check
        // then returns true.
        toFile(uri).createNewFile();
        return exist(uri);
    }

    @Override
    public void createAndWrite(String uri, byte[] data) throws Exception {
        FileUtils.writeByteArrayToFile(toFile(uri), data);
    }

    @Override
    public Collection<File> findFile(String dirUri, String filename) {
        List<File> found = new ArrayList<File>();
        // The walk includes dirUri itself and all folders, so a folder with a matching name is
        // returned too; when the walk can't start, for example on a missing folder, the list is
        // empty.
        try (Stream<Path> files = Files.walk(Paths.get(dirUri))) {
            files.filter(path -> path.getFileName().toString().equals(filename)).forEach(path -> found.add(path.toFile()));
        } catch (IOException e) {
            return found;
        }
        return found;
    }

    @Override
    public Collection<String> getSubDirectories(String dirUri) {
        List<String> subDirectories = new ArrayList<String>();
        // listFiles gives null when the path isn't a readable directory, which leads to an empty
        // list; names only are collected, not full paths.
        File[] dirs = toFile(dirUri).listFiles(File::isDirectory);
        if (dirs != null) {
            for (File dir : dirs) {
                subDirectories.add(dir.getName());
            }
        }
        return subDirectories;
    }

    @Override
    public boolean exist(String uri) {
        return toFile(uri).exists();
    }

    @Override
    public void wipeDir(String uri) throws Exception {
        File dir = toFile(uri);
        // Only the folder's contents are removed; the folder itself stays, and a path that is not
        // a directory is left alone.
        if (dir.isDirectory()) {
            FileUtils.cleanDirectory(dir);
        }
    }

    @Override
    public void copyFile(String from, String to) throws Exception {
        FileUtils.copyFile(toFile(from), toFile(to));
    }

    @Override
    public String md5Hex(File file) throws Exception {
        try (InputStream input = new FileInputStream(file)) {
            // The file is streamed rather than loaded, and the hash comes back as 32 lowercase hex
            // characters.
            return DigestUtils.md5Hex(input);
        }
    }

    @Override
    public void createParentIfNotExists(String filename) throws Exception {
        FileUtils.forceMkdirParent(toFile(filename));
    }

    @Override
    public void streamToFile(String file, InputStream input) throws IOException {
        FileUtils.copyInputStreamToFile(input, toFile(file));
    }

    @Override
    public int countFiles(String path) throws IOException {
        // Counts only direct entries, files and subfolders alike, not their contents.
        try (Stream<Path> files = Files.list(Paths.get(path))) {
            return (int) files.count();
        }
    }
}

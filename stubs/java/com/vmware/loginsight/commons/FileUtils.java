// Stand-in for the product's outside commons library: file helpers over java.nio.
package com.vmware.loginsight.commons;

import com.vmware.loginsight.commons.environment.FileManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FileUtils {
    /** In the installation's temporary folder, under the data folder. */
    public static File createTempDirectory(String prefix) throws IOException {
        File tmp = new File(FileManager.getUnsafeLocationInApplication("tmp"));
        return Files.createTempDirectory(Files.createDirectories(tmp.toPath()), prefix).toFile();
    }

    /** In parent, or in the installation's temporary folder when parent is null. */
    public static File createTempDirectory(String prefix, File parent) throws IOException {
        return parent == null ? createTempDirectory(prefix) : Files.createTempDirectory(parent.toPath(), prefix).toFile();
    }

    /** Deletes the file, or the folder with everything in it; false when something stays. */
    public static boolean deleteFile(File file) {
        if (!file.exists()) {
            return true;
        }
        try (Stream<java.nio.file.Path> paths = Files.walk(file.toPath())) {
            paths.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        } catch (IOException e) {
            return false;
        }
        return !file.exists();
    }

    public static String getFileAsString(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public static byte[] getFileAsByteArray(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    /** The files (not folders) under dir, at any depth; none when dir can't be read. */
    public static Iterable<File> listDescendants(File dir) {
        try (Stream<java.nio.file.Path> paths = Files.walk(dir.toPath())) {
            return paths.map(java.nio.file.Path::toFile).filter(File::isFile).collect(Collectors.toList());
        } catch (IOException e) {
            return java.util.Collections.emptyList();
        }
    }
}

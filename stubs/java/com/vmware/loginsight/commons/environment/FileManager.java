// Stand-in for the product's outside environment library: finds the files of the installation.
// The installation directory is the data folder (app.data.dir); a file the program ships
// (on the class path, from conf/) is installed there the first time it is asked for.
package com.vmware.loginsight.commons.environment;

import com.typesafe.config.ConfigFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

public class FileManager {
    private static File applicationDir() {
        return new File(ConfigFactory.load().getString("app.data.dir")).getAbsoluteFile();
    }

    public static File getFileInApplication(String name) throws FileNotFoundException, InvalidApplicationDirException {
        File file = new File(applicationDir(), name);
        if (file.isFile()) {
            return file;
        }
        try (InputStream shipped = FileManager.class.getClassLoader().getResourceAsStream(name)) {
            if (shipped == null) {
                throw new FileNotFoundException(file.getPath());
            }
            Files.createDirectories(file.getParentFile().toPath());
            Files.copy(shipped, file.toPath());
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw new InvalidApplicationDirException("Unable to install " + name + " in " + applicationDir(), e);
        }
        return file;
    }

    /** Where the file belongs in the installation, whether it is there or not. */
    public static String getUnsafeLocationInApplication(String name) {
        return new File(applicationDir(), name).getPath();
    }
}

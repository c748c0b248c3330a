package com.velledex.utilities;

import com.velledex.utilities.paths.MoboPaths;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Sets up a plain JVM as a caller of the library must: the platform's OS, and a user directory for the log file. */
public class LibrarySetup {
    public static File init() throws IOException {
        if (Platform.getOS() == null) Platform.setOs(Platform.OS.WINDOWS);
        File userDir = Files.createTempDirectory("mobo").toFile();
        new File(userDir, "logs").mkdirs();
        System.setProperty(MoboPaths.USER_DIR_NAME, userDir.getPath());
        return userDir;
    }

    /** Waits until the file holds the text, as the logging thread writes it. */
    public static void awaitText(File file, String text) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (file.exists() && new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains(text)) return;
            Thread.sleep(50);
        }
        throw new AssertionError("not written: " + text);
    }
}

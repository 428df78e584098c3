package standin;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Test access, for tests outside this package, to the stand-in server's sample files made the way
 * the server makes them: the city database and the unzipped offline map folder.
 */
public final class SampleFiles {

    private static Sample sample;

    private SampleFiles() {
    }

    private static synchronized Sample sample() throws Exception {
        if (sample == null) {
            sample = new Sample(Sample.workDir());
        }
        return sample;
    }

    /** A copy of the city database of this app id at target. */
    public static void copyDatabase(String appId, File target) throws Exception {
        Files.copy(sample().database(appId).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Unzips the city's offline map zip (folder "city<appId>-gh/") into folder. */
    public static void unzipOfflineMap(String appId, File folder) throws Exception {
        try (ZipFile zip = new ZipFile(sample().mapZip(appId))) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                File out = new File(folder, entry.getName());
                out.getParentFile().mkdirs();
                Files.copy(zip.getInputStream(entry), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}

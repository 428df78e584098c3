/*
 * Prepares offline data at start-up. It finds the main APK expansion (.obb) archive, checks there
 * is room, and unzips it into the helper's folder. It then checks the unzipped map against .md5
 * sidecar files and reads the city SQLite database's version table. copyMap runs
 * getAPKExpansionFiles, startUnZip, unzipFile and unzipEntry in turn, and each entry path passes
 * through resolveEntryFile before anything is written. Subclasses implement updateZipStatus, which
 * receives each file entry's name just before extraction.
 */
package com.beldario.cityguides.helpers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.beldario.cityguides.database.DbManager;
import com.beldario.cityguides.database.VersionTable;
import com.beldario.cityguides.helper.Helper;
import com.beldario.cityguides.helper.MyPreferencesManager;
import com.beldario.cityguides.helper.Settings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public abstract class StartHelper {

    public static final String TAG  = "StartHelper";
    private static final String MAIN = "main";
    public static final String PATCH = "patch";

    private Context context;
    private String appId = "";
    private MyPreferencesManager myPreferencesManager;
    private Helper helper;

    public StartHelper(Context context, String appId, MyPreferencesManager myPreferencesManager) {
        this.appId = appId;
        this.context = context;
        this.myPreferencesManager = myPreferencesManager;

        helper = new Helper(context);
    }

    // Checks whether the storage write permission is granted.
    public boolean isHaveStoragePermission() {
        // Runtime permissions start at API 23; below it the permission is granted at install, so
        // true is returned. A false here makes getAPKExpansionFiles return an empty path.
        if (Build.VERSION.SDK_INT >= 23) {
            int res = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return res == PackageManager.PERMISSION_GRANTED;
        } else {
            return true;
        }
    }

    /*
    * Return 'true' if map files and map folder is exist
    * */

    public boolean checkIsMapExists () {

        // The map counts as present only when the folder offlineMap<appId>-gh exists and holds
        // offlineMap<appId>.map; no other file is looked at.
        if (new File(helper.getMobotexFolder() + "offlineMap" + appId + "-gh").isDirectory()) {

            File map = new File(helper.getMobotexFolder() + "offlineMap" + appId + "-gh/offlineMap" + appId + ".map");
            if (map.exists()) {

                Log.d(TAG,"Map exist");
                return true;
            }
        }
        return false;
    }

    /*
    * Validates map files against their .md5 checksum files
    * */

    public boolean checkIsMapFilesValid () {


        // Returns true, not false, when the folder is missing, cannot be listed or holds no .md5
        // file, so a map without checksums counts as valid.
        File mapFolder = new File(helper.getMobotexFolder() + "offlineMap" + appId + "-gh");
        if (mapFolder.isDirectory()) {
            File[] files = mapFolder.listFiles();

            if (files == null) {

                Log.d(TAG,"No folder");
                return true;
            }

            if (!isHaveMd5Files(files)) {

                Log.d(TAG,"No md5 files");
                return true;
            }
            // Every non-.md5 file needs a <name>.md5 beside it; one missing pair fails the whole
            // folder.
            if (!isAllFilesHavePair (files)) {
                Log.d(TAG,"Not all files have pair");
                return false;
            }
            for (File f : files) {
                if (f.getAbsolutePath().endsWith(".md5")) {

                    try {

                        File file = new File(f.getAbsolutePath().replace(".md5",""));

                        // The .md5 content must equal the computed 32-character lowercase hex
                        // exactly, with no trimming, so whitespace or uppercase in the file fails.
                        // A null from calculateMD5 also fails, and a read error lands in the catch
                        // below.
                        if (!FileUtils.readFileToString(f).equals(calculateMD5(file))) {

                            Log.d(TAG,"Invalid md5. Sent md5: " + FileUtils.readFileToString(f) + ", generated md5: " + calculateMD5(file) + ". File: " + file.getAbsolutePath());
                            return false;
                        }
                    }
                    catch (Exception e){
                        Log.d(TAG,"Invalid md5: " + e.getMessage());
                        return false;
                    }
                }
            }
        }
        Log.d(TAG,"Md5 is valid !!!");
        return true;
    }

    /*
    * Checking that each simply file have a pair
    * */

    private boolean isAllFilesHavePair (File[] files) {

        for (File f :files) {
            if (!f.getAbsolutePath().endsWith(".md5")) {

                File file = new File(f.getAbsolutePath() + ".md5");
                if (!file.exists()) {

                    return false;
                }
            }
        }
        return true;
    }

    private boolean isHaveMd5Files (File[] files) {
        for (File f :files) {
            if (f.getAbsolutePath().endsWith(".md5")) {

                return true;
            }
        }
        return false;
    }

    /**
     * Streams the file through an MD5 digest in 8 KB blocks and returns lowercase hex. It returns
     * null when the algorithm or file is unavailable, and rethrows a read error unchecked.
     */
    private String calculateMD5(File file) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Exception while getting digest", e);
            return null;
        }

        InputStream is;
        try {
            is = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Exception while getting FileInputStream", e);
            return null;
        }

        byte[] buff = new byte[8192];
        int read;
        try {
            while ((read = is.read(buff)) > 0)
                digest.update(buff, 0, read);
            byte[] md5sum = digest.digest();
            BigInteger bigInt = new BigInteger(1, md5sum);
            String md5 = bigInt.toString(16);
            // BigInteger drops leading zero digits, so the string is left-padded to 32: a digest
            // whose first byte is 0x0a gives 31 digits and gets one '0' in front.
            return String.format("%32s", md5).replace(' ','0');
        }
        catch (IOException e) {
            throw new RuntimeException("Unable to process file for MD5", e);
        }
        finally {
            try {
                // Closing in finally releases the stream on success and on the rethrown read error
                // alike.
                is.close();
            }
            catch (IOException e) {
                Log.e(TAG, "Exception on closing MD5 input stream", e);
            }
        }
    }

    /*
    * Finding expansion file and copy map to needed directory
    * */

    public void copyMap () {

        // Only the main expansion file is used; an empty path means no permission, no mounted
        // storage or no readable file, and nothing is copied.
        String expansionPath = getAPKExpansionFiles(MAIN);
        Log.d(TAG, "expansionPath: " + expansionPath);

        if (!expansionPath.isEmpty()) {

            if (startUnZip(new File(expansionPath))) {

                Log.d(TAG, "Map copied success");
                return;
            }
        }
        Log.d(TAG, "Map not copied");
    }

    /**
     * Called from unzipEntry with each file entry's name before its bytes are written; directory
     * entries do not trigger it. It runs synchronously on the thread that called copyMap.
     */
    abstract public void updateZipStatus(String filename);

    private boolean startUnZip(final File file) {

        // Extracts into the same base folder that checkIsMapExists and checkIsMapFilesValid read
        // from.
        boolean unzipResult = unzipFile(file, helper.getMobotexFolder());
        if (unzipResult) {

            return true;
        }
        return false;
    }

    /*
    * Checking free space for copying map files
    * */

    public boolean isHaveFreeSpace() {

        // Needs 1.5 times the stored map size free: a 200 MB map needs 300 MB on external storage.
        float dataSize = getMapDataSize();
        boolean sdCardExist = Environment.getExternalStorageState()
                .equals("mounted");

        if (sdCardExist) {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // Both factors are cast to long before multiplying, so block size times block count
            // cannot overflow int.
            long freebytes = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();

            Log.d(TAG, "Всего места: " + freebytes/1024/1024);
            Log.d(TAG, "Нужно места: " + dataSize / 1024 / 1024 * 1.5);

            return !(freebytes < dataSize * 1.5);
        }
        else {

            Toast.makeText(context, "Error. SD card is disconnected", Toast.LENGTH_LONG).show();
            return false;
        }

    }

    private float getMapDataSize () {

        // Size in bytes from preferences; a missing, empty or unparsable value gives 0, which
        // makes any amount of free space enough.
        String stringSize = myPreferencesManager.loadStringPreferences("offline_map_file_size_v3");
        float mapSize = 0;

        if (stringSize != null && !stringSize.equals("")) {

            try {
                mapSize = Float.parseFloat(stringSize);
            }
            catch (NumberFormatException exception) {
            }
        }
        return mapSize;
    }

    public String getAPKExpansionFiles(String extensionType) {
        if (!isHaveStoragePermission()) {
            return "";
        }

        String packageName = context.getPackageName();
        String fullPath = "";

        if (Environment.getExternalStorageState().equals("mounted")) {
            File root = Environment.getExternalStorageDirectory();
            File expPath = new File(root.toString() + "/Android/obb/" + packageName);

            Log.d(TAG, "expPath =  " + expPath);

            if (expPath.exists()) {
                // Path is <external>/Android/obb/<package>/<type>.170.<package>.obb; each failed
                // step returns an empty string, never null.
                fullPath = expPath + File.separator + extensionType + "."
                        + 170 + "." + packageName + ".obb";
                File fileToCheck = new File(fullPath);
                boolean fileOK = fileToCheck.isFile() && fileToCheck.canRead();
                if (fileOK) {
                    Log.d(TAG, "db path =  " + fullPath);
                    return fullPath;
                } else {
                    return "";
                }
            } else {
                return "";
            }
        } else {
            return "";
        }
    }

    private boolean unzipFile(File unzipFile, String outputPath) {

        String finalOutputDirectory;
        // A null outputPath extracts next to the archive itself.
        if (outputPath != null) {
            finalOutputDirectory = outputPath;
        } else {
            finalOutputDirectory = unzipFile.getParent();
        }

        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(unzipFile);
            Enumeration<? extends ZipEntry> enumeration = zipFile.entries();
            ZipEntry zipEntry;
            // Entries are written in archive order; any exception stops the loop and returns
            // false, leaving files already written in place.
            while (enumeration.hasMoreElements()) {
                zipEntry = enumeration.nextElement();
                unzipEntry(zipFile, zipEntry, finalOutputDirectory);
            }
            return true;

        } catch (IOException e) {

            return false;
        } catch (Exception e) {
            return false;
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    Log.e(TAG, "Exception on closing zip file", e);
                }
            }
        }
    }

    public boolean isDbExistAndVersionOlder (int currentVersion,String city) {
        int newVersion;

        DbManager versionTable = new VersionTable(context, new Settings().getDbFileName(context,city,TAG));

        if (versionTable.isTableExistsWithoutCreating()) {
            SparseArray<HashMap<String,String>> sqliteArray = versionTable.select(new String[]{"sqlite"});
            if (sqliteArray != null && sqliteArray.size() != 0) {
                // Takes the "sqlite" column of the first row; a non-numeric value makes
                // Integer.valueOf throw NumberFormatException, which is not caught here.
                newVersion = Integer.valueOf(sqliteArray.get(0).get("sqlite"));
            }
            else {
                newVersion = 0;
            }
        }
        else {
            newVersion = 0;
        }

        versionTable.closeDatabase();
        // A missing table or empty result counts as version 0. With currentVersion 5, that gives
        // false, and a stored 7 gives true.
        return newVersion >= currentVersion;
    }

    public boolean isDbExist (String city) {
        String dbName = new Settings().getDbFileName(context,city,TAG);
        // Checks the file before opening VersionTable on it; both later paths close the database.
        if (!new File(dbName).exists()) {

            return false;
        }
        DbManager versionTable = new VersionTable(context, dbName);
        if (versionTable.isTableExistsWithoutCreating()) {
            versionTable.closeDatabase();
            return true;
        }
        versionTable.closeDatabase();
        return false;
    }

    private void unzipEntry(ZipFile zipFile, ZipEntry zipEntry, String outputDirectory) throws IOException {

        // Directory entries only create the folder; no bytes are copied and updateZipStatus is not
        // called.
        if (zipEntry.isDirectory()) {
            File file = resolveEntryFile(outputDirectory, zipEntry.getName());
            if (!file.exists()) {
                createDir(file);
            }
            return;
        }

        File outputFile = resolveEntryFile(outputDirectory, zipEntry.getName());
        // Parent folders are created so a file entry still extracts when its directory entry is
        // absent or comes later.
        if (!outputFile.getParentFile().exists()) {
            createDir(outputFile.getParentFile());
        }

        updateZipStatus(zipEntry.toString());

        BufferedInputStream inputStream = new BufferedInputStream(zipFile.getInputStream(zipEntry));
        try {
            BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));

            try {
                IOUtils.copy(inputStream, outputStream);
            } finally {
                outputStream.close();
            }
        } finally {
            inputStream.close();
        }
    }

    /**
     * Canonical paths resolve "..", so an entry that ends up outside the target throws. The
     * separator added to the prefix stops a sibling such as /data/mapX from counting as inside
     * /data/map. The throw makes unzipFile return false.
     */
    private File resolveEntryFile(String outputDirectory, String entryName) throws IOException {
        File file = new File(outputDirectory, entryName);
        String basePath = new File(outputDirectory).getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!filePath.equals(basePath) && !filePath.startsWith(basePrefix)) {
            throw new IOException("Zip entry is outside of the target dir: " + entryName);
        }
        return file;
    }

    private void createDir(File dir) {
        Log.d(TAG, "Creating dir " + dir.getName());
        // A false from mkdirs throws unchecked, which unzipFile also catches and turns into false.
        if (!dir.mkdirs()) throw new RuntimeException("Can not create dir " + dir);
    }

}

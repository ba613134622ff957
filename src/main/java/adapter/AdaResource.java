/*
 * Locates and opens the app's data files. Writable files live under a base directory in the app's
 * external files folder, with resource and update subfolders. Read-only data comes from assets,
 * which are loose files, per-language folders, or entries packed into numbered .pak files indexed
 * by resource.map. initialize must run first, since it sets the context and base directory every
 * other call uses. getResourceContent checks update, then resource when patching is on, then the
 * language folder set by useLanguage, then the pak index or plain assets.
 */
package adapter;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;

public class AdaResource {
    public static final String ResourceDirectory = "resource";
    public static final String UpdateDirectory = "update";

    protected static Context context;

    private static String directory;
    private static String language;
    private static boolean usePatch;

    /**
     * packBuffer is shared by every small pak entry that is read. resMapping holds triples (path
     * hash, pak number, byte offset) sorted by hash for findMapping. fileSet names the assets in
     * the current language folder.
     */
    private static byte[] packBuffer;
    private static int[] resMapping;
    private static HashSet<String> fileSet;

    public static void initialize(Context context) {
        AdaResource.context = context;

        int resID = context.getResources().getIdentifier("app_name_en","string",context.getPackageName());
        context.getString(resID);

        // Every path below is built by appending to this string, which ends in a slash.
        directory = AdaResource.context.getExternalFilesDir(null).getPath() + "/";
        new File(directory).mkdirs();
        new File(directory + ResourceDirectory).mkdirs();
        new File(directory + UpdateDirectory).mkdirs();

        // The map starts with an entry count, followed by three ints per entry. Any failure is
        // swallowed and leaves resMapping null, so lookups fall back to plain asset names.
        try {
            DataInputStream dis = new DataInputStream(new BufferedInputStream(context.getAssets().open("resource.map")));
            resMapping = new int[dis.readInt() * 3];
            for(int i = 0;i < resMapping.length;i++){
                resMapping[i] = dis.readInt();
            }
            dis.close();
            packBuffer = new byte[256 * 1024 + 1024];
        } catch (Exception e) {}
    }

    public static Context getContext() {
        return context;
    }
    public static void clearDirectory(String _directory) {
        File file = new File(directory + _directory);
        // Anything that isn't a regular file, including a missing path, is deleted recursively and
        // recreated as an empty directory.
        if(!file.isFile()) {
            delDirectory(file);
            file.mkdirs();
        }
    }
    /**
     * Deletes children first, since File.delete fails on a non-empty directory.
     */
    private static void delDirectory(File file) {
        if(file.isDirectory()) {
            File list[] = file.listFiles();
            for(int i = 0;i < list.length;i++) {
                delDirectory(list[i]);
            }
        }
        file.delete();
    }
    public static String getBaseDirectory() {
        return directory;
    }
    /**
     * Bytes available on external storage: available blocks times block size.
     */
    public static long getFreeSpace() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long blockSize = stat.getBlockSize();
        long blocks = stat.getAvailableBlocks();
        return blocks * blockSize;
    }
    public static String[] getFileList(String _directory) {
        return new File(directory + _directory).list();
    }
    public static void useLanguage(String _language) {
        if(_language != null) {
            try {
                fileSet = new HashSet<String>();
                // Only names directly inside the folder are listed, so a resourcePath containing a
                // subfolder never matches. If listing throws, language becomes null and the
                // default assets are used.
                String[] list = context.getAssets().list(_language);
                for(int i = 0;i < list.length;i++) {
                    fileSet.add(list[i]);
                }
            } catch (Exception e) {
                _language = null;
            }
        }
        language = _language;
    }
    public static void usePatch(boolean _usePatch) {
        usePatch = _usePatch;
    }

    public static InputStream getResourceContent(String resourcePath) {
        // Patched files take priority, update over resource, both under the base directory.
        if(usePatch) {
            String updatePath = UpdateDirectory + "/" + resourcePath;
            if(fileIsExist(updatePath)) {
                return getFileContent(updatePath);
            }
            updatePath = ResourceDirectory + "/" + resourcePath;
            if(fileIsExist(updatePath)) {
                return getFileContent(updatePath);
            }
        }
        if(language != null) {
            try {
                if(fileSet.contains(resourcePath)) {
                    return context.getAssets().open(language + "/" + resourcePath);
                }
            } catch(Exception e) {}
        }
        try {
            if(resMapping == null) {
                return context.getAssets().open(resourcePath);
            }
            // findMapping returns the index of the pak number, and the next slot holds the entry's
            // offset. For a path not in the index it returns -1, so the array access throws and
            // null is returned.
            int index = findMapping(resourcePath);
            InputStream is = context.getAssets().open(getMappingPath(resMapping[index]));
            is.skip(resMapping[index + 1]);
            // These entries start with a 4-byte big-endian length and are copied whole into
            // packBuffer (a shader longer than it into an array of its own), and the pak stream is
            // closed. The returned stream wraps that shared buffer, so it must be consumed before
            // the next such call.
            if((resourcePath.endsWith(".wav") && is.available() < 256 * 1024) ||
                (resourcePath.endsWith(".fs") || resourcePath.endsWith(".vs"))) {
                int pos = 0;
                try {
                    int len = readInt(is);
                    byte[] buffer = len > packBuffer.length ? new byte[len] : packBuffer;
                    new DataInputStream(is).readFully(buffer, pos, len);
                    return new ByteArrayInputStream(buffer, pos, len);
                } finally {
                    is.close();
                }
            } else {
                return is;
            }
        } catch (Exception e) {
            return null;
        }
    }
    public static boolean resourceIsExist(String resourcePath) {
        if(usePatch) {
            if(fileIsExist(ResourceDirectory + "/" + resourcePath) ||
               fileIsExist(UpdateDirectory + "/" + resourcePath)) {
                return true;
            }
        }
        try {
            if(resMapping == null) {
                context.getAssets().open(resourcePath).close();
                return true;
            }
            // Language folders aren't consulted here.
            return findMapping(resourcePath) >= 0;
        } catch (Exception e) {
            return false;
        }
    }

    private static int readInt(InputStream is) throws IOException {
        int ch1 = is.read();
        int ch2 = is.read();
        int ch3 = is.read();
        int ch4 = is.read();
        if ((ch1 | ch2 | ch3 | ch4) < 0)
            throw new EOFException();
        // Big-endian; for example, the bytes 00 00 01 00 give 256.
        return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
    }
    private static String getMappingPath(int index) {
        // Zero-pads to four digits: 7 gives 0007.pak and 42 gives 0042.pak.
        if(index < 10) {
            return "000" + index + ".pak";
        }
        if(index < 100) {
            return "00" + index + ".pak";
        }
        if(index < 1000) {
            return "0" + index + ".pak";
        }
        return index + ".pak";
    }
    /**
     * Binary search on String.hashCode over entry indices, so a path is identified only by its
     * hash.
     */
    private static int findMapping(String resourcePath) {
        int key = resourcePath.hashCode();
        int min = 0;
        int max = resMapping.length / 3;
        int mid = -1;
        int val = -1;
        
        while(max >= min) {
            mid = (((max - min)) >> 1) + min;
            val = resMapping[mid * 3];
            if(key == val) {
                // Points past the hash, at the pak number.
                return mid * 3 + 1;
            }
            if(key > val) {
                min = ++mid;
            } else {
                max = --mid;
            }
        }
        return -1;
    }

    /**
     * Overwrites or appends, relative to the base directory; any failure is printed and returns
     * false.
     */
    public static boolean setFileContent(String _resourcePath,byte[] content,boolean append) {
        try {
            FileOutputStream fos = new FileOutputStream(directory + _resourcePath,append);
            fos.write(content);
            fos.close();
            return true;
        } catch(Exception e) {
            e.printStackTrace(System.out);
            return false;
        }
    }
    /**
     * The caller must close the stream; returns null if the file can't be opened.
     */
    public static InputStream getFileContent(String _resourcePath) {
        try {
            return new FileInputStream(directory + _resourcePath);
        } catch(Exception e) {
            e.printStackTrace(System.out);
            return null;
        }
    }
    public static void deleteFile(String _resourcePath) {
        new File(directory + _resourcePath).delete();
    }
    public static boolean fileIsExist(String _resourcePath) {
        return (new File(directory + _resourcePath)).exists();
    }
}

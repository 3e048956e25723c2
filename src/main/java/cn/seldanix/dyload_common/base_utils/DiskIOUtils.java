package cn.seldanix.dyload_common.base_utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;

public class DiskIOUtils
{
    /**
     * True when dir is a directory (made here with its parents if missing), false when a file
     * is in its place; IOException when it can't be made.
     */
    public static boolean createDir(String dir) throws IOException
    {
        File f = new File(dir);
        if (f.isDirectory()) {
            return true;
        }
        if (f.exists()) {
            return false;
        }
        if (!f.mkdirs()) {
            throw new IOException("can't create dir " + dir);
        }
        return true;
    }

    /**
     * Sets the permission bits of path, mode given as in chmod (e.g. octal 0755).
     */
    public static void chmod(String path, int mode) throws IOException
    {
        // PosixFilePermission lists owner, group, others as rwx each: bit 8 down to bit 0.
        PosixFilePermission[] all = PosixFilePermission.values();
        Set<PosixFilePermission> perms = EnumSet.noneOf(PosixFilePermission.class);
        for (int i = 0; i < all.length; i++) {
            if ((mode & (1 << (all.length - 1 - i))) != 0) {
                perms.add(all[i]);
            }
        }
        Files.setPosixFilePermissions(Paths.get(path), perms);
    }

    public static void deleteFileOrDir(String path)
    {
        File f = new File(path);
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFileOrDir(child.getPath());
            }
        }
        f.delete();
    }

    /**
     * Free bytes on the disk holding path, or its nearest existing parent.
     */
    public static long getFreeSpace(String path)
    {
        File f = new File(path).getAbsoluteFile();
        while (f != null && !f.exists()) {
            f = f.getParentFile();
        }
        return f == null ? 0 : f.getFreeSpace();
    }

    public static boolean isFileExist(String path)
    {
        return new File(path).exists();
    }
}

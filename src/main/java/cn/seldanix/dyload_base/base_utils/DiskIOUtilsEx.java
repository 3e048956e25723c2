/*
 * Thin helpers over java.io.File. createDir signals failure by exception and the other two by
 * return value.
 */
package cn.seldanix.dyload_base.base_utils;

import java.io.File;
import java.io.IOException;

public class DiskIOUtilsEx
{
    public static void createDir(String dir) throws IOException
    {
        File f = new File(dir);
        // An existing directory passes unchanged. mkdirs also creates any missing parents.
        if (!f.isDirectory() && !f.mkdirs()) {
            throw new IOException("can't create dir " + dir);
        }
    }

    public static boolean isFileReadable(String path)
    {
        File f = new File(path);
        return f.isFile() && f.canRead();
    }

    public static boolean renameFile(String from, String to)
    {
        return new File(from).renameTo(new File(to));
    }
}

/*
 * File helpers that report failure with IOException. chmod delegates to the dyload_common version.
 */
package cn.seldanix.process_utils;

import java.io.File;
import java.io.IOException;

public class DiskIOUtils
{
    public static void createDir(String dir) throws IOException
    {
        File f = new File(dir);
        if (!f.isDirectory() && !f.mkdirs()) {
            throw new IOException("can't create dir " + dir);
        }
    }

    /**
     * Sets the permission bits of the file, mode given as in chmod (e.g. octal 0666).
     */
    public static void chmod(File f, int mode) throws IOException
    {
        // Passes the File's path string, and the mode is applied bit for bit there.
        cn.seldanix.dyload_common.base_utils.DiskIOUtils.chmod(f.getPath(), mode);
    }

    public static void renameFile(String from, String to) throws IOException
    {
        // File.renameTo returns false rather than throwing, for example across file systems. This
        // check turns that false into an IOException naming both paths.
        if (!new File(from).renameTo(new File(to))) {
            throw new IOException("can't rename " + from + " to " + to);
        }
    }
}

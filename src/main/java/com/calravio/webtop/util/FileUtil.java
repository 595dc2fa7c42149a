package com.calravio.webtop.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;

/**
 * File helpers for the server and the client.
 */
public class FileUtil
{
    /** Copies a file, creating the target's folders. */
    public static void copyFile(File a_source, File a_target) throws IOException
    {
        FileUtils.copyFile(a_source, a_target);
    }

    /**
     * Extracts a zip file into a folder.
     *
     * @throws UncheckedIOException when the file cannot be read or a file cannot be written
     */
    public static void extract(String a_zipFile, String a_targetDirectory)
    {
        try (InputStream in = new FileInputStream(a_zipFile); ZipInputStream zip = new ZipInputStream(in))
        {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;)
            {
                File file = new File(a_targetDirectory, entry.getName());
                if (entry.isDirectory())
                {
                    file.mkdirs();
                }
                else
                {
                    FileUtils.copyToFile(zip, file);
                }
            }
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    /** Removes a file or a folder with all it holds; true when nothing is left. */
    public static boolean remove(String a_path)
    {
        File file = new File(a_path);
        FileUtils.deleteQuietly(file);
        return !file.exists();
    }
}

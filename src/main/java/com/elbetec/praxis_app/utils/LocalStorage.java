/*
 * Resolves each name to a file in the private files dir anew on every call and reads, writes,
 * tests, deletes or dates it; text is always UTF-8.
 */
package com.elbetec.praxis_app.utils;

import com.elbetec.praxis_app.MyApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

/**
 * Text files by name in the app's private files dir.
 */
public class LocalStorage {

    /**
     * Needs MyApplication's context to be set before the first storage call.
     */
    private static File file(String name) {
        return new File(MyApplication.getAppContext().getFilesDir(), name);
    }

    /**
     * Replaces the file's content.
     */
    public static void saveString(String name, String text) throws FileNotFoundException {
        // A FileOutputStream without append truncates an existing file; FileNotFoundException
        // comes when the file cannot be opened for writing.
        PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file(name)), StandardCharsets.UTF_8));
        out.print(text);
        out.close();
    }

    public static boolean fileExists(String name) {
        return file(name).exists();
    }

    public static String readString(String name) throws IOException {
        // Reads the whole file at once; a missing file throws an IOException.
        return new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8);
    }

    public static void delete(String name) {
        // The result of delete is dropped, so a missing file is no error.
        file(name).delete();
    }

    /**
     * The last modification time, or null when the file does not exist.
     */
    public static Date getLastmod(String name) {
        File f = file(name);
        // lastModified is in milliseconds since the epoch, as Date expects.
        return f.exists() ? new Date(f.lastModified()) : null;
    }
}

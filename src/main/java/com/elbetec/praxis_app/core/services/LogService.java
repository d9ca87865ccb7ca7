/*
 * Writes semicolon-separated debug lines to debug_log.csv in the app's files directory, and relays
 * log results through a PublishSubject. send only emits on the subject and does not touch the
 * file.
 */
package com.elbetec.praxis_app.core.services;

import io.reactivex.rxjava3.subjects.PublishSubject;

import common.ActionResult;
import common.Strings;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

public class LogService {

    public static final String logFilename = "debug_log.csv";

    private static final String TAG = "LogService";

    /**
     * Being a PublishSubject, subscribers receive only the results sent after they subscribe.
     */
    public PublishSubject<ActionResult> subject = PublishSubject.create();

    /**
     * Each line is prefixed with "\n", so the file never ends in a newline. The first write
     * creates the file under the Time;Position;Message;Code header. I/O errors are printed and
     * swallowed.
     */
    public void appendToLogFile(String csv_line) {
        try {
            Context context = Strings.getContext().getApplicationContext();
            File path = context.getFilesDir();
            File logFile = new File(path, logFilename);
            if (logFile.exists()) {

                FileWriter fstream = new FileWriter(logFile.getAbsoluteFile(), true); //true tells to append data.
                BufferedWriter out = new BufferedWriter(fstream);
                out.write("\n"+csv_line);
                out.close();
            } else {
                logFile.createNewFile();
                FileWriter fstream = new FileWriter(logFile.getAbsoluteFile());
                BufferedWriter out = new BufferedWriter(fstream);
                out.write("Time;Position;Message;Code;\n"+csv_line);
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes the header only when the file is missing, so an existing log is kept as it is.
     */
    public void createLogFile() {
        try {

            Context context = Strings.getContext().getApplicationContext();
            File path = context.getFilesDir();
            File logFile = new File(path, logFilename);
            if (!logFile.exists()) {
                logFile.createNewFile();
                FileWriter fstream = new FileWriter(logFile.getAbsoluteFile());
                BufferedWriter out = new BufferedWriter(fstream);
                out.write("Time;Position;Message;Code;");
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void send(ActionResult result) {
        subject.onNext(result);
    }
}

package com.arthenica.mobileffmpeg;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for mobile-ffmpeg's FFmpeg (native code, not served). It does not transcode: execute
 * copies the input named after "-i" to the output, the command's last argument, and returns 0; it
 * returns 1 when the input is missing or cannot be copied. Config keeps what it reports.
 */
public class FFmpeg {

    public static int execute(String command) {
        String[] args = command.trim().split("\\s+");
        String input = null;
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("-i")) {
                input = args[i + 1];
            }
        }
        String output = args[args.length - 1];

        if (input == null || output.equals(input) || !new File(input).isFile()) {
            Config.lastCommandOutput = "missing input: " + input;
            return 1;
        }
        try {
            Files.copy(new File(input).toPath(), new File(output).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            Config.lastCommandOutput = e.toString();
            return 1;
        }
        Config.lastCommandOutput = "copied " + input + " to " + output;
        return 0;
    }
}

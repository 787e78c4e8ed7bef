// Stand-in for a speech recogniser (none is served): what was said in a recording is read from a text file beside it.
package com.galvevo.stub;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class SpeechRecognizer {

    /**
     * Returns the candidate texts for the recording at path: the non-empty lines of path + ".txt",
     * or an empty list when that file is missing (nothing recognised).
     */
    public static List<String> recognize(String path) {
        List<String> words = new ArrayList<>();
        File file = new File(path + ".txt");
        if (!file.exists()) {
            return words;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    words.add(line.trim());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return words;
    }
}

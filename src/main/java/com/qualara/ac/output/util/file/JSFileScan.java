/*
 * Collects the .js files under two folders as dotted names and writes them into a profile file in
 * place of a marker comment. The names build up in one static list, so main must run both scans
 * before updating the profile. Names from earlier scans stay in the list.
 */
package com.qualara.ac.output.util.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class JSFileScan {
    private static ArrayList<String> fileList = new ArrayList<String>();
    
    static void getFiles(String filePath, String filter) throws IOException {
        File root = new File(filePath);
        File[] files = root.listFiles();
        // listFiles gives null when the path is not a readable folder.
        if (files == null) {
            throw new IOException("Cannot list the folder " + filePath);
        }
        for (File file : files) {
            if(file.isDirectory()){
                getFiles(file.getAbsolutePath(), filter);
            } else {
                String fullName = file.getAbsolutePath();
                if (fullName.endsWith(".js")) {
                    fileList.add(transformFileName(fullName, filter));
                }
            }
        }
    }
    
    static String transformFileName(String name, String filter){
        name = name.replaceAll("\\\\", "/"); // Windows
        // Keeps the path from one character after where the last match of filter starts. With
        // filter "/", a path ending "/b/c.js" gives "c", and a filter that is not found keeps the
        // whole path.
        String newName = name.substring(name.lastIndexOf(filter)+1);
        newName = newName.substring(0, newName.indexOf(".js"));
        newName = newName.replaceAll("/", ".");
        return newName;
    }
    
    static void updateFileListForProfile(final String profilePath) throws IOException {
        try (FileReader fr = new FileReader(profilePath)) {
            BufferedReader br = new BufferedReader(fr);
            StringBuffer sb = new StringBuffer();
            char[] cbuf = new char[1024];
            int len;
            while(br.ready() && (len=br.read(cbuf, 0, 1024)) != -1) {
                sb.append(cbuf, 0, len);
            }
            StringBuffer fileSb = new StringBuffer();
            for(String fileName : fileList) {
                fileSb.append("\""+fileName+"\",\n");
            }
            // The reader is closed before the same path is reopened for writing, which truncates
            // the file.
            br.close();
            fr.close();
            try (FileWriter fileWriter = new FileWriter(profilePath)) {
                // If the marker is absent, the file is written back unchanged.
                fileWriter.write(sb.toString().replace("/* all catalyst js files */", fileSb.toString()));
                fileWriter.flush();
                fileWriter.close();
            }
        }
    }
    
    public static void main(String[] args) throws IOException {
        // Arguments are the app folder, app filter, second folder, its filter and the profile
        // path. Fewer than five throws ArrayIndexOutOfBoundsException.
        String appFolder = args[0];
        String appFilter = args[1];
        String caFolder = args[2];
        String caFilter = args[3];
        String profilePath = args[4];
        
    	getFiles(appFolder, appFilter);
        getFiles(caFolder, caFilter);
      
        updateFileListForProfile(profilePath);
    }
    
}

/*
 * Writes log lines to a text file opened by LogFile, and separately dumps the system logcat buffer
 * to a timestamped file on external storage. LogFile must be called before Log, because Log writes
 * nothing until a file is open.
 */
package com.calvotor.sgn.sgnfw.common;

import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

public class Logger {

	private FileWriter fileWriter_ = null;
	private BufferedWriter bufferedWriter_ = null;
	private final static String TAG = "Logger";
	private final static String SGN_LOGFILE_NAME = "_sgn_default.log";
	
	public void Log(String log_s)
	{
		if(bufferedWriter_ != null)
		{
			try
			{
				bufferedWriter_.write(log_s);
				bufferedWriter_.newLine();
				// Both writers are flushed after every line, so each entry reaches the file even
				// if the writer is never closed.
				bufferedWriter_.flush();
				fileWriter_.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}	
	}
	
	public void LogFile(String path_s) {
		// Only the first successful call opens a file; later calls keep the existing writer and
		// ignore the new path.
		if(bufferedWriter_==null)
		{
			try {
				fileWriter_ = new FileWriter(path_s);
				bufferedWriter_ = new BufferedWriter(fileWriter_);
			} catch (IOException e) {
				e.printStackTrace();
			}	
		}
	}
	    
    public void SaveLogs(){
    	try{
			//時間を取得する Calendarクラスのインスタンスを取得
			Calendar calendar = Calendar.getInstance();
			// The file name is the current local time in this pattern followed by
			// "_sgn_default.log", placed at the external storage root.
			CharSequence file_name_str = DateFormat.format("yyyyMMdd_HHmmss", calendar);
			String filePath = Environment.getExternalStorageDirectory() + "/" + file_name_str + SGN_LOGFILE_NAME;
			
            ArrayList<String> commandLine = new ArrayList<String>();
            commandLine.add("logcat");
            // -d dumps the current buffer and exits, -v time adds timestamps, and -f writes to the
            // given file.
            commandLine.add("-d");
            commandLine.add("-v"); 
            commandLine.add("time"); 
            commandLine.add("-f");
            commandLine.add(filePath);
			// exec starts logcat without waiting for it, so the file may still be written after
			// this method returns.
			Runtime.getRuntime().exec(commandLine.toArray(new String[commandLine.size()]));
            Log.d(TAG,  "SaveLogs");
    	}
    	catch(IOException e){
            e.printStackTrace();
    	}
    }	
}

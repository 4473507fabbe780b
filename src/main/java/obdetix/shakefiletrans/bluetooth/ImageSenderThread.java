/*
 * Background thread that streams a list of files to the peer through a BluetoothConnectionManager,
 * first zipping them into one archive when the "ZipFile" preference is set and an archive can be
 * made. For each file it posts a progress message to the handler, then writes a 4-byte big-endian
 * name length, the name bytes, an 8-byte big-endian file size and the raw content in mBufferSize
 * chunks. After all files it writes a length-prefixed "finished" trailer and posts
 * MESSAGE_FINISHED_TRANSFER. For each file it also resets mSendTotalLength and mSendReadLength on
 * the shared connection. cancel() clears the running flag, which run() checks before each file and
 * each chunk.
 */
package obdetix.shakefiletrans.bluetooth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import obdetix.shakefiletrans.utils.FileUtils;

public class ImageSenderThread extends Thread {
	BluetoothConnectionManager mBluetoothConnection;
	Handler mHander ;
	String mInputFile;
	/**
	 * Volatile so that a cancel() made from another thread is seen by the loop in run().
	 */
	volatile boolean running ;
	ArrayList<String> mSendFiles;
	/**
	 * Taken from preferences in the constructor, and only read when run() starts, so changing it
	 * after start() has no effect.
	 */
	public boolean isUsingZip;
	/**
	 * Chunk size for reading files. It is read once when run() allocates the buffer.
	 */
	public int mBufferSize;
	public ImageSenderThread(Context context, BluetoothConnectionManager connection,
			Handler handler, ArrayList<String> inputFiles) {
		mBluetoothConnection = connection;
		mHander = handler;
		mSendFiles = inputFiles;
		running = true;
		SharedPreferences sharedPreferences = context.getSharedPreferences(
    	        "ObdeTixPreferences", Context.MODE_PRIVATE);
		
		isUsingZip = sharedPreferences.getBoolean("ZipFile", false);
		mBufferSize = 2048;
	}

	@Override
	public void run() {
 
		byte[] buffer = new byte[mBufferSize];
		ArrayList<String> sendFiles = null;
		if (isUsingZip)
		{
			sendFiles = new ArrayList<String>();
			String zipFile = FileUtils.zip(mSendFiles);
			// when no archive can be made (two inputs of one name) the files go one by one
			if (zipFile != null)
				sendFiles.add(zipFile);
			else
				sendFiles = mSendFiles;
		}
		else
			sendFiles = mSendFiles;
		// When the files were zipped this is 1, so the progress text reads "1/1".
		int totalFiles = sendFiles.size();
		 for (int i = 0  ; i < sendFiles.size(); i++)
		 {
			 String filename = sendFiles.get(i);
			 mInputFile = filename;
			 File file = new File(mInputFile);
			 // Checked before any header bytes go out, so cancelling between files leaves no
			 // partial header on the stream.
			 if (!running) break;
			FileInputStream inputStream = null;
			try {
				
            	// opened before its header is written, so a file that can't be read is skipped whole
            	inputStream = new FileInputStream(file);
				
            
            		long len = file.length();
            		mBluetoothConnection.mSendTotalLength = len ;   
                	
                	mBluetoothConnection.mSendReadLength = 0;
                	
                	Bundle b = new Bundle();
                    // Progress text for MESSAGE_TRANSFERRED_FILE. For example, the second of five
                    // files gives "2/5;;;;" followed by its path, and the file length is sent
                    // alongside.
                    String valueStr = new StringBuilder(String.valueOf(i +1)).append("/").append(  totalFiles).toString() ;
                    b.putString("BluetoothConnectionMessage", valueStr + ";;;;" + filename);
                    b.putLong("BluetoothConnectionMessage2", len);
                	Message msg = mHander.obtainMessage(BluetoothConnectionManager.MESSAGE_TRANSFERRED_FILE);
                	msg.setData(b);
                	msg.sendToTarget();
                	
                	//write file name	
        			byte[] filename_byte = file.getName().getBytes();
                	// The length reused here is the name's byte count in the platform default
                	// charset. For example, "a.jpg" gives 5, written as 00 00 00 05.
                	len = filename_byte.length;
        			byte[] b_len = ByteBuffer.allocate(4).putInt((int) len).array();
        			mBluetoothConnection.write(b_len, false, true);
        			mBluetoothConnection.write(filename_byte, false, true);
        			//write file size
        			b_len = ByteBuffer.allocate(8).putLong(mBluetoothConnection.mSendTotalLength).array();
        			mBluetoothConnection.write(b_len, false, true);
                	int retval = 0;
                	// read returns -1 at end of file. A cancel in the middle of a file stops after
                	// the current chunk, so fewer bytes are sent than the size already announced.
                	while ((retval = inputStream.read(buffer)) > 0 && running) {
                		
                		mBluetoothConnection.write(buffer, 0, retval, true, false);
                		
                	}
                	inputStream.close();
                	
                	Log.e("Bao", "Break loop");
            		// Waits 100 ms after each file before starting the next.
            		Thread.sleep(100);
            	

        			
			}  catch (FileNotFoundException e) {  
        		Log.e("Bao", "FileNotFoundException " + e.getMessage());
        	}  catch (IOException e) {  
        		Log.e("Bao", "IOException " + e.getMessage());	
        	}
			catch (InterruptedException e) {
				
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
					}
				}
			}
		 }
		 // The trailer and MESSAGE_FINISHED_TRANSFER are sent only if nothing was cancelled. The
		 // message follows after a 400 ms wait.
		 if (running)
		 {
	
			Log.e("Bao", "Sending finished ");
			// The trailer uses the same 4-byte length prefix as a file name: 00 00 00 08 followed
			// by the bytes of "finished".
			String lastword = "finished";
			int len = lastword.length();
			byte[] b_len = ByteBuffer.allocate(4).putInt(len).array();
			mBluetoothConnection.write(b_len, false, true);
			mBluetoothConnection.write(lastword.getBytes(), false);
			try {
				if (running)
				Thread.sleep(400);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (running)
         	   mHander.obtainMessage(BluetoothConnectionManager.MESSAGE_FINISHED_TRANSFER).sendToTarget();
			return;
		 }
         
	}
    /**
     * Only clears the flag and does not interrupt the thread, so a sleep that is running finishes
     * and the loop stops at its next check.
     */
    synchronized public void cancel() {
 		running = false;
    }
}

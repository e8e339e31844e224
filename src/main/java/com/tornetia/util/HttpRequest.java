/*
 * Sends one local file, together with a map of text fields, as a multipart/form-data POST, and on
 * a 2xx reply copies the file into a local cache named after the server's "key" field. The request
 * body is written in a fixed order: each form field, then the file part, then the closing
 * boundary. The streams are closed before the status code is read. Images are decoded and saved to
 * the thumbnail or image cache, while ".mp4" files are moved into the video cache. Every
 * IOException caught along the way is logged and makes the method return false.
 */
package com.tornetia.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class HttpRequest
{
	private static final String TAG = "HttpReq";
	
	/**
	 * A form field named "key" (matched ignoring case) sets the cache name: serverUrlString plus
	 * its value, hashed. isThumb picks the thumbnail cache and leaves the source file in place;
	 * otherwise the image cache is used and the source file is deleted.
	 */
	public static boolean multipartUpload(String serverUrlString, Map<String, String> formFields, String formFieldKey, String fileToUploadPath, boolean isThumb)
	{
		Log.v(TAG, "Endpoint: " + serverUrlString);

        URL url = null;
        try {
            url = new URL(serverUrlString);
        } catch (MalformedURLException e1) {
            Log.e(TAG, e1.getMessage());
            return false;
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            return false;
        }

        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);

		String fileFullPath = fileToUploadPath;
		FileInputStream fileInputStream = null;
		DataOutputStream outputStream = null;
		String twoHyphens = "--";
		// This boundary string has to match the one sent in the Content-Type header, and it must
		// not appear inside any part's content.
		String boundary =  "*****++++++************++++++++++++";
		String lineEnd = "\r\n";
		int bufferSize = 0;
		byte[] buffer = null;
        File uploadedFile = null;
		try {
            connection.setRequestMethod("POST");
        } catch (ProtocolException e) {
            Log.e(TAG, e.getMessage());
            return false;
        }
        connection.setRequestProperty("Connection", "Keep-Alive");
		connection.setRequestProperty("Charset", "UTF-8");
		connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

		try {
            outputStream = new DataOutputStream(connection.getOutputStream());
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            return false;
        }
		
		String keyValue = null;

        try{
            Set<String> keys = formFields.keySet();
            for(Iterator<String> it = keys.iterator(); it.hasNext();) {
                String key = it.next();
                String value = formFields.get(key);

                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                // For example, key "name" with value "x" writes the header, a blank line, then "x"
                // and CRLF, which makes a complete text part.
                outputStream.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"" + lineEnd + lineEnd + value + lineEnd);

                Log.v(TAG, "form field key=" + key + " value=" + value);

                // With serverUrlString "U" and value "abc", keyValue becomes "Uabc". If more than
                // one field matches, the last one seen wins.
                if(key.equalsIgnoreCase("key")){
                    keyValue = serverUrlString + value;
                }
            }

            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            // The filename attribute carries the whole local path, not only the file's name.
            outputStream.writeBytes("Content-Disposition: form-data; name=\"" + formFieldKey + "\";filename=\"" + fileFullPath + "\"" + lineEnd);
            outputStream.writeBytes(lineEnd);

            fileInputStream = new FileInputStream(fileFullPath);
            // The file is streamed in 256-byte chunks, and each chunk is flushed as it is written,
            // so the whole file is never held in memory.
            bufferSize = 256;
            buffer = new byte[bufferSize];

            int bytesRead = 0;
            try {
                while ((bytesRead = fileInputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                    outputStream.flush();
                }
            }
            catch (OutOfMemoryError ex) {
                Log.e(TAG, ex.getMessage() + " No enough memory");
                return false;
            }

            outputStream.writeBytes(lineEnd);
            // The closing delimiter ends in an extra "--", which tells the server that no more
            // parts follow.
            outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
        }
        catch (IOException e) {
            Log.e(TAG, e.getMessage());
            return false;
        }
        finally {
            if(fileInputStream != null){
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
            try {
                outputStream.flush();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
            try {
                outputStream.close();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        int response = 0;
        try {
            response = connection.getResponseCode();
            if(response < 200 || response >= 300) {
                Log.e(TAG, "Upload HTTP failed. Code: " + response);
                return false;
            }
            Log.e(TAG, "Upload HTTP. Code: " + response);

            // isVideo only checks for a ".mp4" suffix, so every other file is decoded as an image.
            if(!FileUtil.isVideo(fileFullPath)) {
                Bitmap bmp = BitmapFactory.decodeStream(new FileInputStream(fileFullPath));
                if (isThumb) {
                    BitmapUtil.saveBitmapInFileSystem(bmp, String.valueOf(keyValue.hashCode()),
                            Utils.mThumbCacheDir);
                } else {
                    BitmapUtil.saveBitmapInFileSystem(bmp, String.valueOf(keyValue.hashCode()),
                            Utils.mImagesCacheDir);
                    File fdelete = new File(fileFullPath);
                    fdelete.delete();
                }
            }
            else {
                uploadedFile = new File(fileFullPath);
                if (uploadedFile.exists()) {
                    // The file is moved, not copied, so after a video upload the original path no
                    // longer exists.
                    uploadedFile.renameTo(new File(Utils.mVideosCacheDir + keyValue.hashCode() + ".mp4"));
                }
            }
        }
        catch (IOException e) {
            Log.e(TAG, e.getMessage());
            return false;
        }

        // The reply body is read only so it can be logged. If reading it fails, the method returns
        // false even though the caches have already been updated.
        StringBuffer serverResponse = new StringBuffer();
        try {
            InputStream is = connection.getInputStream();
            int ch;
            byte []sbuf = new byte[1024];
            while( (ch = is.read(sbuf)) != -1 ) {
                // Each chunk is turned into text on its own, using the platform's default charset.
                serverResponse.append(new String(sbuf, 0, ch));
            }
            Log.d(TAG, serverResponse.toString());
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            return false;
        }

        return true;
    }
}

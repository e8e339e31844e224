package com.tornetia.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil
{
    private static final String TAG = "FileUtil";

    /**
     * Resolves a content or file URI to a readable path. For content URIs the provider's DATA
     * column is tried first. If that is empty, the content is copied into a temp file, and
     * mimeType only decides whether it is handled as an image or a video. Other schemes return
     * null.
     */
    public static String getPathFromURI(Context context, Uri contentUri, String mimeType) {
        if (contentUri == null) {
            return null;
        }

        String path = null;
        String scheme = contentUri.getScheme();
		if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)) {
            String [] proj      = {MediaStore.Images.Media.DATA};
            Cursor cursor = null;
            try {
                cursor          = context.getContentResolver().query(contentUri, proj, null, null, null);
                int column_index    = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                if (cursor.moveToFirst()) {
                    path    = cursor.getString(column_index);
                    if (!TextUtils.isEmpty(path)) {
                        return path;
                    }
                }

                // No file path in the provider: copy the content into a temporary file
                if (TextUtils.isEmpty(path)) {
                    InputStream is = context.getContentResolver().openInputStream(contentUri);
                    // If mimeType is neither an image nor a video, nothing is copied and null is
                    // returned.
                    if (AttachmentUtil.isImageAttachment(mimeType)) {
                        Bitmap bitmap = BitmapFactory.decodeStream(is);
                        path = FileUtil.createTempFileFromBitmap(String.valueOf(contentUri.hashCode()), bitmap);
                    }
                    else if (AttachmentUtil.isVideoAttachment(mimeType)) {
                        path = FileUtil.createVideoFileFromStream(is);
                    }
                }
            } catch (Exception e) {
                // Any failure here, including a null cursor, is only logged. The method then
                // returns whatever path held, possibly null.
                Log.e(TAG + ".getPathFromURI", e.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
		}
		else if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)) {
            // The path is returned without checking that the file exists.
            return contentUri.getPath();
		}
        return path;
	}

    /***
     * Returns file path from URI.
     * Creates temporary file from bitmap in sdcard.
     * @return file path, or null if the URI is empty, can't be opened or holds no image
     */
    public static String getPathFromURI(Context context, Uri data)
    {
        // An empty URI string is treated like a null URI.
        if (data != null  &&  data.toString().length() != 0) {
            String picturePath = null;
            try {
                Bitmap bitmap = BitmapFactory.decodeStream(
                        context.getContentResolver().openInputStream(data));
                if (bitmap != null)
                    picturePath = createTempFileFromBitmap(
                            String.valueOf(data.hashCode()), bitmap);
            } catch (FileNotFoundException e) {
                Log.e("FileUtil.getPathFromURI()", "FileNotFoundException");
            }
            return picturePath;

        }
        return null;
    }

    /***
     * Returns file path from URI.
     * Saves the bitmap as the user photo in the users cache directory.
     * @return file path in cache directory, or null if the URI is empty, can't be opened or holds
     * no image
     */
    public static String getUserPhotoPathFromURI(Context context, Uri data)
    {
        // An empty URI string is treated like a null URI.
        if (data != null  &&  data.toString().length() != 0) {
            String picturePath = null;
            try {
                Bitmap bitmap = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(data));
                if (bitmap != null)
                    picturePath = createUserPhotoFromBitmap(bitmap);
            } catch (FileNotFoundException e) {
                Log.e("FileUtil.getUserPhotoPathFromURI()", "FileNotFoundException");
            }
            return picturePath;

        }
        return null;
    }

    /**
     * PNG is lossless, so Bitmap.compress ignores the quality value 80 here. Errors are only
     * logged, so callers cannot tell whether the file was written.
     */
    public static void writeFileBitmapIntoFile(Bitmap bitmap, File fileDisk){
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(fileDisk);
			bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
		}
		catch (Exception e) {
			Log.e(TAG + ".writeFile", e.toString());
		}
		finally {
			if (null != out) {
				try {
					out.close();
				}
				catch(Exception ex) {
					Log.e(TAG + ".writeFile" , ex.getMessage());
				}
			}
		}
	}

	/**
	 * Only a lowercase ".mp4" suffix counts, so "clip.MP4" returns false. HttpRequest uses this to
	 * choose between the image and video branches.
	 */
	public static boolean isVideo(String path) {
		if(path == null) return false;
		if(path.endsWith(".mp4")) {
			return true;
		}
		return false;
	}

	/**
	 * The thumbnail lands in the shared temp image file, so a later temp image overwrites it. The
	 * video path is passed only as the fallback key.
	 */
	public static String createThumbnailInFileSystem(String videoLocalPath) {

		Bitmap thumb = BitmapUtil.createVideoThumbnail(videoLocalPath);
		if(thumb != null) {
			return createTempFileFromBitmap(videoLocalPath, thumb);
		}
		return null;
	}

	/***
	 * Creates temporary file from bitmap in sdcard.
	 * @param key returned if no file path could be built
	 * @param bitmap of the photo picked from the media content
	 * @return
	 * if success returns file path in sdcard
	 * else returns the key
	 */
    public static String createTempFileFromBitmap(String key, Bitmap bitmap) {
        // Every call writes the same .TMPFOLDER/image.png, so each result overwrites the last and
        // must be used before the next call. The data is JPEG despite the name. The bitmap must be
        // non-null, and it is recycled here, so callers must not reuse it.
        String fullPath = null;
        String path = Environment.getExternalStorageDirectory().toString();
        File temp = new File(path + "/.TMPFOLDER");
        if (!temp.exists()) {
            temp.mkdirs();
        }
        File imageFile = new File(temp.getAbsolutePath(), "image.png");
        if (imageFile.exists()) {
            imageFile.delete();
        }
        // The path is taken before writing and a failed write is only logged, so the path is
        // returned either way.
        fullPath = imageFile.getAbsolutePath();

        try {
            FileOutputStream out = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        }
        catch (FileNotFoundException ex) {
            Log.e(TAG + ".createTempFileFromBitmap()", ex.getMessage());
        }
        catch (Exception e) {
            Log.e(TAG + ".createTempFileFromBitmap()", e.getMessage());
        }

        bitmap.recycle();

        if (fullPath == null) {
            fullPath = key;
        }
        return fullPath;
    }

    /***
     * Saves the bitmap as the user photo in the users cache directory.
     * @param bitmap of the user profile photo
     * @return path of the photo
     */
	public static String createUserPhotoFromBitmap(Bitmap bitmap) {
        // The file name is fixed, so each call replaces the previous user photo. The data is JPEG
        // at quality 85 despite the .png name. The bitmap is recycled here, so callers must not
        // reuse it.
        String fullPath = null;
        File temp = new File(Utils.mUsersCacheDir);
        if (!temp.exists()) {
            temp.mkdirs();
        }
        File imageFile = new File(temp.getAbsolutePath(), "user_photo.png");
        if (imageFile.exists()) {
            imageFile.delete();
        }
        fullPath = imageFile.getAbsolutePath();

        try {
            FileOutputStream out = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            out.flush();
            out.close();
        }
        catch(FileNotFoundException ex){
            Log.e(TAG, ".createUserPhotoFromBitmap()" + ex.getMessage());
        }
        catch(Exception e){
            Log.e(TAG, ".createUserPhotoFromBitmap()" + e.getMessage());
        }

        bitmap.recycle();
        return fullPath;
	}

    /**
     * Reads until the end of the stream and keeps everything in memory. The stream is left open
     * for the caller.
     */
    private static byte[] readBytes(InputStream inputStream) throws IOException {
        // this dynamically extends to take the bytes you read
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        // this is storage overwritten on each iteration with bytes
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        // we need to know how may bytes were read to write them to the byteBuffer
        int len;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }

        // and then we can return your byte array.
        return byteBuffer.toByteArray();
    }

    /**
     * The whole stream is buffered in memory before writing. TMPFOLDER, which has no leading dot
     * unlike the image folder, is created when missing. If the write fails, null is returned.
     */
    private static String createVideoFileFromStream(InputStream is){
        String path;
        String filePath = Environment.getExternalStorageDirectory().toString() + "/TMPFOLDER/video.mp4";
        new File(filePath).getParentFile().mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(filePath);
            byte[] bytearray = readBytes(is);
            out.write(bytearray);
            out.flush();
            out.close();
            path = filePath;
        }
        catch (IOException e) {
            Log.e(TAG, e.getMessage());
            path = null;
        }
        return path;
    }
}

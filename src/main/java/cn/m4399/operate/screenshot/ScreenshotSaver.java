/*
 * Writes a captured Bitmap as a PNG into the public Pictures directory, keeps its path in the
 * static lastPath that ShareDialog reads, asks the media scanner to index the file and reports the
 * outcome through the callback.
 */
package cn.m4399.operate.screenshot;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import cn.m4399.operate.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ScreenshotSaver {
    /**
     * Set before the file is written, so it holds the new path even when writing then fails;
     * ShareDialog.loadImage replaces it with a picked image's path.
     */
    private static String lastPath;

    public static String getLastPath() {
        return lastPath;
    }

    public static void setLastPath(String lastPath) {
        ScreenshotSaver.lastPath = lastPath;
    }

    public static void saveBitmap(Context context, Bitmap bitmap,
            ScreenshotController.ScreenshotCallback callback) {
        File picturesDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);

        if (!picturesDir.exists()) {
            picturesDir.mkdir();
        }

        // Named after the current time in milliseconds, so each capture normally gets a new file.
        String fileName = System.currentTimeMillis() + ".png";
        File file = new File(picturesDir, fileName);
        lastPath = file.getAbsolutePath();

        Logger.debug("screenshot file's abosulute path:", file.getAbsolutePath());

        try {
            FileOutputStream fos = new FileOutputStream(file);

            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);

            fos.flush();
            fos.close();

            Logger.debug("screenshot file's abosulute path:",
                    file.getAbsolutePath());

            // Lets MediaStore list the file, which toMediaUri in ShareDialog later looks up by its
            // path.
            Intent intent = new Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.fromFile(file));
            context.sendBroadcast(intent);

            callback.onSuccess();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Logger.error("screenshot file not found");
            callback.onFailure();
        } catch (IOException e) {
            Logger.error("screenshot IOException");
            callback.onFailure();
            e.printStackTrace();
        }
    }
}

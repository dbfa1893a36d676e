/*
 * Stores one logo image as a PNG file in the app's private imageDir directory, reads it back as a
 * Bitmap, and deletes it. saveToInternalStorage returns the directory's path, not the file's path.
 * loadImageFromStorage takes that same directory path and adds the fixed file name, so the two
 * methods are used as a pair. deleteLogo rebuilds the same path from a Context.
 */
package com.velvetro.cdg.general;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class GetLogo {

    public String saveToInternalStorage(Context context,Bitmap bitmapImage){
        ContextWrapper cw = new ContextWrapper(context);
        final String DIR_NAME = "imageDir";
        File directory = cw.getDir(DIR_NAME, Context.MODE_PRIVATE);
        File mypath=new File(directory,"cdg_user_logo.png");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mypath);
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The directory path is returned even when writing the image failed.
        return directory.getAbsolutePath();
    }

    public Bitmap loadImageFromStorage(String path)
    {
        Bitmap b = null;
        try {
            File f=new File(path, "cdg_user_logo.png");
            FileInputStream in = new FileInputStream(f);
            b = BitmapFactory.decodeStream(in);
            in.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // A missing file raises FileNotFoundException, which is an IOException, so a missing
            // logo gives null.
            return null;
        }
        return b;
    }

    public void deleteLogo(Context context){
        ContextWrapper cw = new ContextWrapper(context);
        final String DIR_NAME = "imageDir";
        File directory = cw.getDir(DIR_NAME, Context.MODE_PRIVATE);
        File file = new File (directory, "cdg_user_logo.png");
        file.delete();
    }
}

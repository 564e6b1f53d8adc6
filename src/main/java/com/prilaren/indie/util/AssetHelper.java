/*
 * Reads and copies files from the app's packaged assets. Text is read whole, single files or whole
 * asset trees are copied to disk with optional overwrite, and raw streams are opened for the
 * caller. Every operation catches its own I/O errors and reports them by printing and returning
 * null or leaving the target unwritten, instead of throwing. The shared AssetManager is taken from
 * App.appContext when the class is loaded, so that context must be set before any method here is
 * first used.
 */
package com.prilaren.indie.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.prilaren.indie.App;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class AssetHelper {

    private static final Context appContext = App.appContext;

    /**
     * Held only to reach the instance method openAsset. Every other member is static.
     */
    public static final AssetHelper instance = new AssetHelper();
    private static AssetManager assetManager;

    static {
        assetManager = appContext.getAssets();
    }

    private AssetHelper() {
    }

    /**
     * Returns null if the asset can't be opened. Otherwise it returns readStream's result, with a
     * newline after each line.
     */
    public static String readAssetText(String path) {
        String text = null;

        AssetManager assetManager = App.appContext.getAssets();
        try {
            InputStream inputStream = assetManager.open(path);
            text = readStream(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return text;
    }

    /**
     * Closes the stream it is given, and returns null only for a null stream. Every line gets a
     * trailing "\n", so "a\nb" comes back as "a\nb\n". If a read fails part way, the lines read so
     * far are returned.
     */
    public static String readStream(InputStream inputStream) {
        String res;

        if (inputStream != null) {
            BufferedReader br = null;
            InputStreamReader isr = null;
            StringBuilder builder = null;

            try {
                isr = new InputStreamReader(inputStream);
                br = new BufferedReader(isr);
                String readline = "";
                builder = new StringBuilder();
                while ((readline = br.readLine()) != null) {
                    builder.append(readline + "\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (br != null) {
                        br.close();
                    }
                    if (isr != null) {
                        isr.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            res = builder.toString();
        } else {
            res = null;
        }

        return res;
    }

    /**
     * Copies an asset folder tree into toPath. An empty fromAssetPath means the asset root. Errors
     * on one child are printed and the loop goes on with the next.
     */
    public static void copyAssetDir(String fromAssetPath, String toPath, boolean overwrite) {
        try {
            String[] list = assetManager.list(fromAssetPath);
            File file = new File(toPath);
            // A failed mkdirs is only logged. Each file copy into the missing folder then fails
            // and is skipped.
            if (!file.exists() && !file.mkdirs()) {
                Log.e("--CopyAssets--", "cannot create directory.");
            }

            for (String child : list) {
                try {
                    // Children are classified by name alone. A name containing a dot is copied as
                    // a file, and any other name is treated as a folder and recursed into.
                    if (child.contains(".")) {
                        // is a file

                        File file1 = new File(file, child);
                        if (file1.exists()) {
                            if (!overwrite) {
                                continue;
                            } else {
                                //delete old
                                file1.delete();
                            }
                        }

                        // if file, then copy it
                        // use assets manager to open asset file
                        // and create new file in disk
                        InputStream in;
                        // At the asset root there is no prefix, so the path is the child name with
                        // no leading slash.
                        if (fromAssetPath.length() != 0) {
                            in = assetManager.open(fromAssetPath + "/" + child);
                        } else {
                            in = assetManager.open(child);
                        }
                        // Both streams close when the block ends, including after a read or write
                        // failure.
                        try (InputStream source = in; OutputStream out = new FileOutputStream(file1)) {
                            // Transfer bytes from in to out
                            byte[] buf = new byte[1024];
                            int len;
                            while ((len = source.read(buf)) > 0) {
                                out.write(buf, 0, len);
                            }
                        }
                    } else {
                        // is a directory
                        if (!toPath.endsWith("/")) {
                            // The trailing slash is added once and kept for the remaining
                            // children, since toPath is reassigned. For example, ("", "/x", true)
                            // with child "s" recurses into ("s", "/x/s/", true).
                            toPath = toPath + "/";
                        }

                        if (fromAssetPath.length() == 0) {
                            copyAssetDir(child, toPath + child + "/", overwrite);
                        } else {
                            copyAssetDir(fromAssetPath + "/" + child, toPath + child + "/", overwrite);
                        }
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Copies only when the target file is absent.
     */
    public static void copyAsset(String fromAssetPath, String toPath) {
        copyAssetFile(fromAssetPath, toPath, false);
    }

    public static void copyAssetFile(String fromAssetPath, String toPath, boolean forceCopy) {
        File file = new File(toPath);
        InputStream in = null;
        FileOutputStream out = null;
        try {
            // An existing target is kept unless forceCopy is set, in which case it is deleted and
            // rewritten. A new target gets its parent folders created first.
            if (file.exists()) {
                if (!forceCopy) {
                    return;
                }

                file.delete();
            } else {
                createFile(toPath);
            }

            out = new FileOutputStream(file);

            in = assetManager.open(fromAssetPath);
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();

            // A failed copy deletes the target, so no partial file is left to be skipped as
            // already present on the next non-forced call.
            try {
                if (file.exists()) {
                    file.delete();
                }
            } catch (Exception e1) {
            }
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the File even if creation failed, since the mkdirs and createNewFile results are
     * ignored.
     */
    private static File createFile(String path) throws IOException {
        //实例化file对象
        File file = new File(path);
        //判断父路径是否存在
        if (file.getParent() != null && !new File(file.getParent()).exists()) {
            //创建父路径
            new File(file.getParent()).mkdirs();
        }
        //判断文件是否存在
        if (!file.exists()) {
            //不存在则创建文件
            file.createNewFile();
        }
        return file;
    }

    /**
     * Returns null when the asset can't be opened. On success the caller owns the stream and must
     * close it.
     */
    public InputStream openAsset(String path) {
        InputStream is = null;
        try {
            is = assetManager.open(path);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return is;
    }
}

/*
 * Static helpers shared across the app: a camera-or-gallery chooser, server calls (a form POST
 * through OkHttp and a hand-built multipart upload over HttpURLConnection), file copying and
 * bitmap scaling, plus small UI utilities for the keyboard, density, connectivity and applying an
 * asset font across a view tree. sendData and uploadFileTo block until the server answers, so
 * MainService calls them from its AsyncTask. Errors in the network and file helpers are logged and
 * become an empty string, false or a plain return rather than an exception.
 */
package com.elrivo.sajab;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

class Routins {
    /**
     * Builds a chooser whose main entry is the first camera app found, or else the first gallery
     * app, with the rest offered as extra initial intents; if nothing resolves, the bare capture
     * intent is used. Camera apps are asked to write the photo to fileName.
     */
    public static Intent cameraGalleryIntent(Context c, String fileName) {
        Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File photoFile = new File(fileName);
        // Clears the target path before the camera writes to it.
        if (photoFile.exists()) {
            photoFile.delete();
        }
        intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));

        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        galleryIntent.setType("image/*");

        List<Intent> allIntents = new ArrayList<>();
        PackageManager packageManager = c.getPackageManager();

        List<ResolveInfo> listCam = packageManager.queryIntentActivities(intentCamera, 0);
        for (ResolveInfo res : listCam) {
            // Each resolved activity gets its own copy with an explicit component, so the chooser
            // lists it as a separate entry.
            Intent intent = new Intent(intentCamera);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            allIntents.add(intent);
        }

        List<ResolveInfo> listGallery = packageManager.queryIntentActivities(galleryIntent, 0);
        for (ResolveInfo res : listGallery) {
            Intent intent = new Intent(galleryIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            allIntents.add(intent);
        }

        // With two camera apps and one gallery app, the first camera intent becomes the main one
        // and the other two go into EXTRA_INITIAL_INTENTS.
        Intent mainIntent = allIntents.isEmpty() ? intentCamera : allIntents.get(0);
        if (!allIntents.isEmpty()) {
            allIntents.remove(0);
        }

        Intent chooserIntent = Intent.createChooser(mainIntent, null);
        if (!allIntents.isEmpty()) {
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, allIntents.toArray(new Parcelable[0]));
        }

        return chooserIntent;
    }

    /**
     * Posts the file as one multipart part named upload, with key and Main.imei in the query
     * string, and returns true only for a 2xx status; the response body is read and logged either
     * way. Returns false without connecting when the path isn't a regular file, and on any
     * exception.
     */
    public static boolean uploadFileTo(int key, File fileName) {
        Log.d("msg", "upload: " + fileName.getAbsolutePath());
        if (!fileName.isFile())
            return false;

        try {
            String urlTo = "http://app.server.example/server.php?action=upload&kindex=" + key + "&imei=" + Main.imei;
            HttpURLConnection conn = (HttpURLConnection) new URL(urlTo).openConnection();
            FileInputStream mFileInputStream = new FileInputStream(fileName);

            conn.setConnectTimeout(100000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("ENCTYPE", "multipart/form-data");
            // The boundary "*****" must match the "--" markers written around the part below.
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + "*****");

            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            dos.writeBytes("--" + "*****" + "\r\n");
            dos.writeBytes("Content-Disposition:form-data; name=\"upload\";filename=\"" + fileName.getName() + "\"" + "\r\n");
            dos.writeBytes("\r\n");

            // available() gives the bytes left in the file, and each read asks for at most 3 KB. A
            // 7,000-byte file goes out as 3,072 + 3,072 + 856 bytes; then available() is 0, read
            // of length 0 returns 0 and the loop ends.
            int bytesAvailable = mFileInputStream.available();
            int maxBufferSize = 3 * 1024;
            int bufferSize = Math.min(bytesAvailable, maxBufferSize);

            byte[] buffer = new byte[4 * 1024];
            int bytesRead = mFileInputStream.read(buffer, 0, bufferSize);
            while (bytesRead > 0) {
                dos.write(buffer, 0, bytesRead);
                bytesAvailable = mFileInputStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = mFileInputStream.read(buffer, 0, bufferSize);
            }
            dos.writeBytes("\r\n");
            // The closing boundary, with its trailing "--", ends the multipart body.
            dos.writeBytes("--" + "*****" + "--" + "\r\n");

            mFileInputStream.close();
            dos.flush();
            dos.close();

            // The first getResponseCode call completes the request; the second returns the same
            // status.
            boolean uploaded = 200 <= conn.getResponseCode() && conn.getResponseCode() <= 299;
            BufferedReader br;
            if (uploaded) {
                br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            } else {
                // A non-2xx body is read from the error stream instead of the input stream.
                br = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
            }
            StringBuilder sb = new StringBuilder();
            String output;
            while ((output = br.readLine()) != null) {
                sb.append(output);
            }
            Log.d("msg", "response: " + sb.toString());
            br.close();
            conn.disconnect();
            return uploaded;
        } catch (Exception e) {
            Log.e("msg", "error", e);
            return false;
        }
    }

    /**
     * Scales down to the given width keeping the aspect ratio, with integer division: 2000x1500 at
     * width 800 gives 800*1500/2000 = 600. A narrower bitmap is returned as is.
     */
    public static Bitmap resizeBitmap(Bitmap b, int width) {
        int sourceWidth = b.getWidth();
        int sourceHeight = b.getHeight();
        if (sourceWidth >= width) {
            int desiredHeight = width * sourceHeight / sourceWidth;
            return Bitmap.createScaledBitmap(b, width, desiredHeight, true);
        } else {
            return b;
        }
    }

    /**
     * Synchronously posts the form to the server with a new OkHttpClient. Returns the body only
     * for status 200, and "" for any other status or an exception.
     */
    public static String sendData(RequestBody requestBody) {
        String result = "";
        Request request = new Request.Builder()
                .url("http://app.server.example/server.php")
                .post(requestBody)
                .build();
        OkHttpClient client = new OkHttpClient();
        try {
            Response response = client.newCall(request).execute();
            if (response.code() == 200) {
                result = response.body().string();
            }
            response.close();
            Log.d("msg", result);
        } catch (Exception e) {
            Log.e("message", "error", e);
        }
        return result;
    }

    /**
     * Creates the destination's parent directories, then copies in 1 KB chunks; failures are only
     * logged.
     */
    public static void copyFile(String source, String dest) {
        File sourceFile = new File(source);
        File destFile = new File(dest);

        File parent = destFile.getParentFile();
        parent.mkdirs();

        try {
            InputStream in = new FileInputStream(sourceFile);
            OutputStream out = new FileOutputStream(destFile);
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            in.close();
            out.flush();
            out.close();
        } catch (Exception e) {
            Log.e("message", "error", e);
        }
    }

    public static void hideKeypad(Context c, View v) {
        if (v == null)
            return;
        InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public static int dipToPixels(Context context, float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Adding 0.5 rounds to the nearest pixel before the int cast: 10 dip at density 2.75 gives
        // 27.5 + 0.5 = 28.
        return (int) (dipValue * metrics.density + 0.5f);
    }

    public static boolean isNetworkAvailable(Context c) {
        ConnectivityManager connectivityManager = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when there is no active network, which counts as
        // unavailable.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static Typeface getTypeface(Context c) {
        // Loads the font bundled in the app's assets.
        return getTypeface(c, "yekan.ttf");
    }

    private static Typeface getTypeface(Context c, String fontName) {
        // A blank name yields null, which applyTypeface treats as nothing to apply.
        if (fontName.length() == 0) {
            return null;
        }
        return Typeface.createFromAsset(c.getAssets(), fontName);
    }

    public static ViewGroup getParentView(View v) {
        // Casts the root of v's hierarchy to ViewGroup; a null view gives null.
        return v != null ? (ViewGroup) v.getRootView() : null;
    }

    /**
     * Walks the tree depth-first and sets tf on each TextView, including subclasses such as
     * buttons and edit fields. Does nothing when tf or container is null.
     */
    public static void applyTypeface(ViewGroup container, final Typeface tf) {
        if (tf == null) {
            return;
        } else if (container != null) {
            for (int i = 0, l = container.getChildCount(); i < l; i++) {
                View child = null;
                // NumberPicker children are skipped along with their subtrees, as is every child
                // of a container that is itself a NumberPicker.
                if (container.getChildAt(i) != null && !(container instanceof NumberPicker) && !(container.getChildAt(i) instanceof NumberPicker)) {
                    child = container.getChildAt(i);
                }
                if (child == null)
                    continue;

                if (child instanceof ViewGroup) {
                    applyTypeface((ViewGroup) child, tf);
                } else {
                    if (child.getParent() != null && child.getParent() instanceof NumberPicker)
                        return;
                    if (child instanceof TextView) {
                        ((TextView) child).setTypeface(tf);
                    }
                }
            }
        }
    }
}

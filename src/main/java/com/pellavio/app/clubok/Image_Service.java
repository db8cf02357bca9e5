/*
 * Downloads an image URL with Volley, writes it as a PNG named by a random UUID under My.dir_path
 * plus images/, and records the local path in the offline_images table. My.image_list holds URLs
 * in progress: onHandleIntent skips a URL already listed and adds it before queueing. With an id
 * extra the matching row is updated and the URL is dropped from the list after saving; without
 * one, a row holding the URL is inserted. A failed download always drops the URL so a later intent
 * can retry it. onHandleIntent returns once the request is queued, so saving happens later in the
 * callbacks.
 */
package com.pellavio.app.clubok;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

import java.io.FileOutputStream;
import java.util.UUID;

public class Image_Service extends IntentService {
    public Image_Service() {
        super("Image_Service");
    }

    @Override
    protected void onHandleIntent(Intent i) {
        String id = i.getStringExtra("id");
        String image_path = i.getStringExtra("image_path");
          if(!My.image_list.contains(image_path)) {
              My.image_list.add(image_path);
              // A missing id extra chooses the insert variant, which keys the new row by URL; a
              // present id chooses the update variant.
              if (id == null) {
                  download_image(image_path);
              } else {
                  download_image(image_path, id);
              }
          }
    }

    private static void download_image(final String image_path, final String id) {
        Log.d("ImageDownload", image_path);
        // Width and height limits of 0 make Volley decode the bitmap at full size, in ARGB_8888.
        ImageRequest request = new ImageRequest(image_path,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap bitmap) {
                        Log.d("ImageDownload", "Donloaded  " + image_path);
                        save_image(id, bitmap);
                        // save_image catches its own exceptions, so the URL leaves the list even
                        // when the file write or the SQL update failed.
                        My.image_list.remove(image_path);

                    }

                    private void save_image(String id, Bitmap bitmap) {
                        FileOutputStream out = null;
                        try {
                            // A fresh UUID per save means a repeated download of the same image
                            // writes a new file rather than overwriting the old one.
                            UUID uuid = UUID.randomUUID();
                            String fpath = My.dir_path + "images/" + uuid.toString() + ".png";
                            out = new FileOutputStream(fpath);

                            // PNG is lossless, so the quality value of 100 has no effect here.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                            My.execSQL("update offline_images set local_path= '" + fpath + "' where id='" + id.replace("'", "''") + "'");
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.d("ImageDownload", "Exception " + e.getMessage());
                        } finally {
                            // Closes the stream whether compressing or the SQL failed. out stays
                            // null when the FileOutputStream constructor threw, for example if the
                            // images folder does not exist.
                            try {
                                if (out != null) {
                                    out.close();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, 0, 0, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("ImageDownload", "VolleyError  " + error.getMessage());
                        My.image_list.remove(image_path);
                    }
                });

        MySingleton.getInstance(My.mycontext).addToRequestQueue(request);


    }

    private static void download_image(final String image_path) {
        Log.d("ImageDownload", image_path);
        ImageRequest request = new ImageRequest(image_path,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap bitmap) {
                        Log.d("ImageDownload", "Donloaded  " + image_path);
                        // This variant passes the URL as the id, and once saved it leaves the URL in
                        // My.image_list, so that URL is not requested again while the process
                        // lives.
                        save_image(image_path, bitmap);

                    }

                    private void save_image(String id, Bitmap bitmap) {
                        FileOutputStream out = null;
                        try {
                            UUID uuid = UUID.randomUUID();
                            String fpath = My.dir_path + "images/" + uuid.toString() + ".png";
                            out = new FileOutputStream(fpath);

                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                            // quotes in the url are doubled so they stay inside the SQL literal
                            My.execSQL("insert into offline_images (url,local_path) values ('" + id.replace("'", "''") + "','" + fpath + "')");
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.d("ImageDownload", "Exception " + e.getMessage());
                        } finally {
                            try {
                                if (out != null) {
                                    out.close();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, 0, 0, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Unlike the update variant, this error path logs nothing before freeing
                        // the URL.
                        My.image_list.remove(image_path);
                    }
                });

        MySingleton.getInstance(My.mycontext).addToRequestQueue(request);


    }
}

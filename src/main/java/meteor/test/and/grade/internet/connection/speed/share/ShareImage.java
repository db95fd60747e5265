/*
 * Turns two source views into a shareable JPEG image and hands it to the system share sheet. The
 * constructor finds the share layout and its two image views inside the given parent. It records
 * the layout's size right away and again after the first global layout pass. shareLayout copies
 * the left and right views into those image views as bitmaps, then draws the whole share layout
 * onto a white canvas of the recorded size. It writes that canvas as a JPEG to the cache directory
 * and sends it through a chooser, but only once a non-zero width and height have been recorded.
 */
package meteor.test.and.grade.internet.connection.speed.share;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.utils.Logger;

public class ShareImage {

    /**
     * Container that is drawn as the final image; its recorded size fixes the bitmap size in
     * saveScreenshot.
     */
    private LinearLayout layout;
    /**
     * Both sizes stay 0 until the layout reports a positive value; shareLayout and saveScreenshot
     * only log while either is 0.
     */
    private int viewWidth = 0;
    private int viewHeight = 0;
    private Context context;
    private ImageView resultImage;
    private ImageView appsImage;

    public ShareImage(View parentView) {

        // With a null parent every field stays unset and the size stays 0, so later shareLayout
        // calls only log.
        if(parentView != null) {

            // Getting context
            context = parentView.getContext();

            // Getting layout
            layout = (LinearLayout) parentView.findViewById(R.id.layout_share);
            if (layout == null) {
                throw new IllegalArgumentException("Layout is empty!");
            }

            // Getting image views
            resultImage = (ImageView) layout.findViewById(R.id.result);
            appsImage = (ImageView) layout.findViewById(R.id.apps);

            Logger.debug("ShareImage", "-----------> observer is alive!");
            // The listener handles a layout that has not been measured yet; the direct updateSize
            // call after it handles one already laid out, and otherwise reads 0 and leaves the
            // fields unchanged.
            layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself, so the size is taken once, on the first pass
                    // that gives the layout real dimensions.
                    layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    updateSize(layout);
                }
            });

            // Init width and height
            updateSize(layout);
        }
    }

    /**
     * Only positive measurements overwrite the stored size, so a later 0, e.g. from a hidden
     * layout, keeps the last known size.
     */
    private void updateSize(ViewGroup layout) {
        int h = layout.getHeight();
        if(h > 0) {
            viewHeight = h;
        }
        int w = layout.getWidth();
        if(w > 0) {
            viewWidth = w;
        }
    }

    public void shareLayout(View left, View right) {
        if(viewWidth != 0 && viewHeight != 0) {
            View image = renderViews(left, right);
            if(image != null) {
                shareFile(saveScreenshot(image));
            }
        }
        else {
            Logger.debug("ShareImage", "Share image has Width and Height = 0");
        }

    }

    private void shareFile(File file) {
        if(file != null && file.exists()) {
            // The authority string must match the one declared for the app's FileProvider, and the
            // file must sit under a path that provider exposes, or getUriForFile throws.
            Uri uri = FileProvider.getUriForFile(context, "meteor.test.and.grade.internet.connection.speed", file);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_EMAIL, "");
            shareIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.text_share));
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.subject_share));
            // Lets the receiving app read the content URI without holding any storage permission
            // of its own.
            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setData(uri);
            // setType clears the data set on the line before, so the image reaches the receiver
            // through EXTRA_STREAM.
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // When no app can handle the send, nothing is shown and the method returns silently.
            if (shareIntent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(Intent.createChooser(shareIntent,
                        context.getString(R.string.share_chooser_title)));
            }
        }
    }

    /**
     * Fills the two image views first so that the layout drawn afterwards contains both copies.
     */
    private View renderViews(View left, View right) {
        drawInto(left, resultImage);
        drawInto(right, appsImage);
        return layout;
    }

    /**
     * from must already be laid out with a positive width and height, since createBitmap rejects
     * zero dimensions; a null from leaves where unchanged.
     */
    public void drawInto(View from, ImageView where) {
        if(from != null) {
            int height = from.getHeight();
            int width = from.getWidth();

            Bitmap canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas bitmapCanvas = new Canvas(canvasBitmap);

            // Re-applies the view's current bounds before the view is drawn into the off-screen
            // canvas.
            from.layout(from.getLeft(), from.getTop(), from.getRight(), from.getBottom());
            from.draw(bitmapCanvas);
            where.setImageBitmap(canvasBitmap);
        }
    }

    private File saveScreenshot(View view) {
        File file = null;
        Bitmap bitmap = null;

        if(viewWidth != 0 && viewHeight != 0) {
            bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // JPEG has no alpha channel, so the white fill gives transparent parts of the layout a
            // defined background.
            canvas.drawColor(Color.WHITE);
            view.draw(canvas);

            // The same file name is reused, so each share overwrites the previous image in the
            // cache directory.
            file = new File(context.getCacheDir(), "RaltaTia_SpeedTest.jpg");
            try {
                FileOutputStream fos = new FileOutputStream(file);
                // Quality 70 on the 0 to 100 JPEG scale.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
                fos.flush();
                fos.close();
            } catch (FileNotFoundException e) {
                // A failed write is only logged; the file object is still returned, and shareFile
                // then checks whether it exists.
                Logger.logException(e);
            } catch (IOException e) {
                Logger.logException(e);
            }
            Log.d("ShareImage", "getFileAndStoreInInternalStorage() called with: view = [" + file.getAbsolutePath() + "]");
        }
        else {
            Logger.debug("ShareImage", "Share image has Width and Height = 0");
        }
        return file;
    }
}

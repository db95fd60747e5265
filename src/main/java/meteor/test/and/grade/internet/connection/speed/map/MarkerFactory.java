/*
 * Turns a label and a PerformanceRating into a map marker bitmap. One marker layout is inflated in
 * the constructor and reused by every createMarkerIcon call. Each call writes the label and rating
 * into the view, tints the bottom triangle with the rating colour, measures and lays the view out
 * at its natural size, and draws it into a new ARGB bitmap. Because the view is shared, each call
 * overwrites the previous call's contents, and only the returned descriptor keeps them.
 */
package meteor.test.and.grade.internet.connection.speed.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.customviews.CircularTextView;
import meteor.test.and.grade.internet.connection.speed.utils.Logger;
import meteor.test.and.grade.internet.connection.speed.utils.SpeedColors;
import meteor.test.and.grade.internet.connection.speed.performance.config.PerformanceRating;

public class MarkerFactory {
    /**
     * Stays null when the context is null or inflation throws a NullPointerException;
     * createMarkerIcon needs it to be non-null.
     */
    private View markerView;

    public MarkerFactory(Context context) {
        inflateMarkerView(context);
    }

    private void inflateMarkerView(Context context) {
        if (context != null) {
            try {
                LayoutInflater inflater = (LayoutInflater)
                        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated without a parent, so createMarkerIcon measures and lays it out by hand.
                markerView = inflater.inflate(R.layout.marker_normal, null);
            } catch (NullPointerException npe) {
                Logger.logExceptionWithTag("MarkerUtils", npe);
            }
        }
    }

    public BitmapDescriptor createMarkerIcon(String label, PerformanceRating rating) {
        BitmapDescriptor icon;

        // A null rating is drawn as POOR and a null label as empty text.
        if (rating == null)
            rating = PerformanceRating.POOR;
        if (label == null)
            label = "";

        CircularTextView labelTextView = markerView.findViewById(R.id.markerLabel);
        labelTextView.setPerformance(rating);
        labelTextView.setLabelText(label);

        View bottomTriangle = markerView.findViewById(R.id.vBottomTriangle);
        int fillColor = SpeedColors.INSTANCE.colorFor(rating);
        // mutate() gives this drawable its own state, so the colour filter does not carry over to
        // other drawables loaded from the same resource.
        bottomTriangle.getBackground().mutate().setColorFilter(fillColor, PorterDuff.Mode.SRC_ATOP);

        // UNSPECIFIED lets the view take its natural size, which then sets the bitmap's width and
        // height.
        markerView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        markerView.layout(0, 0, markerView.getMeasuredWidth(), markerView.getMeasuredHeight());
        markerView.buildDrawingCache();
        Bitmap returnedBitmap = Bitmap.createBitmap(markerView.getMeasuredWidth(), markerView.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN);
        Drawable drawable = markerView.getBackground();
        if (drawable != null)
            drawable.draw(canvas);
        markerView.draw(canvas);
        try {
            icon = BitmapDescriptorFactory.fromBitmap(returnedBitmap);
        } catch (Exception ex) {
            Logger.logExceptionWithTag("MarkerUtils", ex);
            icon = BitmapDescriptorFactory.defaultMarker();
        }
        return icon;
    }
}

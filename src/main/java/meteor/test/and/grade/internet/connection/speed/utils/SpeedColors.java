/*
 * Holds the app-wide colours for speed ratings, read from the current theme. load must run before
 * the getters or colorFor are used, and until then every colour is 0. The values come from
 * whatever theme the context has at call time, so calling load again after a theme change picks up
 * the new palette. colorFor maps a rating to its background colour, and resolveAttr reads any
 * single theme attribute on demand.
 */
package meteor.test.and.grade.internet.connection.speed.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.performance.config.PerformanceRating;

public enum SpeedColors {

    INSTANCE;

    /**
     * Background colours per rating; the text colour fields below pair with them by name and are
     * reached only through their getters.
     */
    private int awesomeColor;
    private int veryGoodColor;
    private int okColor;
    private int poorColor;

    private int awesomeTextColor;
    private int veryGoodTextColor;
    private int okTextColor;
    private int poorTextColor;

    @SuppressLint("ResourceType")
    public void load(Context context) {
        Resources.Theme theme = context.getTheme();
        // The TypedArray indices 0 to 7 used below follow the order of this attribute array, so
        // both must stay aligned when the array changes.
        TypedArray ta = theme.obtainStyledAttributes(
                new int[]{
                        R.attr.speed_awesome,
                        R.attr.speed_very_good,
                        R.attr.speed_ok,
                        R.attr.speed_poor,
                        R.attr.speed_awesome_text,
                        R.attr.speed_very_good_text,
                        R.attr.speed_ok_text,
                        R.attr.speed_poor_text
                }
        );

        // Each fallback colour is used only when the theme does not define that attribute.
        this.awesomeColor = ta.getColor(0, Color.YELLOW);
        this.veryGoodColor = ta.getColor(1, Color.RED);
        this.okColor = ta.getColor(2, Color.MAGENTA);
        this.poorColor = ta.getColor(3, Color.GRAY);

        this.awesomeTextColor = ta.getColor(4, Color.WHITE);
        this.veryGoodTextColor = ta.getColor(5, Color.WHITE);
        this.okTextColor = ta.getColor(6, Color.WHITE);
        this.poorTextColor = ta.getColor(7, Color.GRAY);
        // Returns the TypedArray to the system, so it must not be read after this.
        ta.recycle();
    }

    /**
     * Gets the appropriate color for given rating
     * 
     * @param rating
     *            the rating
     * @return the color for the rating
     */
    public int colorFor(PerformanceRating rating) {
        // A missing rating falls back to the poor colour, as does any rating the switch does not
        // list.
        if (rating == null) {
            return this.poorColor;
        }

        int color;

        switch (rating) {
            case AWESOME:
                color = this.awesomeColor;
                break;
            case VERY_GOOD:
                color = this.veryGoodColor;
                break;
            case OK:
                color = this.okColor;
                break;
            case POOR:
                color = this.poorColor;
                break;
            default:
                color = this.poorColor;
                break;
        }

        return color;
    }

    public int resolveAttr(Context context, int attrId) {
        TypedValue value = new TypedValue();

        // With resolveRefs set to true, references are followed to the final value; if the
        // attribute is not found, value.data stays 0 because the result of resolveAttribute is not
        // checked.
        context.getTheme().resolveAttribute(attrId, value, true);

        // For a colour attribute this is the packed ARGB colour.
        return value.data;
    }

    public int getAwesomeColor() {
        return awesomeColor;
    }

    public int getVeryGoodColor() {
        return veryGoodColor;
    }

    public int getOkColor() {
        return okColor;
    }

    public int getPoorColor() {
        return poorColor;
    }

    public int getAwesomeTextColor() {
        return awesomeTextColor;
    }

    public int getVeryGoodTextColor() {
        return veryGoodTextColor;
    }

    public int getOkTextColor() {
        return okTextColor;
    }

    public int getPoorTextColor() {
        return poorTextColor;
    }
}

/*
 * Feeds a horizontal RecyclerView of app tiles. Each entry that is an AppPerformance becomes a
 * tile with name, icon and an optional rating badge, and any other entry becomes an "add apps"
 * tile. The list, item layout and slider width are fixed at construction. setResult supplies the
 * speed test result that ratings are computed from and rebinds every row, while
 * showPerformanceViews and hidePerformance only flip a flag read on the next bind. Taps go to
 * whichever listeners were registered through the two setters.
 */
package meteor.test.and.grade.internet.connection.speed.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.customviews.CircularTextView;
import meteor.test.and.grade.internet.connection.speed.utils.Logger;
import meteor.test.and.grade.internet.connection.speed.performance.SpeedTestResult;
import meteor.test.and.grade.internet.connection.speed.performance.config.AppPerformance;

public class AppListSliderAdapter extends RecyclerView.Adapter<AppListSliderAdapter.AppViewHolder> {

    private List<Object> items;
    private Context context;

    private int itemLayoutRes = -1;
    private boolean showPerformance = false;

    private OnAppClickListener clickListener;
    private OnAddClickListener addListener;

    private SpeedTestResult result;

    /**
     * Zero or negative keeps the width given by the item layout.
     */
    private int sliderWidth = -1;

    public AppListSliderAdapter(List<Object> items, int layoutRes, Context context, int sliderWidth) {
        this.items = items;
        this.context = context;
        this.itemLayoutRes = layoutRes;
        this.sliderWidth = sliderWidth;
    }

    @Override
    public AppViewHolder onCreateViewHolder(final ViewGroup parent, int i) {
        return createAppView(parent, i);
    }

    @Override
    public void onBindViewHolder(final AppViewHolder holder, final int position) {
        int perfVisibility = View.INVISIBLE;
        // Only positions 0 through 6 are filled in; any other position goes to the logging branch
        // and the view is left as inflated or previously bound.
        if (position >= 0 && position <= 6) {
            Object obj = items.get(position);
            if (obj instanceof AppPerformance) {
                final AppPerformance appPerformance = (AppPerformance) obj;
                if (appPerformance != null) {
                    holder.name.setText(appPerformance.getName());
                    int iconResId =  appPerformance.getIconResId(context);
                    holder.logo.setImageResource(iconResId);
                    holder.logo.setBackgroundResource(R.drawable.shape_circle_white);
                    holder.itemView.setTag(appPerformance);
                    // Read at bind time, so toggling showPerformance shows or hides badges only
                    // once rows are rebound, for example through setResult.
                    perfVisibility = showPerformance ? View.VISIBLE : View.INVISIBLE;
                    holder.performance.setVisibility(perfVisibility);
                    // Without a result the badge keeps whatever rating the view last showed.
                    if (result != null) {
                        holder.performance.setPerformance(appPerformance.getRating(result));
                    }
                    holder.background.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            if (clickListener != null) {
                                // position is the one captured at bind time, not looked up again
                                // on click.
                                clickListener.onAppClicked(holder.logo, holder.name, position);
                            }
                        }
                    });
                }
            } else {
                // Reached for any entry that is not an AppPerformance, including a null entry,
                // because null fails instanceof.
                holder.name.setText(R.string.add_apps);
                holder.performance.setVisibility(View.INVISIBLE);
                holder.logo.setImageResource(R.drawable.plus);
                holder.logo.setBackgroundResource(R.drawable.circle_transparent_white_border);
                holder.background.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        if (addListener != null) {
                            addListener.onAddClicked();
                        }
                    }
                });
            }
        } else {
            Logger.debug("AppListSliderAdapter",
                    "onBindViewHolder: position < 0! Shouldn't happen!");
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public AppViewHolder createAppView(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(itemLayoutRes, parent, false);
        // Each tile's width is set only when both the slider width and the linearLayout view with
        // its params are available; otherwise the layout's own width stands.
        if (sliderWidth > 0) {
            LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.linearLayout);
            if (linearLayout != null) {
                LinearLayout.LayoutParams linearLayoutParams =
                        (LinearLayout.LayoutParams) linearLayout.getLayoutParams();
                // With sliderWidth 1080, the width becomes (int) 385.71 = 385, so just under three
                // tiles fit across the slider.
                if (linearLayoutParams != null) {
                    // each item takes a fixed fraction of the slider width
                    linearLayoutParams.width = (int) (sliderWidth / 2.8f);
                    linearLayout.setLayoutParams(linearLayoutParams);
                }
            }
        }
        return new AppViewHolder(view);
    }

    public void setAppClickListener(OnAppClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setAddClickListener(OnAddClickListener addListener) {
        this.addListener = addListener;
    }

    /**
     * Rebinds every row so ratings are recomputed against the new result.
     */
    public void setResult(SpeedTestResult result) {
        this.result = result;
        notifyDataSetChanged();
    }

    /**
     * Does not notify the adapter; badges change only when rows are next bound.
     */
    public void hidePerformance() {
        showPerformance = false;
    }

    public void showPerformanceViews() {
        showPerformance = true;
    }

    public static class AppViewHolder extends RecyclerView.ViewHolder {

        public ImageView logo;
        public TextView name;
        public CircularTextView performance;
        public View background;

        /**
         * Each id must exist in the item layout passed to the adapter; findViewById returns null
         * otherwise and binding would then throw.
         */
        public AppViewHolder(View itemView) {
            super(itemView);
            logo = (ImageView) itemView.findViewById(R.id.ivAppLogo);
            name = (TextView) itemView.findViewById(R.id.tvName);
            background = itemView.findViewById(R.id.background);
            performance = (CircularTextView) itemView.findViewById(R.id.ctvPerformance);
        }
    }

    public interface OnAppClickListener {
        void onAppClicked(View logoView, View nameView, int position);
    }

    public interface OnAddClickListener {
        void onAddClicked();
    }
}

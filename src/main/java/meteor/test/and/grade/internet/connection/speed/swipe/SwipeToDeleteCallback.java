/*
 * Drives swipe-to-delete for a RecyclerView through ItemTouchHelper. Rows can only be swiped
 * toward the start edge and are never dragged. A finished swipe reports the row's adapter position
 * to the ItemDismissListener. While a row of view type 0 is swiped, the callback fades it out and
 * draws a gray strip and a white bin icon in the space it uncovers. Holders implementing
 * SwipeViewHolder are told when a gesture selects them and when their view is cleared.
 */
package meteor.test.and.grade.internet.connection.speed.swipe;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.utils.Utils;

/**
 * Delete item callback
 */
public class SwipeToDeleteCallback extends ItemTouchHelper.Callback {
    /**
     * Receives the position of each completed swipe.
     */
    private final ItemDismissListener adapter;
    private Drawable background;
    private Drawable deleteIcon;
    private int iconMargin;
    private int swipeThreshold;

    public SwipeToDeleteCallback(ItemDismissListener adapter, Context context) {
        this.adapter = adapter;
        initResources(context);
    }

    /**
     * The icon margin is 10% of the screen width and the threshold is twice that; on a 1080 px
     * wide screen they are 108 and 216 px.
     */
    private void initResources(Context context) {
        background = new ColorDrawable(ContextCompat.getColor(context, R.color.gray));
        deleteIcon = ContextCompat.getDrawable(context, R.drawable.ic_bin);
        deleteIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        iconMargin = (int) (Utils.getScreenWidth() * 0.1);
        swipeThreshold = iconMargin * 2;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // no drag, swipe towards the start only
        return makeMovementFlags(0, ItemTouchHelper.START);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // getAdapterPosition() can return RecyclerView.NO_POSITION (-1) when the row's position is
        // not currently known, and the listener receives it unchanged.
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // Returns before drawing anything, including the default drawing, whenever getItemViewType() is nonzero.
        if (viewHolder.getItemViewType() != 0) {
            return;
        }

        // Swipe drawing happens here instead of in super, so the translation has to be applied by
        // hand.
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            View itemView = viewHolder.itemView;
            // Opacity falls linearly with swipe distance, so halfway across the row it is 0.5.
            float alpha = 1.0f - Math.abs(dX) / viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationX(dX);

            // The strip runs from the row's right edge back by |dX|, which assumes dX is negative,
            // with the row moving left.
            background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
            background.draw(c);

            int itemHeight = itemView.getBottom() - itemView.getTop();
            int intrinsicWidth = deleteIcon.getIntrinsicWidth();
            int intrinsicHeight = deleteIcon.getIntrinsicHeight();

            // At rest, the icon's right edge sits iconMargin in from the row's right edge, and the
            // icon is vertically centred.
            int iconLeft = itemView.getRight() - iconMargin - intrinsicWidth;
            int iconRight = itemView.getRight() - iconMargin;
            int iconTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
            int iconBottom = iconTop + intrinsicHeight;

            // Until the swipe passes the threshold, the icon is pushed right by swipeThreshold +
            // dX, so it slides in with the row. With a right edge of 1080, margin 108, a 48 px
            // icon and dX of -100, its left edge is 924 + 116 = 1040; from dX -216 on, it stays at
            // 924.
            if (dX > -swipeThreshold) {
                iconLeft += swipeThreshold + (int) dX;
                iconRight += swipeThreshold + (int) dX;
            }
            deleteIcon.setBounds(iconLeft, iconTop, iconRight, iconBottom);
            deleteIcon.draw(c);

        } else {
            // Other action states fall back to ItemTouchHelper's default drawing.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Only non-idle states notify the holder; clearing is reported from clearView.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof SwipeViewHolder) {
                ((SwipeViewHolder) viewHolder).onSelected();
            }
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Restores the alpha that onChildDraw lowered during the swipe, so the row is opaque
        // again.
        viewHolder.itemView.setAlpha(1.0f);

        if (viewHolder instanceof SwipeViewHolder) {
            ((SwipeViewHolder) viewHolder).onCleared();
        }
    }
}

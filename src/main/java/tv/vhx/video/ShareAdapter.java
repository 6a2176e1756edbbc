/*
 * Lists share targets in a dialog: position 0 is a header row and every later row is one share
 * option, so the item count, view type and bind position all account for that one-row offset. Each
 * holder remembers the package of the option it last bound. A tap on an option row dismisses the
 * dialog, points the one shared intent at that package and starts it. Failures show a toast
 * instead.
 */
package tv.vhx.video;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import tv.vhx.R;
import tv.vhx.api.ShareDialog;
import tv.vhx.util.ToastHelper;

public class ShareAdapter extends RecyclerView.Adapter<ShareAdapter.ShareOptionHolder> {

    /**
     * View type for option rows; any position other than 0 gets this type.
     */
    public static final int SHARE_ITEM = 1;
    private static final int HEADER = 0;

    private final LayoutInflater inflater;
    private final ArrayList<ShareOption> shareOptions;
    private final Intent shareIntent;
    private final ShareDialog shareDialog;

    @Override
    public int getItemCount() {
        // Adds one row for the header, so three options give four rows (positions 0 to 3).
        return shareOptions.size() + 1;
    }

    public ShareAdapter(ShareDialog shareDialog, ArrayList<ShareOption> shareOptions, Intent shareIntent) {
        this.shareDialog = shareDialog;

        this.shareOptions = shareOptions;

        this.shareIntent = shareIntent;

        // The dialog must be non-null here to supply a context, even though onClick later checks
        // it for null.
        inflater = (LayoutInflater) shareDialog.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public ShareOptionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == HEADER ? R.layout.share_header : R.layout.share_item;
        // Inflated without a parent; the RecyclerView attaches the returned view itself.
        return new ShareOptionHolder(inflater.inflate(layout, null));
    }

    @Override
    public void onBindViewHolder(ShareOptionHolder holder, int position) {
        // Header holders are left exactly as inflated, with nothing bound.
        if (holder.getItemViewType() == SHARE_ITEM) {
            // Position 0 is the header, so options are shifted by one
            int shareItemPosition = position - 1;
            holder.bind(shareOptions.get(shareItemPosition));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only the first row is a header; this drives both onCreateViewHolder and the offset in
        // onBindViewHolder.
        return position == 0 ? HEADER : SHARE_ITEM;
    }

    public class ShareOptionHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final ImageView imageView;
        private final TextView textView;
        /**
         * Set only by bind, so it stays null in header holders; onClick returns early for those.
         */
        private String packageName;

        public ShareOptionHolder(View itemView) {
            super(itemView);

            textView = itemView.findViewById(R.id.text_share);
            imageView = itemView.findViewById(R.id.icon_share);

            itemView.setOnClickListener(this);
        }

        public void bind(ShareOption shareOption) {
            textView.setText(shareOption.getTitle());
            imageView.setImageDrawable(shareOption.getIcon());
            // Holders are recycled, so this replaces the package of whatever option the holder
            // showed before.
            packageName = shareOption.getPackageName();
        }

        @Override
        public void onClick(View v) {
            // Any exception from dismissing, setting the package or starting the share becomes a toast
            // naming this row's title instead of propagating.
            if (getItemViewType() != SHARE_ITEM) {
                return;
            }
            try {
                if (shareDialog != null) {
                    // The dialog is dismissed before the activity starts, and also when starting
                    // then fails.
                    shareDialog.dismiss();
                }
                // The adapter keeps one intent object, so each click overwrites the package chosen
                // by the previous click.
                shareIntent.setPackage(packageName);
                v.getContext().startActivity(shareIntent);
            } catch (Exception e) {
                e.printStackTrace();

                Context context = v.getContext();
                ToastHelper.showToast(context, context.getString(R.string.general_errors_video_share_error, textView.getText()));
            }
        }
    }
}

/*
 * Drives a navigation drawer list where position 0 is a header showing the signed-in user's email
 * and avatar, and every later position shows the entry from mData at position minus one.
 * getItemCount adds one slot for the header, getItemViewType marks position 0 as header, and
 * ViewHolder looks up the child views for its type and stores that type in holderId, on which
 * onBindViewHolder branches. Tapping a menu row passes its adapter position to the DrawerCallbacks
 * set through setNavigationDrawerCallbacks, while tapping the header closes the drawer and then
 * opens Profile. selectPosition moves the static selection and rebinds the old and new rows so the
 * highlight follows.
 */
package bg.api.lima.adapters;

import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import bg.api.lima.R;
import bg.api.lima.activities.Profile;
import bg.api.lima.classes.DrawerCallbacks;
import bg.api.lima.classes.NavigationItem;
import bg.api.lima.classes.Singleton;
import bg.api.lima.classes.User;
import bg.api.lima.fragments.NavDrawerFragment;

import com.squareup.picasso.Picasso;

import java.util.List;

public class NavAdapter extends RecyclerView.Adapter<NavAdapter.ViewHolder> {

    /**
     * Receives menu taps; null until setNavigationDrawerCallbacks runs, and taps are ignored while
     * it is null.
     */
    private DrawerCallbacks mDrawerCallbacks;

    private List<NavigationItem> mData;
    private Context context;
    private Resources resources;
    private FragmentManager fragmentManager;

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_FOOTER = 2;

    /**
     * Static, so a single selected position is shared by every NavAdapter instance; null means
     * nothing has been selected.
     */
    public static Integer mSelectedPosition;
    /**
     * At -1 it matches no adapter position, so it adds no highlight.
     */
    private int mTouchedPosition = -1;

    public NavAdapter(List<NavigationItem> data, Context context, FragmentManager fragmentManager) {
        mData = data;
        this.context = context;
        this.resources = context.getResources();
        this.fragmentManager = fragmentManager;
    }

    public void setNavigationDrawerCallbacks(DrawerCallbacks drawerCallbacks) {
        mDrawerCallbacks = drawerCallbacks;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == TYPE_ITEM) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.drawer_row, viewGroup, false);
            ViewHolder vhItem = new ViewHolder(v, viewType);
            return vhItem;
        } else if (viewType == TYPE_FOOTER) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.drawer_footer, viewGroup, false);
            // r ends up as the free space below the header and rows, used as the footer's top
            // margin so the footer sits at the drawer bottom.
            int r = 0;
            int parent_height = viewGroup.getMeasuredHeight();
            RecyclerView.LayoutParams mlp = (RecyclerView.LayoutParams) v.getLayoutParams();

            // r is parent height minus getItemCount times row height minus the header's measured
            // height, plus half the vertical margin: a 1000 px parent, 5 positions of 48 px, a 200
            // px header and an 8 px half margin give r = 1000 - 240 - 200 + 8 = 568. The header
            // view with id drawerHeader must already be a measured child of viewGroup.
            int row_size = resources.getDimensionPixelSize(R.dimen.nav_row_height);
            int elements_begin_position = getItemCount() * row_size;
            View drawerHeader = viewGroup.findViewById(R.id.drawerHeader);
            int header_height = drawerHeader.getMeasuredHeight();
            int activity_vertical_margin_half = resources.getDimensionPixelSize(R.dimen.activity_vertical_margin_half);
            // Push the footer to the bottom of the drawer when there is room left
            r = parent_height - elements_begin_position - header_height + activity_vertical_margin_half;
            if (r > 0) {
                mlp.setMargins(0, r, 0, 0);
                v.setLayoutParams(mlp);
            } else {
                // With no space left the footer gets no top margin, only a half-margin left
                // indent.
                int activity_horizontal_margin_half = resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin_half);
                mlp.setMargins(activity_horizontal_margin_half, 0, 0, 0);
            }

            ViewHolder vhItem = new ViewHolder(v, viewType);
            return vhItem;

        } else if (viewType == TYPE_HEADER) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.drawer_header, viewGroup, false);
            // The header is the only view type that gets its click listener at creation time,
            // since its action does not depend on the bound position.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Compares simple class names, so tapping the header while the context is
                    // already the Profile activity does nothing.
                    String currentClassName = context.getClass().getSimpleName();
                    if (!currentClassName.equals(Profile.class.getSimpleName())) {
                        NavDrawerFragment mNavigationNavDrawerFragment = (NavDrawerFragment) fragmentManager.findFragmentById(R.id.fragment_drawer);
                        mNavigationNavDrawerFragment.closeDrawer();

                        // Starting Profile is delayed by the platform's short animation time plus
                        // 75 ms so the drawer can finish closing first.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(context, Profile.class);
                                context.startActivity(intent);
                            }
                        }, 75 + resources.getInteger(android.R.integer.config_shortAnimTime));
                    }
                }
            });

            ViewHolder vhHeader = new ViewHolder(v, viewType);
            return vhHeader;
        }
        return null;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int i) {
        // Items and the footer both read mData at i - 1 because the header occupies position 0.
        if (viewHolder.holderId == TYPE_ITEM || viewHolder.holderId == TYPE_FOOTER) {
            viewHolder.textView.setText(mData.get(i - 1).getText());
            viewHolder.textView.setCompoundDrawablesWithIntrinsicBounds(mData.get(i - 1).getDrawable(), null, null, null);
            // The listener captures the bound position i, which includes the header offset, so the
            // first menu entry reports 1 to the callback.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mDrawerCallbacks != null) {
                        mDrawerCallbacks.onNavigationDrawerItemSelected(i);
                    }
                }
            });
            // A row is highlighted when it matches the selected or touched position; otherwise it
            // is set transparent, which clears any highlight a recycled view still carries.
            if ((mSelectedPosition != null && mSelectedPosition == i) || mTouchedPosition == i) {
                viewHolder.itemView.setBackgroundDrawable(resources.getDrawable(R.drawable.menu_background_selected));
            } else {
                viewHolder.itemView.setBackgroundColor(Color.TRANSPARENT);
            }
        } else {
            // Header branch: shows the user's email split into the part before the first '@' and
            // the part after it.
            User user = Singleton.getInstance().getUser();

            // With no user the email is empty, so the split is skipped and the domain view shows
            // only "@".
            String email = user != null ? user.getEmail(): "";
            String email_domain = "";
            if (!TextUtils.isEmpty(email)) {
                String[] addData = email.split("@");
                email = addData[0];
                email_domain = addData[1];
            }

            viewHolder.email.setText(email);
            viewHolder.email_domain.setText("@" + email_domain);
            viewHolder.email.setText(email);

            // The avatar is loaded only when the user has a non-empty avatar URL and the default
            // avatar drawable has a bitmap; the image view is first sized in pixels to that bitmap
            // so the loaded image fills the same box.
            if (user != null && !TextUtils.isEmpty(user.getAvatar())) {
                BitmapDrawable defaultAvatar = ((BitmapDrawable)this.resources.getDrawable(R.drawable.my_profile_default_avatar));
                Bitmap defaultAvatarBitmap = defaultAvatar.getBitmap();
                if (defaultAvatarBitmap != null) {
                    int defaultAvatarHeight = defaultAvatar.getBitmap().getHeight();
                    int defaultAvatarWidth = defaultAvatar.getBitmap().getWidth();

                    // Size the avatar view to match the default avatar image
                    viewHolder.profileAvatar.getLayoutParams().height = defaultAvatarHeight;
                    viewHolder.profileAvatar.getLayoutParams().width = defaultAvatarWidth;
                    Picasso.with(this.context).load(user.getAvatar()).into(viewHolder.profileAvatar);
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position))
            return TYPE_HEADER;
        if (isPositionFooter(position))
            return TYPE_FOOTER;

        return TYPE_ITEM;
    }

    /**
     * Only position 0 is the header.
     */
    private boolean isPositionHeader(int position) {
        if (position == 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns false for every position, so getItemViewType yields only TYPE_HEADER or TYPE_ITEM.
     */
    private boolean isPositionFooter(int position) {
        return false;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        int holderId;
        TextView textView;
        TextView name;
        TextView email;
        TextView email_domain;
        ImageView profileAvatar;

        /**
         * Any ViewType other than item or footer is treated as the header. Item rows get 20 px
         * left and right margins, since setMargins takes pixels.
         */
        public ViewHolder(View itemView, int ViewType) {
            super(itemView);
            if (ViewType == TYPE_ITEM) {
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
                layoutParams.setMargins(20, 0, 20, 0);

                itemView.setLayoutParams(layoutParams);

                textView = (TextView) itemView.findViewById(R.id.item_name);

                holderId = TYPE_ITEM;
            } else if (ViewType == TYPE_FOOTER) {
                holderId = TYPE_FOOTER;
                textView = (TextView) itemView.findViewById(R.id.item_name);
            } else {
                email = (TextView) itemView.findViewById(R.id.email);
                email_domain = (TextView) itemView.findViewById(R.id.emailDomain);
                profileAvatar = (ImageView) itemView.findViewById(R.id.menuProfileAvatar);
                holderId = TYPE_HEADER;
            }
        }

    }

    /**
     * Notifies the previous position first so it rebinds without the highlight, then the new one;
     * moving from 2 to 4 rebinds rows 2 and 4.
     */
    public void selectPosition(int position) {
        if (mSelectedPosition != null) {
            int lastPosition = mSelectedPosition;
            notifyItemChanged(lastPosition);
        }
        mSelectedPosition = position;
        notifyItemChanged(position);
    }

    /**
     * One more than the data size to make room for the header; null data gives 0, so not even the
     * header is shown.
     */
    @Override
    public int getItemCount() {
        return mData != null ? mData.size() + 1 : 0;
    }
}

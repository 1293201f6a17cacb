/*
 * Backs a RecyclerView media picker in which adapter position 0 is a camera cell and each later
 * position p shows mMediaInfoList entry p-1, loaded through Glide. Selection is kept as a list of
 * list indices in the order the user picked them, capped at mSelMax, and each badge shows that
 * order as a number. Taps, long presses and touches go to listeners that are read when the event
 * fires, so they can be set or replaced after binding. setupViewSize must be called before views
 * are created, because onCreateViewHolder reads the size. The same model and signature logic also
 * feeds Glide's ListPreloader.
 */
package com.velsadex.slib.widget.medialib;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SMediaInfo;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SScreen;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class SMediaLibViewAdapter extends RecyclerView.Adapter<SMediaLibViewAdapter.ViewHolder> implements ListPreloader.PreloadSizeProvider<SMediaInfo>, ListPreloader.PreloadModelProvider<SMediaInfo> {
    private static final String TAG = "SMediaLibViewAdapter";

    private static final boolean DEBUG = false;
    private static final int CORNER_RADIUS_DP = 2;

    private static final int VIEW_TYPE_PHOTOGRAPH = 0;
    private static final int VIEW_TYPE_PICTURE = 1;

    static final class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imageView;
        private View mItemView;

        ViewHolder(View itemView) {
            super(itemView);
            mItemView = itemView;
            imageView = itemView.findViewById(R.id.item_iv_img);
        }

        View getItemView() {
            return mItemView;
        }
    }

    private int mMarginSize;

    private final List<SMediaInfo> mMediaInfoList;
    /**
     * Holds mMediaInfoList indices, not adapter positions, in pick order. Every add path checks
     * indexOf first, so an index appears at most once.
     */
    private List<Integer> mSelItemIndexList = new ArrayList<>();

    /**
     * If this is 1 or less, bound cells hide the selection badge. If it is 0 or less, nothing can
     * ever be selected.
     */
    private int mSelMax;

    private SActivityBase mOwner;

    private boolean mVertical = true;
    /**
     * Extent of each cell along the scroll axis: height when vertical, width otherwise. A value of
     * 0 or less keeps the inflated layout size.
     */
    private float mViewSize;

    private SMediaLibView.OnClickListener mOnClickListener = null;
    private SMediaLibView.OnLongClickListener mOnLongClickListener = null;
    private View.OnTouchListener mOnTouchListener = null;

    /**
     * Static, so the path outlives this adapter instance and can be read through
     * getLastTakePhotoFileName once the capture result arrives. It stays empty until the camera
     * cell is first tapped.
     */
    private static String sLastTakePhotoFileName = "";

    SMediaLibViewAdapter(SActivityBase owner, List<SMediaInfo> mediaInfoList,
                         int marginSize, int selMax) {
        mOwner = owner;
        mMediaInfoList = mediaInfoList;
        mMarginSize = marginSize;
        mSelMax = selMax;
        mSelItemIndexList.clear();

        setHasStableIds(true);
    }

    void setupViewSize(boolean vertical, float viewSize) {
        mVertical = vertical;
        mViewSize = viewSize;
    }

    void setOnClickListener(SMediaLibView.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    void setOnLongClickListener(SMediaLibView.OnLongClickListener onLongClickListener) {
        mOnLongClickListener = onLongClickListener;
    }

    void setOnTouchListener(View.OnTouchListener onTouchListener) {
        mOnTouchListener = onTouchListener;
    }

    /**
     * Returns the entries in pick order. Indices that no longer fall inside the list, for example
     * after it shrank, are skipped.
     */
    List<SMediaInfo> getSelectedItems() {
        List<SMediaInfo> selectedItems = new ArrayList<>();

        for (int i : mSelItemIndexList) {
            if (i >= 0 && i < mMediaInfoList.size()) {
                selectedItems.add(mMediaInfoList.get(i));
            }
        }

        return selectedItems;
    }

    /**
     * A null or empty array leaves the current selection as it is. Otherwise the selection is
     * replaced, in the order of paths. Every list entry whose path matches is added, and once
     * mSelMax indices are held, later matches are dropped.
     */
    void setSelectedItems(String[] paths) {
        if (paths != null && paths.length > 0) {
            mSelItemIndexList.clear();

            for (String path : paths) {
                if (path != null) {
                    log("path " + path);

                    for (int i = 0; i < mMediaInfoList.size(); i++) {
                        SMediaInfo mediaInfo = mMediaInfoList.get(i);
                        if (mediaInfo != null
                                && mediaInfo.path.equals(path)
                                && mSelItemIndexList.indexOf(i) < 0
                                && mSelItemIndexList.size() < mSelMax) {

                            mSelItemIndexList.add(i);
                        }
                    }
                }
            }

            notifyDataSetChanged();
        }
    }

    /**
     * itemIndex is a list index. An item that is already selected, or a full selection, leaves
     * everything unchanged. This method never deselects.
     */
    void selectItem(int itemIndex) {
        log("selectItem " + itemIndex);
        int index = mSelItemIndexList.indexOf(itemIndex);
        log("index " + index);
        if (index < 0 && mSelItemIndexList.size() < mSelMax) {
            mSelItemIndexList.add(itemIndex);
            notifyDataSetChanged();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int resourceId = (viewType == VIEW_TYPE_PHOTOGRAPH) ?
                R.layout.slib_item_media_lib_photo : R.layout.slib_item_media_lib_recycle_view;

        View itemView = LayoutInflater.from(mOwner).inflate(resourceId, parent, false);
        ViewHolder holder = new ViewHolder(itemView);

        // The cast requires the image view's parent to be a RelativeLayout in both item layouts.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.imageView.getLayoutParams();
        lp.setMargins(mMarginSize, mMarginSize, mMarginSize, mMarginSize);
        holder.imageView.setLayoutParams(lp);

        if (mViewSize > 0) {
            ViewGroup.LayoutParams rlp = itemView.getLayoutParams();
            if (mVertical) {
                // Adding 0.5 before the int cast rounds to the nearest pixel, so 99.6 becomes 100.
                rlp.height = (int)(mViewSize + 0.5f);
            } else {
                rlp.width = (int)(mViewSize + 0.5f);
            }
            itemView.setLayoutParams(rlp);
        }

        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Because of the camera offset, position == size is still valid and maps to the last list
        // entry.
        if (position > mMediaInfoList.size()) return;

        View itemView = holder.getItemView();

        if (position > 0) {
            final int pos = position - 1;
            final SMediaInfo mediaInfo = mMediaInfoList.get(pos);
            // Built from the MIME type, modification date and orientation, so Glide reloads rather
            // than reuses a cached image when any of these change.
            final MediaStoreSignature signature = new MediaStoreSignature(mediaInfo.mimeType, mediaInfo.dateModified, mediaInfo.orientation);
            Glide.with(mOwner)
                    .load(mediaInfo.uri)
                    .apply(new RequestOptions()
                            .centerCrop()
                            .transforms(new CenterCrop(), new RoundedCorners(SScreen.dp2Px(CORNER_RADIUS_DP)))
                            .signature(signature))
                    .into(holder.imageView);

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // The listeners capture pos at bind time. They are reassigned on every bind,
                    // so a recycled view always reports the entry it currently shows.
                    return mOnLongClickListener != null && mOnLongClickListener.onLongClick(mMediaInfoList.get(pos), false);
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mOnClickListener != null) {
                        mOnClickListener.onClick(mMediaInfoList.get(pos), pos);
                    }
                }
            });

            final View selView = itemView.findViewById(R.id.item_lay_sel);
            int index = mSelItemIndexList.indexOf(pos);
            if (selView != null) {
                // The badge shows only in multi-select mode, and only while there is room or this
                // item is already picked. For example, with mSelMax 3 and three picks, only those
                // three cells show a badge.
                if (mSelMax > 1 && (mSelItemIndexList.size() < mSelMax || index >= 0)) {
                    selView.setVisibility(View.VISIBLE);
                } else {
                    selView.setVisibility(View.GONE);
                }

                // Toggles this item. An add redraws everything only when it fills the selection,
                // so the unpicked badges hide; otherwise only this badge is updated below. A
                // removal always redraws, because later picks renumber, e.g. removing the first of
                // three turns 2 and 3 into 1 and 2, and hidden badges come back.
                selView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int index = mSelItemIndexList.indexOf(pos);
                        if (index < 0 && mSelItemIndexList.size() < mSelMax) {
                            mSelItemIndexList.add(pos);
                            if (mSelItemIndexList.size() >= mSelMax) {
                                notifyDataSetChanged();
                            }
                        } else if (index >= 0) {
                            mSelItemIndexList.remove(index);
                            notifyDataSetChanged();
                        }
                        // The number text is looked up inside the clicked selection view and
                        // refreshed with the item's new rank, or as unselected.
                        TextView numTV = view.findViewById(R.id.item_tv_num);
                        int newIndex = mSelItemIndexList.indexOf(pos);
                        setupNumTextView(numTV, newIndex);
                    }
                });
            }

            TextView numTV = itemView.findViewById(R.id.item_tv_num);
            if (numTV != null) {
                setupNumTextView(numTV, index);
            }
        } else {
            // The first cell opens the camera
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    log("take photo");

                    // The timestamp suffix gives each capture its own name in the public Pictures
                    // directory.
                    sLastTakePhotoFileName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                            + File.separator + "photo" + SDateTime.getTimestampSuffix() + ".jpg";

                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    // Inserting a MediaStore row with DATA set to that path yields a content Uri.
                    // The camera app writes to that Uri through EXTRA_OUTPUT, so the file lands at
                    // the remembered path.
                    ContentValues contentValues = new ContentValues(1);
                    contentValues.put(MediaStore.MediaColumns.DATA, new File(sLastTakePhotoFileName).getAbsolutePath());

                    intent.putExtra(MediaStore.EXTRA_OUTPUT,
                            view.getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues));

                    // The owner activity gets the capture result under this request code and has
                    // to match it.
                    mOwner.startActivityForResult(intent, 10301);
                }
            });
        }

        // Set on every cell, the camera cell included, so touch handling covers the whole grid.
        itemView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                log("onTouch " + motionEvent.getAction());
                return mOnTouchListener != null && mOnTouchListener.onTouch(view, motionEvent);
            }
        });
    }

    /**
     * A negative selIndex gives an empty 15dp unselected badge. Otherwise the badge is 20dp and
     * shows the 1-based number, e.g. index 2 shows "3".
     */
    private void setupNumTextView(TextView textView, int selIndex) {
        if (textView != null) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) textView.getLayoutParams();
            if (selIndex < 0) {
                lp.width = SScreen.dp2Px(15);
                lp.height = SScreen.dp2Px(15);
                textView.setText("");
                textView.setBackgroundResource(R.drawable.xml_media_lib_unsel_bg);
            } else {
                lp.width = SScreen.dp2Px(20);
                lp.height = SScreen.dp2Px(20);
                textView.setText("" + (selIndex + 1));
                textView.setBackgroundResource(R.drawable.xml_media_lib_sel_bg);
            }
            textView.setLayoutParams(lp);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 uses the camera layout. Every other position uses the media layout.
        return (position == 0) ? VIEW_TYPE_PHOTOGRAPH : VIEW_TYPE_PICTURE;
    }

    @Override
    public long getItemId(int position) {
        // The camera cell's stable id is the constant 0. Media cells use the entry's raw id,
        // offset by one position like everywhere else here.
        if (position == 0) {
            return VIEW_TYPE_PHOTOGRAPH;
        } else {
            return mMediaInfoList.get(position - 1).getRawId();
        }
    }

    @Override
    public int getItemCount() {
        // The extra slot is the camera cell, so an empty list still yields one item.
        return mMediaInfoList.size() + 1;
    }

    //ListPreloader.PreloadSizeProvider
    @Override
    public int[] getPreloadSize(SMediaInfo item, int adapterPosition, int itemPosition) {
        // Glide's ListPreloader skips an item whose preload size is null, so this provider
        // supplies no dimensions.
        return null;
    }

    //ListPreloader.PreloadModelProvider
    @Override
    public List<SMediaInfo> getPreloadItems(int position) {
        // The camera cell has no image to preload.
        if (position == 0) {
            return new ArrayList<>();
        } else {
            return Collections.singletonList(mMediaInfoList.get(position - 1));
        }
    }

    //ListPreloader.PreloadModelProvider
    @Override
    public RequestBuilder getPreloadRequestBuilder(SMediaInfo item) {
        // Uses the same signature and center crop as the bound request, but not the rounded-corner
        // transform.
        MediaStoreSignature signature = new MediaStoreSignature(item.mimeType, item.dateModified, item.orientation);
        return Glide.with(mOwner)
                .load(item.uri)
                .apply(new RequestOptions()
                        .centerCrop()
                        .signature(signature));
    }

    static String getLastTakePhotoFileName() {
        return sLastTakePhotoFileName;
    }

    private static void log(String info) {
        // Output appears only when DEBUG is true, and it is false here.
        if (DEBUG) Log.d(TAG, info);
    }
}

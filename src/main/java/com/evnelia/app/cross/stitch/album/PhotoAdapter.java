/*
 * Lays out photos as square thumbnails of one fixed side length and keeps one of them marked as
 * selected with a visible mask view. The selection is tracked twice: selectedPos holds the adapter
 * position and selectedMask holds the mask view last shown. A tap can then hide the old mask
 * directly and show its own without a full refresh. Only a tap on a different photo changes the
 * selection and informs the OnPhotoSelectedListener.
 */
package com.evnelia.app.cross.stitch.album;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.album.callback.OnPhotoSelectedListener;
import com.evnelia.app.cross.stitch.image.task.PhotoThumbnailTask;
import com.ixtafen.img_loader.ImageLoader;

import java.util.ArrayList;

public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.Holder> {
    private int itemWidth;
    private LayoutInflater mInflater;
    private ArrayList<SelectPhotoEntity> allPhotoList;
    private OnPhotoSelectedListener mListener;
    /**
     * Starts at 0, so the first photo is shown as selected before any tap.
     */
    private int selectedPos;
    private View selectedMask;

    public PhotoAdapter(int itemWidth, LayoutInflater inflater, Context context){
        this.itemWidth = itemWidth;
        this.mInflater = inflater;
        allPhotoList = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return allPhotoList.size();
    }

    /**
     * Replaces the whole list but leaves selectedPos as it was, so the mask appears at the same
     * index in the new list.
     */
    public void resetList(ArrayList<SelectPhotoEntity> photoList) {
        allPhotoList.clear();
        allPhotoList.addAll(photoList);
        notifyDataSetChanged();
    }

    public void setListener(OnPhotoSelectedListener onPhotoSelectedListener) {
        this.mListener = onPhotoSelectedListener;
    }

    public class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private int position;
        private ImageView mImg;
        private View mask;

        public Holder(View itemView) {
            super(itemView);
            mImg = itemView.findViewById(R.id.img);
            mask = itemView.findViewById(R.id.mask);
            mImg.setOnClickListener(this);
        }

        public void onBindView(int position) {
            this.position = position;
            if (position == selectedPos){
                mask.setVisibility(View.VISIBLE);
                selectedMask = mask;
            } else {
                mask.setVisibility(View.INVISIBLE);
            }
            ImageLoader.INSTANCE.load(new PhotoThumbnailTask(allPhotoList.get(position), itemWidth, mImg), true);
        }

        @Override
        public void onClick(View view) {
            // Tapping the photo that is already selected does nothing, so the listener fires only
            // when the selection changes.
            if (position != selectedPos){
                selectedPos = position;
                selectedMask.setVisibility(View.INVISIBLE);
                mask.setVisibility(View.VISIBLE);
                selectedMask = mask;

                if (mListener != null){
                    mListener.OnSelectedPhoto(allPhotoList.get(position));
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.onBindView(position);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_album, parent, false);
        // Each item is forced to itemWidth by itemWidth, and the same value is passed to
        // PhotoThumbnailTask as the thumbnail size.
        view.setLayoutParams(new RecyclerView.LayoutParams(itemWidth, itemWidth));
        return new Holder(view);
    }
}

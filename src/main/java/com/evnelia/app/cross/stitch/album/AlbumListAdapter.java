/*
 * Shows one row per photo folder, with its name, photo count and cover thumbnail, backed by an
 * in-memory list of AlbumBean that callers fill through addAlbum and addAllAlbum. A tap on a row
 * starts PhotoLoader.loadAlbumPhotos for that folder in the background. The resulting photo list
 * goes to whichever SelectPhotoListReceiver is set when the load finishes. Each change to the list
 * triggers a full notifyDataSetChanged refresh rather than a per-item update.
 */
package com.evnelia.app.cross.stitch.album;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.album.callback.SelectPhotoListCallback;
import com.evnelia.app.cross.stitch.album.callback.SelectPhotoListReceiver;
import com.evnelia.app.cross.stitch.image.task.PhotoThumbnailTask;
import com.ixtafen.img_loader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class AlbumListAdapter extends RecyclerView.Adapter<AlbumListAdapter.Holder> {
    private Context mContext;
    private List<AlbumBean> albumList;
    private SelectPhotoListReceiver mListener;

    public AlbumListAdapter(Context context){
        this.mContext = context;
        albumList = new ArrayList<>();
    }

    public void addAlbum(AlbumBean albumBean) {
        // Inserting at index 0 places the new album above every existing row and shifts every
        // other position by one, which the full refresh below accounts for.
        albumList.add(0, albumBean);
        notifyDataSetChanged();
    }

    public void addAllAlbum(ArrayList<AlbumBean> albumBeans) {
        // Appended after the existing rows, so albums added earlier through addAlbum stay at the
        // top.
        albumList.addAll(albumBeans);
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(mContext).inflate(R.layout.item_album_list, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.onBindView(position);
    }

    @Override
    public int getItemCount() {
        return albumList.size();
    }

    public void setListener(SelectPhotoListReceiver selectPhotoListReceiver) {
        this.mListener = selectPhotoListReceiver;
    }

    public class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Position captured at bind time; onClick reads the album through it, which stays correct
         * because every list change rebinds all rows.
         */
        private int position;
        private ImageView mImg;
        private TextView mText;

        public Holder(View itemView) {
            super(itemView);
            mImg = itemView.findViewById(R.id.img);
            mText = itemView.findViewById(R.id.text);
            itemView.setOnClickListener(this);
        }

        public void onBindView(int position) {
            this.position = position;
            AlbumBean album = albumList.get(position);
            // The label is the name followed by the count in parentheses, for example a folder
            // named Camera with 12 photos shows "Camera (12)".
            mText.setText(album.name + " (" + album.count + ")");
            // The newest photo of the folder is its cover, loaded like a grid thumbnail.
            if (album.coverPhoto != null) {
                ImageLoader.INSTANCE.load(new PhotoThumbnailTask(album.coverPhoto,
                        mContext.getResources().getDimensionPixelSize(R.dimen.dimen_40dp), mImg), true);
            }
        }

        @Override
        public void onClick(View view) {
            // If the loader gets a null context or album it still calls back with an empty list,
            // so the receiver can be handed no photos.
            PhotoLoader.loadAlbumPhotos(mContext, albumList.get(position), new SelectPhotoListCallback() {
                @Override
                public void onSelectPhotos(ArrayList<SelectPhotoEntity> selectPhotoList) {
                    if (mListener != null){
                        mListener.onSelectPhotos(selectPhotoList);
                    }
                }
            });
        }
    }
}

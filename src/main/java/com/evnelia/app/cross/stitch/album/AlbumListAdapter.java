package com.evnelia.app.cross.stitch.album;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evnelia.app.cross.stitch.album.callback.SelectPhotoListCallback;
import com.evnelia.app.cross.stitch.album.callback.SelectPhotoListReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * Albums are shown newest-added first: addAlbum inserts at the front, while addAllAlbum appends
 * after what is already there.
 */
public class AlbumListAdapter extends RecyclerView.Adapter<AlbumListAdapter.Holder> {
    private Context mContext;
    private List<AlbumBean> albumList;
    private SelectPhotoListReceiver mListener;

    public AlbumListAdapter(Context context){
        this.mContext = context;
        albumList = new ArrayList<>();
    }

    public void addAlbum(AlbumBean albumBean) {
        albumList.add(0, albumBean);
        notifyDataSetChanged();
    }

    public void addAllAlbum(ArrayList<AlbumBean> albumBeans) {
        albumList.addAll(albumBeans);
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {

    }

    @Override
    public int getItemCount() {
        return 0;
    }

    public void setListener(SelectPhotoListReceiver selectPhotoListReceiver) {
        this.mListener = selectPhotoListReceiver;
    }

    public class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private int position;

        public Holder(View itemView) {
            super(itemView);
        }

        public void onBindView(int position) {
        }

        @Override
        public void onClick(View view) {
            // Loads the clicked album's photos in the background; the receiver hears nothing if no
            // listener is set or the album query finds no photos.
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

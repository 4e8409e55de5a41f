package com.evnelia.app.cross.stitch.activity;

import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.album.AlbumBean;
import com.evnelia.app.cross.stitch.album.AlbumListAdapter;
import com.evnelia.app.cross.stitch.album.PhotoAdapter;
import com.evnelia.app.cross.stitch.album.PhotoLoader;
import com.evnelia.app.cross.stitch.album.SelectPhotoEntity;
import com.evnelia.app.cross.stitch.album.callback.OnPhotoSelectedListener;
import com.evnelia.app.cross.stitch.album.callback.SelectPhotoListListener;
import com.evnelia.app.cross.stitch.widget.CutPhotoView;

import java.util.ArrayList;

/**
 * Photo picker: the device's photos newest first, or one folder's, in a grid under a square crop
 * view. "Done" saves the crop to cache/images/import_photo.png and opens ImportPhotoActivity.
 * Callers check the storage permission before starting it.
 */
public class AlbumActivity extends BaseActivity implements View.OnClickListener, OnPhotoSelectedListener,
        SelectPhotoListListener {
    private static final int COLUMNS = 4;
    /**
     * Name of the pseudo-folder that lists every photo; PhotoLoader compares album names with it.
     */
    public static String recentFolder = "";
    private CutPhotoView mCutPhotoView;
    private PhotoAdapter mPhotoAdapter;
    private AlbumListAdapter mAlbumAdapter;
    private SelectPhotoEntity selectedPhoto;

    @Override
    public int getLayoutId() {
        return R.layout.activity_album;
    }

    @Override
    public void initView() {
        recentFolder = getString(R.string.recently);
        mCutPhotoView = findViewById(R.id.cut_photo_view);

        RecyclerView photoList = findViewById(R.id.recycler_view);
        photoList.setLayoutManager(new GridLayoutManager(this, COLUMNS));
        mPhotoAdapter = new PhotoAdapter(getResources().getDisplayMetrics().widthPixels / COLUMNS, getLayoutInflater(), this);
        mPhotoAdapter.setListener(this);
        photoList.setAdapter(mPhotoAdapter);

        RecyclerView albumList = findViewById(R.id.album_list);
        albumList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        mAlbumAdapter = new AlbumListAdapter(this);
        mAlbumAdapter.setListener(mPhotoAdapter::resetList);
        albumList.setAdapter(mAlbumAdapter);

        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.done).setOnClickListener(this);
    }

    @Override
    public void initData() {
        PhotoLoader.loadPhotos(this, this);
        PhotoLoader.loadAlbums(this, mAlbumAdapter::addAllAlbum);
    }

    /**
     * All photos arrived: they fill the grid, the first one (selected by default) goes into the crop
     * view, and the recent pseudo-folder heads the folder list.
     */
    @Override
    public void onSelectPhotos(ArrayList<SelectPhotoEntity> list) {
        mPhotoAdapter.resetList(list);
        AlbumBean recent = new AlbumBean();
        recent.name = recentFolder;
        recent.count = list.size();
        if (!list.isEmpty()) {
            recent.coverPhoto = list.get(0);
            OnSelectedPhoto(list.get(0));
        }
        mAlbumAdapter.addAlbum(recent);
    }

    @Override
    public void OnSelectedPhoto(SelectPhotoEntity photoEntity) {
        selectedPhoto = photoEntity;
        // setImagePath fits the photo to the measured view, so it runs once the view is laid out.
        mCutPhotoView.post(() -> mCutPhotoView.setImagePath(photoEntity));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.done:
                if (selectedPhoto != null) {
                    // EditPhotoView reads this file when ImportPhotoActivity builds its layout.
                    mCutPhotoView.saveCrop();
                    startActivity(ImportPhotoActivity.class, true);
                }
                break;
        }
    }
}

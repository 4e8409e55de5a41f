/*
 * Abstract home-screen fragment base that builds its view through initView. Unless a subclass
 * turns hasToolBar off, it then installs the view's tool_bar Toolbar as the activity's action bar
 * with the home button enabled. The toolbar then goes to a FragmentListener if one was set, or
 * else to MainActivity, so a drawer listener can be attached; resetToolBar repeats this on the
 * current view.
 */
package com.evnelia.app.cross.stitch.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.activity.MainActivity;

public abstract class BaseHomeFragment extends Fragment {

    protected FragmentListener mFragmentListener;

    public interface FragmentListener {
        void onAddDrawerListener(Toolbar toolbar);
    }

    private static final String TAG = "BaseHomeFragment";

    protected LayoutInflater mInflater;
    protected Toolbar mToolbar;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Needs the host to be an AppCompatActivity; setToolbarInfo lets subclasses fill in the
     * toolbar before it becomes the action bar.
     */
    private void initToolBar(View view) {
        if (view == null) {
            return;
        }
        mToolbar = view.findViewById(R.id.tool_bar);
        setToolbarInfo();
        ((AppCompatActivity)getActivity()).setSupportActionBar(mToolbar);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
        // Without a listener, the host is cast to MainActivity, so other hosts must call
        // setFragmentListener before the view is created.
        if (mFragmentListener != null) {
            mFragmentListener.onAddDrawerListener(mToolbar);
        } else {
            ((MainActivity) getActivity()).onAddDrawerListener(mToolbar);
        }
    }

    /**
     * init toolbar info
     */
    public void setToolbarInfo() {
        //子类可重写
    }

    /*
    创建视图
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        return initView();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // initData runs before the toolbar is set up.
        initData();
        if (hasToolBar()) {
            initToolBar(view);
        }
    }

    /*
        初始化视图
         */
    public abstract View initView();

    /*
        处理逻辑
         */

    public void initData() {
    }

    /*
        重置数据
         */
    public void resetData(Bundle bundle) {
    }

    public boolean onBackPressed() {
        return false;
    }

    /**
     * 重置toolbar
     */
    public void resetToolBar() {
        if (hasToolBar()) {
            initToolBar(getView());
        }
    }

    /**
     * Subclasses return false to skip toolbar setup in both onViewCreated and resetToolBar.
     */
    protected boolean hasToolBar() {
        return true;
    }

    public void setFragmentListener(FragmentListener listener) {
        mFragmentListener = listener;
    }
}

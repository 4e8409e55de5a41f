/*
 * Abstract fragment base in which subclasses build their view in initView, using the saved
 * inflater, and set up data in initData hooks that run right after the view is created. resetData
 * and onBackPressed are no-op defaults for a host to call.
 */
package com.evnelia.app.cross.stitch.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Fragment基类
 */
public abstract class BaseFragment extends Fragment {

    protected LayoutInflater mInflater;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /*
    创建视图
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Saved before initView is called so subclasses can inflate with it.
        mInflater = inflater;
        return initView();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The no-argument hook runs before the one that takes the created view.
        initData();
        initData(view);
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
    处理逻辑
     */
    public void initData(View view) {
    }

    /*
    重置数据
     */
    public void resetData(Bundle bundle) {
    }

    public boolean onBackPressed() {
        return false;
    }
}

/*
 * A guide page that shows the guide02 drawable in its image view, decoded through
 * OtherUtils.readBitMap.
 */
package com.galvevo.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galvevo.R;
import com.galvevo.util.OtherUtils;

/**
 * 功能演示页面
 */
public class GuidTwo extends Fragment {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guid2,null);
        initViews(view);
        return view;
    }

    /**
     * Decodes the bitmap with the activity as context, so it must run while the fragment is
     * attached.
     */
    private void initViews(View view) {
        ImageView iv_guid1 = (ImageView) view.findViewById(R.id.img_guid2);
        Bitmap bitmap = OtherUtils.readBitMap(getActivity(), R.drawable.guide02);
        iv_guid1.setImageBitmap(bitmap);
    }
}

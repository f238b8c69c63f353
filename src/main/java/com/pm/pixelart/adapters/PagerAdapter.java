package com.pm.pixelart.adapters;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.pm.pixelart.fragments.TabFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Gallery pages: one TabFragment per top-level asset folder starting with "x_", in listing order.
 */
public class PagerAdapter extends FragmentStatePagerAdapter {

    private final List<String> folders = new ArrayList<>();

    public PagerAdapter(FragmentManager fm, Context context) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        try {
            String[] assetsFiles = context.getAssets().list("");
            for (String assetsFile : assetsFiles) {
                if (assetsFile.startsWith("x_"))
                    folders.add(assetsFile);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return TabFragment.newInstance(folders.get(position));
    }

    @Override
    public int getCount() {
        return folders.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Same naming as the carousel's category text: "x_animals" becomes "ANIMALS".
        return folders.get(position).replace("x_", "").toUpperCase();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Every notifyDataSetChanged rebuilds the pages, so thumbnails and locks are redrawn.
        return POSITION_NONE;
    }
}

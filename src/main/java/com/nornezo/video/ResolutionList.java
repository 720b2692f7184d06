/*
 * A list of Resolution entries built from an Android Size array, whose getNames gives each entry's
 * "WxH" text in list order.
 */
package com.nornezo.video;

import android.util.Size;

import java.util.ArrayList;

public final class ResolutionList extends ArrayList<Resolution> {
    public ResolutionList() {
    }

    public ResolutionList(Size[] sizes) {
        // A null array leaves the list empty.
        if (sizes != null) {
            for (Size size : sizes) add(new Resolution(size.getWidth(), size.getHeight()));
        }
    }

    public String[] getNames() {
        String[] names = new String[size()];
        for (int i = 0; i < names.length; i++) names[i] = get(i).toString();
        return names;
    }
}

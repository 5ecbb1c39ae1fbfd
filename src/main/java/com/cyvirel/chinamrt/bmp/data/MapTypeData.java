package com.cyvirel.chinamrt.bmp.data;

import com.cyvirel.chinamrt.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The maps of R.array.maptype_mrt, in the same order. A map with a bundled drawable is shown
 * from it; a map without one (0) is downloaded from its URL.
 */
public class MapTypeData {
    private static final int[] resourceIds = {R.drawable.map_beijing, R.drawable.map_shanghai, 0};
    private static final String[] imageUrls = {null, null, "http://maps.example.com/guangzhou.png"};
    private static final ArrayList<String> colors = new ArrayList<>(Arrays.asList("#e4002b", "#00a3e0", "#c4d600"));
    private static final ArrayList<Boolean> markFlags = new ArrayList<>(Arrays.asList(false, true, false));

    public static int getMapCount() {
        return resourceIds.length;
    }

    public static int getResourceId(int map_type) {
        return resourceIds[map_type];
    }

    public static String getImageUrl(int map_type) {
        return imageUrls[map_type];
    }

    public static ArrayList<String> getColors() {
        return colors;
    }

    public static ArrayList<Boolean> getMarkFlags() {
        return markFlags;
    }
}

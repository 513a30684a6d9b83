package com.km.crazymirror;

import android.content.Context;
import android.graphics.Rect;

import com.km.topphotobackgrounds.FileUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Reads mirror specs from an asset: one a line, "name background left top right bottom".
 * Blank lines, lines starting with # and malformed lines are skipped.
 */
public class MirrorLoader {

    public static ArrayList<MirrorSpec> loadMirrors(Context context, String assetName) {
        ArrayList<MirrorSpec> mirrors = new ArrayList<MirrorSpec>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open(assetName), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                MirrorSpec spec = parse(line);
                if (spec != null) mirrors.add(spec);
            }
        } catch (IOException e) {
            // a missing asset leaves the list empty: nothing to render
        } finally {
            FileUtils.closeQuietly(reader);
        }
        return mirrors;
    }

    static MirrorSpec parse(String line) {
        String[] parts = line.trim().split("\\s+");
        if (parts.length != 6 || parts[0].startsWith("#")) return null;
        try {
            Rect area = new Rect(Integer.parseInt(parts[2]), Integer.parseInt(parts[3]),
                    Integer.parseInt(parts[4]), Integer.parseInt(parts[5]));
            if (area.width() <= 0 || area.height() <= 0) return null;
            return new MirrorSpec(parts[0], parts[1], area);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}

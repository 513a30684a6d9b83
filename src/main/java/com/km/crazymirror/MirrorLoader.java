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
 * Blank lines and lines starting with # are skipped.
 */
public class MirrorLoader
{

	public static ArrayList<MirrorSpec> loadMirrors(Context context, String assetName)
	{
		ArrayList<MirrorSpec> mirrors = new ArrayList<MirrorSpec>();
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new InputStreamReader(context.getAssets().open(assetName), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null)
			{
				String[] parts = line.trim().split("\\s+");
				if (parts[0].isEmpty() || parts[0].startsWith("#"))
					continue;
				mirrors.add(new MirrorSpec(parts[0], parts[1], new Rect(Integer.parseInt(parts[2]), Integer.parseInt(parts[3]),
						Integer.parseInt(parts[4]), Integer.parseInt(parts[5]))));
			}
		}
		catch (IOException e)
		{
			// a missing asset leaves the list empty: nothing to render
		}
		finally
		{
			FileUtils.closeQuietly(reader);
		}
		return mirrors;
	}
}

package com.km.crazymirror;

import android.graphics.Rect;

/**
 * One mirror: its name, the background drawable it belongs to, and the mirror's area on that
 * background in the background's pixels.
 */
public class MirrorSpec
{

	public final String name;
	public final String backgroundName;
	public final Rect area;

	public MirrorSpec(String name, String backgroundName, Rect area)
	{
		this.name = name;
		this.backgroundName = backgroundName;
		this.area = area;
	}
}

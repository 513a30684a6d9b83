package com.km.topphotobackgrounds;

/**
 * Told which item of an effect or texture menu was tapped, by its icon's drawable id.
 */
public interface EffectItemListener {

    void onEffectSelected(int iconId);
}

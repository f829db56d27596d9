package com.lorratec.streamz;

/**
 * Implemented by the activity that hosts SectionFragment.
 */
public interface OnChannelSelectedListener {
    void onChannelSelected(Channel channel);
}

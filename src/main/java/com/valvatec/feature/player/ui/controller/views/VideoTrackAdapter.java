/*
 * Shows video tracks as RecyclerView rows, each labelled with a language string, its 1-based index
 * and the track name, with the selected track in a highlight color. Tapping a row changes the
 * selected flags on the VideoTrack objects in place, reports analytics, redraws every row and
 * passes the chosen track to the listener. Binding and click handling read the same mList, so the
 * list handed to the constructor or notifyData is what gets changed.
 */
package com.valvatec.feature.player.ui.controller.views;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.player.ui.R;

import java.util.List;

import common.OnVideoTrackListener;
import common.AnalyticsEvent;
import common.VideoTrack;

public class VideoTrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_CONTENT = 0;
    /**
     * This adapter's own list; its constructor or notifyData replaces it.
     */
    private List<VideoTrack> mList;
    /**
     * May stay null; taps still update selection and redraw, but no one is told which track was
     * chosen.
     */
    private OnVideoTrackListener mOnVideoTrack;

    public VideoTrackAdapter(List<VideoTrack> playLists) {
        mList = playLists;
    }

    public OnVideoTrackListener getOnVideoTrackListener() {
        return mOnVideoTrack;
    }

    public void setOnVideoTrackListener(OnVideoTrackListener onVideoTrack) {
        mOnVideoTrack = onVideoTrack;
    }

    /**
     * Replaces the list and redraws every row; a null list yields zero rows through getItemCount.
     */
    public void notifyData(List<VideoTrack> files) {
        mList = files;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only one view type exists, so the cast to TrackViewHolder in onBindViewHolder always
        // holds.
        return TYPE_CONTENT;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_video_track, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int itemViewType = getItemViewType(position);
        if (itemViewType == TYPE_CONTENT) {
            // Out-of-range positions are skipped, leaving a recycled row with whatever text and
            // color it last had.
            if (mList != null && mList.size() > position
                    && !mList.isEmpty() && position >= 0) {
                TrackViewHolder h = (TrackViewHolder) holder;
                VideoTrack entity = mList.get(position);
                Context context = h.trackLabel.getContext();
                StringBuilder text = new StringBuilder(context.getString(R.string.language));
                // For position 0 with name "English" the label is the language string followed by
                // "1: English"; an empty or null name shows "-" instead.
                text.append(position + 1);
                text.append(": ");
                if (TextUtils.isEmpty(entity.name)) {
                    text.append("-");
                } else {
                    text.append(entity.name);
                }
                h.trackLabel.setText(text);
                // Both branches set the color because recycled holders would otherwise keep a
                // previous row's highlight.
                if (entity.selected) {
                    h.trackLabel.setTextColor(context.getResources().getColor(R.color.video_rate_txt));
                } else {
                    h.trackLabel.setTextColor(context.getResources().getColor(R.color.white));
                }
            }
        }
    }

    public class TrackViewHolder extends RecyclerView.ViewHolder {
        public TextView trackLabel;

        public TrackViewHolder(View itemView) {
            super(itemView);
            trackLabel = itemView.findViewById(R.id.txt_video_track);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition can return -1 while the layout is changing; the position
                    // >= 0 check then drops the tap.
                    int position = getAdapterPosition();
                    if (mList != null && mList.size() > position
                            && !mList.isEmpty() && position >= 0) {
                        VideoTrack p = mList.get(position);
                        boolean isFirst = true;
                        // Mark the clicked track as selected and clear the others
                        for (int i = 0; i < mList.size(); i++) {
                            VideoTrack entity = mList.get(i);
                            // Fires once for each other entry that was selected, so switching
                            // tracks normally reports once and tapping the already selected track
                            // reports nothing.
                            if (entity.selected && entity.id != p.id) {
                                AnalyticsEvent.create("play_action")
                                        .put("type", "video")
                                        .put("from", "video_play")
                                        .put("act", "audio_track")
                                        .put("state", "1")
                                        .report();
                            }
                            if (entity.id == p.id) {
                                entity.selected = true;
                                // The last entry whose id matches decides isFirst; tapping the
                                // third row gives false, the first row gives true.
                                isFirst = i == 0;
                            } else {
                                entity.selected = false;
                            }
                        }
                        // Redraws before the callback so colors reflect the new selection even
                        // when no listener is set.
                        notifyDataSetChanged();
                        if (mOnVideoTrack != null) {
                            p.selected = true;
                            mOnVideoTrack.onVideoTrackSelected(p, isFirst);
                        }
                    }
                }
            });
        }
    }
}

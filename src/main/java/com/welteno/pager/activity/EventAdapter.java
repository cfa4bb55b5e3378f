/*
 * Holds pager events in a list and builds a row view for each one, choosing the layout from the
 * event's audio flag, its type and its voice flag. Subclasses supply showEventMessage, which a tap
 * on a row's message calls with the trimmed text. Audio, voice and image taps go through
 * showAudioDialog, showVoiceDialog and showImageDialog to the hosting PagerActivity. addEvent,
 * removeEvent and setList change eventList and notify the list view, and a swipe dismissal on a
 * DismissLayout row calls removeEvent. setList and clearVoiceEvents keep or drop the events whose
 * isVoice is true.
 */
package com.welteno.pager.activity;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talletra.svp.SVPPagerEvent;
import com.welteno.pager.PagerActivity;
import com.welteno.pager.R;
import com.welteno.pager.data.EventManager;
import com.welteno.pager.view.DismissLayout;
import com.welteno.support.view.SVPWatchView;

import java.util.ArrayList;
import java.util.List;

public abstract class EventAdapter extends BaseAdapter {

    @NonNull
    List<SVPPagerEvent> eventList = new ArrayList<>();

    @Override
    public int getCount() {
        return eventList.size();
    }

    @Override
    public Object getItem(int i) {
        return eventList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The event's timestamp serves as the row id, so two events with the same timestamp share
        // an id.
        return eventList.get(i).getTimeStamp();
    }

    /**
     * Called from a row's message click with text already trimmed by EventManager.trimEventMessage
     * and known to be non-empty.
     */
    abstract void showEventMessage(String message);

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // Each call inflates a new layout, and the recycled view argument is not reused. The tag
        // set on every row is the event itself.
        View v;
        SVPPagerEvent e = eventList.get(position);
        // Branches are tried in order: audio first, then the SERVICE and ALERT types, then voice,
        // and any other event gets a dismiss row. An event with audio therefore gets the voice
        // layout whatever its type.
        if (e.hasAudio()) {
            v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.voice_event, viewGroup, false);
            v.setTag(e);

            ((TextView)v.findViewById(R.id.table)).setText("unit");
            // Without a voice file the zone text is cleared, so the sender field shows nothing.
            if (e.voiceFile != null) {
                ((TextView)v.findViewById(R.id.zone)).setText(e.voiceFile.FROM);
            }
            else {
                ((TextView)v.findViewById(R.id.zone)).setText("");
            }

            ((SVPWatchView) v.findViewById(R.id.time)).start(e.getTimeStamp());

            v.findViewById(R.id.btnShowVoice).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAudioDialog(view.getContext(), e);
                }
            });

            // Only a DismissLayout root supports swipe dismissal, and the event reported by the
            // layout is the one removed from the list.
            if (v instanceof DismissLayout) {
                ((DismissLayout) v).setOnDismissedListener(new DismissLayout.DismissedEventListener() {
                    @Override
                    public void onDismissed(SVPPagerEvent e) {
                        removeEvent(e);
                    }
                });
            }
        }
        else if (e.getType().equals("SERVICE")) {
            // SERVICE rows only bind the tag here. Their message and image controls, if the layout
            // has them, are set up after the branches.
            v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.queue_event, viewGroup, false);
            v.setTag(e);
        } else if (e.getType().equals("ALERT")) {
            v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.alert1_event, viewGroup, false);
            v.setTag(e);

            String tableName = e.getTable();
            if (e.getSeq() > 0) {
                if ("21.31".toLowerCase().contains("tablet")) {
                    tableName = "[" + e.getSeq() + "] " + tableName;
                }
            }
            ((TextView) v.findViewById(R.id.table)).setText(tableName);
            ((TextView) v.findViewById(R.id.zone)).setText(e.getZoneName());
            ((SVPWatchView) v.findViewById(R.id.time)).start(e.getTimeStamp());
        }
        else {

            // Voice rows mirror the audio rows above, except that the play button opens the voice
            // dialog rather than the audio dialog.
            if (e.isVoice()) {
                v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.voice_event, viewGroup, false);
                v.setTag(e);

                ((TextView)v.findViewById(R.id.table)).setText("unit");
                if (e.voiceFile != null) {
                    ((TextView)v.findViewById(R.id.zone)).setText(e.voiceFile.FROM);
                }
                else {
                    ((TextView)v.findViewById(R.id.zone)).setText("");
                }

                ((SVPWatchView) v.findViewById(R.id.time)).start(e.getTimeStamp());

                v.findViewById(R.id.btnShowVoice).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showVoiceDialog(view.getContext(), e);
                    }
                });

                if (v instanceof DismissLayout) {
                    ((DismissLayout) v).setOnDismissedListener(new DismissLayout.DismissedEventListener() {
                        @Override
                        public void onDismissed(SVPPagerEvent e) {
                            removeEvent(e);
                        }
                    });
                }
            }
            else {
                // Remaining events show table, zone and issuer, with no running clock.
                v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.dismiss1_event, viewGroup, false);
                v.setTag(e);

                String tableName = e.getTable();
                if (e.getSeq() > 0) {
                    if ("21.31".toLowerCase().contains("tablet")) {
                        tableName = "[" + e.getSeq() + "] " + tableName;
                    }
                }
                ((TextView) v.findViewById(R.id.table)).setText(tableName);
                ((TextView) v.findViewById(R.id.zone)).setText(e.getZoneName());
                ((TextView) v.findViewById(R.id.server)).setText(e.getIssuer());
            }
        }

        // The image button starts hidden on every row. It is shown again below only for events
        // that are neither voice nor audio and that carry an image.
        View btnShowImage = v.findViewById(R.id.btnShowImage);
        if (btnShowImage != null) {
            btnShowImage.setVisibility(View.GONE);
        }

        // Voice and audio rows skip message and image handling.
        if (!e.isVoice() && !e.hasAudio()) {
            View msg = v.findViewById(R.id.message);
            if (msg != null) {
                // A null message is treated like an empty one, so the message view is hidden.
                String m = "";
                if (e.getMessage() != null) {
                    m = EventManager.trimEventMessage(e.getMessage());
                }
                if (!TextUtils.isEmpty(m)) {
                    msg.setVisibility(View.VISIBLE);

                    final String eventMessage = m;

                    msg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showEventMessage(eventMessage);
                        }
                    });
                } else {
                    msg.setVisibility(View.GONE);
                }
            }

            if (e.hasImage() && btnShowImage != null) {
                btnShowImage.setVisibility(View.VISIBLE);

                btnShowImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showImageDialog(view.getContext(), e);
                    }
                });
            }
        }

        return v;
    }

    /**
     * Appends at the end and invalidates the data set, which makes the list view drop its current
     * state rather than just rebind.
     */
    public void addEvent(SVPPagerEvent e) {
        eventList.add(e);
        notifyDataSetInvalidated();
    }

    /**
     * Collects voice events into a second list first, because removing while iterating eventList
     * would throw ConcurrentModificationException. remove(Object) drops one matching entry per
     * collected event. No change notification is sent here.
     */
    public void clearVoiceEvents() {
        if (!eventList.isEmpty()) {
            ArrayList<SVPPagerEvent> voiceEvents = new ArrayList<>();
            for (SVPPagerEvent e : eventList) {
                if (e.isVoice()) voiceEvents.add(e);
            }
            if (voiceEvents.size() > 0) {
                for (SVPPagerEvent e : voiceEvents) {
                    eventList.remove(e);
                }
            }
        }
    }

    /**
     * The passed list is modified and then adopted as the backing list. For example, with current
     * events [V1, A] where only V1 is voice, and a new list [B, C], the adapter ends with [B, C,
     * V1]. The caller's list and the adapter then share one object.
     */
    public void setList(List<SVPPagerEvent> list) {
        // Carry the current voice events over into the new list
        for (SVPPagerEvent e : eventList) {
            if (e.isVoice()) {
                list.add(e);
            }
        }
        eventList = list;
        notifyDataSetChanged();
    }

    @Override
    public boolean isEmpty() {
        if (eventList == null) return true;

        return eventList.isEmpty();
    }

    /**
     * Removes the first equal event, if there is one, and notifies the list view to rebind.
     */
    public void removeEvent(SVPPagerEvent e) {
        eventList.remove(e);
        notifyDataSetChanged();
    }

    /**
     * Each dialog helper acts only when the row's context is a PagerActivity. Otherwise the tap
     * does nothing.
     */
    public void showVoiceDialog(Context context, SVPPagerEvent e) {
        if (context instanceof PagerActivity) {
            ((PagerActivity)context).showVoiceDialog(e);
        }
    }

    public void showAudioDialog(Context context, SVPPagerEvent e) {
        if (context instanceof PagerActivity) {
            ((PagerActivity)context).showAudioDialog(e);
        }
    }

    public void showImageDialog(Context context, SVPPagerEvent e) {
        if (context instanceof PagerActivity) {
            ((PagerActivity)context).showImageEventDialog(e);
        }
    }
}

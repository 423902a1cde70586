/*
 * Shows a two-row grid of twelve tap cells that mirror the playback state of the first twelve
 * tracks held by the sound engine singleton. A tap moves a track from stopped to starting, or from
 * playing to stopping, and updates the track and its cell together. A long press makes that track
 * the engine's editing track and asks the registered callback to open an editor. refresh and
 * updateLabels copy state and labels from the engine into the cells, and onLayout splits the view
 * into six equal columns and two equal rows with a fixed gap.
 */
package com.solderia.bandone.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.solderia.bandone.AppConfig;
import com.solderia.bandone.R;
import com.solderia.bandone.engine.SoundEngine;
import com.solderia.bandone.engine.Track;

import java.util.ArrayList;

public class SequencerView extends ViewGroup
        implements View.OnClickListener, View.OnLongClickListener
{
    public interface SequencerCallback {
        void onEditRequested();
    }

    /**
     * Cell i stands for engine track i, so list order is the link between the grid and the tracks;
     * indexes 0 to 5 form the top row and 6 to 11 the bottom row.
     */
    private ArrayList<SequencerCell> cells = new ArrayList<SequencerCell>();
    private SequencerCallback callback;

    public SequencerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // first row purple, second row green
        for(int i=0;i<12;i++) {
            SequencerCell cell = new SequencerCell(context, i >= 6);
            cell.setOnClickListener(this);
            cell.setOnLongClickListener(this);
            addView(cell);
            cells.add(cell);
        }

        // Reads tracks 0 to 11 from the engine, so the engine must already hold at least twelve
        // tracks when this view is inflated.
        refresh();
    }

    /**
     * Copies each track's state into its cell's background; call after the engine changes track
     * state outside this view.
     */
    public void refresh() {
        for(int i=0;i<cells.size();i++) {
            Track t = SoundEngine.instance().tracks.get(i);
            cells.get(i).setState(t.getState());
        }
    }

    /**
     * A null track label becomes an empty string, which draws nothing; a cell keeps a null label,
     * and skips drawing, only until this method first runs.
     */
    public void updateLabels() {
        for(int i=0;i<cells.size();i++) {
            Track t = SoundEngine.instance().tracks.get(i);
            if(t.label!=null) cells.get(i).setLabel(t.label);
            else cells.get(i).setLabel("");
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are laid out in this view's own coordinates, so l and t are used only to get
        // the size; for example, with a width of 600 and a spacing of 12 px, cellWidth is
        // (600-60)/6 = 90 and column 5 spans 510 to 600.
        int spacing = AppConfig.dpToPx(6);
        // Integer division drops any remainder, which leaves a few unused pixels at the right or
        // bottom edge.
        int cellWidth = (r - l - spacing * 5) / 6;
        int cellHeight = (b - t - (spacing)) / 2;

        for(int j=0;j<2;j++) {
            for(int i=0;i<6;i++) {
                SequencerCell cell = cells.get(i+j*6);
                cell.layout(
                        i*(cellWidth+spacing),
                        j*(cellHeight+spacing),
                        i*(cellWidth+spacing) + cellWidth,
                        j*(cellHeight+spacing) + cellHeight);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The index is found by identity because this listener is registered only on the cells.
        for(int i=0;i<cells.size();i++) {
            if(cells.get(i)==v) {
                Track t = SoundEngine.instance().tracks.get(i);
                // A tap only starts a stopped track and stops a playing one; cells that are
                // starting or stopping ignore taps.
                if(t.getState()==Track.STATE_STOPPED) {
                    t.setState(Track.STATE_STARTING);
                    // The cell shows the in-between background until refresh is called after the
                    // engine settles the track's state.
                    cells.get(i).setState(Track.STATE_STARTING);
                }
                else if(t.getState()==Track.STATE_PLAYING) {
                    t.setState(Track.STATE_STOPPING);
                    cells.get(i).setState(Track.STATE_STOPPING);
                }
                break;
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        for(int i=0;i<cells.size();i++) {
            if(cells.get(i)==v) {
                // editingTrack is set before the callback runs so the editor can read it; callback
                // must already be set through setCallback, because it is not checked for null.
                SoundEngine.editingTrack = SoundEngine.instance().tracks.get(i);
                callback.onEditRequested();
                break;
            }
        }
        // Returning true consumes the long press, so no click follows it.
        return true;
    }

    public void setCallback(SequencerCallback callback) {
        this.callback = callback;
    }

    private class SequencerCell extends View {
        private boolean green;
        private String label;
        private Paint textPaint;
        private Rect textBounds;

        public SequencerCell(Context context, boolean green) {
            super(context);
            this.green = green;

            textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setTextSize(AppConfig.dpToPx(12));
            textBounds = new Rect();
        }

        private void setLabel(String v) {
            label = v;
            invalidate();
        }

        /**
         * Any state other than stopped or playing, such as starting or stopping, falls through to
         * the _1 background.
         */
        private void setState(int state) {
            if(state==Track.STATE_STOPPED) {
                setBackgroundResource(green ? R.drawable.sequence_button_green_0 : R.drawable.sequence_button_purple_0);
            }
            else if(state==Track.STATE_PLAYING) {
                setBackgroundResource(green ? R.drawable.sequence_button_green_2 : R.drawable.sequence_button_purple_2);
            }
            else {
                setBackgroundResource(green ? R.drawable.sequence_button_green_1 : R.drawable.sequence_button_purple_1);
            }

            // Only the playing state uses the dark text color; every other state uses the light
            // one.
            if(state==Track.STATE_PLAYING) {
                int color = ResourcesCompat.getColor(getResources(), green ? R.color.sequence_green_dark : R.color.sequence_purple_dark, null);
                textPaint.setColor(color);
            }
            else {
                int color = ResourcesCompat.getColor(getResources(), green ? R.color.sequence_green_light : R.color.sequence_purple_light, null);
                textPaint.setColor(color);
            }

            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if(label==null) return;

            textPaint.setTextAlign(Paint.Align.CENTER);
            textBounds.set(0, 0, getWidth(), getHeight());

            Paint.FontMetricsInt fontMetrics = textPaint.getFontMetricsInt();
            // Centers the text vertically: fontMetrics.top is negative, so, for example, with a
            // height of 100, a top of -12 and a bottom of 4, the baseline is (100-16)/2 + 12 = 54.
            int baseline = textBounds.top + ((textBounds.bottom - textBounds.top - fontMetrics.bottom + fontMetrics.top) / 2) - fontMetrics.top;

            canvas.drawText(label, textBounds.centerX(), baseline, textPaint);
        }
    }
}

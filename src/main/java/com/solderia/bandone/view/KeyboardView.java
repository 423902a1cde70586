/*
 * Draws an 85-key piano keyboard that is wider than the screen and scrolls horizontally, and turns
 * multi-touch input into press and release calls on a KeyboardKeyListener. keyAtPoint maps a touch
 * to a key: in the black-key strip it tests per-key right-edge ratios, and elsewhere it picks the
 * white key from x. Two maps track which key each pointer holds and which pointers hold each key.
 * A key is pressed when its first pointer arrives and released when its last pointer leaves. The
 * pressed array drives key colours, and pressKey and releaseKey redraw only that key's rectangle.
 */
package com.solderia.bandone.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.solderia.bandone.AppConfig;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class KeyboardView extends View {
    /** Whether a particular note in an octave is displayed as a white key */
    public static final boolean[] IS_WHITE_KEY = {true, false, true, false, true, true,
            false, true, false, true, false, true};
    public static final int KEYS_PER_OCTAVE = 12;
    /**
     * The 85 keys are seven full octaves plus a final C, giving 7*7 + 1 = 50 white keys. Key 0 is
     * a C.
     */
    public static final int WHITE_KEYS_TOTAL = 50;
    public static final int KEY_COUNT = 85;
    // index of each key among the white keys of its octave, -1 for black keys
    private static final int[] WHITE_KEY_INDEX = {0, -1, 1, -1, 2, 3, -1, 4, -1, 5, -1, 6, -1};
    /** White keys as offsets relative to the start of each octave represented */
    public static final int[] WHITE_KEY_OFFSETS = {0, 2, 4, 5, 7, 9, 11};
    /**
     * Seven, used to turn white-key positions into octaves.
     */
    private static final int WHITE_KEYS_PER_OCTAVE = KeyboardView.WHITE_KEY_OFFSETS.length;

    /**
     * Each key's width within the octave, in white-key units. The twelve entries add up to 7, so
     * summing them advances x by one octave. KEY_OFFSET_RATIOS holds the running totals, e.g.
     * 10/16 + 7/12 = 1.208333 for C#.
     */
    private static final float[] KEY_WIDTH_RATIOS =
        {10/16f, 7/12f, 7/12f, 7/12f, 10/16f, 13/24f,
            7/12f,  7/12f, 7/12f, 7/12f, 7/12f, 13/24f};
    /**
     * The x-coordinate ratios, in white key widths, of the right edge
     * of each key within an octave
     */
    private static final float[] KEY_OFFSET_RATIOS =
        {10/16f, 1.208333f, 1.791667f, 19/8f, 3f, 3.541667f, 33/8f, 4.708334f, 5.291667f, 47/8f, 6.458334f, 7f};

    /**
     * Pointer ids of 8 or more are not tracked. The down, move and pointer-up branches skip them.
     */
    private static final int MAX_POINTERS = 8;
    public static final String[] NOTE_NAMES = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};
    /**
     * Indexed by key number 0 to 84. Drawing reads it to pick the pressed colour.
     */
    private boolean[] pressed = new boolean[KEY_COUNT];
    private Map<Integer, Set<Integer>> keyPointers = new TreeMap<>();//keyIndex -> Set of pointerId
    /**
     * Pointer id to the key it currently holds, the inverse of keyPointers, so both maps must
     * change together. A pointer that is off every key is stored with key -1, which pressKey and
     * releaseKey ignore.
     */
    private Map<Integer, Integer> pointerKeys = new TreeMap<>();
    private Paint paint;
    private Rect rect;
    private KeyboardKeyListener listener;
    private int whiteKeyWidth;
    private int blackKeyWidth; // derived from the white key width
    /**
     * Set in onMeasure to half the view height, and 0 until then. Touches with y at or below it
     * are tested for black keys.
     */
    private int blackKeyHeight;
    /**
     * Zoom level. setWhiteKeysPerScreen derives whiteKeyWidth from it and the screen width.
     */
    private int whiteKeysPerScreen;
    private boolean touchable;
    private boolean showKeyName;

    public KeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint();
        paint.setStrokeWidth(AppConfig.dpToPx(1));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(AppConfig.dpToPx(10));

        rect = new Rect();
        // Defaults
        whiteKeyWidth = AppConfig.dpToPx(46);
        whiteKeysPerScreen = 12;
        touchable = true;
        showKeyName = true;
    }

    public void setWhiteKeyWidth(int width) {
        whiteKeyWidth = width;
        // requestLayout makes onMeasure recompute the total width and the black-key sizes.
        requestLayout();
    }

    public void setWhiteKeysPerScreen(int keys) {
        whiteKeysPerScreen = keys;
        // Example: a 1080 px screen with 7 keys gives 1080/7 = 154.28, rounded to 154 px.
        whiteKeyWidth = Math.round(AppConfig.screenWidth / (float) whiteKeysPerScreen);
        requestLayout();
    }

    public int getWhiteKeysPerScreen() {
        return whiteKeysPerScreen;
    }

    /** Absolute positioning methods **/
    public void zoomIn() {
        // Raises the visible key count by one, up to 25, so each key gets narrower.
        if (whiteKeysPerScreen < 25) {
            whiteKeysPerScreen++;
            setWhiteKeysPerScreen(whiteKeysPerScreen);
        }
    }
    public void zoomOut() {
        // Lowers the visible key count by one, down to 7, so each key gets wider.
        if (whiteKeysPerScreen > 7) {
            whiteKeysPerScreen--;
            setWhiteKeysPerScreen(whiteKeysPerScreen);
        }
    }
    public void scrollLeft() {
        // Moves one octave (7 white keys) to the left and stops at 0.
        int newX = getScrollX() - whiteKeyWidth * WHITE_KEYS_PER_OCTAVE;
        scrollTo(newX < 0 ? 0 : newX, 0);
    }
    public void scrollRight() {
        // end is the last scroll x that keeps the keyboard's right edge on screen. 50 keys of 90
        // px on a 1080 px screen give 4500 - 1080 = 3420.
        int end = whiteKeyWidth * WHITE_KEYS_TOTAL - AppConfig.screenWidth;
        int newX = getScrollX() + whiteKeyWidth * WHITE_KEYS_PER_OCTAVE;
        scrollTo(newX <= end ? newX : end, 0);
    }

    /** Proportional methods for use with scroll bars or similar **/
    /**
     * Get the proportion of piano keys currently visible in the view
     * Range:(0,1]
     */
    public float getRangeRatio() {
        // With 12 keys per screen this is 12/50 = 0.24.
        return whiteKeysPerScreen / (float) WHITE_KEYS_TOTAL;
    }
    /**
     * Sets offset based on a fraction between 0 and 1, representing the
     * scrollable range of the entire piano
     */
    public void setOffsetRatio(float offset) {
        // Maps 0..1 onto 0..end, the same range scrollRight clamps to. With the 3420 px range
        // above, 0.5 scrolls to 1710.
        int sx = (int) (offset * (whiteKeyWidth * WHITE_KEYS_TOTAL - AppConfig.screenWidth));
        scrollTo(sx, 0);
    }
    // Get the offset as a proportion of the whole scrollable piano width
    public float getOffsetRatio() {
        int shift = whiteKeyWidth * WHITE_KEYS_TOTAL - AppConfig.screenWidth;
        // Inverse of setOffsetRatio. When the keyboard fits on the screen, shift is 0 or less and
        // the result is infinite, NaN or negative.
        return getScrollX() / (float) shift;
    }

    public void setShowKeyName(boolean isShown) {
        showKeyName = isShown;
        // Only a redraw is needed because the key layout does not change.
        invalidate();
    }

    public void setTouchable(boolean touchable) {
        // When false, onTouchEvent consumes events without pressing or releasing any key.
        this.touchable = touchable;
    }

    private void pressKey(int key) {
        // Out-of-range keys, including the -1 that keyAtPoint returns for no key, are ignored
        // before the listener is called.
        if (key < 0 || key >= KEY_COUNT) { return; }
        pressed[key] = true;
        if (listener != null) { listener.onKeyboardKeyPressed(key); }
        invalidate(keyBounds(key));
    }

    private void releaseKey(int key) {
        if (key < 0 || key >= KEY_COUNT) { return; }
        pressed[key] = false;
        if (listener != null) { listener.onKeyboardKeyReleased(key); }
        invalidate(keyBounds(key));
    }

    private void drawBlackKeys(Canvas canvas) {
        // x advances by each key's width ratio, so a black key starts where the keys before it
        // end. With 90 px keys, C# starts at 10/16*90 = 56.25 and is drawn blackKeyWidth = 54 px
        // wide.
        float currentX = 0;

        for (int i = 0; i < KeyboardView.KEY_COUNT; i++) {
            int posInOctave = i % KEYS_PER_OCTAVE;
            float keyWidth = KEY_WIDTH_RATIOS[posInOctave] * whiteKeyWidth;
            if (!IS_WHITE_KEY[posInOctave]) {
                // A pressed black key turns from dark grey to pure black.
                paint.setColor(pressed[i] ? Color.BLACK : 0xff353535);
                canvas.drawRect(currentX, 0, currentX + blackKeyWidth, blackKeyHeight, paint);
            }
            currentX += keyWidth;
        }
    }

    private void drawWhiteKeys(Canvas canvas) {
        int currentX = 0;

        for (int i = 0; i < KeyboardView.KEY_COUNT; i++) {
            int posInOctave = i % KEYS_PER_OCTAVE;
            if (IS_WHITE_KEY[posInOctave]){
                paint.setColor(pressed[i] ? 0xffBBBBBB : Color.WHITE);
                canvas.drawRect(currentX, 0, currentX + whiteKeyWidth, getHeight(), paint);
                paint.setColor(0xff101010);
                // A dark line at each white key's left edge separates it from its neighbour.
                canvas.drawLine(currentX, 0, currentX, getHeight(), paint);

                if (showKeyName) {
                    paint.setColor(0x55000000);
                    rect.set(currentX, getHeight()-AppConfig.dpToPx(30), 
                        currentX + whiteKeyWidth, getHeight());
                    Paint.FontMetricsInt fm = paint.getFontMetricsInt();
                    // Centres the text vertically in the 30 dp strip at the bottom of the key,
                    // using font metrics.
                    int baseline = rect.top + ((rect.bottom - rect.top - fm.bottom + fm.top) / 2 - fm.top);
                    // The label is the note name plus i/12. For example, key 60 is labelled C5
                    // because 60 % 12 = 0 and 60/12 = 5.
                    canvas.drawText(KeyboardView.NOTE_NAMES[posInOctave] + i/KEYS_PER_OCTAVE, rect.centerX(), baseline,paint);
                }

                currentX += whiteKeyWidth;
            }
        }
    }

    private int keyAtPoint(float x, float y) {
        // Positions are measured in white-key widths, the same unit as KEY_OFFSET_RATIOS.
        // octaveRatio is the place within the octave, from 0 up to 7.
        float scaledTouchX = x / whiteKeyWidth;
        float octaveRatio = scaledTouchX % WHITE_KEYS_PER_OCTAVE;
        int currentOctave = ((int) (x / whiteKeyWidth) / WHITE_KEYS_PER_OCTAVE);
        // Below the black-key strip only white keys can be hit, so x alone picks the key.
        if (y > blackKeyHeight) {
            // Outside the bounds of the black keys
            int key = keyAtX(x);
            if (key < KEY_COUNT && key >= 0) {
                return key;
            } else {
                return -1; 
            }
        } else { // Decide whether it's a black or white key
            // Scans the right edges in order, and the first edge past the touch marks the key
            // under it. With 90 px keys, x = 100 gives 1.11. That is not below 0.625 but is below
            // 1.208333, so i = 1, which is C#, key 1.
            for (int i = 0; i < KEY_OFFSET_RATIOS.length; i++) {
                if (octaveRatio < KEY_OFFSET_RATIOS[i]) {
                    // Pressed a white key, or the last C, which has no black key to its right
                    if (IS_WHITE_KEY[i] || i + currentOctave * KEYS_PER_OCTAVE >= KEY_COUNT) {
                        // keyAtX also maps touches in the last octave's black-key region to key
                        // 84, or to -1 past the keyboard's end.
                        int key = keyAtX(x);
                        if (key < KEY_COUNT && key >= 0) {
                            return key;
                        } else {
                            return -1;
                        }
                    }
                    return (i + currentOctave * KEYS_PER_OCTAVE);
                }
            }
        }
        // No key found at this point
        return -1;
    }

    /** Get the key number at a particular x coordinate */
    private int keyAtX(float x) {
        // With 90 px keys, x = 700 is white key 7: octave 1, first white key in the octave, so the
        // result is key 12 + 0 = 12.
        int whiteKey = (int) (x / whiteKeyWidth);
        int currentOctave = (whiteKey / WHITE_KEYS_PER_OCTAVE);
        int whiteKeyInOctave = whiteKey % WHITE_KEYS_PER_OCTAVE;
        // Make sure we're within bounds
        whiteKeyInOctave = Math.min(Math.max(whiteKeyInOctave, 0), WHITE_KEY_OFFSETS.length - 1);
        return KEYS_PER_OCTAVE * currentOctave + KeyboardView.WHITE_KEY_OFFSETS[whiteKeyInOctave];
    }

    private Rect keyBounds(int key) {
        int currentOctave = key / KEYS_PER_OCTAVE, offsetInOctave = key % KEYS_PER_OCTAVE;
        if (IS_WHITE_KEY[offsetInOctave]) {
            // A white key is placed by its index among all white keys. Key 14 (D, octave 1) is
            // white key 1 + 7 = 8 and spans 8W to 9W.
            int whiteKeyOffset = WHITE_KEY_INDEX[offsetInOctave] + currentOctave * WHITE_KEYS_PER_OCTAVE;
            float startX = whiteKeyOffset * whiteKeyWidth;

            return new Rect((int) startX, 0, (int) (startX + whiteKeyWidth), getHeight());
        } else {
            // A black key ends at its right-edge ratio plus 7 per octave and starts one key width
            // earlier. Its height is only the black-key strip.
            float endX = (KeyboardView.KEY_OFFSET_RATIOS[offsetInOctave] + currentOctave *
                    WHITE_KEYS_PER_OCTAVE) * whiteKeyWidth;
            float startX = endX - (KEY_WIDTH_RATIOS[offsetInOctave] * whiteKeyWidth);

            return new Rect((int)startX, 0, (int)endX, blackKeyHeight);
        }
    }

    public void setListener(KeyboardKeyListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        // The width ignores the parent's spec and is always the full 50-key width, which is why
        // the view is scrolled.
        final int width = whiteKeyWidth * WHITE_KEYS_TOTAL;

        // Black keys are 60% of a white key's width and half the view's height.
        blackKeyWidth = (int)(whiteKeyWidth * 0.60f);
        blackKeyHeight = (int)(height * 0.50f);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // White keys are drawn first so the black keys are painted over them.
        drawWhiteKeys(canvas);
        drawBlackKeys(canvas);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchable) {
            // Events are still consumed, but no key is pressed or released.
            return true;
        }

        // Shifts touch coordinates into content space so hit-testing matches the drawn keys after
        // scrolling.
        event.offsetLocation(getScrollX(), getScrollY());
        int action = event.getAction();

        switch (action & MotionEvent.ACTION_MASK){
            case MotionEvent.ACTION_DOWN:
            {
                // The first pointer of a gesture presses its key without checking other holders.
                // The pointer-down branch below presses only when it is the key's first holder.
                int pid = event.getPointerId(0);
                if (pid<MAX_POINTERS) { //ensure pid valid
                    int k = keyAtPoint(event.getX(0), event.getY(0));
                    pointerKeys.put(pid,k);
                    if (keyPointers.get(k)==null) {
                        keyPointers.put(k,new TreeSet<Integer>());
                    }
                    keyPointers.get(k).add(pid);
                    pressKey(k);
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN:
            {
                // Extracts the index of the pointer that changed from the action bits.
                int idx = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                int pid = event.getPointerId(idx);
                if (pid<MAX_POINTERS && pid>=0) {
                    int k = keyAtPoint(event.getX(idx),event.getY(idx));
                    pointerKeys.put(pid,k);
                    if (keyPointers.get(k)==null) {
                        keyPointers.put(k,new TreeSet<Integer>());
                    }
                    keyPointers.get(k).add(pid);
                    if (1==keyPointers.get(k).size()) {
                        pressKey(k);
                    }
                }
                break;
            }

            case MotionEvent.ACTION_MOVE:
            {
                for (int idx=0; idx<event.getPointerCount(); idx++){
                    int pid = event.getPointerId(idx);
                    if (pid<MAX_POINTERS) {
                        // Each pointer is hit-tested again. When it crosses onto another key, it
                        // moves between key sets: the old key is released if it was the last
                        // holder, and the new key is pressed if it is the first.
                        int k = keyAtPoint((int)event.getX(idx),(int)event.getY(idx));
                        int lastk = pointerKeys.get(pid);
                        if (k!=lastk) {
                            pointerKeys.remove(pid);
                            // An empty set is created if none exists, so the removal below always
                            // has a set to work on.
                            if (keyPointers.get(lastk)==null) {
                                keyPointers.put(lastk,new TreeSet<Integer>());
                            }
                            keyPointers.get(lastk).remove(pid);
                            if (0==keyPointers.get(lastk).size()) {
                                releaseKey(lastk);
                            }
                            pointerKeys.put(pid,k);
                            if (keyPointers.get(k)==null) {
                                keyPointers.put(k,new TreeSet<Integer>());
                            }
                            keyPointers.get(k).add(pid);
                            if (1==keyPointers.get(k).size()) {
                                pressKey(k);
                            }
                        }
                    }
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
            {
                int idx = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                int pid = event.getPointerId(idx);
                if (pid<MAX_POINTERS) {
                    // Release is looked up by pointerKeys, not by the current position, so the key
                    // this pointer pressed is released even if no move event followed it.
                    int k = pointerKeys.get(pid);

                    pointerKeys.remove(pid);

                    if (keyPointers.get(k)==null) {
                        keyPointers.put(k,new TreeSet<Integer>());
                    }
                    keyPointers.get(k).remove(pid);
                    if (0==keyPointers.get(k).size()) {
                        releaseKey(k);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_CANCEL:
            {
                int pid = event.getPointerId(0);
                if (pid<MAX_POINTERS) {
                    // Every key a pointer still holds is released once; the maps are then
                    // cleared for all pointers.
                    for (int k : new TreeSet<>(pointerKeys.values())) {
                        releaseKey(k);
                    }
                    pointerKeys.clear();
                    keyPointers.clear();
                }
                // Cleared again outside the check, so even an untracked pointer id ends the
                // gesture with empty maps.
                pointerKeys.clear();
                keyPointers.clear();
                break;
            }
            default:
            {
                // Other action kinds fall back to the default View handling and its return value.
                return super.onTouchEvent(event);
            }
        }
        return true;
    }

    /**
     * Receives key numbers from 0 to 84. Touches on no key (-1) are filtered out before it is
     * called.
     */
    public interface KeyboardKeyListener {
        public void onKeyboardKeyPressed(int keyNumber);
        public void onKeyboardKeyReleased(int keyNumber);
    }
}

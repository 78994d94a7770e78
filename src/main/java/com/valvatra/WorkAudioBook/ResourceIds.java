/*
 * Groups attribute id arrays for the custom views with index constants into those arrays. Each
 * constant gives the position, in its same-named array, of the attribute named after the
 * underscore; for example, WaveformView_zoom is 7, the last of that array's eight entries.
 */
package com.valvatra.WorkAudioBook;

public final class ResourceIds {

    /**
     * The index constants must follow the order of their array, so adding, removing or reordering
     * ids in an array means renumbering that view's constants too.
     */
    public static final class Styleable {

        public static final int[] BorderView = { 0x7f020001, 0x7f02000a, 0x7f020013 };
        public static final int BorderView_color = 0;
        public static final int BorderView_shape = 1;
        public static final int BorderView_thickness = 2;

        public static final int[] ToolbarButton = { 0x7f020000, 0x7f020002, 0x7f020006 };
        public static final int ToolbarButton_canBeSwitched = 0;
        public static final int ToolbarButton_group = 1;
        public static final int ToolbarButton_priority = 2;

        public static final int[] ToolbarView = { 0x7f020003, 0x7f02000b, 0x7f02000f };
        public static final int ToolbarView_ignoreWidthConstraint = 0;
        public static final int ToolbarView_showDelimiters = 1;
        public static final int ToolbarView_switchedOnTint = 2;

        public static final int[] WaveformView = { 0x7f020005, 0x7f020007, 0x7f020008, 0x7f020009, 0x7f02000c, 0x7f02000d, 0x7f02000e, 0x7f020014 };
        public static final int WaveformView_noDataMessage = 0;
        public static final int WaveformView_rulerHeight = 1;
        public static final int WaveformView_rulerNotchLength = 2;
        public static final int WaveformView_scrollAreaHeight = 3;
        public static final int WaveformView_showHalfWaveform = 4;
        public static final int WaveformView_subtitlesHeight = 5;
        public static final int WaveformView_subtitlesTouchAreaHeight = 6;
        public static final int WaveformView_zoom = 7;

        public static final int[] PropertiesListTextView = { 0x7f020010, 0x7f020011, 0x7f020012 };
        public static final int PropertiesListTextView_textColorNames = 0;
        public static final int PropertiesListTextView_textColorValues = 1;
        public static final int PropertiesListTextView_textSize = 2;

        public static final int[] SubtitlesTextView = { 0x7f020004 };
        public static final int SubtitlesTextView_isPrimary = 0;

        /**
         * TimelineView has a single attribute, so its only index is 0.
         */
        public static final int[] TimelineView = { 0x7f020007 };
        public static final int TimelineView_rulerHeight = 0;
    }
}

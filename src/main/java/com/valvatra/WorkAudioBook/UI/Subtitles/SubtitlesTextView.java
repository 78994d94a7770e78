/*
 * A read-only subtitle view that shows the subtitle text for the current playback time range,
 * either always or only after a tap, and lets the user select words and act on them through shared
 * toolbar buttons. Time ranges arrive through updateCurrentRange, which renders either formatted
 * HTML of the overlapping blocks or a grey tap-to-show hint, depending on settings.subsShowAlways
 * and showOnceRange. Touch handling turns taps into show-once start or cancel, and long presses
 * into word or span selections; most state changes end in updateToolbarState. applySettings must
 * run before touches, range updates or selection mode, because those read settings without a null
 * check, and bindToolbar must run before setSelectionMode(true).
 */
package com.valvatra.WorkAudioBook.UI.Subtitles;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.valvatra.WorkAudioBook.R;
import com.valvatra.WorkAudioBook.ResourceIds;
import com.valvatra.WorkAudioBook.UI.TextEditUtils;
import com.valvatra.WorkAudioBook.UI.Toolbar.ToolbarButton;
import com.valvatra.WorkAudioBook.UI.Toolbar.ToolbarView;
import com.valvatra.WorkAudioBook.AppSettings;
import com.valvatra.WorkAudioBook.layout.SubtitleBlock;
import com.valvatra.WorkAudioBook.layout.SubtitleFile;
import com.valvatra.WorkAudioBook.layout.WordFlags;
import com.valvatra.WorkAudioBook.text.DoubleRange;
import com.valvatra.WorkAudioBook.text.TextUtils2;
import com.valvatra.WorkAudioBook.util.DisplayHelper;
import com.valvatra.WorkAudioBook.util.SelectableEditText;
import com.valvatra.WorkAudioBook.util.TextViewUtils;

public final class SubtitlesTextView extends SelectableEditText implements View.OnClickListener, View.OnLongClickListener {

	/**
	 * Each callback receives isPrimary so that one listener can tell the two subtitle views apart.
	 */
	public static interface SubtitleViewListener {
		void onSelectionStarted(boolean main);

		void onSelectionEnded(boolean main);

		void onShowOnceStarted(boolean main);

		void onShowOnceEnded(boolean main);
	}

	/**
	 * May be null; the notify methods below then do nothing.
	 */
	public SubtitleViewListener listener;

	private void notifySelectionStarted() {
		if (listener != null)
			listener.onSelectionStarted(isPrimary);
	}

	private void notifySelectionEnded() {
		if (listener != null)
			listener.onSelectionEnded(isPrimary);
	}

	private void notifyShowOnceStarted() {
		if (listener != null)
			listener.onShowOnceStarted(isPrimary);
	}

	private void notifyShowOnceEnded() {
		if (listener != null)
			listener.onShowOnceEnded(isPrimary);
	}

	private AppSettings settings; // not null after applySettings

	/**
	 * Read from the isPrimary layout attribute (default true); it chooses the font size, hint
	 * string and selection setting used by this instance.
	 */
	private boolean isPrimary;

	private ToolbarView topToolbar;
	private ToolbarView bottomToolbar;
	private ToolbarButton translateButton;
	private ToolbarButton copyButton;
	private ToolbarButton showAlwaysButton;
	private ToolbarButton selectLessButton;
	private ToolbarButton selectMoreButton;
	private ToolbarButton selectAllButton;

	/**
	 * Gates both onClick and updateToolbarState, so toolbar buttons are neither handled nor
	 * refreshed while this is false.
	 */
	private boolean selectionMode;

	private SubtitleFile subtitles; // may be null
	/**
	 * Copy of the last range given to updateCurrentRange; it stays null until subtitles without an
	 * error are set and a range arrives.
	 */
	private DoubleRange currentRange; // may be null
	/**
	 * Set by startShowOnce and cleared by showClickToShowHint or setSubtitles; while it is set,
	 * ranges that fall inside it (with 0.15 s tolerance) keep the text visible.
	 */
	private DoubleRange showOnceRange; // may be null

	/**
	 * When true, a page-break separator in the HTML is one <br/>; when false it is two, unless the
	 * line has just begun.
	 */
	public boolean singleLineBreaks = true;

	public SubtitlesTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		if (attrs != null) {
			TypedArray typedArray = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.SubtitlesTextView);
			isPrimary = typedArray.getBoolean(ResourceIds.Styleable.SubtitlesTextView_isPrimary, true);
			typedArray.recycle();
		}

		// Input type 0 (TYPE_NULL), so the view holds selectable text without acting as a typing
		// field.
		setRawInputType(0);

		if (android.os.Build.VERSION.SDK_INT != 14 && android.os.Build.VERSION.SDK_INT != 15)
			setMovementMethod(ScrollingMovementMethod.getInstance()); // Skipped on API 14 and 15

		// Casts the context to Activity, so the view must be inflated with an Activity context.
		// The 12 dp tap radius becomes pixels once, here.
		tapSlop = new DisplayHelper((Activity) context).dpToPxRounded(12);
		setOnLongClickListener(this);
	}

	public void bindToolbar(Activity activity) {
		topToolbar = (ToolbarView) activity.findViewById(R.id.MainActivity_topToolbar);
		bottomToolbar = (ToolbarView) activity.findViewById(R.id.MainActivity_bottomToolbar);
		translateButton = (ToolbarButton) activity.findViewById(R.id.MainActivity_btAction_Translate);
		copyButton = (ToolbarButton) activity.findViewById(R.id.MainActivity_btAction_CopyToClipboard);
		showAlwaysButton = (ToolbarButton) activity.findViewById(R.id.MainActivity_btAction_ShowAlways);
		selectLessButton = (ToolbarButton) activity.findViewById(R.id.MainActivity_btAction_SelectLess);
		selectMoreButton = (ToolbarButton) activity.findViewById(R.id.MainActivity_btAction_SelectMore);
		selectAllButton = (ToolbarButton) activity.findViewById(R.id.MainActivity_btAction_SelectAll);
	}

	/**
	 * Repeated calls with the same value are ignored. Turning the mode off leaves the click
	 * listeners attached, but onClick then returns early. Turning it on needs bindToolbar and
	 * applySettings to have run first.
	 */
	public void setSelectionMode(boolean selectionMode) {
		if (this.selectionMode == selectionMode)
			return;
		this.selectionMode = selectionMode;

		if (!selectionMode)
			return;

		translateButton.clickListener = this;
		copyButton.clickListener = this;
		showAlwaysButton.clickListener = this;
		selectLessButton.clickListener = this;
		selectMoreButton.clickListener = this;
		selectAllButton.clickListener = this;

		showAlwaysButton.setChecked(settings.subsShowAlways);

		updateToolbarState();

		requestFocus();
	}

	/**
	 * The font size is reapplied even when the same settings object is passed again, so a changed
	 * size inside a shared object still takes effect.
	 */
	public void applySettings(AppSettings settings) {
		setTextSize(TypedValue.COMPLEX_UNIT_DIP, isPrimary ? settings.subsFontSize : settings.subs2FontSize);
		if (this.settings == settings)
			return;
		this.settings = settings;
	}

	// -----------------------------------------------------------------------

	private final String BASE_STATE_KEY = "(Base)";

	private final String SHOW_ONCE_KEY = "ShowOnce";
	private final String SHOW_ONCE_BEGIN_KEY = "ShowOnce_Begin";
	private final String SHOW_ONCE_END_KEY = "ShowOnce_End";

	/**
	 * Wraps the superclass state under its own key and adds the show-once bounds; currentRange is
	 * not saved.
	 */
	@Override
	public Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();

		bundle.putParcelable(BASE_STATE_KEY, super.onSaveInstanceState());

		bundle.putBoolean(SHOW_ONCE_KEY, showOnceRange != null);

		if (showOnceRange != null) {
			bundle.putDouble(SHOW_ONCE_BEGIN_KEY, showOnceRange.start);
			bundle.putDouble(SHOW_ONCE_END_KEY, showOnceRange.end);
		}

		return bundle;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// The cast assumes the state came from onSaveInstanceState above.
		Bundle bundle = (Bundle) state;

		if (bundle.getBoolean(SHOW_ONCE_KEY, false)) {
			double begin = bundle.getDouble(SHOW_ONCE_BEGIN_KEY, 0);
			double end = bundle.getDouble(SHOW_ONCE_END_KEY, 0);
			// An empty or inverted saved range is discarded, so a missing bound (defaulting to 0)
			// cannot revive a show-once window.
			if (end > begin)
				showOnceRange = new DoubleRange(begin, end);
			else
				showOnceRange = null;
		} else
			showOnceRange = null;

		// Re-renders with the existing currentRange, which returns early if it is null; the
		// superclass state is restored afterwards and the toolbar is refreshed last, so that it
		// reflects the restored selection.
		updateCurrentRange(currentRange);

		super.onRestoreInstanceState(bundle.getParcelable(BASE_STATE_KEY));

		updateToolbarState();
	}

	// -----------------------------------------------------------------------

	public void setSubtitles(SubtitleFile subtitles) {
		// Setting the same instance again is a no-op. Otherwise both ranges reset and the text
		// stays empty until the next updateCurrentRange, unless the file carries an error, which
		// is shown in red.
		if (this.subtitles == subtitles)
			return;
		this.subtitles = subtitles;
		currentRange = null;
		showOnceRange = null;
		if (this.subtitles == null) {
			setTextWithColor("", Color.BLACK);
		} else if (this.subtitles.error == null) {
			setTextWithColor("", Color.BLACK);
		} else {
			String errorText = getResources().getString(R.string.common_Error_Capital) + ": "
					+ this.subtitles.error;
			setTextWithColor(errorText, Color.RED);
		}
		updateToolbarState();
	}

	/**
	 * Builds the same text as showSubtitleHtml, but as plain text: part separators become spaces
	 * instead of <br/>, and true is passed to getPartPlainText. It returns an empty string when
	 * there are no usable subtitles or no range.
	 */
	public String getCurrentPlainText() {
		if (subtitles == null || subtitles.error != null || subtitles.getBlockCount() == 0
				|| currentRange == null)
			return "";
		int blockIndex = subtitles.findBlockIndex(currentRange.start);
		if (blockIndex >= subtitles.getBlockCount())
			return "";
		StringBuilder stringBuilder = new StringBuilder();
		boolean lineBegins = true;
		boolean lastEndedWithLineBreak = true;
		boolean previousEndsWithSpaceOrLineBegins = true;
		for (; blockIndex < subtitles.getBlockCount(); blockIndex++) {
			SubtitleBlock block = subtitles.blocks.get(blockIndex);
			// A block counts only if it overlaps the range by more than 0.3 s at either edge. For
			// range 10.0–12.0, a block ending at 10.2 is skipped (10.2 < 10.3), and a block
			// starting at 11.8 stops the loop (11.8 > 11.7).
			if (block.endTime < currentRange.start + 0.3)
				continue;
			if (block.startTime > currentRange.end - 0.3)
				break;
			for (int partIndex = 0; partIndex < block.getPartCount(); partIndex++) {
				String partText = subtitles.getPartPlainText(block, partIndex, true);
				WordFlags flags = block.getPart(partIndex).flags;
				// A part flagged isNoPageBreak after non-break content gets a separating space
				// (none at line start). isNoLineBreak adds a space only mid-line; both reset the
				// spacing state.
				if (flags.isNoPageBreak() && !lastEndedWithLineBreak) {
					stringBuilder.append(lineBegins ? "" : " ");
					lastEndedWithLineBreak = true;
					lineBegins = true;
					previousEndsWithSpaceOrLineBegins = true;
				} else if (flags.isNoLineBreak() && !lineBegins) {
					stringBuilder.append(" ");
					lineBegins = true;
					previousEndsWithSpaceOrLineBegins = true;
				}
				// Empty parts, and lone spaces after existing whitespace, are dropped so that no
				// doubled spaces appear.
				if (partText.length() == 0
						|| (partText.length() == 1 && TextUtils2.isSpace(partText.charAt(0)) && previousEndsWithSpaceOrLineBegins))
					continue;
				boolean currentBeginsWithSpace = TextUtils2.isSpace(partText.charAt(0));
				// A leading space is removed after whitespace; the first part of a block gains one
				// when the previous text ended without a space, for example after an underlined
				// ending that received no trailing space.
				if (previousEndsWithSpaceOrLineBegins && currentBeginsWithSpace)
					partText = partText.substring(1);
				else if (partIndex == 0 && !previousEndsWithSpaceOrLineBegins && !currentBeginsWithSpace)
					partText = " " + partText;
				// The last part of a block gets a trailing space to separate it from the next
				// block, except for underlined parts.
				if (partIndex == block.getPartCount() - 1 && !TextUtils2.isSpace(partText.charAt(partText.length() - 1))
						&& !flags.isUnderline())
					partText = partText + " ";
				// Caps the output near 1000 characters: with 990 built and a 15-character part
				// (1005 > 1000), the part is dropped and " ..." is appended.
				if (stringBuilder.length() + partText.length() > 1000)
					return stringBuilder.append(" ...").toString();
				stringBuilder.append(partText);
				previousEndsWithSpaceOrLineBegins = TextUtils2.isSpace(partText.charAt(partText.length() - 1));
				lastEndedWithLineBreak = false;
				lineBegins = false;
			}
		}
		return stringBuilder.toString();
	}

	/**
	 * A null range, or a missing or erroneous subtitle file, leaves currentRange untouched. The
	 * range is copied, so later changes by the caller do not affect it.
	 */
	public void updateCurrentRange(DoubleRange range) {
		if (subtitles == null || subtitles.error != null || range == null)
			return;
		currentRange = new DoubleRange(range);
		if (settings.subsShowAlways) {
			showSubtitleHtml();
		} else {
			// Example with showOnceRange 5.0–8.0: a current range of 4.9–8.1 is still shown (4.85
			// ≤ 4.9 and 8.1 ≤ 8.15), while a range starting at 4.8 falls back to the hint.
			if (showOnceRange != null && showOnceRange.start - 0.15 <= currentRange.start
					&& currentRange.end <= showOnceRange.end + 0.15)
				showSubtitleHtml();
			else
				showClickToShowHint();
		}
	}

	// -----------------------------------------------------------------------

	public boolean canStartShowOnce() {
		// Show-once is possible only in tap-to-show mode, with readable, non-empty subtitles, a
		// known range, and no show-once already active.
		return !settings.subsShowAlways && subtitles != null && subtitles.error == null
				&& subtitles.getBlockCount() > 0 && showOnceRange == null && currentRange != null;
	}

	public void startShowOnce() {
		if (canStartShowOnce()) {
			// Freezes the current range as the window that keeps the text visible, then reports it
			// as a selection start.
			showOnceRange = new DoubleRange(currentRange);
			showSubtitleHtml();
			notifySelectionStarted();
		}
	}

	public void cancelShowOnce() {
		// In always-show mode this does nothing; otherwise showClickToShowHint clears
		// showOnceRange.
		if (!settings.subsShowAlways) {
			if (showOnceRange != null) {
				showClickToShowHint();
				notifySelectionEnded();
			}
		}
	}

	public void refreshContent() {
		// In tap-to-show mode the hint replaces anything visible, including show-once text. In
		// always-show mode it re-renders only when no show-once window is active.
		if (!settings.subsShowAlways) {
			showClickToShowHint();
		} else {
			if (showOnceRange == null)
				showSubtitleHtml();
		}
		updateToolbarState();
	}

	public int getMinHeightHint() {
		return getSuggestedMinimumHeight();
	}

	// -----------------------------------------------------------------------

	private long downTime;
	/**
	 * The down* fields are captured on ACTION_DOWN; the touch* fields and scrollY are updated on
	 * every event.
	 */
	private int downX;
	private int downY;
	private int downScrollY;
	private int touchX;
	private int touchY;
	private int scrollY;
	private boolean longPressed;
	private int tapSlop; // max finger travel in px for a tap

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		touchX = (int) event.getX();
		touchY = (int) event.getY();
		scrollY = getScrollY();
		// Focus is requested on the first touch so that the selection becomes visible and usable.
		if (!isFocused())
			requestFocusFromTouch();
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			downX = touchX;
			downY = touchY;
			downScrollY = scrollY;
			downTime = System.currentTimeMillis();
			longPressed = false;
		} else if (action == MotionEvent.ACTION_MOVE) {
			if (isLongPressSelecting())
				selectWordAtTouch();
		} else if (action == MotionEvent.ACTION_UP) {
			// Euclidean travel from the down point. A move of 3 px by 4 px gives 5 px, which
			// counts as a tap if it is below tapSlop.
			int slop = (int) Math.sqrt((touchX - downX) * (touchX - downX) + (touchY - downY)
					* (touchY - downY));
			long now = System.currentTimeMillis();
			// Priority order: start show-once on any release where it is possible; otherwise a
			// quick tap (under 200 ms and within slop) ends show-once; otherwise finish a
			// long-press selection.
			if (canStartShowOnce()) {
				startShowOnce();
			} else if (now - downTime < 200L && slop < tapSlop) {
				if (settings.subsShowAlways)
					notifyShowOnceEnded();
				else
					cancelShowOnce();
			} else if (isLongPressSelecting()) {
				selectWordAtTouch();
			}
		}

		// The event always reaches the superclass, so long-click detection, scrolling and cursor
		// handling still run.
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onLongClick(View v) {
		// The flag lets later ACTION_MOVE and ACTION_UP events extend the selection.
		longPressed = true;
		// Since longPressed is now true, this early exit happens only in span mode when show-once
		// could start; the following release then starts show-once instead of selecting.
		if (isWordSelectionEnabled() && !isLongPressSelecting())
			return true;
		selectWordAtTouch();
		return true;
	}

	private boolean isLongPressSelecting() {
		return isWordSelectionEnabled() && !canStartShowOnce() && longPressed;
	}

	/**
	 * In span mode, selects the characters between the press point and the current x, measured on
	 * the press row and press scroll position, so dragging extends horizontally along that line.
	 * Otherwise it selects a whole word near the touch.
	 */
	private void selectWordAtTouch() {

		String text = getText().toString();

		if (text.length() == 0)
			return;

		if (isWordSelectionEnabled()) {
			int downOffset = TextViewUtils.getCharOffsetAtPoint(this, downX, downY, 0, downScrollY);
			if (downOffset < 0)
				return;

			int currentOffset = TextViewUtils.getCharOffsetAtPoint(this, touchX, downY, 0, downScrollY);
			if (currentOffset < 0)
				return;

			// Both offsets are inclusive: down offset 7 and current offset 3 give setSelection(3,
			// 8).
			if (downOffset > currentOffset)
				setSelection(currentOffset, downOffset + 1);
			else
				setSelection(downOffset, currentOffset + 1);

		} else {

			int charIndex = TextViewUtils.getCharOffsetAtPoint(this, touchX, touchY, 0, scrollY);
			if (charIndex < 0)
				return;

			// Horizontal position inside the text area, compared against half of the full view
			// width.
			int dx = touchX - getTotalPaddingLeft();

			// On a letter the selection expands to the word around it; a negative end index means
			// the word runs to the end of the text.
			if (TextUtils2.isLetterOrMark(text.charAt(charIndex))) {
				int wordStart = TextUtils2.lastIndexOfNonLetter(text, charIndex) + 1;
				int wordEnd = TextUtils2.indexOfNonLetter(text, charIndex + 1);
				setSelection(wordStart, wordEnd < 0 ? text.length() : wordEnd);
			} else if (dx < getWidth() / 2) { // left side
				int wordStart = TextUtils2.indexOfLetter(text, charIndex + 1);
				if (wordStart >= 0) {
					int wordEnd = TextUtils2.indexOfNonLetter(text, wordStart + 1);
					setSelection(wordStart, wordEnd < 0 ? text.length() : wordEnd);
				}
			} else { // right side
				int wordEnd = TextUtils2.lastIndexOfLetter(text, charIndex);
				if (wordEnd >= 0) {
					int wordStart = TextUtils2.lastIndexOfNonLetter(text, wordEnd) + 1;
					setSelection(wordStart, wordEnd + 1);
				}
			}
		}

		updateToolbarState();
	}

	// -----------------------------------------------------------------------

	@Override
	public void onClick(View v) {
		// Toolbar buttons may be shared, so clicks are acted on only while selection mode is on.
		if (!selectionMode)
			return;
		switch (v.getId()) {
		case R.id.MainActivity_btAction_Translate:
			TextEditUtils.lookUpSelection(this, settings);
			break;
		case R.id.MainActivity_btAction_CopyToClipboard:
			TextEditUtils.shareSelection(this);
			break;
		case R.id.MainActivity_btAction_ShowAlways:
			toggleShowAlways();
			break;
		case R.id.MainActivity_btAction_SelectLess:
			TextEditUtils.extendSelectionBackward(this, isWordSelectionEnabled());
			updateToolbarState();
			break;
		case R.id.MainActivity_btAction_SelectMore:
			TextEditUtils.extendSelectionForward(this, isWordSelectionEnabled());
			updateToolbarState();
			break;
		case R.id.MainActivity_btAction_SelectAll:
			TextEditUtils.selectAllText(this);
			updateToolbarState();
			break;
		default:
			break;
		}
	}

	private void toggleShowAlways() {
		// Copies the button's checked state into the shared settings object, so other readers of
		// that object see the change.
		settings.subsShowAlways = showAlwaysButton.getChecked();
		refreshContent();
		notifyShowOnceStarted();
	}

	private boolean isWordSelectionEnabled() {
		// Reads the per-view flag; when true, selection works as character spans rather than whole
		// words.
		return isPrimary ? settings.subsSelectByLetters : settings.subs2SelectByLetters;
	}

	// -----------------------------------------------------------------------

	private void showClickToShowHint() {
		// Without usable subtitles this returns before clearing showOnceRange.
		if (subtitles == null || subtitles.error != null || subtitles.getBlockCount() == 0)
			return;
		showOnceRange = null;
		String hintText = getResources().getString(
				isPrimary ? R.string.Main_subViewControl_ClickToShowSub1
						: R.string.Main_subViewControl_ClickToShowSub2);
		setTextWithColor(hintText, 0xFFb0b0b0);
		updateToolbarState();
	}

	/**
	 * Uses the same block window, spacing and 1000-character cap as getCurrentPlainText, but emits
	 * <br/> for separators and wraps each part in formatting tags.
	 */
	private void showSubtitleHtml() {
		if (subtitles == null || subtitles.error != null || subtitles.getBlockCount() == 0
				|| currentRange == null)
			return;

		StringBuilder stringBuilder = new StringBuilder();

		int blockIndex = subtitles.findBlockIndex(currentRange.start);
		if (blockIndex < subtitles.getBlockCount()) {

			boolean lineBegins = true;
			boolean lastEndedWithLineBreak = true;
			boolean previousEndsWithSpaceOrLineBegins = true;

			// The label lets the length cap leave both loops at once.
			blocks: for (; blockIndex < subtitles.getBlockCount(); blockIndex++) {
				SubtitleBlock block = subtitles.blocks.get(blockIndex);
				if (block.endTime < currentRange.start + 0.3)
					continue;
				if (block.startTime > currentRange.end - 0.3)
					break;
				for (int partIndex = 0; partIndex < block.getPartCount(); partIndex++) {
					String partText = subtitles.getPartPlainText(block, partIndex, false);
					WordFlags flags = block.getPart(partIndex).flags;

					if (flags.isNoPageBreak() && !lastEndedWithLineBreak) {
						stringBuilder.append(lineBegins || singleLineBreaks ? "<br/>"
								: "<br/><br/>");
						lastEndedWithLineBreak = true;
						lineBegins = true;
						previousEndsWithSpaceOrLineBegins = true;
					} else if (flags.isNoLineBreak() && !lineBegins) {
						stringBuilder.append("<br/>");
						lineBegins = true;
						previousEndsWithSpaceOrLineBegins = true;
					}

					if (partText.length() == 0
							|| (partText.length() == 1 && TextUtils2.isSpace(partText.charAt(0)) && previousEndsWithSpaceOrLineBegins))
						continue;

					boolean currentBeginsWithSpace = TextUtils2.isSpace(partText.charAt(0));
					if (previousEndsWithSpaceOrLineBegins && currentBeginsWithSpace)
						partText = partText.substring(1);
					else if (partIndex == 0 && !previousEndsWithSpaceOrLineBegins && !currentBeginsWithSpace)
						partText = " " + partText;

					if (partIndex == block.getPartCount() - 1
							&& !TextUtils2.isSpace(partText.charAt(partText.length() - 1)) && !flags.isUnderline())
						partText = partText + " ";

					// The cap counts the markup already appended, so heavily formatted text is cut
					// sooner than plain text.
					if (stringBuilder.length() + partText.length() > 1000) {
						stringBuilder.append(" ...");
						break blocks;
					}

					stringBuilder.append(buildOpeningTags(flags));
					stringBuilder.append(partText);
					stringBuilder.append(buildClosingTags(flags));

					previousEndsWithSpaceOrLineBegins = TextUtils2.isSpace(partText.charAt(partText.length() - 1));
					lastEndedWithLineBreak = false;
					lineBegins = false;
				}
			}

			// Cut 1 or 2 newlines
			if (stringBuilder.length() >= 5 && stringBuilder.substring(stringBuilder.length() - 5).equals("<br/>"))
				stringBuilder.setLength(stringBuilder.length() - 5);
			// A second check removes a double <br/> left by a trailing page-break separator.
			if (stringBuilder.length() >= 5 && stringBuilder.substring(stringBuilder.length() - 5).equals("<br/>"))
				stringBuilder.setLength(stringBuilder.length() - 5);
		}

		// With no overlapping blocks the builder is empty and the view is cleared.
		setTextWithColor(Html.fromHtml(stringBuilder.toString()), Color.BLACK);
		updateToolbarState();
	}

	/**
	 * A part with height above 0 is shown both big and bold.
	 */
	private StringBuilder buildOpeningTags(WordFlags flags) {
		StringBuilder result = new StringBuilder();
		if (flags.getHeight() > 0)
			result.append("<big>");
		if (flags.getHeight() > 0 || flags.isBold()) // Always bold for height >
														// 0
			result.append("<b>");
		if (flags.isItalic())
			result.append("<i>");
		if (flags.isUnderline())
			result.append("<u>");
		return result;
	}

	/**
	 * Closes tags in the reverse order of buildOpeningTags, so the HTML stays properly nested.
	 */
	private StringBuilder buildClosingTags(WordFlags flags) {
		StringBuilder result = new StringBuilder();
		if (flags.isUnderline())
			result.append("</u>");
		if (flags.isItalic())
			result.append("</i>");
		if (flags.getHeight() > 0 || flags.isBold()) // Always bold for height >
														// 0
			result.append("</b>");
		if (flags.getHeight() > 0)
			result.append("</big>");
		return result;
	}

	private void setTextWithColor(CharSequence text, int color) {
		// Scrolls back to the top so that new content is not shown at an old scroll position.
		scrollTo(0, 0);
		setTextColor(color);
		setText(text);
	}

	// ---------------------------------------------------------------

	private void updateToolbarState() {
		// Button states depend on subtitle visibility and on the selection. For example, with 20
		// characters of text and a selection of 5–20, select-more is disabled (the end is at the
		// text length), while select-all stays enabled because the start is above 0.
		if (!selectionMode)
			return;

		boolean subAvailable = subtitles != null && subtitles.error == null;
		boolean subVisible = subAvailable && (settings.subsShowAlways || showOnceRange != null);
		int selStart = getSelectionStart();
		int selEnd = getSelectionEnd();
		int textLength = getText().length();

		translateButton.setEnabled(subVisible && selStart != selEnd);
		copyButton.setEnabled(subVisible && selStart != selEnd);
		showAlwaysButton.setEnabled(subAvailable);
		selectLessButton.setEnabled(subVisible && selStart != selEnd);
		selectMoreButton.setEnabled(subVisible && selStart != selEnd && selEnd < textLength);
		selectAllButton.setEnabled(subVisible && (selStart > 0 || selEnd < textLength));

		if (topToolbar != null)
			topToolbar.updateMoreButton();
		if (bottomToolbar != null)
			bottomToolbar.updateMoreButton();
	}
}

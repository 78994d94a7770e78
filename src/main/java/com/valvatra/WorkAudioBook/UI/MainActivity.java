/*
 * Links one MP3 to the waveform, timeline, subtitle and notes views. openFile reads a cached
 * waveform when it can, and otherwise runs an AudioLoadTask whose onFinished hands the result to
 * showWaveform; that method builds the player, restores the saved view, records the recent entries
 * and opens subtitles, notes and bookmarks. Playback goes phrase by phrase. findPhrase cuts
 * phrases from the gains, and onPlaybackEnded and onStopped decide whether to repeat, advance or
 * handle the end of the file. closeFile must run before mp3Path changes, because it stores the old
 * file's place. Other screens return through onActivityResult by request code, and a configuration
 * change passes the player and the load task to the next instance through Retained.
 */
package com.valvatra.WorkAudioBook.UI;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.valvatra.WorkAudioBook.AppSettings;
import com.valvatra.WorkAudioBook.ExceptionLogger;
import com.valvatra.WorkAudioBook.Playback.AudioPlayer;
import com.valvatra.WorkAudioBook.Playback.MediaButtonBroadcastReceiver;
import com.valvatra.WorkAudioBook.R;
import com.valvatra.WorkAudioBook.UI.Bookmarks.BookmarkAddActivity;
import com.valvatra.WorkAudioBook.UI.Bookmarks.BookmarkAddForSubsActivity;
import com.valvatra.WorkAudioBook.UI.Bookmarks.BookmarkConvertToSubs;
import com.valvatra.WorkAudioBook.UI.Bookmarks.BookmarkEditActivity;
import com.valvatra.WorkAudioBook.UI.Bookmarks.BookmarkPlaybackTagsActivity;
import com.valvatra.WorkAudioBook.UI.Bookmarks.BookmarkSelectActivity;
import com.valvatra.WorkAudioBook.UI.Bookmarks.BookmarkStatsActivity;
import com.valvatra.WorkAudioBook.UI.Bookmarks.BookmarkTagListActivity;
import com.valvatra.WorkAudioBook.UI.DownloadActivity.DownloadActivity;
import com.valvatra.WorkAudioBook.UI.OpenRecentActivity.OpenRecentActivity;
import com.valvatra.WorkAudioBook.UI.PlaylistActivity.PlaylistActivity;
import com.valvatra.WorkAudioBook.UI.SettingsActivity.SettingsActivity;
import com.valvatra.WorkAudioBook.bookmark.Bookmark;
import com.valvatra.WorkAudioBook.UI.Notes.NotesEditActivity;
import com.valvatra.WorkAudioBook.UI.Notes.NotesTextView;
import com.valvatra.WorkAudioBook.UI.OpenMediaFileActivity.OpenMediaFileActivity;
import com.valvatra.WorkAudioBook.UI.Subtitles.SubtitlesTextView;
import com.valvatra.WorkAudioBook.UI.Toolbar.ToolbarButton;
import com.valvatra.WorkAudioBook.UI.Toolbar.ToolbarView;
import com.valvatra.WorkAudioBook.UI.WaveformView.WaveformView;
import com.valvatra.WorkAudioBook.UI.loading.AudioLoadTask;
import com.valvatra.WorkAudioBook.UI.loading.LoadTaskListener;
import com.valvatra.WorkAudioBook.layout.SrtParser;
import com.valvatra.WorkAudioBook.layout.SubtitleFile;
import com.valvatra.WorkAudioBook.layout.SubtitleParser;
import com.valvatra.WorkAudioBook.model.BookmarkFile;
import com.valvatra.WorkAudioBook.model.BoundaryDetector;
import com.valvatra.WorkAudioBook.model.DetectionResult;
import com.valvatra.WorkAudioBook.model.NotesFile;
import com.valvatra.WorkAudioBook.model.PlaylistFile;
import com.valvatra.WorkAudioBook.mpeg.Mp3Waveform;
import com.valvatra.WorkAudioBook.text.DoubleRange;
import com.valvatra.WorkAudioBook.text.TimeFormat;
import com.valvatra.WorkAudioBook.util.ActivityUtils;
import com.valvatra.WorkAudioBook.util.ChoiceCallback;
import com.valvatra.WorkAudioBook.util.ConfirmDialog;
import com.valvatra.WorkAudioBook.util.FilePathResolver;
import com.valvatra.WorkAudioBook.util.FileUtils;
import com.valvatra.WorkAudioBook.util.PermissionUtils;

import java.io.IOException;
import java.util.Locale;

/**
 * The player screen that starts everything: it loads an MP3 into the waveform and the timeline,
 * finds its phrases and plays them one by one or on and on, answers the headset button, and keeps
 * the place of each opened file.
 */
public final class MainActivity extends Activity implements WaveformView.WaveformListener,
		TimelineView.PositionListener, TimelineView.ScrubListener, AudioPlayer.PlaybackListener, LoadTaskListener, ChoiceCallback,
		View.OnClickListener, SubtitlesTextView.SubtitleViewListener, View.OnFocusChangeListener {

	/**
	 * Request codes are grouped by tens: 10s for subtitles and notes, 20s for bookmarks, 30s for
	 * opening files and the other screens; onActivityResult tells the screens apart by these
	 * values.
	 */
	private static final int REQ_PERMISSION = 1;
	private static final int REQ_SUBS = 10, REQ_SUBS2 = 11, REQ_ENCODING = 12, REQ_ENCODING2 = 13;
	private static final int REQ_NOTES_EDIT = 14, REQ_SEARCH = 15;
	private static final int REQ_BM_ADD = 20, REQ_BM_EDIT = 21, REQ_BM_SELECT = 22, REQ_BM_TAGS = 23;
	private static final int REQ_BM_PLAYBACK = 24, REQ_BM_EXPORT = 25, REQ_BM_FROM_SUBS = 26;
	private static final int REQ_OPEN = 30, REQ_OPEN_FOLDER = 31, REQ_RECENT = 32, REQ_PLAYLIST = 33;
	private static final int REQ_DOWNLOAD = 34, REQ_SETTINGS = 35, REQ_PURCHASE = 36;
	/**
	 * findBeside tries these in order and takes the first that exists, so an .srt file wins over
	 * an .html file with the same base name.
	 */
	private static final String[] SUBTITLE_EXTENSIONS = {".srt", ".html", ".htm", ".txt"};

	private AppSettings settings;
	private WaveformView waveform;
	private TimelineView timeline;
	private SliderView slider;
	private SubtitlesTextView subs1, subs2;
	private NotesTextView notes;
	private ToolbarView topToolbar, bottomToolbar;
	private ToolbarButton playOnButton;
	private TextView titleView;

	/**
	 * Set as soon as a load starts, so it names the file even while mp3 is still null.
	 */
	private String mp3Path;
	private Mp3Waveform mp3;
	/**
	 * Non-null only while a load runs; onFinished and closeFile clear it.
	 */
	private AudioLoadTask loadTask;
	/**
	 * Made in showWaveform when none exists and disposed in closeFile; whenever mp3 is set, a
	 * player exists too.
	 */
	private AudioPlayer player;
	/**
	 * Only subtitle file 1 is kept here, because it alone drives the waveform segments, the
	 * timeline, phrase detection and bookmarks made from subtitles.
	 */
	private SubtitleFile subtitles;
	/**
	 * Two recent entries for the same MP3 path, told apart by isFolder; rememberPlace and
	 * openSubtitles write both.
	 */
	private AppSettings.OpenedFile openedFile, openedFolder;
	private NotesFile notesFile;
	private BookmarkFile bookmarks;
	/**
	 * True when the notes belong to the whole folder rather than to the file.
	 */
	private boolean notesInFolder;

	/**
	 * restarting makes onStopped ignore the stop that start issues, hidden is true between onStop
	 * and onStart, playOnAfterLoad tells showWaveform to begin play-on, and scrubbing keeps
	 * showTitle off the title line.
	 */
	private boolean playingOn, restarting, hidden, playOnAfterLoad, scrubbing;
	/**
	 * Plays left of the current phrase in play-on, counting the one playing: starting from 3, each
	 * end drops it to 2 and then 1 with a replay, so the phrase plays three times; 0 or 1 plays it
	 * once.
	 */
	private int repeatsLeft;
	/**
	 * Event time of the first ACTION_DOWN of the current press; shortPresses counts short presses
	 * still waiting for the 400 ms timer.
	 */
	private long keyDownTime;
	private int shortPresses;
	/**
	 * Built in a field initializer, so it posts to the looper of the thread that creates the
	 * activity.
	 */
	private final Handler handler = new Handler();
	private BroadcastReceiver mediaButtonReceiver;

	/** What a configuration change hands to the new instance. */
	private static final class Retained {
		String mp3Path;
		Mp3Waveform mp3;
		AudioLoadTask loadTask;
		AudioPlayer player;
		boolean playingOn;
		int repeatsLeft;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExceptionLogger.install(this);
		settings = AppSettings.load(this, true);
		setContentView(R.layout.main);

		topToolbar = (ToolbarView) findViewById(R.id.MainActivity_topToolbar);
		bottomToolbar = (ToolbarView) findViewById(R.id.MainActivity_bottomToolbar);
		waveform = (WaveformView) findViewById(R.id.MainActivity_waveform);
		timeline = (TimelineView) findViewById(R.id.MainActivity_timeline);
		slider = (SliderView) findViewById(R.id.MainActivity_slider);
		subs1 = (SubtitlesTextView) findViewById(R.id.MainActivity_subs1);
		subs2 = (SubtitlesTextView) findViewById(R.id.MainActivity_subs2);
		notes = (NotesTextView) findViewById(R.id.MainActivity_notes);
		titleView = (TextView) findViewById(R.id.MainActivity_tvTitle);
		playOnButton = (ToolbarButton) findViewById(R.id.MainActivity_btPlayOn);

		subs1.bindToolbar(this);
		subs2.bindToolbar(this);
		notes.bindToolbars(this);
		// Sets the BoundaryDetector statics before any phrase can be searched.
		applySettings();

		waveform.listener = this;
		waveform.menuParent = (android.view.ViewGroup) findViewById(R.id.MainActivity_waveformPanel);
		waveform.menuAnchor = findViewById(R.id.MainActivity_menuAnchor);
		timeline.seekListener = this;
		timeline.scrubListener = this;
		AudioPlayer.setMusicVolumeControl(this);
		// Every child of both toolbars except the last is cast to ToolbarButton and may collapse;
		// the last one keeps its place.
		for (ToolbarView toolbar : new ToolbarView[] {topToolbar, bottomToolbar}) {
			for (int i = 0; i < toolbar.getChildCount() - 1; i++) {
				((ToolbarButton) toolbar.getChildAt(i)).collapsible = true;
			}
		}
		// These buttons send their clicks to onClick; the menu items added below go to onAction.
		for (int id : new int[] {R.id.MainActivity_btPrevious, R.id.MainActivity_btPlay, R.id.MainActivity_btNext,
				R.id.MainActivity_btPlayOn, R.id.MainActivity_btAction_Edit, R.id.MainActivity_btAction_Search,
				R.id.MainActivity_btBookmark}) {
			((ToolbarButton) findViewById(id)).clickListener = this;
		}
		subs1.listener = this;
		subs2.listener = this;
		subs1.setOnFocusChangeListener(this);
		subs2.setOnFocusChangeListener(this);
		notes.setOnFocusChangeListener(this);
		addItems(topToolbar, R.id.MainActivity_miOpen, R.string.Main_miOpen, R.id.MainActivity_miOpenFolder,
				R.string.Main_miOpenFolder, R.id.MainActivity_miRecent, R.string.Main_miRecent,
				R.id.MainActivity_miPlaylist, R.string.Main_miPlaylist, R.id.MainActivity_miNextFile,
				R.string.Main_miNextFile, R.id.MainActivity_miPreviousFile, R.string.Main_miPreviousFile,
				R.id.MainActivity_miDownload, R.string.Main_miDownload, R.id.MainActivity_miOpenSubs,
				R.string.Main_miOpenSubs, R.id.MainActivity_miOpenSubs2, R.string.Main_miOpenSubs2);
		// The notes-for-folder item is added with its own flags; openNotes later passes
		// notesInFolder in the last place.
		topToolbar.addItem(R.id.MainActivity_miNotesForFolder, getString(R.string.Main_miNotesForFolder), true, true, false, this);
		addItems(topToolbar, R.id.MainActivity_miSettings, R.string.Main_miSettings, R.id.MainActivity_miHelp,
				R.string.Main_miHelp, R.id.MainActivity_miWhatsNew, R.string.Main_miWhatsNew, R.id.MainActivity_miBuy,
				R.string.Main_miBuy);
		addItems(bottomToolbar, R.id.MainActivity_miBookmarkSelect, R.string.Main_miBookmarkSelect,
				R.id.MainActivity_miBookmarkPlayback, R.string.Main_miBookmarkPlayback, R.id.MainActivity_miBookmarkStats,
				R.string.Main_miBookmarkStats, R.id.MainActivity_miBookmarkTags, R.string.Main_miBookmarkTags,
				R.id.MainActivity_miBookmarkExport, R.string.Main_miBookmarkExport, R.id.MainActivity_miBookmarkFromSubs,
				R.string.Main_miBookmarkFromSubs);
		// The speed title is built from the current speed index, and onAction and reloadSettings
		// replace it whenever the index changes.
		bottomToolbar.addItem(R.id.MainActivity_miSpeed, speedTitle(), true, false, false, this);
		addItems(bottomToolbar, R.id.MainActivity_miZoomIn, R.string.Main_miZoomIn, R.id.MainActivity_miZoomOut,
				R.string.Main_miZoomOut);
		// Unregistered in onDestroy.
		registerMediaButtons();

		// A non-null value means the activity was recreated after a configuration change, so the
		// running player and load task are taken over rather than loading the file again.
		Retained retained = (Retained) getLastNonConfigurationInstance();
		if (retained != null) {
			mp3Path = retained.mp3Path;
			setPlayingOn(retained.playingOn);
			repeatsLeft = retained.repeatsLeft;
			player = retained.player;
			// The carried-over player is attached to this instance as both context and listener.
			if (player != null) player.attach(this, this);
			loadTask = retained.loadTask;
			// showWaveform keeps the carried-over player because it is already non-null; without a
			// loaded waveform, a load still running is re-pointed at this activity.
			if (retained.mp3 != null) {
				showWaveform(retained.mp3);
			} else if (loadTask != null) {
				loadTask.listener = this;
				// A load that ended while it had no listener would otherwise never be shown, so
				// its result is handled now.
				if (loadTask.done) onFinished();
			}
		} else if (!PermissionUtils.hasStoragePermission(this)) {
			PermissionUtils.requestStoragePermission(this, REQ_PERMISSION);
		} else {
			openStartFile();
		}
		// Help and what's-new appear only on a fresh start, not after a rotation.
		if (retained == null) {
			if (AppSettings.isShowHelpAtStartup(this)) HelpShortActivity.launch(this);
			if (AppSettings.shouldShowWhatsNew(this)) HelpWhatsNewActivity.launch(this);
		}
	}

	/** Adds menu items to a toolbar's overflow, given as pairs of id and title. */
	private void addItems(ToolbarView toolbar, int... idsAndTitles) {
		// Reads the varargs two at a time, so their count must be even; an odd count reads past
		// the end and throws.
		for (int i = 0; i < idsAndTitles.length; i += 2) {
			toolbar.addItem(idsAndTitles[i], getString(idsAndTitles[i + 1]), true, false, false, this);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Files that are readable without the permission still open when it is refused.
		if (requestCode == REQ_PERMISSION) openStartFile();
	}

	/** The file that the launching intent names, else the file opened last. */
	private void openStartFile() {
		// A file URI gives its path directly; any other scheme is resolved through
		// FilePathResolver.
		Uri data = getIntent().getData();
		String path = data == null ? null
				: "file".equals(data.getScheme()) ? data.getPath() : FilePathResolver.getPathFromUri(this, data);
		// Entries for files and for folders both store the MP3 path in fileName, so the first
		// entry always names an MP3 whichever kind it is.
		if (path == null && settings.openedFiles.size() > 0) path = settings.openedFiles.get(0).fileName;
		if (path != null) openFile(path);
	}

	private void applySettings() {
		subs1.applySettings(settings);
		subs2.applySettings(settings);
		notes.applySettings(settings);
		// These are static, so they tune every BoundaryDetector that findPhrase creates
		// afterwards.
		BoundaryDetector.windowSize = settings.maxPhraseLength;
		BoundaryDetector.minGap = settings.minPhraseLength;
		BoundaryDetector.floorRatio = settings.maxLengthPhraseWeight;
		// The pause after each phrase in play-on mode, as a share of the phrase's length.
		AudioPlayer.silenceDurationFactor = settings.playNonstopPauseBetweenPhrases;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Layout runs only on gaining focus, when the views have their sizes.
		if (!hasFocus) return;
		topToolbar.layoutButtons();
		bottomToolbar.layoutButtons();
		View textPanel = findViewById(R.id.MainActivity_textPanel);
		// The slider may move down to the panel height minus its own height, never below 0; with a
		// panel of 800 px and a slider of 40 px the limit is 760 px.
		slider.setMaxMargin(Math.max(0, textPanel.getHeight() - slider.getHeight()));
		// With no stored position (0 or less) the slider starts halfway down, 400 px for an 800 px
		// panel.
		slider.setTopMargin(settings.sliderPosition > 0 ? settings.sliderPosition : textPanel.getHeight() / 2);
	}

	// Opening a file ---------------------------------------------------------

	private void openFile(String path) {
		// Must run before mp3Path changes, since rememberPlace uses the old path for the folder
		// progress.
		closeFile();
		mp3Path = path;
		titleView.setText(FileUtils.getFileName(path));
		// The charset and verbose flag are set before either the cache or the decoder reads the
		// tags.
		Mp3Waveform.setCharset(settings.id3TagUserCharsetName);
		// The ID3 texts are decoded with the charset above only in verbose mode.
		Mp3Waveform.verbose = true;
		String cacheDir = FileUtils.getExternalCacheDirPath(this);
		try {
			// A valid cache skips decoding, and showWaveform runs at once; an IOException from the
			// cache only falls through to a full load.
			if (cacheDir != null && Mp3Waveform.isCacheValid(cacheDir, path)) {
				showWaveform(Mp3Waveform.loadCache(cacheDir));
				return;
			}
		} catch (IOException ex) {
			ExceptionLogger.logException(ex, path);
		}
		// A partial wake lock keeps the CPU running while the file is decoded, with a timeout of
		// 10 × 60 × 1000 = 600000 ms; onFinished releases it if it is still held.
		PowerManager.WakeLock wakeLock = ActivityUtils.getPowerManager(this)
				.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WorkAudioBook: Loading");
		wakeLock.acquire(10 * 60 * 1000L);
		loadTask = new AudioLoadTask(this, wakeLock, false);
		loadTask.execute(path);
	}

	/** Keeps the place in the file that is open and lets it go. */
	private void closeFile() {
		// Runs while mp3 and openedFile are still set, because rememberPlace returns early once
		// they are null.
		rememberPlace();
		if (loadTask != null) {
			// The load task is detached from this activity before it is cancelled and dropped.
			loadTask.listener = null;
			loadTask.cancel(true);
			loadTask = null;
		}
		if (player != null) {
			player.dispose();
			player = null;
		}
		mp3 = null;
		openedFile = null;
		setPlayingOn(false);
		setSubtitles(1, null);
		setSubtitles(2, null);
		// Saves any edits before the bookmark file is let go.
		saveBookmarks();
		bookmarks = null;
		waveform.setBookmarks(null);
		waveform.setSamples(null);
		notesFile = null;
		notes.setNote(null, 0);
	}

	@Override
	public void onProgress() {
		// Shows the progress as a whole percentage, so a progress of 0.456 appears as 45.
		titleView.setText(getString(R.string.Main_Loading, FileUtils.getFileName(mp3Path), (int) (loadTask.progress * 100)));
	}

	@Override
	public void onFinished() {
		AudioLoadTask task = loadTask;
		// Clearing the field first means nothing later treats the finished task as a running load.
		loadTask = null;
		// The wake lock is released on every outcome, including cancellation.
		if (task.wakeLock != null && task.wakeLock.isHeld()) task.wakeLock.release();
		if (task.cancelled) return;
		if (task.error != null) {
			showError(task.error.getMessage());
		} else if (task.result == null || !task.result.isLoaded() || task.result.getGains() == null) {
			showError(getString(R.string.Main_NoFrames));
		} else {
			String cacheDir = FileUtils.getExternalCacheDirPath(this);
			try {
				// A failed cache write is only logged; the waveform is still shown.
				if (cacheDir != null) task.result.saveCache(cacheDir);
			} catch (IOException ex) {
				ExceptionLogger.logException(ex, cacheDir);
			}
			showWaveform(task.result);
		}
	}

	private void showError(String message) {
		String text = getString(R.string.common_Error_Capital) + ": " + message;
		waveform.setEmptyMessage(text);
		// The title line joins the file name and the error with an en dash.
		titleView.setText(FileUtils.getFileName(mp3Path) + " \u2013 " + text);
	}

	private void showWaveform(Mp3Waveform loaded) {
		mp3 = loaded;
		// Reuses the player taken over in onCreate; otherwise it makes one for this file.
		if (player == null) player = new AudioPlayer(this, this, mp3, settings.wakeLockMode);
		// Looked up before new entries replace it, so it holds the place stored on the last visit.
		AppSettings.OpenedFile saved = settings.findOpenedFileMatching(mp3Path, false);

		// Groups the waveform updates between beginBatch and endBatch.
		waveform.beginBatch();
		waveform.setEmptyMessage("");
		waveform.setScale(mp3.getHeader().getDuration());
		waveform.setSamples(mp3.getGains());
		waveform.setZoomLevel(settings.zoom);
		waveform.setOffset(saved != null ? saved.offsetSec : 0);
		// A playhead of -1 hides it, as onStopped also does.
		waveform.setPlayhead(-1);
		// A saved selection is restored only if it is not empty (end greater than begin);
		// otherwise the first phrase from 0 s is selected.
		waveform.setSelection(saved != null && saved.selectionEndSec > saved.selectionBeginSec
				? new DoubleRange(saved.selectionBeginSec, saved.selectionEndSec)
				: findPhrase(0, true));
		waveform.endBatch();
		timeline.beginUpdate();
		timeline.setDuration(mp3.getDurationSeconds());
		timeline.endUpdate();
		// Brings the timeline's visible range in line with the restored offset.
		onScrollChanged();

		openedFile = new AppSettings.OpenedFile();
		openedFile.fileName = mp3Path;
		openedFile.artist = mp3.getArtist();
		openedFile.album = mp3.getAlbum();
		// Track "3" and title "Intro" give "3. Intro"; an empty track leaves just the title.
		openedFile.trackAndTitle = (mp3.getTrack().isEmpty() ? "" : mp3.getTrack() + ". ") + mp3.getTitle();
		openedFile.durationSec = mp3.getDurationSeconds();
		if (saved != null) {
			openedFile.notesPosition = saved.notesPosition;
			openedFile.subsFileName = saved.subsFileName;
			openedFile.subsEncoding = saved.subsEncoding;
			openedFile.subs2FileName = saved.subs2FileName;
			openedFile.subs2Encoding = saved.subs2Encoding;
		}
		openedFolder = new AppSettings.OpenedFile();
		openedFolder.isFolder = true;
		openedFolder.fileName = mp3Path;
		openedFolder.artist = openedFile.artist;
		openedFolder.album = openedFile.album;
		openedFolder.trackAndTitle = openedFile.trackAndTitle;
		openedFolder.durationSec = openedFile.durationSec;
		openedFolder.notesPosition = openedFile.notesPosition;
		// Fills the offset, selection and folder progress of both new entries before they are
		// added.
		rememberPlace();
		settings.addOpenedFile(openedFolder);
		settings.addOpenedFile(openedFile);
		// Called here only so the folder gets its option if it has none; the return value is
		// unused.
		folderOption();
		showTitle();
		// A subtitle path stored earlier wins; otherwise a file beside the MP3 is sought, and for
		// the second slot with the subs2Suffix setting, so a suffix "_ru" turns Book.mp3 into
		// Book_ru.srt.
		openSubtitles(1, !TextUtils.isEmpty(openedFile.subsFileName) ? openedFile.subsFileName : findBeside(""), openedFile.subsEncoding);
		openSubtitles(2, !TextUtils.isEmpty(openedFile.subs2FileName) ? openedFile.subs2FileName : findBeside(settings.subs2Suffix),
				openedFile.subs2Encoding);
		// Notes belong to the folder unless a per-file notes file exists beside the MP3, for
		// example /a/Book.Notes.txt for /a/Book.mp3.
		notesInFolder = !FileUtils.fileExists(FileUtils.removeExtension(mp3Path) + ".Notes.txt");
		openNotes();
		bookmarks = BookmarkFile.open(mp3Path);
		waveform.setLabelSet(settings.bookmarkTags);
		waveform.setBookmarks(bookmarks);
		// Set by openNeighbour, so play-on carries on into the next file once it has loaded.
		if (playOnAfterLoad) {
			playOnAfterLoad = false;
			startPlayOn();
		}
	}

	/** The options of the open file's folder, made when there are none yet. */
	private AppSettings.FolderOption folderOption() {
		AppSettings.FolderOption option = settings.findFolderOption(mp3Path);
		if (option == null) {
			option = new AppSettings.FolderOption();
			option.folderName = FileUtils.getParentPath(mp3Path, false);
			settings.addFolderOption(option);
		}
		return option;
	}

	/** Copies the view's place into the file's recent entries. */
	private void rememberPlace() {
		// Does nothing until a file has loaded.
		if (mp3 == null || openedFile == null) return;
		DoubleRange selection = waveform.getSelection();
		// The same view place goes into both the file entry and the folder entry.
		for (AppSettings.OpenedFile f : new AppSettings.OpenedFile[] {openedFile, openedFolder}) {
			f.offsetSec = waveform.getOffset();
			f.selectionBeginSec = selection.start;
			f.selectionEndSec = selection.end;
		}
		PlaylistFile playlist = PlaylistFile.open(mp3Path, false);
		int index = playlist.files.indexOf(FileUtils.getFileName(mp3Path));
		// Gives a 1-based place in the playlist: the third of 12 files is "3 / 12", and a file
		// missing from the list (index -1) is "0 / 12".
		openedFolder.folderProgress = (index + 1) + " / " + playlist.files.size();
		if (notesFile == null) return;
		// The notes scroll position is stored where the notes live: in the folder option, or in
		// both entries of the file.
		if (notesInFolder) folderOption().notesPosition = notes.computeScrollPosition();
		else openedFile.notesPosition = openedFolder.notesPosition = notes.computeScrollPosition();
	}

	// Subtitles and notes ----------------------------------------------------

	/** The subtitle file beside the MP3 whose name is the MP3's plus suffix, or null. */
	private String findBeside(String suffix) {
		for (String extension : SUBTITLE_EXTENSIONS) {
			// Removes the MP3's extension and adds the suffix and each extension in turn.
			String path = FileUtils.removeExtension(mp3Path) + suffix + extension;
			if (FileUtils.fileExists(path)) return path;
		}
		return null;
	}

	/**
	 * Loads subtitle file number 1 or 2 in the given encoding; with none known, the settings say
	 * whether the encoding screen is asked or the default encoding is used.
	 */
	private void openSubtitles(int number, String path, String encoding) {
		// A null path clears that slot.
		if (path == null) {
			setSubtitles(number, null);
			return;
		}
		if (TextUtils.isEmpty(encoding)) {
			// When asking is on, the slot is cleared and the encoding screen opens; its result
			// comes back through REQ_ENCODING or REQ_ENCODING2 and calls this method again with an
			// encoding.
			if ((number == 1 ? settings.encodingAskForSubs : settings.encodingAskForSubs2) != 0) {
				setSubtitles(number, null);
				TextEncodingActivity.launch(this, number == 1 ? REQ_ENCODING : REQ_ENCODING2, path,
						number == 1 ? settings.encodingForSubsDefault : settings.encodingForSubs2Default);
				return;
			}
			encoding = number == 1 ? settings.encodingForSubsDefault : settings.encodingForSubs2Default;
		}
		// The extension is compared in lower case, so ".SRT" also goes to SrtParser, and every
		// other extension goes to SubtitleParser.
		SubtitleFile file = FileUtils.getExtension(path).toLowerCase(Locale.US).equals(".srt")
				? SrtParser.loadSubtitle(path, encoding, settings.subsIgnoreLineBreaksInSrt)
				: new SubtitleParser().parseSubtitle(path, encoding);
		// Both entries store the path and encoding, so the next open neither searches nor asks.
		for (AppSettings.OpenedFile f : new AppSettings.OpenedFile[] {openedFile, openedFolder}) {
			if (number == 1) {
				f.subsFileName = path;
				f.subsEncoding = encoding;
			} else {
				f.subs2FileName = path;
				f.subs2Encoding = encoding;
			}
		}
		setSubtitles(number, file);
	}

	private void setSubtitles(int number, SubtitleFile file) {
		// Only file 1 feeds the waveform segments, the timeline and, through the subtitles field,
		// phrase detection.
		if (number == 1) {
			subtitles = file;
			subs1.setSubtitles(file);
			waveform.setSegments(file);
			timeline.setSubtitles(file);
			subs1.updateCurrentRange(waveform.getSelection());
		} else {
			subs2.setSubtitles(file);
			// The second subtitle view takes up no space while it has no file.
			subs2.setVisibility(file == null ? View.GONE : View.VISIBLE);
			subs2.updateCurrentRange(waveform.getSelection());
		}
	}

	private void openNotes() {
		notesFile = NotesFile.open(mp3Path, notesInFolder);
		// Notes kept for the folder take the scroll position from the folder option, and notes
		// kept for the file take it from the file's entry.
		notes.setNote(notesFile, notesInFolder ? folderOption().notesPosition : openedFile.notesPosition);
		topToolbar.updateItem(R.id.MainActivity_miNotesForFolder, getString(R.string.Main_miNotesForFolder), true, true, notesInFolder);
	}

	/** The subtitle or notes view last chosen gets the shared text buttons. */
	private void activate(View view) {
		// Every view but the chosen one leaves selection mode or becomes inactive; a chosen view
		// that is not notes must be subs1 or subs2, or the cast fails.
		if (view != subs1) subs1.setSelectionMode(false);
		if (view != subs2) subs2.setSelectionMode(false);
		if (view != notes) notes.setActive(false);
		if (view == notes) notes.setActive(true);
		else ((SubtitlesTextView) view).setSelectionMode(true);
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		if (hasFocus) activate(view);
	}

	@Override
	public void onSelectionStarted(boolean main) {
		// Starting a selection in a subtitle view makes that view active.
		activate(main ? subs1 : subs2);
	}

	@Override
	public void onSelectionEnded(boolean main) {
	}

	@Override
	public void onShowOnceStarted(boolean main) {
		// Show always was switched: the other view follows.
		(main ? subs2 : subs1).refreshContent();
	}

	@Override
	public void onShowOnceEnded(boolean main) {
	}

	/** The book's title: the ID3 title, else the file name. */
	private String bookTitle() {
		// An empty ID3 title falls back to the file name.
		return mp3.getTitle().isEmpty() ? FileUtils.getFileName(mp3Path) : mp3.getTitle();
	}

	private void showTitle() {
		// While the timeline is being scrubbed, the label shown by onLabelChanged stays on the
		// title line.
		if (mp3 == null || scrubbing) return;
		String title = bookTitle();
		// Uses the playing position while the player is busy, and the selection start otherwise.
		double position = player != null && !player.isIdle() ? player.getCurrentSec() : waveform.getSelection().start;
		titleView.setText(title + "  " + TimeFormat.formatSecondsMinSec(position) + " / "
				+ TimeFormat.formatSecondsMinSec(mp3.getDurationSeconds()));
	}

	// Phrases ----------------------------------------------------------------

	/**
	 * The phrase that starts at from (forward) or ends there: it runs from the sound after one
	 * quiet gap into the best quiet gap that the detector finds next.
	 */
	private DoubleRange findPhrase(double from, boolean forward) {
		// A new detector is made for each search, from the gains and the header duration.
		BoundaryDetector detector = new BoundaryDetector(mp3.getGains(), mp3.getHeader().getDuration());
		// Subtitles affect phrase limits only when subsAffectPhrases is nonzero.
		DetectionResult result = detector.findBoundary(from, forward, settings.subsAffectPhrases != 0 ? subtitles : null);
		double duration = mp3.getDurationSeconds();
		if (forward) {
			// Searching forward from 10.0 s with an offset of 0.4 s and a first region whose
			// fade-in ends at 14.2 s gives 10.4–14.2 s; with no region, a maximum phrase length of
			// 20 s and a 25 s file, the end is clamped to 25 s.
			double begin = from + result.offset;
			double end = result.regions.isEmpty() ? begin + settings.maxPhraseLength : result.regions.get(0).getFadeInEnd();
			return new DoubleRange(begin, Math.min(end, duration));
		}
		// Searching backward mirrors this: the end is from minus the offset, the begin is the
		// region's fade-out start or the end minus the maximum length, and it never goes below 0.
		double end = from - result.offset;
		double begin = result.regions.isEmpty() ? end - settings.maxPhraseLength : result.regions.get(0).getFadeOutStart();
		return new DoubleRange(Math.max(0, begin), end);
	}

	/** The phrase after the selection, or null at the end of the file. */
	private DoubleRange nextPhrase() {
		DoubleRange selection = waveform.getSelection();
		// In bookmark-only mode the next bookmark with the chosen tags after the selection's end
		// is the phrase; null when there is none.
		if (settings.bookmarkPlayOnlyBookmarks && bookmarks != null)
			return range(bookmarks.index.findNearest(settings.bookmarkTags, selection.end, true, mp3.getDurationSeconds()));
		// A selection ending within 0.3 s of the end has no next phrase: in a 100 s file, an end
		// at 99.8 s gives null, which brings play-on to onEndOfFile.
		if (selection.end >= mp3.getDurationSeconds() - 0.3) return null;
		return findPhrase(selection.end, true);
	}

	private DoubleRange previousPhrase() {
		DoubleRange selection = waveform.getSelection();
		if (settings.bookmarkPlayOnlyBookmarks && bookmarks != null)
			return range(bookmarks.index.findNearest(settings.bookmarkTags, selection.start, false, mp3.getDurationSeconds()));
		// Likewise, a selection starting within 0.05 s of the beginning has no previous phrase.
		if (selection.start <= 0.05) return null;
		return findPhrase(selection.start, false);
	}

	private static DoubleRange range(Bookmark bookmark) {
		return bookmark == null ? null : new DoubleRange(bookmark.start, bookmark.end);
	}

	private void select(DoubleRange phrase) {
		waveform.setSelection(phrase);
		waveform.scrollToSelection();
		// While the activity is stopped, each new selection is stored at once, because onPause
		// will not run again until it is shown.
		if (hidden) {
			rememberPlace();
			settings.saveHiddenSession(this);
		}
	}

	/** Selects the next or previous phrase; one that is playing goes on with it. */
	private void step(boolean forward, boolean play) {
		if (mp3 == null) return;
		DoubleRange phrase = forward ? nextPhrase() : previousPhrase();
		// At either end of the file nothing changes.
		if (phrase == null) return;
		select(phrase);
		// A player exists whenever mp3 does, so it can be checked here; a phrase already playing
		// is replaced in the current mode.
		if (play || !player.isIdle()) start(phrase, playingOn);
	}

	// Playback ---------------------------------------------------------------

	private void start(DoubleRange phrase, boolean playContinuous) {
		// onStopped returns at once while restarting is set, so a stop raised here neither clears
		// play-on nor hides the playhead.
		restarting = true;
		if (!player.isIdle()) player.stop();
		restarting = false;
		// Playback runs from the phrase start to its end at the speed from speedValues at
		// speedIndex.
		player.play(phrase.start, phrase.start, phrase.end, playContinuous, AppSettings.speedValues[settings.speedIndex]);
	}

	/** Plays the selected phrase, or pauses what is playing. */
	private void togglePlay() {
		if (player == null) return;
		if (!player.isIdle()) {
			// A pause also ends play-on.
			setPlayingOn(false);
			player.pause();
			return;
		}
		start(waveform.getSelection(), false);
	}

	private void setPlayingOn(boolean on) {
		playingOn = on;
		playOnButton.setChecked(on);
	}

	private void startPlayOn() {
		if (player == null) return;
		setPlayingOn(true);
		// Each play-on start resets the repeat count.
		repeatsLeft = settings.playNonstopAutoRepeat;
		start(waveform.getSelection(), true);
	}

	private void togglePlayOn() {
		if (playingOn) {
			setPlayingOn(false);
			if (player != null && !player.isIdle()) player.stop();
		} else {
			startPlayOn();
		}
	}

	@Override
	public void onPlaybackEnded() {
		DoubleRange selection = waveform.getSelection();
		// Outside play-on, the phrase either repeats or stops, depending on
		// playSelectedAutoRepeat.
		if (!playingOn) {
			if (settings.playSelectedAutoRepeat) start(selection, false);
			else player.stop();
			return;
		}
		// See repeatsLeft: the phrase plays again until the count reaches 1.
		if (repeatsLeft > 1) {
			repeatsLeft--;
			start(selection, true);
			return;
		}
		DoubleRange next = nextPhrase();
		if (next == null) {
			onEndOfFile();
			return;
		}
		repeatsLeft = settings.playNonstopAutoRepeat;
		select(next);
		// The player is handed the next phrase with setPhrase instead of start, so no stop is
		// issued between phrases.
		player.setPhrase(next.start, next.end);
	}

	/** What play-on does at the end of the file, as playNonstopAutoRepeatFile says. */
	private void onEndOfFile() {
		// 1 starts the file again from its first phrase, 2 opens the next playlist file with
		// play-on, and any other value, or 2 with no next file, ends play-on.
		if (settings.playNonstopAutoRepeatFile == 1) {
			DoubleRange first = findPhrase(0, true);
			select(first);
			repeatsLeft = settings.playNonstopAutoRepeat;
			start(first, true);
		} else if (settings.playNonstopAutoRepeatFile == 2 && openNeighbour(1, true)) {
			return;
		} else {
			setPlayingOn(false);
			player.stop();
		}
	}

	/** Opens the file that follows (step 1) or precedes the open one in its folder's playlist. */
	private boolean openNeighbour(int step, boolean playOn) {
		if (mp3Path == null) return false;
		PlaylistFile playlist = PlaylistFile.open(mp3Path, false);
		// A file missing from the playlist gives index -1, so step 1 opens the first file; step -1
		// from the first file gives -1 and returns false.
		int index = playlist.files.indexOf(FileUtils.getFileName(mp3Path)) + step;
		if (index < 0 || index >= playlist.files.size()) return false;
		playOnAfterLoad = playOn;
		openFile(FileUtils.getParentPath(mp3Path, true) + playlist.files.get(index));
		return true;
	}

	@Override
	public void onStopped(boolean atPositionEnd) {
		// Ignores the stop that start issues before a new phrase.
		if (restarting) return;
		// In play-on, stopping at the end position is treated as the end of the file.
		if (atPositionEnd && playingOn) {
			onEndOfFile();
			return;
		}
		setPlayingOn(false);
		waveform.setPlayhead(-1);
		showTitle();
	}

	@Override
	public void onPlaybackProgress(double deltaSeconds) {
		// The stretch from the selection start to the current position is marked on both the
		// waveform and the timeline.
		double position = player.getCurrentSec();
		DoubleRange played = new DoubleRange(waveform.getSelection().start, position);
		waveform.setPlayhead(position);
		waveform.setMarkedRange(played);
		timeline.setPlayRange(played);
		showTitle();
	}

	@Override
	public void onSilenceRemaining(double remainingSilence) {
		// During the pause between phrases the playhead is hidden.
		waveform.setPlayhead(-1);
	}

	// Views ------------------------------------------------------------------

	@Override
	public void onSelectionChanged() {
	}

	@Override
	public void onRangeCommitted() {
		DoubleRange selection = waveform.getSelection();
		// After a committed selection the subtitle views follow it, the timeline's play range
		// collapses to its start, and the marked range is cleared.
		subs1.updateCurrentRange(selection);
		subs2.updateCurrentRange(selection);
		timeline.setPlayRange(new DoubleRange(selection.start, selection.start));
		waveform.setMarkedRange(DoubleRange.zero());
		showTitle();
	}

	@Override
	public void onScrollChanged() {
		double offset = waveform.getOffset();
		// The visible span is the width in pixels times the seconds per pixel: 1000 px at 0.02 s
		// per pixel from 30 s gives 30–50 s.
		timeline.setVisibleRange(new DoubleRange(offset, offset + waveform.getWidth() * waveform.getPixelScale()));
	}

	@Override
	public void onPositionChanged(double seconds) {
		// Dragging the timeline scrolls the waveform.
		waveform.setOffset(seconds);
	}

	/** While the timeline is dragged, the title line shows the time and subtitle under the finger. */
	@Override
	public void onScrubStart() {
		scrubbing = true;
	}

	@Override
	public void onLabelChanged(String text) {
		titleView.setText(text);
	}

	@Override
	public void onScrubEnd() {
		scrubbing = false;
		showTitle();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.MainActivity_btPlay:
			togglePlay();
			break;
		case R.id.MainActivity_btPlayOn:
			togglePlayOn();
			break;
		case R.id.MainActivity_btNext:
			step(true, false);
			break;
		case R.id.MainActivity_btPrevious:
			step(false, false);
			break;
		case R.id.MainActivity_btAction_Edit:
			// Nothing happens without notes, and notes marked isNew get the read-only message
			// instead of the editor.
			if (notesFile == null) break;
			if (notesFile.isNew) ReadOnlyMessages.showNotesReadOnly(this);
			else NotesEditActivity.start(this, REQ_NOTES_EDIT, mp3Path, notesInFolder, settings.notesFontSize);
			break;
		case R.id.MainActivity_btAction_Search:
			TextSearchActivity.start(this, REQ_SEARCH, notes.getSelectedText());
			break;
		case R.id.MainActivity_btBookmark:
			onBookmarkAction(view.getId());
			break;
		}
	}

	@Override
	public void onAction(int id, int param) {
		switch (id) {
		case R.id.MainActivity_miSpeed:
			// The speed index wraps around: with five speeds, index 4 goes to 0.
			settings.speedIndex = (settings.speedIndex + 1) % AppSettings.speedValues.length;
			bottomToolbar.updateItem(id, speedTitle(), true, false, false);
			// A phrase that is playing restarts at once at the new speed, in the current mode.
			if (player != null && !player.isIdle()) start(waveform.getSelection(), playingOn);
			break;
		case R.id.MainActivity_miOpenSubs:
		case R.id.MainActivity_miOpenSubs2:
			if (mp3 == null) break;
			// The picker opens at the current subtitle file of that slot, or at the MP3 when there
			// is none.
			OpenMediaFileActivity.start(this, id == R.id.MainActivity_miOpenSubs ? REQ_SUBS : REQ_SUBS2,
					id == R.id.MainActivity_miOpenSubs ? !TextUtils.isEmpty(openedFile.subsFileName) ? openedFile.subsFileName : mp3Path
							: !TextUtils.isEmpty(openedFile.subs2FileName) ? openedFile.subs2FileName : mp3Path, 1, false);
			break;
		case R.id.MainActivity_miNotesForFolder:
			if (mp3 == null) break;
			// The scroll position is stored under the current mode before the mode flips and the
			// notes reopen.
			rememberPlace();
			notesInFolder = !notesInFolder;
			openNotes();
			break;
		case R.id.MainActivity_miBookmarkSelect:
		case R.id.MainActivity_miBookmarkPlayback:
		case R.id.MainActivity_miBookmarkStats:
		case R.id.MainActivity_miBookmarkTags:
		case R.id.MainActivity_miBookmarkExport:
		case R.id.MainActivity_miBookmarkFromSubs:
			onBookmarkAction(id);
			break;
		case R.id.MainActivity_miOpen:
		case R.id.MainActivity_miOpenFolder:
			OpenMediaFileActivity.start(this, id == R.id.MainActivity_miOpen ? REQ_OPEN : REQ_OPEN_FOLDER, mp3Path, 0,
					id == R.id.MainActivity_miOpenFolder);
			break;
		case R.id.MainActivity_miRecent:
			OpenRecentActivity.start(this, REQ_RECENT, mp3Path, false);
			break;
		case R.id.MainActivity_miPlaylist:
			// The playlist opens at the current file's index.
			if (mp3Path != null)
				PlaylistActivity.start(this, REQ_PLAYLIST, mp3Path,
						PlaylistFile.open(mp3Path, false).files.indexOf(FileUtils.getFileName(mp3Path)), false);
			break;
		case R.id.MainActivity_miNextFile:
		case R.id.MainActivity_miPreviousFile:
			openNeighbour(id == R.id.MainActivity_miNextFile ? 1 : -1, false);
			break;
		case R.id.MainActivity_miDownload:
			DownloadActivity.start(this, REQ_DOWNLOAD);
			break;
		case R.id.MainActivity_miSettings:
			SettingsActivity.start(this, REQ_SETTINGS);
			break;
		case R.id.MainActivity_miHelp:
			HelpShortActivity.launch(this);
			break;
		case R.id.MainActivity_miWhatsNew:
			HelpWhatsNewActivity.launch(this);
			break;
		case R.id.MainActivity_miBuy:
			PurchaseActivity.launch(this, REQ_PURCHASE);
			break;
		case R.id.MainActivity_miZoomIn:
		case R.id.MainActivity_miZoomOut:
			// Zoom in lowers the level and zoom out raises it, kept within 0 to zoomStepCount - 1;
			// with 8 steps, zooming out at level 7 stays at 7.
			settings.zoom = Math.max(0, Math.min(waveform.zoomStepCount - 1,
					settings.zoom + (id == R.id.MainActivity_miZoomIn ? -1 : 1)));
			waveform.setZoomLevel(settings.zoom);
			break;
		}
	}

	private String speedTitle() {
		return getString(R.string.Main_miSpeed, AppSettings.speedLabels[settings.speedIndex]);
	}

	// Bookmarks --------------------------------------------------------------

	/** Writes the bookmarks when they have changed; the bookmark screens read the file. */
	private void saveBookmarks() {
		if (bookmarks == null) return;
		// A failed save is logged and shown, and the bookmarks stay in memory.
		try {
			bookmarks.save();
		} catch (IOException ex) {
			ExceptionLogger.logException(ex, bookmarks.path);
			ConfirmDialog.showMessage(this, R.string.common_Error, getString(R.string.common_Error_Capital) + ": " + ex.getMessage());
		}
	}

	/** A read-only bookmark file cannot be changed: says so and answers false. */
	private boolean canChangeBookmarks() {
		if (bookmarks == null) return false;
		if (bookmarks.isValid()) return true;
		ReadOnlyMessages.showBookmarksReadOnly(this);
		return false;
	}

	private void bookmarksChanged() {
		saveBookmarks();
		waveform.requestRedraw(true);
	}

	@Override
	public void onEditRequested() {
		if (canChangeBookmarks()) BookmarkEditActivity.launch(this, REQ_BM_EDIT, settings.bookmarkTags, bookmarks.current);
	}

	@Override
	public void onDeleteRequested() {
		if (!canChangeBookmarks()) return;
		// Marking the file modified means bookmarksChanged writes it.
		bookmarks.index.remove(bookmarks.current);
		bookmarks.modified = true;
		bookmarksChanged();
	}

	private void onBookmarkAction(int id) {
		// Does nothing before a bookmark file is open; any edits are written before another screen
		// opens.
		if (bookmarks == null) return;
		saveBookmarks();
		DoubleRange selection = waveform.getSelection();
		switch (id) {
		case R.id.MainActivity_btBookmark:
			// The last argument tells the add screen whether the selection already overlaps a
			// bookmark.
			if (canChangeBookmarks())
				BookmarkAddActivity.launch(this, REQ_BM_ADD, settings.bookmarkTags, bookmarks.index, selection,
						subs1.getCurrentPlainText(), bookmarks.index.countInRange(selection) > 0);
			break;
		case R.id.MainActivity_miBookmarkSelect:
			BookmarkSelectActivity.launch(this, REQ_BM_SELECT, mp3Path);
			break;
		case R.id.MainActivity_miBookmarkPlayback:
			BookmarkPlaybackTagsActivity.launch(this, REQ_BM_PLAYBACK, settings, bookmarks.index);
			break;
		case R.id.MainActivity_miBookmarkStats:
			BookmarkStatsActivity.launch(this, settings, bookmarks.index);
			break;
		case R.id.MainActivity_miBookmarkTags:
			BookmarkTagListActivity.start(this, REQ_BM_TAGS);
			break;
		case R.id.MainActivity_miBookmarkExport:
			BookmarkConvertToSubs.launch(this, REQ_BM_EXPORT, mp3Path, bookTitle());
			break;
		case R.id.MainActivity_miBookmarkFromSubs:
			// Needs loaded subtitles without a parse error.
			if (subtitles != null && subtitles.error == null && canChangeBookmarks())
				BookmarkAddForSubsActivity.launch(this, REQ_BM_FROM_SUBS);
			break;
		}
	}

	/** Opens the folder's file that was open last, else its first file. */
	private void openFolder(String anyFile) {
		AppSettings.OpenedFile last = settings.findOpenedFile(anyFile);
		// A folder with no recorded file and no files in its playlist opens nothing.
		if (last != null && FileUtils.fileExists(last.fileName)) {
			openFile(last.fileName);
			return;
		}
		PlaylistFile playlist = PlaylistFile.open(anyFile, false);
		if (playlist.files.size() > 0) openFile(FileUtils.getParentPath(anyFile, true) + playlist.files.get(0));
	}

	/** The settings screen stored its changes: they are read again and handed to every part. */
	private void reloadSettings() {
		settings = AppSettings.load(this, true);
		// Reloaded settings get the open file's two entries again, so its current place is kept.
		if (openedFile != null) {
			settings.addOpenedFile(openedFolder);
			settings.addOpenedFile(openedFile);
		}
		applySettings();
		bottomToolbar.updateItem(R.id.MainActivity_miSpeed, speedTitle(), true, false, false);
		waveform.setZoomLevel(settings.zoom);
		waveform.setLabelSet(settings.bookmarkTags);
		if (player != null) player.setWakeLockFlag(settings.wakeLockMode);
		subs1.refreshContent();
		subs2.refreshContent();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The settings and tag-list results are applied whatever the result code; every other
		// result needs RESULT_OK.
		if (requestCode == REQ_SETTINGS) reloadSettings();
		if (requestCode == REQ_BM_TAGS) {
			// The tag list saved its edits; a later save of the settings must not undo them.
			settings.loadBookmarkTags(this);
			waveform.setLabelSet(settings.bookmarkTags);
			waveform.requestRedraw(true);
		}
		if (resultCode != RESULT_OK) return;
		switch (requestCode) {
		case REQ_OPEN:
			openFile(OpenMediaFileActivity.getFileName(data));
			return;
		case REQ_OPEN_FOLDER:
			openFolder(OpenMediaFileActivity.getFileName(data));
			return;
		case REQ_RECENT:
			openFile(OpenRecentActivity.getFileName(data));
			return;
		case REQ_PLAYLIST:
			String name = PlaylistActivity.getFileName(data);
			PlaylistFile playlist = PlaylistFile.open(name, false);
			int item = PlaylistActivity.getSelectedItem(data);
			// A selected index outside the playlist opens nothing.
			if (item >= 0 && item < playlist.files.size())
				openFile(FileUtils.getParentPath(name, true) + playlist.files.get(item));
			return;
		case REQ_DOWNLOAD:
			// A slash is appended to the downloaded folder's name before it goes to openFolder.
			openFolder(DownloadActivity.getFolderName(data) + "/");
			return;
		}
		// The other screens work on the open file.
		if (mp3 == null) return;
		switch (requestCode) {
		case REQ_BM_ADD:
			BookmarkAddActivity.applyResult(data, settings.bookmarkTags, bookmarks, waveform.getSelection());
			bookmarksChanged();
			break;
		case REQ_BM_EDIT:
			bookmarks.current.setNote(BookmarkEditActivity.getEditedText(data));
			bookmarks.modified = true;
			bookmarksChanged();
			break;
		case REQ_BM_FROM_SUBS:
			BookmarkAddForSubsActivity.applyResult(data, settings.bookmarkTags, bookmarks, subtitles);
			bookmarksChanged();
			break;
		case REQ_BM_SELECT:
			select(BookmarkSelectActivity.parseRange(data));
			break;
		case REQ_BM_PLAYBACK:
			BookmarkPlaybackTagsActivity.applyResult(data, this, settings);
			waveform.setLabelSet(settings.bookmarkTags);
			break;
		case REQ_SUBS:
		case REQ_SUBS2:
			openSubtitles(requestCode == REQ_SUBS ? 1 : 2, OpenMediaFileActivity.getFileName(data), null);
			break;
		case REQ_ENCODING:
		case REQ_ENCODING2:
			openSubtitles(requestCode == REQ_ENCODING ? 1 : 2, TextEncodingActivity.getFileName(data),
					TextEncodingActivity.getEncoding(data));
			break;
		case REQ_NOTES_EDIT:
			if (NotesEditActivity.isChanged(data)) {
				// The scroll position survives the reload, and the editor may also have switched
				// between folder notes and file notes.
				int position = notes.computeScrollPosition();
				notesInFolder = NotesEditActivity.isForFolder(data);
				notesFile = NotesFile.open(mp3Path, notesInFolder);
				notes.setNote(notesFile, position);
			}
			break;
		case REQ_SEARCH:
			notes.setOverrideText(TextSearchActivity.getSearchText(data), TextSearchActivity.isFindFirst(data));
			break;
		}
	}

	// Headset button ---------------------------------------------------------

	private void registerMediaButtons() {
		mediaButtonReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Broadcasts without a KeyEvent are ignored.
				KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
				if (event != null) onMediaKey(event);
			}
		};
		IntentFilter filter = new IntentFilter(MediaButtonBroadcastReceiver.mediaButtonAction);
		// From API 33 the receiver is registered as not exported, so broadcasts from other apps do
		// not reach it.
		if (Build.VERSION.SDK_INT >= 33) registerReceiver(mediaButtonReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else registerReceiver(mediaButtonReceiver, filter);
	}

	private final Runnable shortPressesDone = new Runnable() {
		@Override
		public void run() {
			// One press runs the short action, two run the double one, and three or more run the
			// triple one; the counter is reset first for the next series.
			int presses = shortPresses;
			shortPresses = 0;
			runHeadsetAction(presses == 1 ? settings.headsetButtonActionShort
					: presses == 2 ? settings.headsetButtonActionShort2 : settings.headsetButtonActionShort3);
		}
	};

	/** Presses held 2 s are very long, 0.7 s long; short ones close together count up to three. */
	private void onMediaKey(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			// Auto-repeated ACTION_DOWN events keep the time of the first one, so holding the
			// button measures the whole press.
			if (event.getRepeatCount() == 0) keyDownTime = event.getEventTime();
			return;
		}
		long held = event.getEventTime() - keyDownTime;
		// Held 2500 ms it is very long, held 850 ms it is long, and held 300 ms it is short;
		// another short press within 400 ms restarts the timer and makes the count 2.
		if (held >= 2000) {
			runHeadsetAction(settings.headsetButtonActionVeryLong);
		} else if (held >= 700) {
			runHeadsetAction(settings.headsetButtonActionLong);
		} else {
			shortPresses++;
			handler.removeCallbacks(shortPressesDone);
			handler.postDelayed(shortPressesDone, 400);
		}
	}

	/** The actions of the headset-button lists of the settings. */
	private void runHeadsetAction(int action) {
		// 0 toggles play, 1 plays the selection again in the current mode, 2 and 3 play the next
		// and previous phrase, 4 and 5 only select the previous and next one, 6 toggles play-on,
		// and other values do nothing.
		if (mp3 == null) return;
		switch (action) {
		case 0:
			togglePlay();
			break;
		case 1:
			start(waveform.getSelection(), playingOn);
			break;
		case 2:
		case 3:
			step(action == 2, true);
			break;
		case 4:
		case 5:
			step(action == 5, false);
			break;
		case 6:
			togglePlayOn();
			break;
		}
	}

	// Lifecycle --------------------------------------------------------------

	@Override
	public Object onRetainNonConfigurationInstance() {
		Retained retained = new Retained();
		retained.mp3Path = mp3Path;
		retained.mp3 = mp3;
		retained.loadTask = loadTask;
		retained.player = player;
		retained.playingOn = playingOn;
		retained.repeatsLeft = repeatsLeft;
		// The player and task are detached and the fields cleared, so this instance's onDestroy
		// neither disposes nor cancels what the next instance takes over.
		if (player != null) player.clearListener();
		if (loadTask != null) loadTask.listener = null;
		player = null;
		loadTask = null;
		return retained;
	}

	@Override
	protected void onStart() {
		super.onStart();
		hidden = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The place, the settings and the bookmarks are saved on every pause; the slider position
		// is kept only once it has been laid out.
		rememberPlace();
		if (slider.getHeight() > 0) settings.sliderPosition = slider.getTopMargin();
		settings.save(this, true);
		saveBookmarks();
		// The player releases its wake lock only if it is idle.
		if (player != null) player.releaseWakeLockIfIdle();
	}

	@Override
	protected void onStop() {
		super.onStop();
		hidden = true;
		// Stopped while playing, the session is saved now, and select saves it again with each new
		// phrase.
		if (player != null && !player.isIdle()) settings.saveHiddenSession(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A pending short-press timer is dropped; after a configuration change the task and player
		// are null here, because the next instance owns them.
		unregisterReceiver(mediaButtonReceiver);
		handler.removeCallbacks(shortPressesDone);
		if (loadTask != null) loadTask.cancel(true);
		if (player != null) player.dispose();
	}
}

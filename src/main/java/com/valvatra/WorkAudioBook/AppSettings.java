/*
 * Holds the app's user settings as public fields and moves them to and from Android
 * SharedPreferences. load builds an instance from the default preferences. It then overlays the
 * playback position kept in a separate file while the activity is hidden, and can also read
 * bookmark tags from a third file. save writes every field back and then clears that
 * hidden-session file. Recent folders, opened files and hidden opened files are kept as
 * most-recent-first lists capped at ten, stored as a count key plus keys suffixed with each index.
 * Static getters and setters read or write single preferences directly, without an instance.
 */
package com.valvatra.WorkAudioBook;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.valvatra.WorkAudioBook.bookmark.Tag;
import com.valvatra.WorkAudioBook.bookmark.TagList;
import com.valvatra.WorkAudioBook.util.FileUtils;
import com.valvatra.WorkAudioBook.text.DateStamp;
import com.valvatra.WorkAudioBook.text.TextUtils2;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Locale;

public final class AppSettings {

    public boolean firstLaunch = true;
    /**
     * Index into speedLabels and speedValues; 0 is the normal-speed entry.
     */
    public int speedIndex = 0;
    public int zoom = 1;
    public int sliderPosition = 0;
    public int formControlsMode = 1;
    public boolean subsShowAlways;
    public boolean bookmarkAskForPlayNext;
    public boolean bookmarkPlayOnlyBookmarks;
    /**
     * Restarts at zero when its stored date is not today; saved as an int, so any fraction is
     * dropped on save.
     */
    public double playbackDuration;
    public String playbackDurationDate;
    /**
     * Kept as a fraction but stored as a whole-number percent string, so 0.5 is written as "50".
     */
    public double maxLengthPhraseWeight = 0.5;
    public double maxPhraseLength;
    public double minPhraseLength;
    public String dictionaryApp = "ColorDict";
    /**
     * Computed from external storage when the object is constructed; load replaces it only when a
     * stored value exists.
     */
    public String downloadFolder = getDefaultDownloadFolder();
    public int wakeLockMode = 1;
    public boolean playSelectedAutoRepeat;
    public int playNonstopAutoRepeat;
    public int playNonstopAutoRepeatFile = 0;
    public double playNonstopPauseBetweenPhrases;
    public int headsetButtonActionShort = 0;
    public int headsetButtonActionShort2 = 5;
    public int headsetButtonActionShort3 = 4;
    /**
     * load reads a stored 6 for this action and the very-long one back as 2.
     */
    public int headsetButtonActionLong = 5;
    public int headsetButtonActionVeryLong = 4;
    public int subsAffectPhrases = 1;
    public boolean subsIgnoreLineBreaksInSrt;
    public int encodingAskForSubs = 1;
    public String encodingForSubsDefault = "UTF-8";
    /**
     * No field default; load falls back to 16, 18 or 20 depending on screen size.
     */
    public int subsFontSize;
    public boolean subsSelectByLetters;
    public int encodingAskForSubs2 = 1;
    public String encodingForSubs2Default = "UTF-8";
    public String subs2Suffix = ".some";
    public int subs2FontSize;
    public boolean subs2SelectByLetters;
    public int notesFontSize;
    public boolean notesSelectByLetters;
    public String id3TagUserCharsetName = "ISO-8859-1";
    /**
     * Most recent first, capped at ten by addFolderOption.
     */
    public ArrayList<FolderOption> folderOptions = new ArrayList<FolderOption>();
    /**
     * Most recent first and capped at ten by addOpenedFile; holds both file and folder entries.
     */
    public ArrayList<OpenedFile> openedFiles = new ArrayList<OpenedFile>();
    /**
     * Receives only folder entries from addOpenedFile, matched by exact path, most recent first
     * and capped at ten; fewer fields are persisted for it than for openedFiles.
     */
    public ArrayList<OpenedFile> openedFilesHidden = new ArrayList<OpenedFile>();
    public TagList bookmarkTags = new TagList();

    /**
     * Parallel to speedValues: label i describes value i, with 11 entries in each.
     */
    public static final String[] speedLabels = new String[] {
            "Norm", "\u201325%", "\u201350%", "\u201375%", "\u2013100%", "\u2013150%", "+25%", "+50%",
            "+75%", "+100%", "+150%" };
    /**
     * Each slowdown is the reciprocal of the matching speedup, e.g. –50% is 1/1.5 ≈ 0.667 and
     * –150% is 1/2.5 = 0.4; each speedup is 1 plus its percent.
     */
    public static final float[] speedValues = new float[] { 1.0f, 0.8f, 0.667f, 0.571f, 0.5f, 0.4f,
            1.25f, 1.5f, 1.75f, 2.0f, 2.5f };

    /**
     * Chosen in load from the current orientation, so portrait and landscape keep separate slider
     * positions; save writes to the same key that load read.
     */
    private String sliderPositionKey;

    /**
     * Move-to-front update: an entry with the same path is replaced and brought to index 0, and a
     * new one is inserted there. For example, [A,B,C] plus a new B finds B at 1, removes it and
     * reinserts it, giving [B',A,C].
     */
    public void addFolderOption(FolderOption folderOption) {
        int existingIndex = -1;
        for (int i = 0; i < this.folderOptions.size(); i++) {
            if (FileUtils.isSamePath(this.folderOptions.get(i).folderName, folderOption.folderName)) {
                existingIndex = i;
                break;
            }
        }

        if (existingIndex == -1) {
            this.folderOptions.add(0, folderOption);

        } else if (existingIndex == 0) {
            // Already first, so it is replaced in place; the order stays the same without a remove
            // and insert.
            this.folderOptions.set(0, folderOption);

        } else {
            this.folderOptions.remove(existingIndex);
            this.folderOptions.add(0, folderOption);
        }
        // Trims from the tail, so adding an eleventh entry drops the oldest one, now at index 10.
        while (this.folderOptions.size() > 10)
            this.folderOptions.remove(10);
    }

    /**
     * Uses the same move-to-front rule as addFolderOption. A file matches only a file entry with
     * the same path. A folder matches any folder entry whose parent path, from
     * FileUtils.getParentPath(..., true), equals its own.
     */
    public void addOpenedFile(OpenedFile openedFile) {
        String folderName = FileUtils.getParentPath(openedFile.fileName, true);
        int existingIndex = -1;
        for (int i = 0; i < this.openedFiles.size(); i++) {
            OpenedFile other = this.openedFiles.get(i);

            boolean isSameFolder;
            if (openedFile.isFolder) {
                isSameFolder = other.isFolder
                        && FileUtils.isSamePath(FileUtils.getParentPath(other.fileName, true),
                                folderName);
            } else {
                isSameFolder = !other.isFolder && FileUtils.isSamePath(other.fileName, openedFile.fileName);
            }

            if (isSameFolder) {
                existingIndex = i;
                break;
            }
        }

        if (existingIndex == -1) {
            this.openedFiles.add(0, openedFile);

        } else if (existingIndex == 0) {
            this.openedFiles.set(0, openedFile);

        } else {
            this.openedFiles.remove(existingIndex);
            this.openedFiles.add(0, openedFile);
        }
        while (this.openedFiles.size() > 10)
            this.openedFiles.remove(10);

        // Folder entries are also recorded in the hidden list by exact path. Two folder entries
        // with the same parent path replace each other in openedFiles, but both survive here,
        // where findOpenedFileMatching can still find them. The same object goes into both lists.
        if (openedFile.isFolder) {
            existingIndex = -1;
            for (int i = 0; i < this.openedFilesHidden.size(); i++) {
                OpenedFile other = this.openedFilesHidden.get(i);

                if (FileUtils.isSamePath(other.fileName, openedFile.fileName)) {
                    existingIndex = i;
                    break;
                }
            }

            if (existingIndex == -1) {
                this.openedFilesHidden.add(0, openedFile);

            } else if (existingIndex == 0) {
                this.openedFilesHidden.set(0, openedFile);

            } else {
                this.openedFilesHidden.remove(existingIndex);
                this.openedFilesHidden.add(0, openedFile);
            }
            while (this.openedFilesHidden.size() > 10)
                this.openedFilesHidden.remove(10);
        }
    }

    /**
     * Returns the first option whose folder matches the parent path of fileName, or null; first
     * means most recent, given the list order.
     */
    public FolderOption findFolderOption(String fileName) {
        String folderName = FileUtils.getParentPath(fileName, false);

        for (FolderOption f : this.folderOptions) {
            if (FileUtils.isSamePath(folderName, f.folderName)) {
                return f;
            }
        }

        return null;
    }

    /**
     * Matches only folder entries, comparing parent paths with the same test addOpenedFile uses
     * for folders; file entries are never returned.
     */
    public OpenedFile findOpenedFile(String fileName) {
        String folderName = FileUtils.getParentPath(fileName, true);

        for (OpenedFile f : this.openedFiles) {
            if (f.isFolder
                    && FileUtils.isSamePath(FileUtils.getParentPath(f.fileName, true), folderName)) {
                return f;
            }
        }

        return null;
    }

    /**
     * Searches in three passes: an entry of the requested kind with that exact path, then the
     * hidden list regardless of kind, then an entry of the other kind. For example, a folder path
     * stored only as a file entry is found in the third pass.
     */
    public OpenedFile findOpenedFileMatching(String fileName, boolean isFolder) {
        for (OpenedFile f : this.openedFiles) {
            if (f.isFolder == isFolder && FileUtils.isSamePath(f.fileName, fileName)) {
                return f;
            }
        }

        for (OpenedFile f : this.openedFilesHidden) {
            if (FileUtils.isSamePath(f.fileName, fileName)) {
                return f;
            }
        }

        for (OpenedFile f : this.openedFiles) {
            if (f.isFolder != isFolder && FileUtils.isSamePath(f.fileName, fileName)) {
                return f;
            }
        }

        return null;
    }

    /**
     * Per-folder notes position, one entry per folder path.
     */
    public static class FolderOption {
        public String folderName;
        public int notesPosition;
    }

    /**
     * State remembered for one opened file or folder; selectionEndIsEmphasized and folderProgress
     * persist only under the conditions checked in save.
     */
    public static class OpenedFile {
        public boolean isFolder;
        public String fileName;
        public double offsetSec;
        public double selectionBeginSec;
        public double selectionEndSec;
        public boolean selectionEndIsEmphasized;
        public String subsFileName;
        public String subsEncoding;
        public String subs2FileName;
        public String subs2Encoding;
        public int notesPosition;
        public String artist;
        public String album;
        public String trackAndTitle;
        public double durationSec;
        public String folderProgress;
    }

    /**
     * Builds settings in layers: field defaults, then screen-dependent defaults, then stored
     * preferences, then the hidden-session overlay. Many values are stored as strings and parsed
     * with Integer.parseInt, so a stored non-integer string throws NumberFormatException out of
     * this method.
     */
    public static AppSettings load(Context context, boolean loadBookmarkTags) {
        AppSettings s = new AppSettings();

        {
            // The resource default is kept only if Charset.isSupported accepts it; otherwise
            // ISO-8859-1 is used. A stored preference read later replaces it either way.
            s.id3TagUserCharsetName = context.getString(R.string.Settings_ID3Tag_UserCharsetName_Default);
            if (!Charset.isSupported(s.id3TagUserCharsetName))
                s.id3TagUserCharsetName = "ISO-8859-1";
        }

        Configuration cfg = context.getResources().getConfiguration();
        boolean isInLandscapeOrientation = cfg.orientation == Configuration.ORIENTATION_LANDSCAPE;
        boolean isLargeDisplay = cfg.isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_LARGE);
        boolean isXLargeDisplay = cfg.isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_XLARGE);
        s.sliderPositionKey = isInLandscapeOrientation ? "SliderPosition_Landscape"
                : "SliderPosition_Portrait";
        // XLARGE is tested first because a display that is at least XLARGE is also at least LARGE.
        int defaultFontSize = isXLargeDisplay ? 20 : isLargeDisplay ? 18 : 16;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // A missing Version key reads as 0, which marks a first launch.
        s.firstLaunch = preferences.getInt("Version", 0) == 0;
        s.speedIndex = preferences.getInt("SpeedIndex", s.speedIndex);
        s.zoom = preferences.getInt("Zoom", s.zoom);
        s.sliderPosition = preferences.getInt(s.sliderPositionKey, s.sliderPosition);
        s.formControlsMode = preferences.getInt("PreferableFormControlsMode", s.formControlsMode);
        s.subsShowAlways = preferences.getBoolean("SubsShowAlways", s.subsShowAlways);
        s.bookmarkAskForPlayNext = preferences.getBoolean("BookmarkAskForPlayNext",
                s.bookmarkAskForPlayNext);
        s.bookmarkPlayOnlyBookmarks = preferences.getBoolean("BookmarkPlayOnlyBookmarks",
                s.bookmarkPlayOnlyBookmarks);
        loadPlaybackDuration(preferences, s);

        // The default is the current weight already formatted, so a missing key round-trips 0.5
        // through "50".
        s.maxLengthPhraseWeight = parsePercent(preferences.getString("WeightOfMaxLengthPhrase",
                s.formatMaxLengthPhraseWeight()));
        s.maxPhraseLength = readMaxPhraseLength(preferences);
        s.minPhraseLength = readMinPhraseLength(preferences);

        s.dictionaryApp = preferences.getString("DictionaryApp", s.dictionaryApp);
        s.downloadFolder = preferences.getString("DownloadFolder", s.downloadFolder);
        s.wakeLockMode = Integer.parseInt(preferences.getString("WakeLockMode",
                Integer.toString(s.wakeLockMode)));
        // Booleans in this group are stored as "1"/"0" strings; anything other than "1" reads as
        // false.
        s.playSelectedAutoRepeat = preferences.getString("PlaySelectedAutoRepeat", "0").equals(
                "1");
        s.playNonstopAutoRepeat = Integer.parseInt(preferences.getString("PlayNonstopAutoRepeat",
                "1"));
        s.playNonstopAutoRepeatFile = Integer.parseInt(preferences.getString(
                "PlayNonstopAutoRepeatFile", Integer.toString(s.playNonstopAutoRepeatFile)));
        // Stored as hundredths: "150" loads as 1.5, and save converts back the same way.
        s.playNonstopPauseBetweenPhrases = Integer.parseInt(preferences.getString(
                "PlayNonstopPauseBetweenPhrases", "0")) / 100.0;
        s.headsetButtonActionShort = Integer.parseInt(preferences.getString(
                "HeadsetButtonActionShort", Integer.toString(s.headsetButtonActionShort)));
        s.headsetButtonActionShort2 = Integer.parseInt(preferences.getString(
                "HeadsetButtonActionShort2", Integer.toString(s.headsetButtonActionShort2)));
        s.headsetButtonActionShort3 = Integer.parseInt(preferences.getString(
                "HeadsetButtonActionShort3", Integer.toString(s.headsetButtonActionShort3)));
        s.headsetButtonActionLong = Integer.parseInt(preferences.getString(
                "HeadsetButtonActionLong", Integer.toString(s.headsetButtonActionLong)));
        // A stored 6 is read as 2 for the long and very-long actions only; the short actions keep
        // 6 as stored.
        if (s.headsetButtonActionLong == 6)
            s.headsetButtonActionLong = 2;
        s.headsetButtonActionVeryLong = Integer.parseInt(preferences.getString(
                "HeadsetButtonActionVeryLong", Integer.toString(s.headsetButtonActionVeryLong)));
        if (s.headsetButtonActionVeryLong == 6)
            s.headsetButtonActionVeryLong = 2;
        s.subsAffectPhrases = Integer.parseInt(preferences.getString("SubsAffectPhrases",
                Integer.toString(s.subsAffectPhrases)));
        s.subsIgnoreLineBreaksInSrt = preferences.getString("SubsIgnoreLineBreaksInSRT", "0")
                .equals("1");
        s.encodingAskForSubs = Integer.parseInt(preferences.getString("EncodingAskForSubs",
                Integer.toString(s.encodingAskForSubs)));
        s.encodingForSubsDefault = preferences.getString("EncodingForSubsDefault",
                s.encodingForSubsDefault);
        // The three text sizes share defaultFontSize, so a missing key gives 16, 18 or 20
        // depending on screen size.
        s.subsFontSize = Integer.parseInt(preferences.getString("SubsFontSize",
                Integer.toString(defaultFontSize)));
        s.subsSelectByLetters = preferences.getString("SubsSelectByLetters", "0").equals("1");
        s.encodingAskForSubs2 = Integer.parseInt(preferences.getString("EncodingAskForSubs2",
                Integer.toString(s.encodingAskForSubs2)));
        s.encodingForSubs2Default = preferences.getString("EncodingForSubs2Default",
                s.encodingForSubs2Default);
        // Trimmed on load only; save writes the field as it stands.
        s.subs2Suffix = preferences.getString("Subs2Suffix", s.subs2Suffix).trim();
        s.subs2FontSize = Integer.parseInt(preferences.getString("Subs2FontSize",
                Integer.toString(defaultFontSize)));
        s.subs2SelectByLetters = preferences.getString("Subs2SelectByLetters", "0").equals("1");
        s.notesFontSize = Integer.parseInt(preferences.getString("NotesFontSize",
                Integer.toString(defaultFontSize)));
        s.notesSelectByLetters = preferences.getString("NotesSelectByLetters", "0").equals("1");
        // The stored name is taken as is; the isSupported check above applies only to the resource
        // default.
        s.id3TagUserCharsetName = preferences
                .getString("ID3Tag_UserCharsetName", s.id3TagUserCharsetName);

        { // Arrays of options for folders and opened files
            // Each list is read as a count plus index-suffixed keys, in the order save wrote them,
            // so the most recent entry stays first.
            int count = preferences.getInt("FolderOptionsCount", 0);
            for (int i = 0; i < count; i++) {
                FolderOption f = new FolderOption();
                f.folderName = preferences.getString("FolderOptions_FolderName_" + i, "");
                f.notesPosition = preferences.getInt("FolderOptions_NotesPosition_" + i, 0);
                s.folderOptions.add(f);
            }

            count = preferences.getInt("OpenedFilesCount", 0);
            for (int i = 0; i < count; i++) {
                OpenedFile f = new OpenedFile();
                f.isFolder = preferences.getBoolean("OpenedFile_IsFolder_" + i, false);
                f.fileName = preferences.getString("OpenedFile_FileName_" + i, "");
                f.offsetSec = preferences.getFloat("OpenedFile_OffsetSec_" + i, 0.0f);
                f.selectionBeginSec = preferences.getFloat("OpenedFile_SelectionSec_Begin_" + i,
                        0.0f);
                f.selectionEndSec = preferences.getFloat("OpenedFile_SelectionSec_End_" + i, 0.0f);
                // Only the first entry carries the emphasis flag; the others keep false.
                if (i == 0)
                    f.selectionEndIsEmphasized = preferences
                            .getBoolean("OpenedFile_SelectionEndIsEmphasized_" + i, false);
                f.subsFileName = preferences.getString("OpenedFile_SubsFileName_" + i, "");
                f.subsEncoding = preferences.getString("OpenedFile_SubsEncoding_" + i, "");
                f.subs2FileName = preferences.getString("OpenedFile_Subs2FileName_" + i, "");
                f.subs2Encoding = preferences.getString("OpenedFile_Subs2Encoding_" + i, "");
                f.notesPosition = preferences.getInt("OpenedFile_NotesPosition_" + i, 0);
                f.artist = preferences.getString("OpenedFile_Artist_" + i, "");
                f.album = preferences.getString("OpenedFile_Album_" + i, "");
                f.trackAndTitle = preferences.getString("OpenedFile_TrackAndTitle_" + i, "");
                f.durationSec = preferences.getFloat("OpenedFile_DurationSec_" + i, 0.0f);
                // Non-folder entries keep folderProgress null.
                if (f.isFolder)
                    f.folderProgress = preferences.getString("OpenedFile_FolderProgress_" + i, "");
                s.openedFiles.add(f);
            }

            // Hidden entries persist fewer fields: isFolder, artist, album, trackAndTitle,
            // durationSec and folderProgress are not read and keep their Java defaults.
            count = preferences.getInt("OpenedFilesHiddenCount", 0);
            for (int i = 0; i < count; i++) {
                OpenedFile f = new OpenedFile();
                f.fileName = preferences.getString("OpenedFileHidden_FileName_" + i, "");
                f.offsetSec = preferences.getFloat("OpenedFileHidden_OffsetSec_" + i, 0.0f);
                f.selectionBeginSec = preferences.getFloat(
                        "OpenedFileHidden_SelectionSec_Begin_" + i, 0.0f);
                f.selectionEndSec = preferences.getFloat("OpenedFileHidden_SelectionSec_End_" + i,
                        0.0f);
                f.subsFileName = preferences.getString("OpenedFileHidden_SubsFileName_" + i, "");
                f.subsEncoding = preferences.getString("OpenedFileHidden_SubsEncoding_" + i, "");
                f.subs2FileName = preferences.getString("OpenedFileHidden_Subs2FileName_" + i, "");
                f.subs2Encoding = preferences.getString("OpenedFileHidden_Subs2Encoding_" + i, "");
                f.notesPosition = preferences.getInt("OpenedFileHidden_NotesPosition_" + i, 0);
                s.openedFilesHidden.add(f);
            }
        }

        // Must run after openedFiles is filled, because it overwrites values in the first entry.
        loadHiddenSession(context, s);

        if (loadBookmarkTags)
            s.loadBookmarkTags(context);

        return s;
    }

    /**
     * Reads the counter and its date from the given preferences; a missing date defaults to today.
     * If the stored date is another day, the counter restarts at 0 dated today. Negative values
     * are clamped to 0.
     */
    private static void loadPlaybackDuration(SharedPreferences preferences, AppSettings s) {
        String today = DateStamp.formatToday();
        s.playbackDuration = preferences.getInt("PlaybackDuration", 0);
        s.playbackDurationDate = preferences.getString("PlaybackDurationDate", today);
        if (!today.equals(s.playbackDurationDate)) {
            s.playbackDuration = 0.0;
            s.playbackDurationDate = today;
        }
        s.playbackDuration = Math.max(0.0d, s.playbackDuration);
    }

    /**
     * Writes every field in a single apply and then clears the hidden session, whose values this
     * object now carries. Bookmark tags go to their own file only when asked.
     */
    public void save(Context context, boolean saveBookmarkTags) {
        Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        editor.putInt("Version", AppVersion.getMinimumApiLevel());
        editor.putInt("SpeedIndex", this.speedIndex);
        editor.putInt("Zoom", this.zoom);
        editor.putInt(this.sliderPositionKey, this.sliderPosition);
        editor.putInt("PreferableFormControlsMode", this.formControlsMode);
        editor.putBoolean("SubsShowAlways", this.subsShowAlways);
        editor.putBoolean("BookmarkAskForPlayNext", this.bookmarkAskForPlayNext);
        editor.putBoolean("BookmarkPlayOnlyBookmarks", this.bookmarkPlayOnlyBookmarks);
        // The cast truncates, e.g. 125.9 is stored as 125.
        editor.putInt("PlaybackDuration", (int) this.playbackDuration);
        editor.putString("PlaybackDurationDate", this.playbackDurationDate);

        editor.putString("WeightOfMaxLengthPhrase", this.formatMaxLengthPhraseWeight());
        writeMaxPhraseLength(editor, this.maxPhraseLength);
        writeMinPhraseLength(editor, this.minPhraseLength);

        editor.putString("DictionaryApp", this.dictionaryApp);
        editor.putString("DownloadFolder", this.downloadFolder);
        editor.putString("WakeLockMode", Integer.toString(this.wakeLockMode));
        editor.putString("PlaySelectedAutoRepeat", this.playSelectedAutoRepeat ? "1" : "0");
        editor.putString("PlayNonstopAutoRepeat", Integer.toString(this.playNonstopAutoRepeat));
        editor.putString("PlayNonstopAutoRepeatFile",
                Integer.toString(this.playNonstopAutoRepeatFile));
        // The 0.1 offsets floating-point error before truncation: 0.29 * 100 is
        // 28.999999999999996, which would truncate to 28, but with the offset gives 29.
        editor.putString("PlayNonstopPauseBetweenPhrases",
                Integer.toString((int) (this.playNonstopPauseBetweenPhrases * 100 + 0.1)));
        editor.putString("HeadsetButtonActionShort", Integer.toString(this.headsetButtonActionShort));
        editor.putString("HeadsetButtonActionShort2",
                Integer.toString(this.headsetButtonActionShort2));
        editor.putString("HeadsetButtonActionShort3",
                Integer.toString(this.headsetButtonActionShort3));
        editor.putString("HeadsetButtonActionLong", Integer.toString(this.headsetButtonActionLong));
        editor.putString("HeadsetButtonActionVeryLong",
                Integer.toString(this.headsetButtonActionVeryLong));
        editor.putString("SubsAffectPhrases", Integer.toString(this.subsAffectPhrases));
        editor.putString("SubsIgnoreLineBreaksInSRT", this.subsIgnoreLineBreaksInSrt ? "1" : "0");
        editor.putString("EncodingAskForSubs", Integer.toString(this.encodingAskForSubs));
        editor.putString("EncodingForSubsDefault", this.encodingForSubsDefault);
        editor.putString("SubsFontSize", Integer.toString(this.subsFontSize));
        editor.putString("SubsSelectByLetters", this.subsSelectByLetters ? "1" : "0");
        editor.putString("EncodingAskForSubs2", Integer.toString(this.encodingAskForSubs2));
        editor.putString("EncodingForSubs2Default", this.encodingForSubs2Default);
        editor.putString("Subs2Suffix", this.subs2Suffix);
        editor.putString("Subs2FontSize", Integer.toString(this.subs2FontSize));
        editor.putString("Subs2SelectByLetters", this.subs2SelectByLetters ? "1" : "0");
        editor.putString("NotesFontSize", Integer.toString(this.notesFontSize));
        editor.putString("NotesSelectByLetters", this.notesSelectByLetters ? "1" : "0");
        editor.putString("ID3Tag_UserCharsetName", this.id3TagUserCharsetName);

        {// Remember options for folder and opened files
            // The count is written first so load knows how many indexed keys to read; keys past
            // the count from an earlier, longer list stay in the file but are never read.
            editor.putInt("FolderOptionsCount", this.folderOptions.size());
            for (int i = 0; i < this.folderOptions.size(); i++) {
                FolderOption f = this.folderOptions.get(i);
                editor.putString("FolderOptions_FolderName_" + i, f.folderName);
                editor.putInt("FolderOptions_NotesPosition_" + i, f.notesPosition);
            }

            editor.putInt("OpenedFilesCount", this.openedFiles.size());
            for (int i = 0; i < this.openedFiles.size(); i++) {
                OpenedFile f = this.openedFiles.get(i);
                editor.putBoolean("OpenedFile_IsFolder_" + i, f.isFolder);
                editor.putString("OpenedFile_FileName_" + i, f.fileName);
                // Doubles are narrowed to float, the only fractional type SharedPreferences
                // stores, so positions reload with float precision.
                editor.putFloat("OpenedFile_OffsetSec_" + i, (float) f.offsetSec);
                editor.putFloat("OpenedFile_SelectionSec_Begin_" + i, (float) f.selectionBeginSec);
                editor.putFloat("OpenedFile_SelectionSec_End_" + i, (float) f.selectionEndSec);
                // Matches load: only the first entry stores the emphasis flag.
                if (i == 0)
                    editor.putBoolean("OpenedFile_SelectionEndIsEmphasized_" + i,
                            f.selectionEndIsEmphasized);
                editor.putString("OpenedFile_SubsFileName_" + i, f.subsFileName);
                editor.putString("OpenedFile_SubsEncoding_" + i, f.subsEncoding);
                editor.putString("OpenedFile_Subs2FileName_" + i, f.subs2FileName);
                editor.putString("OpenedFile_Subs2Encoding_" + i, f.subs2Encoding);
                editor.putInt("OpenedFile_NotesPosition_" + i, f.notesPosition);
                editor.putString("OpenedFile_Artist_" + i, f.artist);
                editor.putString("OpenedFile_Album_" + i, f.album);
                editor.putString("OpenedFile_TrackAndTitle_" + i, f.trackAndTitle);
                editor.putFloat("OpenedFile_DurationSec_" + i, (float) f.durationSec);
                if (f.isFolder)
                    editor.putString("OpenedFile_FolderProgress_" + i, f.folderProgress);
            }

            editor.putInt("OpenedFilesHiddenCount", this.openedFilesHidden.size());
            for (int i = 0; i < this.openedFilesHidden.size(); i++) {
                OpenedFile f = this.openedFilesHidden.get(i);
                editor.putString("OpenedFileHidden_FileName_" + i, f.fileName);
                editor.putFloat("OpenedFileHidden_OffsetSec_" + i, (float) f.offsetSec);
                editor.putFloat("OpenedFileHidden_SelectionSec_Begin_" + i,
                        (float) f.selectionBeginSec);
                editor.putFloat("OpenedFileHidden_SelectionSec_End_" + i,
                        (float) f.selectionEndSec);
                editor.putString("OpenedFileHidden_SubsFileName_" + i, f.subsFileName);
                editor.putString("OpenedFileHidden_SubsEncoding_" + i, f.subsEncoding);
                editor.putString("OpenedFileHidden_Subs2FileName_" + i, f.subs2FileName);
                editor.putString("OpenedFileHidden_Subs2Encoding_" + i, f.subs2Encoding);
                editor.putInt("OpenedFileHidden_NotesPosition_" + i, f.notesPosition);
            }
        }

        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();

        clearHiddenSession(context);

        if (saveBookmarkTags) {
            saveBookmarkTags(context);
        }
    }

    /**
     * Reads the separate file written by saveHiddenSession. Its playback counter replaces the one
     * just loaded. Its position and selection replace those of openedFiles[0] only when its stored
     * file name equals that entry's, so a record for another file is ignored.
     */
    private static void loadHiddenSession(Context context, AppSettings s) {
        SharedPreferences preferences = context.getSharedPreferences(
                "com.valvatra.WorkAudioBook.PreferencesWhileActivityHidden",
                Context.MODE_PRIVATE);

        // DataExist is set by saveHiddenSession and removed when clearHiddenSession clears the
        // file.
        if (!preferences.getBoolean("DataExist", false))
            return;

        loadPlaybackDuration(preferences, s);
        
        if (s.openedFiles.size() > 0) {
            OpenedFile f = s.openedFiles.get(0);
            if (preferences.getString("OpenedFile_FileName_" + 0, "").equals(f.fileName)) {
                f.offsetSec = preferences.getFloat("OpenedFile_OffsetSec_" + 0, 0.0f);
                f.selectionBeginSec = preferences.getFloat("OpenedFile_SelectionSec_Begin_" + 0,
                        0.0f);
                f.selectionEndSec = preferences.getFloat("OpenedFile_SelectionSec_End_" + 0, 0.0f);
                f.selectionEndIsEmphasized = preferences.getBoolean(
                        "OpenedFile_SelectionEndIsEmphasized_" + 0, false);
            }
        }
    }

    private void clearHiddenSession(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                "com.valvatra.WorkAudioBook.PreferencesWhileActivityHidden",
                Context.MODE_PRIVATE);

        // Skips the edit entirely when nothing was stored.
        if (!preferences.getBoolean("DataExist", false))
            return;

        Editor editor = preferences.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * Writes only the playback counter and the first opened file's position and selection, leaving
     * the main file untouched. The next load merges these values and the next save clears them.
     */
    public void saveHiddenSession(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                "com.valvatra.WorkAudioBook.PreferencesWhileActivityHidden",
                Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putBoolean("DataExist", true);
        editor.putInt("PlaybackDuration", (int) this.playbackDuration);
        editor.putString("PlaybackDurationDate", this.playbackDurationDate);

        if (this.openedFiles.size() > 0) {
            OpenedFile f = this.openedFiles.get(0);
            editor.putString("OpenedFile_FileName_" + 0, f.fileName);
            editor.putFloat("OpenedFile_OffsetSec_" + 0, (float) f.offsetSec);
            editor.putFloat("OpenedFile_SelectionSec_Begin_" + 0, (float) f.selectionBeginSec);
            editor.putFloat("OpenedFile_SelectionSec_End_" + 0, (float) f.selectionEndSec);
            editor.putBoolean("OpenedFile_SelectionEndIsEmphasized_" + 0, f.selectionEndIsEmphasized);
        }

        editor.apply();
    }

    /**
     * A count of zero or less, including a missing key, replaces the list with
     * TagList.createDefaults; otherwise the list is rebuilt from indexed keys.
     */
    public void loadBookmarkTags(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                "com.valvatra.WorkAudioBook.PreferencesBookmarkTags",
                Context.MODE_PRIVATE);

        int count = preferences.getInt("BookmarkTagsCount", 0);

        if (count <= 0) {
            this.bookmarkTags = TagList.createDefaults(context);
            return;
        }

        this.bookmarkTags = new TagList();

        for (int i = 0; i < count; i++) {
            Tag t = new Tag();
            t.code = preferences.getString("BookmarkTag_Name_" + i, "");
            t.label = preferences.getString("BookmarkTag_Description_" + i, "");
            t.isGrade = preferences.getBoolean("BookmarkTag_IsGrade_" + i, false);
            // A missing color defaults to 0xFFFF0000, opaque red in Android's ARGB int format.
            t.color = preferences.getInt("BookmarkTag_BackgroundColor_" + i, 0xFFFF0000);
            t.order = preferences.getInt("BookmarkTag_SortOrder_" + i, 0);
            t.topOffset = preferences.getInt("BookmarkTag_TopOffset_" + i, 0);
            t.includeInPlayback = preferences.getBoolean("BookmarkTag_IncludeInPlayback_" + i, false);
            this.bookmarkTags.add(t);
        }

        // Sorting runs after all tags are added, so the stored index order need not match the
        // sorted order.
        this.bookmarkTags.sortTags();
    }

    /**
     * Writes tags in the list's current order under the indexed keys loadBookmarkTags reads; keys
     * past the new count are left behind but are not read.
     */
    public void saveBookmarkTags(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                "com.valvatra.WorkAudioBook.PreferencesBookmarkTags", Context.MODE_PRIVATE);
        Editor editor = preferences.edit();

        editor.putInt("BookmarkTagsCount", this.bookmarkTags.tags.size());
        for (int i = 0; i < this.bookmarkTags.tags.size(); i++) {
            Tag t = this.bookmarkTags.tags.get(i);
            editor.putString("BookmarkTag_Name_" + i, t.code);
            editor.putString("BookmarkTag_Description_" + i, t.label);
            editor.putBoolean("BookmarkTag_IsGrade_" + i, t.isGrade);
            editor.putInt("BookmarkTag_BackgroundColor_" + i, t.color);
            editor.putInt("BookmarkTag_SortOrder_" + i, t.order);
            editor.putInt("BookmarkTag_TopOffset_" + i, t.topOffset);
            editor.putBoolean("BookmarkTag_IncludeInPlayback_" + i, t.includeInPlayback);
        }

        editor.apply();
    }

    /**
     * Defaults to true when never set, so help shows until it is switched off.
     */
    public static boolean isShowHelpAtStartup(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "ShowHelpAtStartup", true);
    }

    public static void setShowHelpAtStartup(Context context, boolean showAtStartup) {
        Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("ShowHelpAtStartup", showAtStartup);
        editor.apply();
    }

    /**
     * Returns true when the flag is already set. It also returns true when the stored Version is
     * nonzero and at most 17, and in that case sets the flag, so the answer stays true after save
     * overwrites Version, until setShowWhatsNewAtStartup(false). A fresh install has Version 0 and
     * gets false.
     */
    public static boolean shouldShowWhatsNew(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean showAtStartup = preferences.getBoolean("ShowWhatsNewAtStartup", false);

        if (showAtStartup)
            return true;

        int version = preferences.getInt("Version", 0);
        if (version != 0 && version <= 17) {
            setShowWhatsNewAtStartup(context, true);
            return true;
        }

        return false;
    }

    public static void setShowWhatsNewAtStartup(Context context, boolean showAtStartup) {
        Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("ShowWhatsNewAtStartup", showAtStartup);
        editor.apply();
    }

    public static boolean isShowAllFiles(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "OpenMedia_ShowAllFiles", false);
    }

    public static void setShowAllFiles(Context context, boolean value) {
        Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("OpenMedia_ShowAllFiles", value);
        editor.apply();
    }

    public static String getDownloadLanguage(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("Download_Lanuage",
                "en");
    }

    public static void setDownloadLanguage(Context context, String value) {
        Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("Download_Lanuage", value);
        editor.apply();
    }

    public static boolean isBookmarkStatsShowAll(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "BookmarkStatsShowAll", false);
    }

    public static void setBookmarkStatsShowAll(Context context, boolean value) {
        Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("BookmarkStatsShowAll", value);
        editor.apply();
    }

    public static String getBookmarkSelectShowTag(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
                "BookmarkSelectShowTag", "");
    }

    public static void setBookmarkSelectShowTag(Context context, String value) {
        Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("BookmarkSelectShowTag", value);
        editor.apply();
    }

    /**
     * Defaults to true when never set, as does the skip-empty option below.
     */
    public static boolean isBookmarkConvertToSubsOnlyGrades(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "BookmarkConvertToSubs_OnlyGrades", true);
    }

    public static void setBookmarkConvertToSubsOnlyGrades(Context context, boolean value) {
        Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("BookmarkConvertToSubs_OnlyGrades", value);
        editor.apply();
    }

    public static boolean isBookmarkConvertToSubsSkipEmpty(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "BookmarkConvertToSubs_SkipEmpty", true);
    }

    public static void setBookmarkConvertToSubsSkipEmpty(Context context, boolean value) {
        Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("BookmarkConvertToSubs_SkipEmpty", value);
        editor.apply();
    }

    public static boolean isBookmarkConvertToSubsHasHtmlTags(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "BookmarkConvertToSubs_HasHTMLTags", false);
    }

    public static void setBookmarkConvertToSubsHasHtmlTags(Context context, boolean value) {
        Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("BookmarkConvertToSubs_HasHTMLTags", value);
        editor.apply();
    }

    /**
     * Combines the external storage root with a fixed folder name; the downloadFolder field
     * initializer also calls this.
     */
    public static String getDefaultDownloadFolder() {
        return FileUtils.combinePath(Environment.getExternalStorageDirectory().getPath(),
                "WorkAudioBook");
    }

    /**
     * An empty or missing stored value falls back to the default folder. load, by contrast, uses
     * the default only when the key is missing and keeps a stored empty string.
     */
    public static String getDownloadFolder(Context context) {
        String folder = PreferenceManager.getDefaultSharedPreferences(context).getString(
                "DownloadFolder", "");
        if (TextUtils2.isNullOrEmpty(folder))
            folder = getDefaultDownloadFolder();
        return folder;
    }

    /**
     * Reads straight from the default preferences, so callers need no AppSettings instance.
     */
    public static double getMaxPhraseLength(Context context) {
        return readMaxPhraseLength(PreferenceManager.getDefaultSharedPreferences(context));
    }

    /**
     * A missing key gives 7.0; a value that is present but not numeric throws
     * NumberFormatException from parsePhraseLength.
     */
    public static double readMaxPhraseLength(SharedPreferences preferences) {
        String value = preferences.getString("MaxPhraseLength", null);
        return value == null ? 7.0 : parsePhraseLength(value);
    }

    public static void writeMaxPhraseLength(Editor editor, double value) {
        editor.putString("MaxPhraseLength", formatPhraseLength(value));
    }

    public static double getMinPhraseLength(Context context) {
        return readMinPhraseLength(PreferenceManager.getDefaultSharedPreferences(context));
    }

    /**
     * A missing key gives 1.5; non-numeric text throws as in readMaxPhraseLength.
     */
    public static double readMinPhraseLength(SharedPreferences preferences) {
        String value = preferences.getString("MinPhraseLength", null);
        return value == null ? 1.5 : parsePhraseLength(value);
    }

    /**
     * Goes through formatPhraseLength like save, so the stored value has one decimal place.
     */
    public static void setMinPhraseLength(Context context, double value) {
        Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        writeMinPhraseLength(editor, value);
        editor.apply();
    }

    public static void writeMinPhraseLength(Editor editor, double value) {
        editor.putString("MinPhraseLength", formatPhraseLength(value));
    }

    /**
     * Locale.US keeps a dot as the decimal separator, so Double.parseDouble can read the value
     * back. The offset pushes halves upward: 1.45 becomes 1.46 and is written "1.5", while 7.0
     * becomes 7.01 and is written "7.0".
     */
    private static String formatPhraseLength(double value) {
        // 0.01 is added before formatting with one decimal place.
        return String.format(Locale.US, "%.1f", value + 0.01);
    }

    private static double parsePhraseLength(String value) {
        return Double.parseDouble(value);
    }

    /**
     * Uses the same truncation guard as the pause setting: 0.5 gives 50.1, written "50".
     */
    private String formatMaxLengthPhraseWeight() {
        return Integer.toString((int)(this.maxLengthPhraseWeight * 100 + 0.1));
    }

    /**
     * "50" gives 0.5; text that is not an integer throws NumberFormatException.
     */
    private static double parsePercent(String value) {
        return Integer.parseInt(value) / 100.0;
    }
}

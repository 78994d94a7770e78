/*
 * A picker dialog that returns a chosen file path through setResult. fileType 0 means mp3 files,
 * and any other value means subtitle-type files. The picker browses one of two trees: the real
 * file system, listed one folder at a time by scanFiles, or a tree built once from
 * MediaStoreIndex. The "FileName" intent extra is both the starting location and, after onStop,
 * the folder to reopen. loadPath sets currentFolder from a path, refreshList turns it into a new
 * adapter, and clicks either move through the tree or finish with the chosen file.
 */
package com.valvatra.WorkAudioBook.UI.OpenMediaFileActivity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.valvatra.WorkAudioBook.R;
import com.valvatra.WorkAudioBook.AppSettings;
import com.valvatra.WorkAudioBook.util.ActivityUtils;
import com.valvatra.WorkAudioBook.util.FileUtils;
import com.valvatra.WorkAudioBook.text.TextUtils2;

import java.io.File;
import java.util.Locale;

public final class OpenMediaFileActivity extends Activity
                                         implements View.OnClickListener, AdapterView.OnItemClickListener {
  private ToggleButton mediaStoreToggle, allFilesToggle;
  private TextView folderLabel;
  private ListView listView;
  private FileListAdapter.Icons iconSet;
  /**
   * 0 selects mp3 mode, which has the toolbar with the source toggles. Any other value selects
   * subtitle mode, which always lists the real file system.
   */
  private int fileType;
  private boolean showAllFiles;
  private FolderEntry currentFolder;
  /**
   * Holds the exact array given to the current adapter, so onItemClick can map a position back to
   * its entry.
   */
  private FileEntry[] currentEntries;
  
  /**
   * The caller reads the chosen path back from the result intent with getFileName.
   */
  public static void start(Activity activity, int requestCode, String fileName, int fileType, boolean openFolder) {
    Intent intent = new Intent(activity, OpenMediaFileActivity.class);
    intent.putExtra("FileName", fileName);
    intent.putExtra("FileType", fileType);
    intent.putExtra("OpenFolder", openFolder);
    activity.startActivityForResult(intent, requestCode);
  }
  
  public static String getFileName(Intent intent) {
    return intent.getStringExtra("FileName");
  }
  
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.open_media_file);
    
    ActivityUtils.setDialogSize(this, 800, 0);
    
    fileType = getIntent().getIntExtra("FileType", 0);
    boolean openFolder = getIntent().getBooleanExtra("OpenFolder", false);
    
    // In mp3 mode the toolbar label is used and the second label is hidden. In subtitle mode the
    // whole toolbar is hidden, so the toggle fields stay null. onClick is registered only on those
    // toggles.
    if (fileType == 0) {
      mediaStoreToggle = (ToggleButton)findViewById(R.id.OpenMediaFile_btShowMediaStore);
      allFilesToggle = (ToggleButton)findViewById(R.id.OpenMediaFile_btShowAllFiles);

      folderLabel = (TextView)findViewById(R.id.OpenMediaFile_tvFolder);

      ((TextView)findViewById(R.id.OpenMediaFile_tvFolder2)).setVisibility(View.GONE);
    } else {
      ((RelativeLayout)findViewById(R.id.OpenMediaFile_topToolbar)).setVisibility(View.GONE);
      folderLabel = (TextView)findViewById(R.id.OpenMediaFile_tvFolder2);
    }
    listView = (ListView)findViewById(R.id.OpenMediaFile_lv);
    
    if (fileType == 0) {
      if (openFolder) {
        setTitle(R.string.OpenMediaFile_FolderMP3_Title);
      } else {
        setTitle(R.string.OpenMediaFile_MP3_Title);
      }
    } else {
      setTitle(R.string.OpenMediaFile_Subs_Title);
    }
    
    TextView emptyView = (TextView)findViewById(R.id.OpenMediaFile_lv_EmptyView);
    if (fileType == 0) {
      emptyView.setText(getString(R.string.OpenMediaFile_NoFilesMsg_MP3));
    } else {
      emptyView.setText(getString(R.string.OpenMediaFile_NoFilesMsg));
    }
    
    listView.setEmptyView(emptyView);
    
    Resources r = getResources();
    iconSet = new FileListAdapter.Icons();
    iconSet.up = r.getDrawable(R.drawable.openfile_up);
    iconSet.folder = r.getDrawable(R.drawable.openfile_folder);
    iconSet.unknown = r.getDrawable(R.drawable.openfile_unknown);
    // Only the icon for the current mode is loaded. The adapter never asks for the other one,
    // because scanFiles and the media tree produce only the matching type.
    if (fileType == 0) {
      iconSet.music = r.getDrawable(R.drawable.openfile_music);
    } else {
      iconSet.subs = r.getDrawable(R.drawable.openfile_subs);
    }
    
    if (fileType == 0) {
      showAllFiles = AppSettings.isShowAllFiles(this);
      mediaStoreToggle.setChecked(!showAllFiles);
      allFilesToggle.setChecked(showAllFiles);
    } else {
      showAllFiles = true;
    }
    
    if (fileType == 0) {
      mediaStoreToggle.setOnClickListener(this);
      allFilesToggle.setOnClickListener(this);
    }
    listView.setOnItemClickListener(this);
  }
  
  @Override protected void onStart() {
    super.onStart();
    
    // The "FileName" extra starts as the caller's path. onStop replaces it with the folder being
    // shown, so a restart reopens that folder.
    loadPath(getIntent().getStringExtra("FileName"));
    refreshList();
  }
  
  @Override protected void onStop() {
    super.onStop();
    
    if (currentFolder != null) {
      getIntent().putExtra("FileName", currentFolder.getPath() + "/");
    }
    
    if (fileType == 0) {
      AppSettings.setShowAllFiles(this, showAllFiles);
    }
  }
  
  /**
   * Sets currentFolder from a path. In all-files mode it builds a bare chain of folders from the
   * root, then lists the last one. In media mode it picks a folder inside the full media tree.
   * currentFolder ends up null only when the media tree is empty.
   */
  private void loadPath(String path) {
    if (showAllFiles) {
      currentFolder = new FolderEntry("", null);
      if (!TextUtils2.isNullOrEmpty(path)) {
        // Each step checks one path prefix. For "/sdcard/Music/a.mp3", "/sdcard" and
        // "/sdcard/Music" are added as folders if they exist on disk. The last prefix is the full
        // file path, which is not a directory, so it is skipped, and the loop ends because there
        // is no further slash.
        for (int i = 1; i < path.length(); ) {
          int index = path.indexOf('/', i);
          String folderPath = (index < 0 ? path : path.substring(0, index));
          String fileName = (index < 0 ? path.substring(i) : path.substring(i, index));
          
          {
            File file = new File(folderPath);
            if (file.exists() && file.isDirectory()) {
              currentFolder = currentFolder.addChild(fileName, true, 0L, FileEntry.TYPE_OTHER);
            }
          }
          
          if (index < 0) break;
          
          i = index + 1;
        }
      }
      
      scanFiles();
    } else {
      currentFolder = MediaStoreIndex.build(this);
      // Totals must be computed before any folder is shown, because the adapter displays the
      // counts and summed sizes.
      currentFolder.computeTotals();
      
      if (currentFolder.children.isEmpty()) {
        currentFolder = null;
        return;
      }
      
      if (TextUtils2.isNullOrEmpty(path)) {
        // With no starting path, a chain of folders that each hold just one subfolder is skipped,
        // so the first folder shown is the one where a real choice begins.
        currentFolder = currentFolder.skipSingleChildFolders();
      } else {
        FolderEntry newFolder = currentFolder;
        // Moves down one child folder for each segment that ends in a slash: "/Music/Book/" goes
        // root, then Music, then Book. The walk stops at the first missing or non-folder name and
        // keeps the last folder it reached.
        for (int i = 1; i < path.length(); ) {
          int index = path.indexOf('/', i);
          if (index >= 0) {
            String name = path.substring(i, index);
            FileEntry entry = newFolder.children.get(name);
            if (entry == null || !(entry instanceof FolderEntry)) break;
            newFolder = (FolderEntry)entry;
          }
          
          i = index + 1;
        }
        
        currentFolder = newFolder;
      } 
    }
  }
  
  /**
   * Fills the current folder from the file system. Sizes are left at 0, because the all-files row
   * layout shows no info line.
   */
  private void scanFiles() {
    String path = currentFolder.getPath() + "/";
    {
      File file = new File(path);
      if (!file.exists()) return;

      File[] files = file.listFiles();
      // When listFiles returns null, "/" and "/storage/emulated/" each get one made-up child
      // folder, so browsing can still step down toward readable storage.
      if (files == null) {
        if (path.equals("/")) {
          currentFolder.addChild("storage", true, 0L, FileEntry.TYPE_OTHER);
        } else if (path.equals("/storage/emulated/")) {
          currentFolder.addChild("0", true, 0L, FileEntry.TYPE_OTHER);
        }
        return;
      }
      
      for (File f : files) {
        String fileName = f.getName();
        // The extension is compared with its leading dot and in lower case, so "Track.MP3" still
        // counts as music.
        String extension = FileUtils.getExtension(fileName).toLowerCase(Locale.US);
        
        int type = FileEntry.TYPE_OTHER;
        if (fileType == 0) {
          if (extension.equals(".mp3")) {
            type = FileEntry.TYPE_MUSIC;
          }
        } else {
          if (extension.equals(".html") || extension.equals(".htm") || extension.equals(".txt") ||
              extension.equals(".srt")) {
            type = FileEntry.TYPE_SUBS;
          }
        }
        
        currentFolder.addChild(fileName, f.isDirectory(), 0L, type);
      }
    }
  }
  
  /**
   * The list shows "--" as its label and an empty array when no media tree exists.
   * getChildren(true) adds UP everywhere except at the root.
   */
  private void refreshList() {
    if (currentFolder == null) {
      currentEntries = new FileEntry[0];
    } else {
      currentEntries = currentFolder.getChildren(true);
    }
    
    if (currentFolder == null) {
      folderLabel.setText("--");
    } else {
      folderLabel.setText(currentFolder.getPath() + "/");
    }
    
    FileListAdapter adapter = new FileListAdapter(this, currentEntries, showAllFiles, iconSet);
    listView.setAdapter(adapter);
  }
  
  @Override public void onClick(View view) {
    switch (view.getId()) {
      case R.id.OpenMediaFile_btShowAllFiles: {
        showAllFiles = true;
        break;
      }
      case R.id.OpenMediaFile_btShowMediaStore: {
        showAllFiles = false;
        break;
      }
    }
    mediaStoreToggle.setChecked(!showAllFiles);
    allFilesToggle.setChecked(showAllFiles);
    
    // Reloads the same folder in the newly selected mode, with a trailing slash so media mode
    // descends into every segment. If there is no folder, the path is empty and media mode starts
    // at its default.
    loadPath(currentFolder == null ? "" : currentFolder.getPath() + "/");
    refreshList();
  }
  
  @Override public void onItemClick(AdapterView parent, View view, int position, long id) {
    FileEntry selectedEntry = currentEntries[position];
    if (selectedEntry instanceof FolderEntry) {
      // In all-files mode the tree holds only the visited chain plus the current listing. Going up
      // clears the parent's children before it is rescanned. Going down drops the siblings from
      // the parent and keeps just the chosen folder, then lists it.
      if (showAllFiles) {
        if (selectedEntry == FolderEntry.UP) {
          // UP is listed only when the current folder has a parent, so parent is non-null here.
          currentFolder = currentFolder.parent;
          currentFolder.children.clear();
        } else {
          currentFolder = (FolderEntry)selectedEntry;
          currentFolder.parent.children.clear();
          currentFolder.parent.children.put(currentFolder.name, currentFolder);
        }
        
        scanFiles();
      } else {
        if (selectedEntry == FolderEntry.UP) {
          currentFolder = currentFolder.parent;
        } else {
          currentFolder = (FolderEntry)selectedEntry;
        }
      }
      
      refreshList();
    } else {
      // Files of no wanted type are shown in grey and do nothing when tapped.
      if (selectedEntry.type == FileEntry.TYPE_OTHER) return;
      
      Intent intent = new Intent();
      intent.putExtra("FileName", selectedEntry.getPath());
      setResult(RESULT_OK, intent);
      finish();
    }
  }
}

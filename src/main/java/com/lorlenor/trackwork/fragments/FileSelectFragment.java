/*
 * Browses folders under a root path on device storage and, when present, an SD card, and lets the
 * user pick, create, rename, copy, move, export, delete or re-save files and folders. The hosting
 * activity's intent extras, read in onCreateView, set the mode, the extension filter, the root
 * path and the sorting. The chosen path goes back through the activity cast to Listener, and it is
 * also stored in shared preferences when a key was given. showFolder rebuilds mFileItems, sorts it
 * through FileItem.compareTo using the shared mSorting, and installs a fresh FileAdapter; most
 * actions end by calling it. Results from the system document pickers and from FileCopyActivity
 * arrive in onActivityResult, which may start a FileCopier or FileZipper whose FileCopierListener
 * refreshes the list when the task ends.
 */
package com.lorlenor.trackwork.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.activities.ActivityBase;
import com.lorlenor.trackwork.activities.FileCopyActivity;
import com.lorlenor.trackwork.dialogs.DialogBase;
import com.lorlenor.trackwork.tools.FileCopier;
import com.lorlenor.trackwork.tools.FileDownloader;
import com.lorlenor.trackwork.tools.FileZipper;
import com.lorlenor.trackwork.tools.GpxRecorder;
import com.lorlenor.trackwork.tools.GpxViewer;
import com.lorlenor.trackwork.utils.AsyncProcess;
import com.lorlenor.trackwork.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

public class FileSelectFragment extends FragmentBase {
    /**
     * Must be implemented by the hosting activity. Local picks arrive as a path with a null Uri,
     * and document-picker picks arrive as a display name plus the content Uri.
     */
    public interface Listener {
        void processResult(String result, Uri uri);
    }

    /**
     * The numeric order matters: FileItem.compareTo puts the type value first, so the up entry (1)
     * sorts before folders (2), and folders sort before files (3).
     */
    private static final int TYPE_UP = 1, TYPE_DIR = 2, TYPE_FILE = 3;
    /**
     * Passed from performAction to processAction to choose what happens with the typed name.
     */
    private static final int ACTION_NEW_DIR = 1, ACTION_NEW_FILE = 2, ACTION_RENAME_DIR = 3, ACTION_RENAME_FILE = 4;

    /**
     * Tell the launched pickers and activities apart in onActivityResult.
     */
    private static final int REQUEST_COPY_FILE = 1, REQUEST_MOVE_FILE = 2, REQUEST_EXPORT_FILE = 3, REQUEST_OPEN_DOCUMENT = 4, REQUEST_CREATE_DOCUMENT = 5, REQUEST_OPEN_DOCUMENT_TREE = 6;

    // values of EXTRA_MODE
    private static final int MODE_OPEN = 1, MODE_SELECT = 2, MODE_OPEN_DIR = 3, MODE_COPY = 5;

    // values of EXTRA_SORT modulo 100
    private static final int SORT_NAME = 1, SORT_TIME = 2;

    /**
     * Derived from EXTRA_MODE in onCreateView. mIsFile means the result is a file rather than a
     * folder, mIsReadOnly means existing entries are opened rather than written, and mIsFileCopy
     * marks choosing a destination for a copy or move.
     */
    private boolean mIsFile, mIsReadOnly, mIsFileCopy;
    private String mFilePrefer;
    /**
     * mSelectedFile is highlighted and scrolled to in the list, and it also serves as the source
     * for copy, move and export. mSecondFile is only highlighted.
     */
    private String mSelectedFile, mSecondFile;

    /**
     * After onCreateView this holds EXTRA_SORT modulo 100. compareTo reads it on every comparison.
     */
    private int mSorting;
    /**
     * mRootPath is appended to the device or SD-card directory to form each storage root.
     * mPrevPath is the folder just left, which is highlighted and scrolled to in the next listing.
     */
    private String mRootPath, mCurrentPath, mPrevPath;
    private String mDeviceDir, mSdCardDir;


    /**
     * Stack of folders left through onItemClick. onBackPressed pops it.
     */
    private List<String> mHistory;
    /**
     * Extensions without the dot. Null accepts every file, and the first entry is the default
     * extension for new files and for display trimming.
     */
    private String[] mFileFilter;

    /**
     * Also the backing list of the current FileAdapter. showFolder replaces it with a new list and
     * a new adapter.
     */
    private List<FileItem> mFileItems;

    private boolean mIsSortButtons, mIsMenu;
    private TextView mDeviceTextView, mSdCardTextView, mPathTextView;
    private View mGlobalDividerView;
    private ListView mListView;
    private TextView mNoDataTextView;

    /**
     * Holds the running copy or zip task so that onDestroy can cancel it.
     */
    private AsyncProcess<Void, Integer, Exception> mFileTask;
    /**
     * Highlight colour for the selected entries while a copy or zip runs. Null means the default
     * light gray, and FileCopierListener resets it to null.
     */
    private Integer mPreferredColor;




    /**
     * Opens a system document picker that matches the mode: open a document for read-only file
     * modes, create a document for writable file modes, and pick a document tree for folder modes.
     * The three branches cover every combination of the two flags. The result is handled in
     * onActivityResult.
     */
    private void openGlobalData() {
        if (mIsFile && mIsReadOnly) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            startActivityForResult(intent, REQUEST_OPEN_DOCUMENT);
        } else if (mIsFile && !mIsReadOnly) {
            if (mFileFilter != null && mFileFilter.length > 0) {
                String message = getActivity().getResources().getString(R.string.message_enter_file_with_extension) + " .";
                message += mFileFilter[0];
                Utils.toastNegative(getActivity(), message, null);
            }
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            startActivityForResult(intent, REQUEST_CREATE_DOCUMENT);
        } else if (!mIsFile) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            startActivityForResult(intent, REQUEST_OPEN_DOCUMENT_TREE);
        }

        // Cleared so that no entry stays marked as the previously left folder when the list is
        // redrawn on resume.
        mPrevPath = "";
    }

    /**
     * Marks the source (a folder, or the current path when called from the headline), redraws so
     * that it shows highlighted, and asks for a zip destination. FileZipper then runs in
     * onActivityResult under REQUEST_EXPORT_FILE.
     */
    private void export(String sourceFile) {
        mSelectedFile = sourceFile;

        showFolder(mCurrentPath);

        Utils.toastNegative(getActivity(), R.string.message_export, null);
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/zip");
        startActivityForResult(intent, REQUEST_EXPORT_FILE);
    }

    /**
     * Lists a folder into the adapter. Folders are always shown, files only when they pass
     * checkFilter. The list is sorted and the view scrolls to the previous folder or to the
     * selected file. The headline shows which storage is active and offers a switch to the other
     * one.
     */
    private void showFolder(String currentPath) {
        mCurrentPath = currentPath;
        File dir = new File(mCurrentPath);
        File[] files = dir.listFiles();
        // listFiles returns null when the path is not a readable directory. In that case the view
        // falls back to the device root, and a second failure is tolerated by the null check
        // further down.
        if (files == null) {
            mCurrentPath = mDeviceDir + mRootPath;
            dir = new File(mCurrentPath);
            files = dir.listFiles();
        }
        mFileItems = new ArrayList<>();

        // set headline
        if (mCurrentPath.startsWith(mDeviceDir)) {
            mDeviceTextView.setVisibility(View.GONE);
            // The SD-card switch is hidden when there is no card or when checkFilter accepts a
            // .gpx name, which includes running with no filter at all.
            mSdCardTextView.setVisibility(mSdCardDir == null || checkFilter(".gpx") ? View.GONE : View.VISIBLE);
            // Swaps the absolute storage prefix for a readable label, so a path under the device
            // directory appears under the device-storage label.
            mPathTextView.setText(mCurrentPath.replace(mDeviceDir, getResources().getString(R.string.directory_text_device_storage)));
        } else if (mCurrentPath.startsWith(mSdCardDir)) {
            mDeviceTextView.setVisibility(View.VISIBLE);
            mSdCardTextView.setVisibility(View.GONE);
            mPathTextView.setText(mCurrentPath.replace(mSdCardDir, getResources().getString(R.string.directory_text_sd_card)));
        }
        mGlobalDividerView.setVisibility(mSdCardDir == null ? View.GONE : View.VISIBLE);

        // No up entry at either storage root, which keeps navigation from going above the root
        // path.
        if (!mCurrentPath.equals(mDeviceDir + mRootPath) && !mCurrentPath.equals(mSdCardDir + mRootPath)) {
            // The parent path gets a trailing separator to match the form used for folder entries,
            // so it can equal mPrevPath and history entries.
            addFileItem(TYPE_UP, R.drawable.ic_arrow_up, "...", dir.getParent() + "/");
        }

        // show content
        mNoDataTextView.setVisibility(View.VISIBLE);
        if (files != null) {
            for (File file : files) {
                String fileName = file.getName();
                if (file.isDirectory()) {
                    // Folders whose names start with "#" get the file icon and, in addFileItem, a
                    // tile-source descriptor. onItemClick treats them as selectable results
                    // instead of opening them.
                    if (fileName.startsWith("#")) {
                        addFileItem(TYPE_DIR, R.drawable.ic_menu, fileName, file.getPath() + "/");
                    } else {
                        addFileItem(TYPE_DIR, R.drawable.ic_folder, fileName, file.getPath() + "/");
                    }
                    // Only real entries hide the no-data text. The up entry alone leaves it
                    // visible.
                    mNoDataTextView.setVisibility(View.GONE);
                } else {
                    if (checkFilter(fileName)) {
                        addFileItem(TYPE_FILE, R.drawable.ic_menu, fileName, file.getPath());
                        mNoDataTextView.setVisibility(View.GONE);
                    }
                }
            }
            // The up entry sorts first under both sort modes because its type value is the
            // smallest.
            Collections.sort(mFileItems);
        }

        FileAdapter adapter = new FileAdapter(getActivity());
        mListView.setAdapter(adapter);

        // Scrolls so the matched entry appears about four rows down. For example, a match at
        // position 10 selects row 6, and matches at positions 0 to 3 select row 0.
        int position = -1;
        for (FileItem fileItem : mFileItems) {
            ++position;
            // mPrevPath matches a folder just left, and mSelectedFile matches the chosen or
            // just-renamed file.
            if (fileItem.filePath.equals(mPrevPath) || fileItem.filePath.equals(mSelectedFile)) {
                mListView.setSelection(position >= 4 ? position - 4 : 0);
                break;
            }
        }
    }

    /**
     * Case-insensitive extension test. For example, the filter {"GPX"} accepts "Track.gpx". A null
     * filter accepts everything and an empty array accepts nothing. The method is also called with
     * a bare ".gpx" or ".zip" to ask whether that type is allowed at all.
     */
    private boolean checkFilter(String fileName) {
        if (mFileFilter == null) {
            return true;
        }

        for (int i = 0; i < mFileFilter.length; ++i) {
            if (fileName.toLowerCase().endsWith("." + mFileFilter[i].toLowerCase())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds one list entry with its display data and appends it to mFileItems.
     */
    private void addFileItem(int type, int iconId, String fileName, String filePath) {
        FileItem fileItem = new FileItem();

        File file = new File(filePath);
        fileItem.type = type;
        fileItem.iconId = iconId;
        // Tile database files and "#" folders get a descriptor from Utils.getTileSourceName. The
        // descriptor then replaces the name both in the row text and in name sorting.
        if (fileName.endsWith("mbtiles") || fileName.endsWith("sqlitedb") || fileName.startsWith("#")) {
            fileItem.fileDescriptor = Utils.getTileSourceName(getActivity(), "OFFLINE_MAP", fileName, false);
        }
        fileItem.fileName = fileName;
        fileItem.filePath = filePath;
        // File.lastModified gives 0 for a missing file. The date and time strings are formatted
        // with the default locale.
        fileItem.fileModified = file.lastModified();
        Date date = new Date(fileItem.fileModified);
        String dateStr = DateFormat.getDateInstance().format(date);
        String timeStr = DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
        fileItem.fileTime = String.format("%s   %s", dateStr, timeStr);
        fileItem.fileSize = null;
        if (file.isFile()) {
            // Below 1 MiB the size is shown in kB, otherwise in MB, with three decimals. For
            // example, 2048 bytes gives "2.000 kB" and 3145728 bytes gives "3.000 MB". Folders
            // keep a null size.
            if (file.length() < 1024 * 1024) {
                fileItem.fileSize = String.format(Locale.getDefault(), "%.3f kB", file.length() / 1024.0f);
            } else {
                fileItem.fileSize = String.format(Locale.getDefault(), "%.3f MB", file.length() / (1024.0f * 1024.0f));
            }
        }

        mFileItems.add(fileItem);
    }

    /**
     * Keeps a name that already ends in one of the allowed extensions; this check is
     * case-sensitive, unlike checkFilter. Otherwise it returns Utils.extractFilenameWoExt of the
     * name plus "." and the first filter entry. For example, with {"gpx","kml"} the name
     * "walk.kml" is returned unchanged, but "walk.KML" is not.
     */
    private String addExtension(String fileName) {
        if (mFileFilter == null) {
            return fileName;
        }

        for (int i = 0; i < mFileFilter.length; ++i) {
            if (fileName.endsWith("." + mFileFilter[i])) {
                return fileName;
            }
        }

        return Utils.extractFilenameWoExt(fileName) + "." + mFileFilter[0];
    }

    /**
     * Rejects unreadable folders and files. Readable folders are opened and pushed onto the
     * history. Files and "#" folders become the result in file modes. In folder modes a click on a
     * file does nothing.
     */
    private void onItemClick(int position) {
        int type = mFileItems.get(position).type;
        String filePath = mFileItems.get(position).filePath;

        File file = new File(filePath);
        if (!file.canRead() && (type == TYPE_DIR || type == TYPE_FILE)) {
            String message = filePath + ": " + getResources().getString(R.string.message_file_object_cant_be_read);
            Utils.toastNegative(getActivity(), message, null);
            return;
        }

        // Set before navigating so the folder being left is highlighted and scrolled to in the new
        // listing.
        mPrevPath = mCurrentPath;
        // An unreadable up target is still opened without touching the history. showFolder falls
        // back to the device root if it cannot be listed.
        if (!file.canRead() && type == TYPE_UP) {
            showFolder(filePath);
        } else if (file.isDirectory() && !filePath.contains("/#")) {
            showFolder(filePath);

            // Every navigation through this branch pushes the folder it leaves, including a
            // readable up entry. The menu is then rebuilt.
            mHistory.add(mPrevPath);
            getActivity().invalidateOptionsMenu();
        } else if (mIsFile) {
            // Opening, choosing a copy destination, or naming a new file returns immediately. An
            // existing file in a writable mode needs an overwrite confirmation first.
            if (mIsReadOnly || mIsFileCopy || !file.exists()) {
                if (filePath.contains("/#")) {
                    // "#" folder paths carry a trailing separator, which is dropped so the result
                    // names the folder itself. For example, ".../#maps/" becomes ".../#maps".
                    filePath = filePath.substring(0, filePath.length() - 1);
                }
                processResult(filePath);
            } else {
                final String selectedPath = filePath;
                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.message_file_exists)
                        .setPositiveButton(R.string.button_overwrite, (dialog, which) -> processResult(selectedPath))
                        .setNeutralButton(R.string.button_cancel, (dialog, which) -> {})
                        .show();
            }
        }
    }

    /**
     * Shows the name-entry dialog for a new file, a new folder or a rename. Both the keyboard Done
     * action and the OK button go through processAction, and the dialog closes only when that
     * returns true, so the user can correct a rejected name.
     */
    private void performAction(String sourcePath, int action, int label) {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_file_new, null);
        AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.TrackDialog)
                .setView(dialogView)
                .show();
        DialogBase.setDialog(dialog);

        TextView dialogTextView = dialogView.findViewById(R.id.titleTextView);
        dialogTextView.setText(label);
        final EditText dialogEditText = dialogView.findViewById(R.id.fileEditText);
        ImageButton cancelButton = dialogView.findViewById(R.id.cancelButton);
        final ImageButton okButton = dialogView.findViewById(R.id.okButton);

        if (action == ACTION_RENAME_FILE) {
            // A file rename starts from the name without its extension. processAction puts the
            // source extension back if the user types none.
            dialogEditText.setText(Utils.extractFilenameWoExt(sourcePath));
        } else if (action == ACTION_RENAME_DIR) {
            // Folder paths end with a separator, which is removed so that the last path segment is
            // shown.
            dialogEditText.setText(Utils.extractFilenameWithExt(sourcePath.substring(0, sourcePath.length() - 1)));
        }

        dialogEditText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                String name = dialogEditText.getText().toString();
                // An empty name on Done returns false and leaves the event to default handling.
                if (name.isEmpty()) {
                    return false;
                } else {
                    if (processAction(sourcePath, name, action)) {
                        dialog.dismiss();
                    }
                    return true;
                }
            }
            return false;
        });
        dialogEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().isEmpty()) {
                    // The OK button is hidden after the text becomes empty and shown again once
                    // something is typed.
                    okButton.setVisibility(View.INVISIBLE);
                } else {
                    okButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Focus and the soft keyboard are requested 100 ms later, once the dialog has been shown.
        dialogEditText.postDelayed(() -> {
            dialogEditText.requestFocus();
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(dialogEditText, InputMethodManager.SHOW_IMPLICIT);
        }, 100);

        cancelButton.setOnClickListener(v -> dialog.dismiss());
        okButton.setOnClickListener(v -> {
            if (processAction(sourcePath, dialogEditText.getText().toString(), action)) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Applies a typed name and returns false to keep the dialog open on a conflict or a failed
     * rename. Runs of whitespace become one underscore, so "my  walk" becomes "my_walk".
     */
    private boolean processAction(String sourcePath, String fileName, int action) {
        fileName = fileName.replaceAll("\\s+", "_");
        if (action == ACTION_NEW_FILE) {
            fileName = addExtension(fileName);
        } else if (action == ACTION_RENAME_FILE) {
            // Equal results from the with- and without-extension helpers mean the user typed no
            // extension. In that case the source's extension is appended, so "route" renamed from
            // "old.gpx" becomes "route.gpx".
            if (Utils.extractFilenameWithExt(fileName).equals(Utils.extractFilenameWoExt(fileName))) {
                fileName += "." + Utils.extractExtension(sourcePath);
            }
        }

        // Depends on mCurrentPath ending with a separator, because the name is appended directly.
        String destPath = mCurrentPath + fileName;
        File destFile = new File(destPath);
        if (destFile.exists()) {
            if (destFile.isFile()) {
                Utils.toastNegative(getActivity(), R.string.message_file_exists, null);
            } else {
                Utils.toastNegative(getActivity(), R.string.message_folder_exists, null);
            }
            return false;
        }

        if (action == ACTION_NEW_DIR) {
            try {
                // A false result from mkdirs is turned into an IOException so that it shares the
                // error toast with SecurityException. The list is still refreshed and true is
                // returned.
                if (!destFile.mkdirs()) {
                    throw new IOException();
                }
            } catch (IOException | SecurityException e) {
                String message = destPath + ": " + getResources().getString(R.string.message_folder_create_error);
                Utils.toastNegative(getActivity(), message, e);
            }
            mPrevPath = destPath;
            showFolder(mCurrentPath);
        } else if (action == ACTION_NEW_FILE) {
            // No file is created here. The new path is only handed to the caller as the result.
            processResult(destPath);
        } else if (action == ACTION_RENAME_DIR) {
            mPrevPath = destPath;
            File file = new File(sourcePath);
            // A failed rename shows an error and keeps the dialog open.
            if (!file.renameTo(destFile)) {
                Utils.toastNegative(getActivity(), sourcePath + ": " + getResources().getString(R.string.message_file_error), null);
                return false;
            }
            showFolder(mCurrentPath);
        } else if (action == ACTION_RENAME_FILE) {
            // Set before renaming so that the refreshed list highlights and scrolls to the file
            // under its new name.
            mSelectedFile = destPath;
            File file = new File(sourcePath);
            if (!file.renameTo(destFile)) {
                Utils.toastNegative(getActivity(), sourcePath + ": " + getResources().getString(R.string.message_file_error), null);
                return false;
            }
            showFolder(mCurrentPath);
        }

        return true;
    }

    /**
     * Remembers the path, saves it under the EXTRA_FILE_PREFER key when one was given
     * (onCreateView uses that key to restore a selection), and reports it with a null Uri.
     */
    private void processResult(String filePath) {
        mSelectedFile = filePath;

        if (mFilePrefer != null) {
            mSharedPrefs.edit().putString(mFilePrefer, mSelectedFile).apply();
        }

        ((Listener) getActivity()).processResult(mSelectedFile, null);
    }

    /**
     * Returns true when it handled back by popping the history. False means the history is empty
     * and the caller should do its default back handling. The folder being left becomes mPrevPath
     * so it is highlighted.
     */
    public boolean onBackPressed() {
        int size = mHistory.size();
        if (size > 0) {
            mPrevPath = mCurrentPath;
            showFolder(mHistory.get(size - 1));
            mHistory.remove(size - 1);
            return true;
        }

        return false;
    }

    /**
     * Resolves the storage roots once. mSdCardDir may be null, and several checks later rely on
     * that. The fragment opts into the options menu here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDeviceDir = Utils.getDeviceDirectory(getActivity(), false);
        mSdCardDir = Utils.getSdCardDirectory(getActivity(), false);

        mHistory = new ArrayList<>();

        setHasOptionsMenu(true);
    }

    /**
     * Reads the intent extras, creates the root folders, wires the headline, list and sort
     * controls, and shows the starting folder.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_file_select, container, false);

        Intent intent = getActivity().getIntent();
        mSelectedFile = intent.getStringExtra("EXTRA_FILE");
        mSecondFile = intent.getStringExtra("EXTRA_FILE_SECOND");
        int mode = intent.getIntExtra("EXTRA_MODE", MODE_OPEN);
        // Mode decoding: MODE_OPEN is a read-only file pick, MODE_SELECT is a writable file pick,
        // MODE_OPEN_DIR is a read-only folder pick, and MODE_COPY is a writable file pick with the
        // copy flag set. Any other value sets neither flag, which gives a writable folder pick.
        mIsReadOnly = (mode == MODE_OPEN || mode == MODE_OPEN_DIR);
        mIsFile = (mode == MODE_OPEN || mode == MODE_SELECT || mode == MODE_COPY);
        mIsFileCopy = (mode == MODE_COPY);
        mFileFilter = intent.getStringArrayExtra("EXTRA_FILE_FILTER");
        mFilePrefer = intent.getStringExtra("EXTRA_FILE_PREFER");
        // An explicit EXTRA_FILE takes priority over the path remembered under the preference key.
        if (mSelectedFile == null && mFilePrefer != null) {
            mSelectedFile = mSharedPrefs.getString(mFilePrefer, null);
        }
        mRootPath = intent.getStringExtra("EXTRA_ROOT_PATH");
        String initPath = mDeviceDir + mRootPath;
        // Starts on the SD card only when the selected file already lives there.
        if (mSelectedFile != null && mSdCardDir != null && mSelectedFile.startsWith(mSdCardDir)) {
            initPath = mSdCardDir + mRootPath;
        }

        // try to create directories
        new File(mDeviceDir + mRootPath).mkdirs();
        if (mSdCardDir != null) {
            new File(mSdCardDir + mRootPath).mkdirs();
        }

        // sorting above 100 means that the sort buttons are shown
        mSorting = intent.getIntExtra("EXTRA_SORT", 100 + SORT_TIME);
        // The default of 102 shows the buttons and sorts by time. A value of 1 hides the buttons
        // and sorts by name. A value of 100 hides them and leaves mSorting at 0, under which
        // compareTo treats all entries as equal.
        mIsSortButtons = mSorting > 100;
        mSorting %= 100;
        mIsMenu = intent.getBooleanExtra("EXTRA_MENU", true);

        // global data
        TextView globalTextView = view.findViewById(R.id.globalTextView);
        // The entry for the system pickers appears when .gpx or .zip files are accepted, which
        // includes having no filter.
        if (checkFilter(".gpx") || checkFilter(".zip")) {
            globalTextView.setVisibility(View.VISIBLE);
            globalTextView.setOnClickListener(view1 -> openGlobalData());
        }

        mGlobalDividerView = view.findViewById(R.id.globalDividerView);

        // device
        mDeviceTextView = view.findViewById(R.id.deviceTextView);
        mDeviceTextView.setOnClickListener(v -> showFolder(mDeviceDir + mRootPath));

        // sd card
        mSdCardTextView = view.findViewById(R.id.sdCardTextView);
        mSdCardTextView.setOnClickListener(v -> showFolder(mSdCardDir + mRootPath));

        mPathTextView = view.findViewById(R.id.pathTextView);
        // Only when gpx is the first filter entry does the path headline export the whole current
        // folder through export.
        if (mFileFilter != null && mFileFilter.length > 0 && mFileFilter[0].equals("gpx")) {
            mPathTextView.setOnClickListener(view12 -> export(mCurrentPath));
            mPathTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_right_light, 0);
        }

        mListView = view.findViewById(R.id.fileListView);
        mListView.setOnItemClickListener((adapterView, view13, position, l) -> onItemClick(position));
        // Long-pressing rows opens the context menu. FileAdapter also registers the row icons so a
        // tap on them opens it.
        registerForContextMenu(mListView);

        mNoDataTextView = view.findViewById(R.id.noDataTextView);
        // The first listing already uses mSorting. The programmatic button click below then
        // re-sorts, colours the buttons and scrolls to the top, which replaces the scroll to the
        // selected entry.
        showFolder(initPath);

        if (mIsSortButtons) {
            view.findViewById(R.id.sortButtonsLayout).setVisibility(View.VISIBLE);

            final ImageButton nameSortButton = view.findViewById(R.id.nameSortButton);
            final ImageButton timeSortButton = view.findViewById(R.id.timeSortButton);

            nameSortButton.setOnClickListener(view14 -> {
                // The button colours mark the active order, and the in-place sort is pushed to the
                // same adapter with notifyDataSetChanged.
                mSorting = SORT_NAME;
                nameSortButton.setBackgroundResource(R.color.olive);
                timeSortButton.setBackgroundResource(R.color.olive_light);
                Collections.sort(mFileItems);
                ((FileAdapter) mListView.getAdapter()).notifyDataSetChanged();
                mListView.setSelection(0);
            });

            timeSortButton.setOnClickListener(view15 -> {
                mSorting = SORT_TIME;
                Collections.sort(mFileItems);
                nameSortButton.setBackgroundResource(R.color.olive_light);
                timeSortButton.setBackgroundResource(R.color.olive);
                ((FileAdapter) mListView.getAdapter()).notifyDataSetChanged();
                mListView.setSelection(0);
            });

            // Runs the matching click handler so the initial order is shown with the right button
            // highlighted.
            if (mSorting == SORT_NAME) {
                nameSortButton.callOnClick();
            } else if (mSorting == SORT_TIME) {
                timeSortButton.callOnClick();
            }
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-lists the folder on every resume so that changes made while away, such as a new or
        // copied file, appear.
        showFolder(mCurrentPath);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (mIsMenu) {
            inflater.inflate(R.menu.options_file, menu);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (mIsMenu) {
            // A new file makes sense only in writable file selection. The OK action returns the
            // current folder, which is offered in folder modes and when choosing a copy
            // destination.
            menu.findItem(R.id.action_new_file).setVisible(!mIsReadOnly && mIsFile);
            menu.findItem(R.id.action_new_dir).setVisible(true);
            menu.findItem(R.id.action_ok).setVisible(!mIsFile || mIsFileCopy);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_new_file) {
            performAction(null, ACTION_NEW_FILE, R.string.label_new_file);
        } else if (item.getItemId() == R.id.action_new_dir) {
            performAction(null, ACTION_NEW_DIR, R.string.label_new_folder);
        } else if (item.getItemId() == R.id.action_ok) {
            // The folder being viewed becomes the result.
            processResult(mCurrentPath);
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The up entry gets no context menu, and an unreadable entry gets a toast instead of a
        // menu.
        int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        FileItem fileItem = mFileItems.get(position);
        if (fileItem.type != TYPE_DIR && fileItem.type != TYPE_FILE) {
            return;
        }

        File file = new File(fileItem.filePath);
        if (!file.canRead()) {
            String message = fileItem.filePath + ": " + getResources().getString(R.string.message_file_object_cant_be_read);
            Utils.toastNegative(getActivity(), message, null);
            return;
        }

        getActivity().getMenuInflater().inflate(R.menu.context_file_select, menu);
        menu.setHeaderTitle(fileItem.fileName);
        // Elevations are offered only for names ending in ".gpx". Copy and move are offered only
        // for files, and export only for folders. All three are hidden while choosing a copy
        // destination.
        menu.findItem(R.id.action_elevations).setVisible(fileItem.filePath.endsWith(".gpx"));
        menu.findItem(R.id.action_copy).setVisible(fileItem.type == TYPE_FILE && !mIsFileCopy);
        menu.findItem(R.id.action_move).setVisible(fileItem.type == TYPE_FILE && !mIsFileCopy);
        menu.findItem(R.id.action_export).setVisible(fileItem.type == TYPE_DIR && !mIsFileCopy);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = menuInfo.position;
        String filePath = mFileItems.get(position).filePath;

        // Copy and move open FileCopyActivity in MODE_COPY, limited to the file's extension and
        // rooted at the track directory. The chosen destination comes back in onActivityResult.
        // The list is redrawn first so the source stays highlighted.
        if (item.getItemId() == R.id.action_copy || item.getItemId() == R.id.action_move) {
            mSelectedFile = filePath;
            showFolder(mCurrentPath);
            Intent intent = new Intent(getActivity(), FileCopyActivity.class);
            intent.putExtra("EXTRA_HELP_ID", R.string.help_copy_file);
            String filter = Utils.extractExtension(filePath);
            if (filter != null) {
                intent.putExtra("EXTRA_FILE_FILTER", new String[]{filter});
            }
            intent.putExtra("EXTRA_ROOT_PATH", getResources().getString(R.string.directory_track_files));
            intent.putExtra("EXTRA_MODE", MODE_COPY);
            if (item.getItemId() == R.id.action_copy) {
                intent.putExtra("EXTRA_TITLE", getResources().getString(R.string.action_copy));
                startActivityForResult(intent, REQUEST_COPY_FILE);
            } else if (item.getItemId() == R.id.action_move) {
                intent.putExtra("EXTRA_TITLE", getResources().getString(R.string.action_move));
                startActivityForResult(intent, REQUEST_MOVE_FILE);
            }
        } else if (item.getItemId() == R.id.action_export) {
            export(filePath);
        } else if (item.getItemId() == R.id.action_rename) {
            performAction(filePath, mFileItems.get(position).type == TYPE_DIR ? ACTION_RENAME_DIR : ACTION_RENAME_FILE, R.string.label_new_name);
        } else if (item.getItemId() == R.id.action_elevations) {
            mSelectedFile = filePath;
            showFolder(mCurrentPath);

            FileInputStream fileInputStream;
            try {
                fileInputStream = new FileInputStream(filePath);
            } catch (IOException e) {
                String message = filePath + ": " + getResources().getString(R.string.message_gpx_error);
                Utils.toastNegative(getActivity(), message, e);
                return true;
            }

            GpxViewer gpxViewer = new GpxViewer(getActivity(), null, null, null);
            gpxViewer.setPostRunnable(() -> {
                for (GpxViewer.TrkProperties trkProperty : gpxViewer.getTrkProperties()) {
                    if (trkProperty.routeType.isEmpty()) {
                        trkProperty.routeType = getResources().getString(R.string.prefer_route_type_default);
                    }
                }
                new TrackSaver(gpxViewer, filePath).execute(null);
            }).execute(fileInputStream);
        } else if (item.getItemId() == R.id.action_delete) {
            // Deletes at once, without a confirmation dialog, and refreshes the list.
            Utils.deleteFileOrDir(filePath);
            showFolder(mCurrentPath);
        } else if (item.getItemId() == R.id.action_info) {
            // Shows the full path with the storage prefixes, obtained with the true-flag variants
            // of the Utils getters, replaced by readable labels.
            String deviceStorage = Utils.getDeviceDirectory(getActivity(), true);
            String sdCard = Utils.getSdCardDirectory(getActivity(), true);
            String displayPath = filePath.replace(deviceStorage, getResources().getString(R.string.directory_text_device_storage));
            if (sdCard != null) {
                displayPath = displayPath.replace(sdCard, getResources().getString(R.string.directory_text_sd_card));
            }
            new AlertDialog.Builder(getActivity())
                    .setMessage(displayPath)
                    .setPositiveButton(R.string.button_close, (dialog, which) -> {})
                    .show();
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Results from every request code arrive here, and anything other than RESULT_OK is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intentData) {
        super.onActivityResult(requestCode, resultCode, intentData);

        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == REQUEST_CREATE_DOCUMENT || requestCode == REQUEST_OPEN_DOCUMENT) {
            // The picker accepts any type, so the returned name is checked against the filter
            // before it is reported together with its content Uri.
            DocumentFile documentFile = DocumentFile.fromSingleUri(getActivity(), intentData.getData());
            String fileName = documentFile.getName();
            if (!checkFilter(fileName)) {
                new AlertDialog.Builder(getActivity())
                        .setIcon(R.drawable.ic_alert)
                        .setTitle(fileName)
                        .setMessage(R.string.message_file_type_invalid_more)
                        .setPositiveButton(R.string.button_close, (dialog, which) -> {})
                        .show();
            } else {
                ((Listener) getActivity()).processResult(fileName, intentData.getData());
            }
        } else if (requestCode == REQUEST_OPEN_DOCUMENT_TREE) {
            // A picked folder tree is reported by name and Uri without any filter check.
            DocumentFile documentFile = DocumentFile.fromTreeUri(getActivity(), intentData.getData());
            String fileName = documentFile.getName();
            ((Listener) getActivity()).processResult(fileName, intentData.getData());
        } else if (requestCode == REQUEST_COPY_FILE || requestCode == REQUEST_MOVE_FILE) {
            String destDir = intentData.getStringExtra("EXTRA_FILE");
            File file = new File(destDir);
            // The copy activity may return a folder or a full file path. For a folder, the
            // source's name from Utils.extractFilenameWithExt is appended, so ".../tracks/" with
            // source ".../a.gpx" gives ".../tracks/a.gpx".
            String destPath = (file.isDirectory() ? destDir + Utils.extractFilenameWithExt(mSelectedFile) : destDir);
            Uri uri = intentData.getParcelableExtra("EXTRA_URI");
            // The selected entry is highlighted in the progress colour while the task runs.
            // FileCopierListener clears the colour again.
            mPreferredColor = R.color.progress;
            showFolder(mCurrentPath);
            // The move flag goes to both the copier and the listener, so the task and its success
            // toast agree.
            mFileTask = new FileCopier(getActivity(), new FileCopierListener(getActivity(), mSelectedFile, requestCode == REQUEST_MOVE_FILE),
                    mSelectedFile, destPath, uri, requestCode == REQUEST_MOVE_FILE);
            mFileTask.execute(null);
        } else if (requestCode == REQUEST_EXPORT_FILE) {
            mPreferredColor = R.color.progress;
            showFolder(mCurrentPath);
            // Zips mSelectedFile, which is the folder or current path chosen in export, into the
            // document Uri the user created.
            mFileTask = new FileZipper(getActivity(), new FileCopierListener(getActivity(), mSelectedFile, false),
                    mSelectedFile, null, intentData.getData());
            mFileTask.execute(null);
        }
    }

    /**
     * A running copy or zip is cancelled when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mFileTask != null) {
            if (mFileTask instanceof FileCopier) {
                ((FileCopier) mFileTask).cancel();
            } else if (mFileTask instanceof FileZipper) {
                ((FileZipper) mFileTask).cancel();
            }
        }
    }

    /**
     * Re-saves a parsed GPX track with elevations on a background thread. A progress bar is shown
     * in the hosting activity, which must be an ActivityBase.
     */
    private class TrackSaver extends AsyncProcess<Void, Void, Exception> {
        private GpxViewer gpxViewer;
        private String gpxFile;

        private TrackSaver(GpxViewer gpxViewer, String gpxFile) {
            this.gpxViewer = gpxViewer;
            this.gpxFile = gpxFile;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            ((ActivityBase) getActivity()).showProgressBar(R.string.progress_saving_gpx);
        }

        @Override
        protected Exception doInBackground(Void param) {
            GpxRecorder gpxRecorder = new GpxRecorder(getActivity(), gpxViewer.getTrkGeoPoints(), gpxViewer.getTrkProperties(), gpxViewer.getTrkPois(), false);
            try {
                // The order matters: the track is rebuilt from the parsed points, elevations are
                // added, and the result overwrites the source file.
                gpxRecorder.createTrack(gpxFile, null).obtainElevations().saveTrack(gpxFile, null);
                return null;
            } catch (IOException | ParserConfigurationException | TransformerException | SAXException e) {
                // The exception is returned instead of thrown, so onPostExecute can report it on
                // the UI thread.
                return e;
            }
        }

        @Override
        protected void onPostExecute(Exception exception) {
            super.onPostExecute(exception);

            ((ActivityBase) getActivity()).hideProgressBar();

            if (exception != null) {
                String message = gpxFile + ": " + getResources().getString(R.string.message_gpx_saving_error);
                Utils.toastNegative(getActivity(), message, exception);
            } else {
                Utils.toastPositive(getActivity(), getResources().getString(R.string.message_gpx_saving_elevations_ok));
            }
        }
    }

    /**
     * A list entry. Its ordering depends on the outer mSorting, so changing mSorting and sorting
     * again reorders the same list.
     */
    private class FileItem implements Comparable<FileItem> {
        public int type;
        public int iconId;
        public String fileDescriptor;
        public String fileName, filePath;
        public long fileModified;
        public String fileTime, fileSize;

        @Override
        public int compareTo(FileItem someFileItem) {
            if (mSorting == SORT_NAME) {
                String leftName = fileDescriptor == null ? fileName : fileDescriptor;
                String rightName = someFileItem.fileDescriptor == null ? someFileItem.fileName : someFileItem.fileDescriptor;
                // Prefixing "+" names with "~", which comes after lowercase letters, moves them to
                // the end. For example, "+new" sorts after "zeta".
                if (leftName.startsWith("+")) {
                    leftName = "~" + leftName;
                }
                if (rightName.startsWith("+")) {
                    rightName = "~" + rightName;
                }
                // The type digit is the first character of each key, so the groups stay apart:
                // "2abc" (folder) sorts before "3abc" (file).
                return (type + leftName.toLowerCase()).compareTo(someFileItem.type + rightName.toLowerCase());
            } else if (mSorting == SORT_TIME) {
                if (type != someFileItem.type) {
                    // Types are single digits, so comparing them as strings keeps up, folder, file
                    // order.
                    return String.valueOf(type).compareTo(String.valueOf(someFileItem.type));
                } else if (type == TYPE_DIR) {
                    // In time mode folders stay in name order.
                    return fileName.toLowerCase().compareTo(someFileItem.fileName.toLowerCase());
                } else {
                    // The operands are swapped so that newer files, which have larger timestamps,
                    // come first.
                    return String.valueOf(someFileItem.fileModified).compareTo(String.valueOf(fileModified));
                }
            }

            // Any other mSorting value makes all entries equal, so the stable sort keeps the
            // directory listing order.
            return 0;
        }
    }

    /**
     * Uses mFileItems directly as its data, which is why in-place sorts only need
     * notifyDataSetChanged.
     */
    private class FileAdapter extends ArrayAdapter<FileItem> {
        private Context mContext;

        public FileAdapter(Context context) {
            super(context, 0, mFileItems);
            mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FileItem item = getItem(position);

            // Recycled rows are reused, so every view below is set for every row.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_list, parent, false);
            }

            ImageView imageView = convertView.findViewById(R.id.imageView);
            imageView.setImageResource(item.iconId);
            // Tapping the icon of a folder or file row opens the same context menu as a long
            // press.
            if (item.type == TYPE_DIR || item.type == TYPE_FILE) {
                imageView.setOnClickListener(v -> ((Activity) mContext).openContextMenu(v));
                ((Activity) mContext).registerForContextMenu(imageView);
            }
            TextView textView = convertView.findViewById(R.id.textView);
            File file = new File(item.filePath);
            if (item.fileDescriptor != null) {
                textView.setText(item.fileDescriptor);
            } else if (file.isFile() && mFileFilter != null && mFileFilter.length > 0) {
                textView.setText(item.fileName.replace("." + mFileFilter[0], ""));
            } else {
                textView.setText(item.fileName);
            }
            TextView leftTextView = convertView.findViewById(R.id.leftTextView);
            if (item.type == TYPE_FILE) {
                leftTextView.setText(item.fileSize);
                leftTextView.setVisibility(View.VISIBLE);
            } else {
                leftTextView.setText(null);
                leftTextView.setVisibility(View.GONE);
            }
            TextView rightTextView = convertView.findViewById(R.id.rightTextView);
            if (item.type == TYPE_FILE) {
                rightTextView.setText(item.fileTime);
                rightTextView.setVisibility(View.VISIBLE);
            } else {
                rightTextView.setText(null);
                rightTextView.setVisibility(View.GONE);
            }
            // A background resource of 0 clears the row background for entries that are not
            // highlighted.
            int bgColor = 0;
            int fgColor = android.R.color.tab_indicator_text;
            if (item.type == TYPE_DIR || item.type == TYPE_FILE) {
                // The folder just left takes priority over the selection highlight.
                if (item.filePath.equals(mPrevPath)) {
                    bgColor = R.color.white_plus;
                    fgColor = android.R.color.black;
                } else if (item.filePath.equals(mSelectedFile) ||
                        item.filePath.equals(mSelectedFile + "/") ||
                        item.filePath.equals(mSecondFile) ||
                        item.filePath.equals(mSecondFile + "/")) {
                    // The selection matches with or without a trailing separator, so a selected
                    // folder stored without one is still highlighted.
                    bgColor = mPreferredColor == null ? R.color.gray_light : mPreferredColor;
                    fgColor = android.R.color.black;
                }
            }
            convertView.setBackgroundResource(bgColor);
            textView.setTextColor(ContextCompat.getColor(mContext, fgColor));
            leftTextView.setTextColor(ContextCompat.getColor(mContext, fgColor));
            rightTextView.setTextColor(ContextCompat.getColor(mContext, fgColor));

            return convertView;
        }

    }

    /**
     * Reports copy, move or zip progress in the activity's percentage bar, if the layout has one.
     * On completion it clears the highlight colour and re-lists the folder.
     */
    private class FileCopierListener implements FileDownloader.Listener {
        protected Activity mActivity;
        protected String mSourceFile;
        protected ProgressBar mPercentageProgressBar;
        private boolean mIsMove;

        public FileCopierListener(Activity activity, String sourceFile, boolean isMove) {
            mActivity = activity;
            mSourceFile = sourceFile;
            mIsMove = isMove;
            mPercentageProgressBar = mActivity.findViewById(R.id.percentageProgressBar);
        }

        @Override
        public void updateProgress(int max, int index) {
            if (mPercentageProgressBar != null) {
                mPercentageProgressBar.setVisibility(View.VISIBLE);
                mPercentageProgressBar.setMax(max);
                mPercentageProgressBar.setProgress(index);
            }
        }

        @Override
        public void onBackgroundSuccess() {
        }

        @Override
        public void onSuccess(String result) {
            if (mPercentageProgressBar != null) {
                mPercentageProgressBar.setVisibility(View.GONE);
            }
            if (mIsMove) {
                Utils.toastPositive(mActivity, R.string.message_file_move_success);
            } else {
                Utils.toastPositive(mActivity, R.string.message_file_copy_success);
            }
            // Drops the progress highlight so the entry returns to the normal selection colour
            // after the refresh.
            mPreferredColor = null;
            showFolder(mCurrentPath);
        }

        @Override
        public void onError(String result) {
            if (mPercentageProgressBar != null) {
                mPercentageProgressBar.setVisibility(View.GONE);
            }
            Utils.toastNegative(mActivity, R.string.message_file_copy_error, null);
            // Drops the progress highlight after a failure too, and refreshes so the list shows
            // whatever the task left behind.
            mPreferredColor = null;
            showFolder(mCurrentPath);
        }
    }
}

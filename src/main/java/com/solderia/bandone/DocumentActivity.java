/*
 * Lists saved files in two tabs, newest first: projects (.bop files in the project directory) and
 * recordings (.mp3 files in the mp3 directory). refreshList rebuilds the items list for the
 * current tab, and DocumentAdapter reads that list to draw the rows. The filter and the adapter
 * both read showAudio at call time, so the tab flag must be set before each refresh. Tapping a
 * project opens it in MainActivity, tapping a recording plays it in PlayerDialog, and a long press
 * offers deletion after confirmation.
 */
package com.solderia.bandone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.dialog.PlayerDialog;
import storage.StoragePaths;
import app.util.FileUtils;

import com.umeng.analytics.MobclickAgent;
import com.solderia.bandone.widget.Button;

import java.io.File;
import java.io.FileFilter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Locale;

public class DocumentActivity extends Activity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {
	private DocumentAdapter adapter;
	private ArrayList<DocumentItem> items;
	private DecimalFormat sizeFormat;
	private TextView noItemLabel;
	private PlayerDialog playerDialog;
	/**
	 * True when the recordings tab (position 1) is selected; it starts false, which is the
	 * projects tab.
	 */
	private boolean showAudio;
	/**
	 * Row index saved on a long press and read when the deletion is confirmed.
	 */
	private int selectedPosition;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before refreshList, which reads the directory paths from StoragePaths.
		StoragePaths.init(this);

		items = new ArrayList<>();
		sizeFormat = new DecimalFormat("0.0");
		playerDialog = new PlayerDialog(this);

		setContentView(R.layout.activity_document);

		Button newProjectButton = findViewById(R.id.newProjectButton);
		newProjectButton.setListener(new Button.ButtonListener() {
			@Override
			public void onButtonClick(Button button) {
				Intent intent = new Intent(DocumentActivity.this, LoadingActivity.class);
				// The newProject flag makes LoadingActivity ask MainActivity for a new project.
				intent.putExtra("newProject", true);
				startActivity(intent);
				finish();
			}

			@Override
			public void onToggle(Button button, boolean on) {

			}
		});

		TabLayout tabLayout = findViewById(R.id.documentTab);
		tabLayout.addTab(tabLayout.newTab().setText(R.string.project));
		tabLayout.addTab(tabLayout.newTab().setText(R.string.recording));
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				showAudio = tab.getPosition() == 1;
				refreshList();
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {

			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {

			}
		});

		noItemLabel = findViewById(R.id.noItemLabel);
		adapter = new DocumentAdapter(this);
		ListView documentList = findViewById(R.id.documentList);
		documentList.setAdapter(adapter);
		documentList.setOnItemClickListener(this);
		documentList.setOnItemLongClickListener(this);
		// Registered so that the long-click handler can call openContextMenu.
		registerForContextMenu(documentList);

		refreshList();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private class DocumentFileFilter implements FileFilter {
		@Override
		public boolean accept(File file) {
			// Rejects hidden files (names starting with a dot), directories and names without an
			// extension; after that, the extension must match the current tab.
			if (file.getName().startsWith(".") || file.isDirectory()) {
				return false;
			}
			String ext = FileUtils.getFileExtension(file.getName());
			if (ext == null) return false;
			if (showAudio) {
				return ext.equals("mp3");
			} else {
				return ext.equals("bop");
			}
		}
	}

	private static class LastModifiedComparator implements Comparator<File> {
		@Override
		public int compare(File o1, File o2) {
			return compareByLastModified(o1, o2);
		}

		public int compareByLastModified(File f1, File f2) {
			// Returns -1, 0 or 1 instead of the long difference, so large gaps cannot overflow an
			// int. For example, f1 at 2000 ms and f2 at 1000 ms gives -1, which puts the newer f1
			// first.
			long diff = f1.lastModified() - f2.lastModified();
			if (diff > 0)
				return -1;
			else if (diff == 0)
				return 0;
			else
				return 1;
		}
	}

	private void refreshList() {
		items.clear();

		if (showAudio) {
			File[] files = new File(StoragePaths.mp3Dir).listFiles(new DocumentFileFilter());
			Arrays.sort(files, new LastModifiedComparator());
			for (File file : files) {
				// Sizes under 1024 bytes are shown in bytes, sizes under 1024 K in K, and larger
				// ones in M with one decimal: 512 gives "512 B", 1536 gives "1.5 K" and 2621440
				// gives "2.5 M".
				double size = file.length();
				String infoText;
				if (size / 1024 < 1) {
					infoText = file.length() + " B";
				} else if (size / 1024 < 1024) {
					infoText = sizeFormat.format(size / 1024) + " K";
				} else {
					infoText = sizeFormat.format(size / (1024 * 1024)) + " M";
				}
				DocumentItem item = new DocumentItem();
				item.file = file;
				item.infoText = infoText;
				items.add(item);
			}
		} else {
			File[] files = new File(StoragePaths.projectDir).listFiles(new DocumentFileFilter());
			Arrays.sort(files, new LastModifiedComparator());
			for (File file : files) {
				Calendar modifiedTime = Calendar.getInstance();
				// The modification time is shown after a fixed prefix, in the yyyy-MM-dd HH:mm:ss
				// pattern with 24-hour time.
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
				modifiedTime.setTimeInMillis(file.lastModified());

				DocumentItem item = new DocumentItem();
				item.file = file;
				item.infoText = "最近编辑：" + formatter.format(modifiedTime.getTime());
				items.add(item);
			}
		}

		adapter.notifyDataSetChanged();
		// The empty-state label is shown only when the current tab has no files.
		noItemLabel.setVisibility(items.size() == 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		DocumentItem item = items.get(position);
		if (showAudio) {
			playerDialog.play(item.file.getAbsolutePath());
		} else {
			Intent intent = new Intent(this, MainActivity.class);
			// Passes the file name with its extension and opens MainActivity directly, without
			// going through LoadingActivity.
			intent.putExtra("projectName", item.file.getName());
			startActivity(intent);
			finish();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
		// Stored before the menu opens, because onContextItemSelected does not receive the
		// position.
		selectedPosition = position;
		openContextMenu(adapterView);
		// Returning true consumes the long press.
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(R.string.delete);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu item was added without an id, so it is matched by its delete title text.
		if (item.getTitle().toString().equals(getString(R.string.delete))) {
			AlertDialog dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.delete)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The list is rebuilt only if the file was actually deleted; a failed
							// delete leaves the list as it was.
							if (items.get(selectedPosition).file.delete()) {
								refreshList();
							}
						}
					})
					.setNegativeButton(R.string.cancel, null)
					.create();
			dialog.show();
		}
		return super.onContextItemSelected(item);
	}

	private class ViewHolder {
		ImageView icon;
		TextView nameLabel, infoLabel;
	}

	private class DocumentItem {
		File file;
		String infoText;
	}

	private class DocumentAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		DocumentAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int i) {
			return items.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@SuppressLint("SetTextI18n")
		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			// Reuses a recycled row view and its ViewHolder when one is passed in, and inflates a
			// new row only when view is null.
			ViewHolder holder;

			if (view == null) {
				holder = new ViewHolder();
				view = inflater.inflate(R.layout.document_list_item, viewGroup, false);
				holder.icon = view.findViewById(R.id.itemIcon);
				holder.nameLabel = view.findViewById(R.id.itemLabel);
				holder.infoLabel = view.findViewById(R.id.itemSubLabel);

				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			final DocumentItem item = items.get(i);

			holder.nameLabel.setText(FileUtils.getFileName(item.file.getName(), true, true));
			holder.infoLabel.setText(item.infoText);
			// Every row uses the icon for the current tab.
			holder.icon.setImageResource(showAudio ? R.drawable.audio : R.drawable.document);

			return view;
		}
	}
}

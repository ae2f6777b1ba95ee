/*
 * Lets the user pick one of six save-directory choices from a list and shows that choice's path in
 * a text field, which is editable only for the custom choice. onCreate builds the items, checks
 * the row that matches the stored setting and fills the field through updateUi, which runs again
 * on each row click. The typed custom path is kept in savedPath so that switching rows does not
 * lose it. The apply button runs applyChoice, which saves the settings and closes only when the
 * directory ends up existing, readable and writable.
 */
package jp.obmenix.apps.toripo;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

import jp.obmenix.interfair.Logger;

public class SCConfigSaveDirBasicActivity extends Activity implements AdapterView.OnItemClickListener {

	DirectoryAdapter adapter;
	private ListView listView;
	ArrayList<SaveDirectoryItem> dirItems;
	private Button applyButton;
	private EditText pathField;
	private String savedPath;
	
	// Update pathField with current selection
	private void updateUi(){
	
	// A result of -1 means no row is checked, for example when the stored setting matched none of
	// the items, and the field is then emptied and locked.
	int pos = listView.getCheckedItemPosition();
		
		Logger.log("updateUI %d", pos);

	if(pos >= 0){
	SaveDirectoryItem item = dirItems.get(pos);
		
	// Only the custom item lets the user edit the path, so each other row shows its fixed path in
	// grey.
	pathField.setEnabled(item.isCustom());		
	pathField.setFocusable(item.isCustom());
	pathField.setFocusableInTouchMode(item.isCustom());
		
		if(item.isCustom()){
	// A field that still has focus holds newer text than savedPath.
	if(pathField.hasFocus())
		savedPath = pathField.getText().toString();
	pathField.requestFocus();
	pathField.setTextColor(getResources().getColor(R.color.mainColor));
	pathField.setText(savedPath);
		// Places the cursor after the last character so typing continues the restored path.
		pathField.setSelection(pathField.getText().length());
		}else{
		pathField.setText(UserSettings.getSaveDirPath(item.getSaveDirType()));
		pathField.setTextColor(Color.LTGRAY);
		}
	}else{
	pathField.setText("");
	pathField.setFocusable(false);
	pathField.setFocusableInTouchMode(false);
	pathField.setTextColor(Color.LTGRAY);
	}

		Logger.log("%s", pathField.getText());
	}
	
	private void applyChoice(){
	File dirFile=null;
		
	int pos = listView.getCheckedItemPosition();
		
		if(pos < 0){
		new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.dialogError))
				.setMessage(getResources().getString(R.string.dirError1))
				.setPositiveButton("OK", null).show();
		}else{
		SaveDirectoryItem item = dirItems.get(pos);
			
		// Stays null for non-custom items, so saving a fixed choice also clears any stored custom
		// path.
		String customDirPath = null;	
			
		// Get path
			if(!item.isCustom()){
		String path = UserSettings.getSaveDirPath(item.getSaveDirType());
			dirFile = new File(path);
			}else{ 
			customDirPath = pathField.getText().toString();
			dirFile = new File(customDirPath);	
			}
			
			// Try to mkdirs() and see if it has proper read/write access
			if(!dirFile.exists() || !dirFile.isDirectory() || !dirFile.canRead() || !dirFile.canWrite()){
			
			if(!dirFile.exists() && !dirFile.isDirectory()){
			dirFile.mkdirs();
			}
			
			// Permissions are changed only on an existing directory, so a path where mkdirs failed
			// or that names a plain file skips this step.
			if(dirFile.isDirectory() && (!dirFile.canRead() || !dirFile.canWrite())){
			dirFile.setReadable(true);
			dirFile.setWritable(true);
			}
			
			// Still no good? error message
				if(!dirFile.exists() || !dirFile.isDirectory() || !dirFile.canRead() || !dirFile.canWrite()){
		
				new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.dialogError))
				.setMessage(getResources().getString(R.string.dirError2))
			.setPositiveButton("OK",null).show();
		
				return;
				}
			}
	AppState.settings.saveDir = item.getSaveDirType();
		AppState.settings.customSaveDir = customDirPath;
	AppState.settings.saveSettings();
	finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Logger.log("SCConfigSaveDirBasicActivity.onCreate");

		setContentView(R.layout.activity_save_dir_basic);
		
		dirItems = new ArrayList<SaveDirectoryItem>();
		// Items are added in a fixed order, and the checked list position indexes this list
		// directly in updateUi and applyChoice.
		dirItems.add(new SaveDirectoryItem(this, 16));
		dirItems.add(new SaveDirectoryItem(this, 0));
		dirItems.add(new SaveDirectoryItem(this, 32));
		dirItems.add(new SaveDirectoryItem(this, 48));
		dirItems.add(new SaveDirectoryItem(this, 64));
		dirItems.add(new SaveDirectoryItem(this, 80));
		
		adapter = new DirectoryAdapter(this, R.layout.listitem_dirbasic, dirItems);

		pathField = (EditText) findViewById(R.id.editTextPath);
		
		pathField.setText(null);
		pathField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Keeps the last typed custom path when focus leaves the field, so updateUi can
				// restore it after the user selects a fixed row and then the custom row again.
				if(!hasFocus)
				savedPath = ((EditText)v).getText().toString();
			}
		});
		
		applyButton = (Button) findViewById(R.id.buttonApply);
		applyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				applyChoice();
			}
		});
		
		listView = (ListView) findViewById(R.id.listViewBasicDir);

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		
		int i=0;
		for(SaveDirectoryItem item: dirItems){
			
			if(item.getSaveDirType() == AppState.settings.saveDir){
				listView.setItemChecked(i, true);
				break;
			}
			
			i++;
		}
	
	// Must be set before updateUi so that an initially checked custom row shows the stored path.
	savedPath = AppState.settings.customSaveDir;
	updateUi();		
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		// Asks the adapter to redraw its rows before the path field is refreshed for the new
		// choice.
		adapter.notifyDataSetChanged();
		view.setSelected(true);
	
	// Set pathField text etc.	
	updateUi();	
	}

}

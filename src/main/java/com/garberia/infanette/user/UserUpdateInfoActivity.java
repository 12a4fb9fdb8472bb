/*
 * Collects a family member's nickname, gender, birthday and optional avatar, then saves them to
 * the server. onCreate builds the result handler first, then binds the views, the title-bar
 * actions and the avatar tap, in that order, since each later step uses views or objects from an
 * earlier one. onResume reloads the family record from the local store every time the activity
 * returns. An avatar goes from the camera or album to a crop, and loadAvatar then decodes it into
 * avatarBitmap. The save button sends a plain update or a photo upload depending on whether that
 * bitmap exists, and the server's result codes lead to the main screen, a logout or an error
 * message.
 */
package com.garberia.infanette.user;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garberia.infanette.R;
import com.garberia.infanette.activity.MainActivity;
import com.garberia.infanette.omeview.CustomToast;
import com.garberia.infanette.omeview.XfermodeImageView;
import com.garberia.infanette.util.ActivityStack;
import com.garberia.infanette.util.LoginConflictHandler;
import com.garberia.infanette.util.MyActivity;
import com.garberia.infanette.util.AppUtil;
import com.garberia.infanette.util.json.ErrorMessageUtil;
import com.garberia.infanette.util.json.InfanetteApi;
import com.garberia.infanette.util.dao.ifcimpl.FamilyIfcImpl;
import com.garberia.infanette.util.dialog.ProgressDialogHelper;
import com.garberia.infanette.util.entity.FamilyDTO;
import com.garberia.infanette.util.common.AppSettings;
import com.garberia.infanette.util.common.BitmapHelper;
import com.garberia.infanette.util.common.DisplayUtils;
import com.garberia.infanette.util.common.FileTypeChecker;
import com.garberia.infanette.util.common.PhotoFiles;
import com.garberia.infanette.util.statusbar.TitleBarHelper;
import com.garberia.infanette.web.DataCheckUtil;
import com.garberia.infanette.web.NetworkUtil;
import com.garberia.infanette.wheel.DateWheelPicker;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class UserUpdateInfoActivity extends MyActivity implements
		android.view.View.OnClickListener {
	private InputMethodManager inputMethodManager;
	private EditText etNickName;
	private TextView tvBirthday;
	private View datePanel;
	/**
	 * ivBoy and ivGirl are the tap targets; ivBoyImage and ivGirlImage are the check marks, and
	 * their visibility shows which gender is selected.
	 */
	private ImageView ivBoy, ivGirl, ivBoyImage, ivGirlImage;
	private XfermodeImageView ivAvatar;
	private boolean avatarChanged;
	private FamilyIfcImpl familyDao;
	private FamilyDTO family;
	private LinearLayout profileLayout;
	private String logTag = "UserUpdateInfoActivity";
	private boolean dataLoaded;
	/**
	 * Set to a timestamped .jpg name when the avatar dialog picks a source; the cropped result is
	 * saved under this name in PhotoFiles.USER_DIR.
	 */
	private String photoFileName = "";
	/**
	 * Null means no new avatar, which makes the save button call setFamily instead of
	 * uploadFamilyPhoto.
	 */
	private Bitmap avatarBitmap = null;
	/**
	 * -1 until a gender is tapped, then 1 for boy and 0 for girl; validateInput rejects -1.
	 */
	private int gender = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.getInstance().addActivity(this);
		setContentView(R.layout.activity_complete_profile);

		onAfterInit();
		onInitView();
		onLoadData();
	    onInitData();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Loaded here rather than in onCreate, so the record is refreshed on every return;
		// onResume runs before any click, so family is filled before the save button writes into
		// it.
		familyDao = new FamilyIfcImpl(context);
		family = familyDao.loadFamily();
	}
	@Override
	protected void onInitView() {
		super.onInitView();
		// Cancels any progress dialog still open before the form appears.
		ProgressDialogHelper.cancelProgress();
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		etNickName = (EditText) findViewById(R.id.nick_name);
		tvBirthday = (TextView) findViewById(R.id.user_date);
		ivBoy = (ImageView) findViewById(R.id.select_boy);
		datePanel = findViewById(R.id.add_user_data_list3);

		profileLayout = (LinearLayout) findViewById(R.id.profile_layout);
		ivGirl = (ImageView) findViewById(R.id.select_girl);
		ivBoyImage = (ImageView) findViewById(R.id.select_boy_image);
		ivGirlImage = (ImageView) findViewById(R.id.select_girl_image);

		ivGirl.setOnClickListener(this);
		ivBoy.setOnClickListener(this);
		tvBirthday.setOnClickListener(this);
		etNickName.setOnClickListener(this);
		profileLayout.setOnClickListener(this);

		ivAvatar = (XfermodeImageView) findViewById(R.id.add_iv_avatar);
		dataLoaded = false;
		avatarChanged = false;
	}

	@Override
	protected void onInitData() {
		super.onInitData();
			ivAvatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showAvatarDialog();
				}
			});
	}

	@Override
	protected void onLoadData() {
		TitleBarHelper.setTitleRes(activity, R.string.prefect_profile);
		TitleBarHelper.showLeftLayout(activity).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						transitionType = 2;
						finish();
					}
				});
		TitleBarHelper.showRightButton(activity).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// validateInput shows its own message, so nothing else happens on failure;
						// the form values are copied into family only after the network check
						// passes.
						if (validateInput())
							if (NetworkUtil.isNetworkConnected(activity)) {
								ProgressDialogHelper.showProgress(context,
										R.string.setting_user_management_add_saving);
								family.setBirthday(tvBirthday.getText()
										.toString());
								family.setGender(gender);
								family.setName(etNickName.getText().toString());
								if (avatarBitmap == null) {
									InfanetteApi
											.setFamily(handler, context, family);
								} else {
									InfanetteApi.uploadFamilyPhoto(handler, context,
											photoFileName, avatarBitmap, family);
								}
							} else {
								CustomToast.showToasts(context, R.string.checknet_login);
							}
					}
				});
	}
	/**
	 * Both buttons set photoFileName before leaving the activity, so the crop step in
	 * onActivityResult knows which file to write.
	 */
	private void showAvatarDialog() {
		final Dialog dialog = new Dialog(context, R.style.myDialog);
		LayoutInflater inflater = LayoutInflater
				.from(UserUpdateInfoActivity.this);
		View contentView = inflater.inflate(R.layout.dialog_change_avater,
				null);
		Button btnCamera = (Button) contentView
				.findViewById(R.id.changeAvatarDialog_takePhoto);
		btnCamera.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				photoFileName = buildPhotoFileName() + ".jpg";
				PhotoFiles.takePhoto(UserUpdateInfoActivity.this, photoFileName,
						avatarBitmap);
				dialog.dismiss();
			}

		});
		Button btnAlbum = (Button) contentView
				.findViewById(R.id.changeAvatarDialog_album);
		btnAlbum.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				photoFileName = buildPhotoFileName() + ".jpg";
				PhotoFiles.pickPhoto(UserUpdateInfoActivity.this);
				dialog.dismiss();
			}
		});
		dialog.setContentView(contentView);
		dialog.show();
	}
	private String buildPhotoFileName() {
		return "infanette_" + AppUtil.getTimestampForFile();
	}

	private boolean validateInput() {
		boolean result = false;

		// Checks run in order, and only the first one that fails shows its message.
		if (etNickName.getText().toString() == null
				|| etNickName.getText().toString().length() == 0
				|| etNickName.getText().toString().equals("")) {// 是否输入了昵称
			CustomToast.showToasts(context, R.string.more_user_management_add_tip_1);
		} else if (DataCheckUtil.hasIllegalChars(etNickName.getText().toString())) {// 是否含非法字符
			CustomToast.showToasts(context, R.string.more_user_management_add_tip_8);
		} else if (gender == -1) {// 性别未选择
			CustomToast.showToasts(context, R.string.more_user_management_no_gender);
		}
		else if (tvBirthday.getText().toString()
				.equals(getString(R.string.input_brithday))
				|| tvBirthday.getText().length() < 9) {// 生日没有选择
			// Reached when the text still equals the placeholder or is shorter than 9 characters;
			// a value from formatDate has 10 characters (yyyy-MM-dd), so it passes.
			CustomToast.showToasts(context, R.string.more_user_management_no_brithday);
		} else {
			result = true;
		}
		return result;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// This URI is used in the album case; the camera case replaces it with the file built from
		// photoFileName.
		Uri uri = PhotoFiles.getResultUri(requestCode, resultCode,
				data);
		switch (requestCode) {
		case 0:// 自拍
			switch (resultCode) {
			case RESULT_OK:
				/* 处理自拍并定义所保存的路径 */
				if (!(DataCheckUtil.isEmpty(photoFileName))) {
					uri = Uri.fromFile(new File(PhotoFiles.USER_DIR,
							photoFileName));
					BitmapHelper.startCrop(uri, this);
					Log.e(logTag, "执行第2步");
					avatarChanged = true;
				}
				Log.e(logTag, "执行第3步");
				break;
			case RESULT_CANCELED:
				// Cancelling the camera clears any avatar chosen earlier, so the next save goes
				// through setFamily.
				avatarBitmap = null;
				Log.e(logTag, "执行第一步");
				break;
			}
			break;
		case 1:// 从相册选
			System.out.println("requestCode::BitmapUtil.PIC_FROM_PHOTOALBUM");
			if (uri != null) {
				Log.e(logTag, "执行第4步");
				String path = PhotoFiles.resolveImagePath(uri, this);
				File f = new File(path);
				// Only files whose type is one of these image types are cropped; any other file
				// only shows a message.
				if (FileTypeChecker.isFileType(new String[] { "jpg", "png",
						"gif", "tif", "bmp", "jpeg" }, f))
					BitmapHelper.startCrop(Uri.fromFile(f), this);
				else {
					CustomToast.showToasts(context,
							R.string.more_user_management_no_show_drawable);
				}
				avatarChanged = true;
			}
			Log.e(logTag, "执行第5步");
			break;
		case 2:// 裁切
			System.out.println("requestCode::BitmapUtil.PIC_FROM_CUTPHOTO");
			Bundle extras = null;
			if (data != null) {
				extras = data.getExtras();
				Log.e(logTag, "执行第6步");
				if (extras != null) {
					int saveSize = AppSettings.getPicSaveSize(this);
					System.out.println(photoFileName);
					File f = new File(PhotoFiles.USER_DIR, photoFileName);
					try {
						// f.length() is in bytes, and integer division gives whole kilobytes. A
						// 600 KB file gives 600 > 512, so the save size is multiplied by ten. A
						// file of 524,799 bytes gives 512 and keeps the configured size. A missing
						// file has length 0 and also keeps it.
						if (f.length()/1024>512) {
							saveSize *= 10;
						}
						BitmapHelper.saveCroppedBitmap(data, saveSize, f.getPath());
						// The avatar counts as changed only if the saved file exists afterwards.
						if (loadAvatar(f)) {
							Log.e(logTag, "执行第7步");
							avatarChanged = true;
						}
					} catch (FileNotFoundException e) {
						System.out.println(e.toString());
						Log.e(logTag, "执行第8步");
						avatarChanged = false;
						CustomToast.showToasts(context, R.string.error);
					}
				}
			}
			break;
		}
	}

	public boolean loadAvatar(File f) {
		boolean result = false;
		if (f.exists()) {
			result = true;
			// Both target dimensions are 73 dp converted to pixels, so the sample size reduces the
			// decoded image to about the avatar view's size.
			int width = DisplayUtils.dipToPx(this, 73.0F);
			int height = DisplayUtils.dipToPx(this, 73.0F);
			int sampleSize = BitmapHelper.calculateSampleSize(f.getPath(),
					width, height);
			try {
				// If decoding throws, avatarBitmap keeps its earlier value and the method still
				// returns true, because the result depends only on the file existing.
				avatarBitmap = BitmapHelper.decodeFile(
						f.getPath(), sampleSize);
			} catch (Exception e) {
				e.printStackTrace();
			}
			ivAvatar.setImageBitmap(avatarBitmap);
			ivAvatar.setBackgroundResource(R.color.transparent);
		}
		return result;
	}

	@Override
	protected void onAfterInit() {
		super.onAfterInit();
		// Maps save result codes: 0 is success, 6 is handled by
		// LoginConflictHandler.logoutOnOtherDevice, and any other code is shown through
		// ErrorMessageUtil.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// 成功
				case 0:
					ProgressDialogHelper
							.showThenDismiss(R.string.more_user_management_add_tip_submited);
					// After 1500 ms the main screen starts and ActivityStack finishes every
					// activity except the main one; this activity was added to that stack in
					// onCreate.
					postDelayed(new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent(context, MainActivity.class);
							startActivity(intent);
							ActivityStack.getInstance().finishAllExceptMain();
						}
					}, 1500);
					break;
				case 6:
					LoginConflictHandler.logoutOnOtherDevice(activity);
					break;
				default:
					ProgressDialogHelper
							.showThenDismiss(R.string.more_user_management_add_tip_no_submited);
					CustomToast.showToasts(context,
							ErrorMessageUtil.getErrorMessage(context, msg.what));
					break;
				}
			}
		};
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		transitionType = 2;
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_date:
			// Fills the field with the day before the current date, then attaches a
			// DateWheelPicker to the panel and the text view. Focus moves to the nickname field so
			// the keyboard can be hidden through its window token, and is then cleared.
			tvBirthday.setText(formatDate(Calendar.getInstance(), -1));
			new DateWheelPicker(activity, datePanel, tvBirthday);
			etNickName.requestFocus();
			datePanel.setVisibility(View.VISIBLE);
			inputMethodManager.hideSoftInputFromWindow(
					etNickName.getWindowToken(), 0);
			etNickName.clearFocus();
			break;
		case R.id.profile_layout:
			// Tapping the surrounding layout hides the date panel again.
			datePanel.setVisibility(View.GONE);
			break;
		case R.id.select_boy:
			// Tapping the gender that is already selected does nothing; otherwise the check marks
			// swap and gender is updated.
			if (ivBoyImage.getVisibility() == View.GONE) {
				ivGirlImage.setVisibility(View.GONE);
				ivBoyImage.setVisibility(View.VISIBLE);
				gender = 1;
			}
			break;
		case R.id.select_girl:
			if (ivGirlImage.getVisibility() == View.GONE) {
				ivBoyImage.setVisibility(View.GONE);
				ivGirlImage.setVisibility(View.VISIBLE);
				gender = 0;
			}
			break;
		}
	}

	/**
	 * Changes the calendar passed in by days and formats it as yyyy-MM-dd.
	 */
	public static String formatDate(Calendar calendar, int days) {
		// Calendar.add rolls over between months, so -1 on the first day of a month gives the last
		// day of the previous month; SimpleDateFormat uses the default locale and time zone.
		calendar.add(Calendar.DAY_OF_MONTH, days);
		Date date = calendar.getTime();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(date);
	}
}

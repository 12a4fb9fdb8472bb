/*
 * Lets the user edit a family profile (nickname, gender, birthday and avatar) and save it to the
 * server. onCreate calls onLoadData, onInitView, onAfterInit and onInitData in that order: this
 * wires the save button, finds the views and loads the stored family, builds the reply handler,
 * then fills the form. An avatar change goes from a dialog to the camera or gallery, then through
 * a crop, and is decoded back into avatarBitmap. Saving validates the form, copies it into family
 * and sends either an avatar upload or a plain profile update, whose reply the handler handles.
 */
package com.garberia.infanette.fragment.mine;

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
import android.view.View.OnClickListener;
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
import com.garberia.infanette.util.LogUtil;
import com.garberia.infanette.util.LoginConflictHandler;
import com.garberia.infanette.util.MyActivity;
import com.garberia.infanette.util.PrefsUtil;
import com.garberia.infanette.util.AppUtil;
import com.garberia.infanette.util.json.ErrorMessageUtil;
import com.garberia.infanette.util.json.InfanetteApi;
import com.garberia.infanette.util.dao.FamilyDao;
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

/**
 * [编辑资料]修改个人资料
 */
public class ChangeProfileActivity extends MyActivity implements OnClickListener{

	private String logTag = ChangeProfileActivity.class.getSimpleName();
	
	private EditText nickNameEdit;
	private TextView birthdayText;
	
	private ImageView selectBoyButton;
	private ImageView selectGirlButton;
	private ImageView selectBoyImage;
	private ImageView selectGirlImage;
	private LinearLayout profileLayout;

	private XfermodeImageView avatarImage;
	
	private View dataListView;
	/**
	 * Name of the image file under PhotoFiles.USER_DIR; each dialog button sets it before
	 * launching, and the camera and crop results read it back.
	 */
	private String photoFileName = "";
	private boolean avatarChanged;
	
	/**
	 * The avatar on screen: it comes from the intent extra or from the cropped file, and a
	 * cancelled camera shot resets it to null.
	 */
	private Bitmap avatarBitmap = null;
	
	private InputMethodManager inputMethodManager;
	
	private FamilyDao familyService;
	private FamilyDTO family;
	
	/**
	 * -1 means no gender has been picked, which validateInput rejects; the boy button sets 1 and
	 * the girl button sets 0.
	 */
	private int gender = -1;
	private boolean dataReady;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_profile);
		
		// onLoadData runs before the views are found, but its listeners read the fields only when
		// tapped, and by then onInitView and onAfterInit have set them.
		onLoadData();
		
		onInitView();
		onAfterInit();
		onInitData();
	}

	@Override
	protected void onLoadData() {
		super.onLoadData();
		
		TitleBarHelper.setTitleRes(activity, R.string.mine_change_profile);
		TitleBarHelper.showLeftLayout(activity).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TitleBarHelper.showRightButton(activity).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (validateInput()) {
					if (NetworkUtil.isNetworkAvailable(activity)) {
						ProgressDialogHelper.showProgress(context, R.string.setting_user_management_add_saving);
						// family is null when loadFamily failed in onInitView; a new DTO is then
						// filled and sent.
						if (family == null) {
							family = new FamilyDTO();
						}
						family.setBirthday(birthdayText.getText().toString());
						family.setGender(gender);
						family.setName(nickNameEdit.getText().toString());
						// 完善用户资料的时候，如果头像发生改变 就执行上传头像请求 如果头像没有改变 就执行修改个人信息请求
						if (!(avatarBitmap == null || avatarBitmap.toString().equals(PrefsUtil.getBitmapEquse(context)))) {
							InfanetteApi.uploadFamilyPhoto(handler, context, photoFileName, avatarBitmap, family);
						} else {
							InfanetteApi.setFamily(handler, context, family);
						}
					} else {
						CustomToast.showToasts(context, R.string.checknet_login);
					}
				}
			}
		});
	}
	// 验证数据的正确性
	private boolean validateInput() {
		// The checks run in order and only the first one that fails shows a toast; the result is
		// true only when every check passes.
		boolean dataReady = false;
		if (nickNameEdit.getText().toString() == null || nickNameEdit.getText().toString().length() == 0 || nickNameEdit.getText().toString().equals("")) {
			CustomToast.showToasts(context, R.string.more_user_management_add_tip_1);
		} else if (DataCheckUtil.hasIllegalChars(nickNameEdit.getText().toString())) {
			CustomToast.showToasts(context, R.string.more_user_management_add_tip_8);
		} else if (gender == -1) {
			CustomToast.showToasts(context, R.string.more_user_management_no_gender);
		} else if (birthdayText.getText().toString().equals(getString(R.string.input_brithday)) || birthdayText.getText().length() < 9) {
			CustomToast.showToasts(context, R.string.more_user_management_no_brithday);
		} else {
			dataReady = true;
		}
		return dataReady;
	}
	
	@Override
	protected void onInitView() {
		super.onInitView();
		
		try {
			familyService = new FamilyIfcImpl(context);
			// 加载用户信息
			family = familyService.loadFamily();
			// Any failure here is only logged. family may then be null: onInitData skips
			// filling the form, and saving starts a new record.
			LogUtil.debug("xx", "加载family " + family.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		birthdayText = (TextView) findViewById(R.id.mine_user_date);
		nickNameEdit = (EditText) findViewById(R.id.mine_nick_name);
		selectBoyButton = (ImageView) findViewById(R.id.mine_select_boy);
		selectGirlButton = (ImageView) findViewById(R.id.mine_select_girl);
		selectBoyImage = (ImageView) findViewById(R.id.mine_select_boy_image);
		selectGirlImage = (ImageView) findViewById(R.id.mine_select_girl_image);
		selectBoyButton.setOnClickListener(this);
		selectGirlButton.setOnClickListener(this);
		birthdayText.setOnClickListener(this);
		profileLayout = (LinearLayout) findViewById(R.id.mine_profile_layout);
		profileLayout.setOnClickListener(this);
		
		avatarImage = (XfermodeImageView) findViewById(R.id.mine_add_iv_avatar);
		dataListView = findViewById(R.id.mine_add_user_data_list3);
		dataReady = false;
		avatarChanged = false;
	}
	// 初始化 家庭信息
	@Override
	protected void onInitData() {
		super.onInitData();
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// An intent with extras is expected to carry a "bitmap" parcelable; its toString is saved
		// in preferences so the save button can tell whether the avatar was replaced later.
		if (intent != null && bundle != null) {
			avatarBitmap = intent.getParcelableExtra("bitmap");
			avatarImage.setImageBitmap(avatarBitmap);
			PrefsUtil.setBitmapEquse(context, avatarBitmap.toString());
			avatarImage.setBackgroundResource(R.color.transparent);
		}
		if (family != null) { // 如果存在家庭信息 填入家庭信息
			nickNameEdit.setText(family.getName());
			birthdayText.setText(family.getBirthday());
			// The stored gender drives the same check marks that tapping the gender buttons does.
			gender = family.getGender();
			updateGenderSelection(gender);
		}
		avatarImage.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showAvatarDialog();
			}
		});
	}
	
	/**
	 * Shows the girl mark for 0 and the boy mark for 1, and hides both for any other value, such
	 * as the unset -1.
	 */
	private void updateGenderSelection(int gender) {
		switch (gender) {
		case 0: {
			selectGirlImage.setVisibility(View.VISIBLE);
			selectBoyImage.setVisibility(View.GONE);
		}
			break;
		case 1: {
			selectGirlImage.setVisibility(View.GONE);
			selectBoyImage.setVisibility(View.VISIBLE);
		}
			break;
		default: {
			selectGirlImage.setVisibility(View.GONE);
			selectBoyImage.setVisibility(View.GONE);
		}
			break;
		}
	}
	
	// 切换头像
	private void showAvatarDialog() {
		// 自定义 一个对话框显示照相机 or 图库
		final Dialog changeAvatarDialog = new Dialog(context, R.style.myDialog);
		// 取出 对话框里的控件
		View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_change_avater, null);
		Button takePhotoButton = (Button) dialogView.findViewById(R.id.changeAvatarDialog_takePhoto);
		Button picFromAlbumButton = (Button) dialogView.findViewById(R.id.changeAvatarDialog_album);
		// 设置 1.拍照按钮的点击事件
		takePhotoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both buttons fix photoFileName before launching, so the later crop reads from
				// and writes to that same file under PhotoFiles.USER_DIR.
				photoFileName = buildPhotoFileName() + ".jpg";
				// 拍照
				PhotoFiles.takePhoto(ChangeProfileActivity.this, photoFileName, avatarBitmap);
				// 点击关闭对话框
				changeAvatarDialog.dismiss();
			}
		});
		// 设置 2.图库界面 的点击事件
		picFromAlbumButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				photoFileName = buildPhotoFileName() + ".jpg";
				// 打开图库
				PhotoFiles.pickPhoto(ChangeProfileActivity.this);
				// 关闭对话框
				changeAvatarDialog.dismiss();
			}
		});
		changeAvatarDialog.setContentView(dialogView);
		changeAvatarDialog.show();
	}
	// 拍照 和从图库选取的文件名 和设置头像需要
	private String buildPhotoFileName() {
		StringBuilder builder = new StringBuilder();
		// The name is "infanette_" plus a timestamp from AppUtil; the callers append ".jpg".
		builder.append("infanette_").append(AppUtil.getTimestampForFile());
		return builder.toString();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Code 1 is the gallery pick and code 2 is the crop result; code 0 crops the file named
		// photoFileName, which is the name takePhoto was given. Codes 1 and 0 both start a crop,
		// whose result comes back as code 2.
		Uri uri = PhotoFiles.getResultUri(requestCode, resultCode, data);
		switch (requestCode) {
		case 1: {
			System.out.println("requestCode::BitmapUtil.PIC_FROM_PHOTOALBUM");
			if (uri != null) {
				Log.e(logTag, "执行第4步");
				String filePath = PhotoFiles.resolveImagePath(uri, this);
				File file = new File(filePath);
				// 判断照片是否合法
				if (FileTypeChecker.isFileType(new String[] {"jpg", "png", "gif", "tif", "bmp", "jpeg"}, file)) {
					BitmapHelper.startCrop(Uri.fromFile(file), this);
				} else {
					CustomToast.showToasts(context, R.string.more_user_management_no_show_drawable);
				}
				avatarChanged = true;
			}
			Log.e(logTag, "执行第5步");
		}
			break;
		case 0: {
			switch (resultCode) {
			case RESULT_OK: {
				if (!DataCheckUtil.isEmpty(photoFileName)) {
					// 裁剪照片
					BitmapHelper.startCrop(Uri.fromFile(new File(PhotoFiles.USER_DIR, photoFileName)), this);
					Log.e(logTag, "执行第2步");
					avatarChanged = true;
				}
				Log.e(logTag, "执行第3步");
			}
				break;

			case RESULT_CANCELED: {
				// Cancelling clears avatarBitmap, so a later save sends only the profile update.
				avatarBitmap = null;
				Log.e(logTag, "执行第一步");
			}
				break;
			default:
				break;
			}
		}
			break;
		case 2: {
			System.out.println("requestCode::BitmapUtil.PIC_FROM_CUTPHOTO");
			if (data != null) {
				Bundle extras = data.getExtras();
				Log.e(logTag, "执行第6步");
				if (extras != null) {
					int size = AppSettings.getPicSaveSize(this);
					System.out.println(photoFileName);
					File file = new File(PhotoFiles.USER_DIR, photoFileName);
					try {
						// The size is read from the file before the cropped data is saved over it;
						// a 600 KiB file gives 600 > 512, so the configured save size is
						// multiplied by 10.
						if (file.length() / 1024L > 512L) {
							size *= 10;
						}
						// Writes the cropped image to the file and then decodes it for display; a
						// FileNotFoundException from this step shows an error toast.
						BitmapHelper.saveCroppedBitmap(data, size, file.getPath());
						if (loadAvatarFromFile(file)) {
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
		}
			break;
		}
	}
	
	/**
	 * Returns whether the file exists; when it does, decodes it downsampled toward a 73 dp square
	 * and shows it. If the decode throws, avatarBitmap keeps its previous value and that value is
	 * shown.
	 */
	public boolean loadAvatarFromFile(File file) {
		boolean fileExists = file.exists();
		if (fileExists) {
			int avatarSize = DisplayUtils.dipToPx(this, 73.0F);
			int sampleSize = BitmapHelper.calculateSampleSize(file.getPath(), avatarSize, avatarSize);
			try {
				avatarBitmap = BitmapHelper.decodeFile(file.getPath(), sampleSize);
			} catch (Exception e) {
				e.printStackTrace();
			}
			avatarImage.setImageBitmap(avatarBitmap);
			avatarImage.setBackgroundResource(R.color.transparent);
		}
		return fileExists;
	}

	@Override
	protected void onAfterInit() {
		super.onAfterInit();
		// handler must exist before the save button is tapped, because both network calls report
		// through a Message whose what field carries the status.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0: {
					// Status 0 is success: a done text replaces the progress dialog, and 1.5 s
					// later MainActivity is started and this screen finishes.
					ProgressDialogHelper.showThenDismiss(R.string.more_user_management_add_tip_submited);
					// 延迟1.5s后跳转到主界面
					postDelayed(new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent(ChangeProfileActivity.this, MainActivity.class);
							startActivity(intent);
				            transitionType = 2;
				            finish();
						}
					}, 1500);
				}
					break;
				case 6: // 他处登录
					LoginConflictHandler.logoutOnOtherDevice(activity);
					break;
				case 2000: // 失败
				// Any status other than 0 and 6, including 2000, closes the progress dialog with a
				// failure text and toasts the message that ErrorMessageUtil maps from that status.
				default: {
					ProgressDialogHelper.showThenDismiss(R.string.more_user_management_add_tip_no_submited);
					CustomToast.showToasts(context, ErrorMessageUtil.getErrorMessage(context,msg.what));
				}
					break;
				}
			}
		};
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Sets transitionType to 2 after the default back handling, as the success path does
		// before it finishes.
		transitionType = 2;
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mine_select_boy: { // show boy 选择性别为男
			gender = 1;
			updateGenderSelection(gender);
		}
			break;
		case R.id.mine_select_girl: { // show girl 选择性别为女
			gender = 0;
			updateGenderSelection(gender);
		}
			break;
		case R.id.mine_user_date: { // 生日滑轮选择
			// An empty birthday is first set to yesterday, giving the wheel a starting date; the
			// wheel list is then shown, the keyboard is hidden and the nickname field loses focus.
			if (birthdayText.getText().length() < 1) {
				birthdayText.setText(addDays(Calendar.getInstance(), -1));
			}
			new DateWheelPicker(activity, dataListView, birthdayText);
			nickNameEdit.requestFocus();
			dataListView.setVisibility(View.VISIBLE);
			//隐藏软键盘
			inputMethodManager.hideSoftInputFromWindow(nickNameEdit.getWindowToken(), 0);
			nickNameEdit.clearFocus();
		}
			break;
		case R.id.mine_profile_layout: // 点击其他区域 滑轮选择器隐藏
			// A tap elsewhere in the profile layout hides the wheel list.
			dataListView.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	/**
	 * 将日期加上指定天数并格式化
	 * @param calendar 起始日期
	 * @param days 天数
	 * @return yyyy-MM-dd
	 */
    public static String addDays(Calendar calendar, int days) {  
        // The passed calendar is moved in place, so the caller's instance changes as well; a
        // calendar on the first day of a month with days -1 gives the last day of the previous
        // month.
        calendar.add(Calendar.DAY_OF_MONTH, days);  
        Date d = calendar.getTime();  
        return new SimpleDateFormat("yyyy-MM-dd").format(d);
    }  
}

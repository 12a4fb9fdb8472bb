/*
 * Sends account, device, photo and order requests to a remote server and reports each outcome to a
 * caller-supplied Handler. Each public request method starts a worker through ThreadUtil, builds a
 * parameter map and posts it with HttpClient.post under an action name. It then parses the JSON
 * reply and sends an integer what code, with an optional payload, through sendMessage or
 * sendMessageObject. Most calls read the member id and client key from PrefsUtil; login and
 * getMemberInfo are the methods here that store the member id. Several replies are written back
 * into PrefsUtil or into the local family table through FamilyIfcImpl. Some calls post a flat map,
 * while others first turn their map into one JSON string and send it as the single field dataJson.
 */
package com.garberia.infanette.util.json;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.garberia.infanette.R;
import com.garberia.infanette.fragment.airlink.AirlinkHandlers;
import com.garberia.infanette.util.FileRenamer;
import com.garberia.infanette.util.LogUtil;
import com.garberia.infanette.util.PrefsUtil;
import com.garberia.infanette.util.ThreadUtil;
import com.garberia.infanette.util.dao.FamilyDao;
import com.garberia.infanette.util.dao.ifcimpl.FamilyIfcImpl;
import com.garberia.infanette.util.dialog.ProgressDialogHelper;
import com.garberia.infanette.util.entity.FamilyDTO;
import com.garberia.infanette.util.entity.OrdersDTO;
import com.garberia.infanette.util.common.PhotoFiles;
import com.garberia.infanette.web.HttpClient;
import com.garberia.infanette.web.StreamUtil;

import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and one static field, so there is no per-instance state; every call is
 * independent, and any shared state lives in PrefsUtil and the family table.
 */
public class InfanetteApi {

    /**
     * Log tag used by login and getMemberInfo; the other methods pass their own literal tags to
     * LogUtil.
     */
    private static String logTag = "InfanetteJsonUtil";

    /**
     * Posts the username and password as a flat map to the Login action. When err_code is 0, it
     * stores the member id and client key, sets the open-app flag and replaces the local family
     * row from data.info. It then sends 0 with the server msg if the birthday is non-empty, or
     * 6001 otherwise. A non-zero err_code is forwarded as the what code with the server msg. A
     * null reply or any exception while parsing sends 2000 with a null payload.
     */
    public static void login(final Handler handler, final Context context, final String username,
                             final String password) {
        try {

            // The progress dialog is shown on the calling thread before the worker starts.
            ProgressDialogHelper.showProgress(context, R.string.loading);
            // Everything from here on runs on the worker thread, so results reach the caller only
            // through Handler messages, never as a return value.
            ThreadUtil.startThread(new Runnable() {
                @Override
                public void run() {
                    // A flat map: username and password travel as separate form fields, not
                    // wrapped under dataJson as in registerByPhone.
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("username", username);
                    params.put("password", password);

                    // A null return is treated as "no reply", and control falls through to the
                    // 2000 message at the end of run().
                    String resultStr = HttpClient.post("Login", params);

                    LogUtil.info(logTag, "params::username=" + username);
                    LogUtil.info(logTag, "resultStr::" + resultStr);
                    if (null != resultStr) {
                        try {
                            JSONObject jsonObj = new JSONObject(resultStr);
                            // Login judges success by err_code alone, while most other methods
                            // here check ret first.
                            int errCode = jsonObj.getInt("err_code");
                            // msg is required even on success, because it is passed to the handler
                            // in every branch; a reply without msg throws and ends in 2000.
                            String msg = jsonObj.getString("msg");

                            if (errCode == 0) {// 登陆成功
                                // The data object must carry id, clientKey and info.birthday; a
                                // missing key throws into the catch below.
                                JSONObject dataObject = jsonObj.getJSONObject("data");
                                int memberId = dataObject.getInt("id");
                                String clientKey = dataObject.getString("clientKey");

                                // These two values are what setFamily, getLatestNews,
                                // deviceBinding and the others later read back from PrefsUtil, so
                                // they must be stored before any of those calls.
                                PrefsUtil.setMemberId(context, memberId);
                                PrefsUtil.setClientKey(context, clientKey);

                                // 判断是否需要保存用户信息
                                String birthday = dataObject.getJSONObject("info").getString("birthday");

                                // The open-app flag is set true on every successful login;
                                // getLatestNews sets it false after a good poll, and addTrial sets
                                // it true again.
                                PrefsUtil.setOpenApp(context, true);

                                // 保存用户信息
                                saveFamilyFromJson(context, dataObject);

                                // Both null and "" count as missing. For example, a reply with
                                // birthday "" stores the credentials and family row, yet reports
                                // 6001 instead of 0, which lets the caller ask for a birthday.
                                if (null != birthday && !birthday.equals("")) {
                                    sendMessage(handler, 0, msg);// 成功

                                } else {
                                    // 生日为空
                                    sendMessage(handler, 6001, msg);
                                }
                            } else {
                                // 登录失败
                                sendMessage(handler, errCode, msg);
                                // Returning here, together with the return after the try block,
                                // means the final 2000 message is only reached when resultStr is
                                // null.
                                return;
                            }
                        } catch (Exception e) {
                            // The preference writes above are not undone, so a reply that fails
                            // late (for example, with no msg) can leave credentials stored while
                            // the handler sees 2000.
                            sendMessage(handler, 2000, null);// 出现异常
                            e.printStackTrace();
                        }
                        // Ends run() after any non-null reply, whether parsing succeeded or not,
                        // so the caller gets exactly one message.
                        return;
                    }
                    // Reached only when HttpClient.post returned null.
                    sendMessage(handler, 2000, null);// 出现异常
                }
            });
        } catch (Exception e) {
            // Catches only failures in showing the dialog or starting the thread; exceptions
            // inside run() are handled by the inner catches.
            sendMessage(handler, 2000, null);// 出现异常
            e.printStackTrace();
        }
    }

    /**
     * Copies seven fields from jObj.info into a new FamilyDTO and replaces the stored family data
     * with it. It runs on the caller's thread, which is the login worker here, and it sends no
     * message.
     */
    public static void saveFamilyFromJson(Context context, JSONObject jObj) {

        FamilyDTO family = new FamilyDTO();

        JSONObject infoJson;
        try {
            // Every getter below runs before the DAO is touched, so a missing key such as
            // expiration_date throws before clearFamily and leaves the table as it was.
            infoJson = jObj.getJSONObject("info");

            family.setName(infoJson.getString("name"));
            family.setAvatar(infoJson.getString("avatar"));
            // gender, family_id and member_id must be JSON numbers or numeric strings, because
            // getInt throws on anything else.
            family.setGender(infoJson.getInt("gender"));
            family.setFamily_id(infoJson.getInt("family_id"));
            family.setMember_id(infoJson.getInt("member_id"));
            family.setBirthday(infoJson.getString("birthday"));
            family.setExpiration_date(infoJson.getString("expiration_date"));

            // A new DAO is created per call, bound to the given context.
            FamilyDao fdao = new FamilyIfcImpl(context);
            // Clearing comes before saving, so the saved row takes the place of whatever the table
            // held rather than being added beside it.
            fdao.clearFamily();
            fdao.saveFamily(family);

        } catch (JSONException e1) {
            // The exception is only printed, so login still goes on to report success or 6001 even
            // when this save did not happen.
            e1.printStackTrace();
        }
    }

    /**
     * Registers an account by phone. It wraps phone, verify_code and password into one JSON
     * string, posts it as dataJson to Register, and sends 0 when ret is 0 or err_code otherwise.
     * The payload is "" in both cases, and 2000 with null is sent on a parse failure.
     */
    public static void registerByPhone(final Handler handler, final Context context,
                                       final String phone, final String password,
                                       final int verifyCode) {
        try {

            // The progress dialog is shown before the worker thread starts.
            ProgressDialogHelper.showProgress(context, R.string.saving);

            ThreadUtil.startThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // verifyCode is an int, so it is serialized as a JSON number, not a
                        // string.
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("phone", phone);
                        map.put("verify_code", verifyCode);
                        map.put("password", password);

                        // For example, phone "p", code 1234 and password "x" become one string
                        // such as {"phone":"p","verify_code":1234,"password":"x"}. The key order
                        // follows HashMap iteration and is not fixed.
                        String paramsJson = new JSONObject(map).toString();
                        Map<String, Object> params = new HashMap<String, Object>();
                        // The server receives a single form field whose value is the JSON text
                        // above.
                        params.put("dataJson", paramsJson);
                        LogUtil.debug("", "Register PARAMS phone=" + phone);

                        String resultStr = HttpClient.post("Register", params);
                        LogUtil.debug("", "Register resultStr " + resultStr);

                        if (null != resultStr) {
                            try {
                                JSONObject jsonObj = new JSONObject(resultStr);
                                System.out.println("resultSrt = " + resultStr);

                                // err_code is read before ret is checked, so a reply lacking
                                // err_code throws and yields 2000 even when ret is 0.
                                int ret = jsonObj.getInt("ret");
                                int errorCode = jsonObj.getInt("err_code");
                                // The server's msg is not forwarded here; only the code reaches
                                // the handler.
                                if (ret == 0) {
                                    sendMessage(handler, 0, "");// 成功

                                } else {
                                    sendMessage(handler, errorCode, "");
                                }

                                // Returns after a parsed reply so that exactly one message is
                                // sent.
                                return;
                            } catch (Exception e) {
                                e.printStackTrace();
                                sendMessage(handler, 2000, null);// 出现异常
                            }
                            return;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        sendMessage(handler, 2000, null);// 出现异常
                    }
                }

            });
        } catch (Exception e) {
            // Reached only if starting the thread or showing the dialog fails.
            LogUtil.error("registByPhone", "e.getMessagexx():" + e.getMessage());
            e.printStackTrace();
            sendMessage(handler, 2000, null);// 出现异常
        }
    }

    // 修改头像
    public static void uploadFamilyPhoto(final Handler handler, final Context context,
                                         final String fileName, final Bitmap bitmap,
                                         final FamilyDTO family) {

        // Reads the image file USER_DIR/fileName and posts it Base64-encoded to UploadPhoto. On
        // ret 0 it sets the family avatar to the server-assigned name and renames the local file
        // to match. Whatever the upload result, it then calls setFamily with the family object,
        // unless an exception was thrown first. So a failed upload can produce two handler
        // messages: the error code here and setFamily's own result.
        try {
            ThreadUtil.startThread(new Runnable() {
                @Override
                public void run() {
                    try {

                        // The bitmap is only a presence check; the bytes sent come from the file
                        // on disk, not from the Bitmap object.
                        if (bitmap != null) {
                            System.out.print("bitmap != null");
                            // A missing file throws FileNotFoundException into the outer catch,
                            // which sends 2000 and skips setFamily.
                            FileInputStream in = new FileInputStream(PhotoFiles.USER_DIR + "/"
                                    + fileName);

                            LogUtil.warn("addFamily::UploadPhoto", "in=" + in.toString());

                            byte[] imgbyte = StreamUtil.readStream(in);
                            // Base64.DEFAULT wraps lines every 76 characters and pads the output,
                            // so the posted photoStream contains newline characters.
                            byte[] base64 = Base64.encode(imgbyte, Base64.DEFAULT);

                            // 组装参数
                            HashMap<String, Object> params = new HashMap<String, Object>();

                            // The credentials come from PrefsUtil, so this call only carries valid
                            // ones after login has stored them.
                            params.put("memberId", PrefsUtil.getMemberId(context));
                            params.put("clientKey", PrefsUtil.getClientKey(context));
                            // Base64 output is pure ASCII, so decoding it with the platform
                            // default charset reproduces the encoded text unchanged.
                            params.put("photoStream", new String(base64));

                            String resultStr_ph = HttpClient.post("UploadPhoto", params);
                            LogUtil.info("UploadPhoto::result =", "------------------------"
                                    + resultStr_ph);

                            if (null != resultStr_ph) {

                                JSONObject jsonObj_ph = new JSONObject(resultStr_ph);
                                // Success is judged by ret; err_code and msg are read only on
                                // failure, so a success reply needs neither.
                                int ret = jsonObj_ph.getInt("ret");

                                if (ret == 0) {
                                    LogUtil.debug("addFamily::UploadPhoto", "照片提交成功");
                                    // 重新命名文件名
                                    JSONObject jsonObjData = jsonObj_ph.getJSONObject("data");
                                    // The server's data.name becomes both the avatar value and the
                                    // new local file name, keeping the renamed file in line with
                                    // the avatar that setFamily will send.
                                    String avatar = jsonObjData.getString("name");
                                    // The caller's FamilyDTO is changed in place, so setFamily
                                    // below posts the new avatar.
                                    family.setAvatar(avatar);// 设置头像
                                    FileRenamer.renameFile(PhotoFiles.USER_DIR, fileName, avatar);

                                } else {
                                    int errorCode = jsonObj_ph.getInt("err_code");
                                    String msg = jsonObj_ph.getString("msg");
                                    // The failure code is reported, but control still goes on to
                                    // setFamily with the old avatar.
                                    sendMessage(handler, errorCode, msg);
                                }
                            } else {
                                // 无返回结果
                                System.out.println("UploadPhoto::resultStr_ph =null");
                                // A null reply sends 2000 and still goes on to setFamily.
                                sendMessage(handler, 2000, null);
                            }

                        } else {
                            // 照片未加载
                            System.out.println("UploadPhoto::bitmap = null");
                            // A null bitmap skips the upload entirely, yet setFamily is still
                            // called afterwards.
                            sendMessage(handler, 2000, null);
                        }

                        // 保存数据到服务器
                        setFamily(handler, context, family);

                    } catch (Exception e) {
                        // Any exception on this path sends 2000 and, depending on where it
                        // happened, skips the setFamily call.
                        sendMessage(handler, 2000, null);// 失败
                    }

                }
            });

        } catch (Exception e) {
        }
    }

    /**
     * Posts the member's name, avatar, birthday and gender to SetFamily as infoJson, alongside
     * memberId and clientKey in a flat map. When err_code is 0, it copies the server's name,
     * avatar, gender and birthday back into dto, stores the name as the user name and re-saves the
     * family row. It then sends 0 with the server msg. Because this method starts its own thread,
     * calling it from uploadFamilyPhoto puts the save on a second worker.
     */
    public static void setFamily(final Handler handler, final Context context, final FamilyDTO dto) {
        try {
            ThreadUtil.startThread(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("memberId", PrefsUtil.getMemberId(context));
                    params.put("clientKey", PrefsUtil.getClientKey(context));
                    // infoJson is itself a JSON string nested inside the flat form map; its
                    // contents are built by familyToJson.
                    params.put("infoJson", familyToJson(context, dto));

                    String resultStr = HttpClient.post("SetFamily", params);
                    LogUtil.warn("SetFamily", "SetFamily::" + params.toString());
                    LogUtil.warn("SetFamily", "SetFamily::" + resultStr);

                    if (null != resultStr) {
                        try {
                            JSONObject jsonObject = new JSONObject(resultStr);
                            // Both err_code and msg are required before the branch, so a reply
                            // missing msg ends in 2000 even on success.
                            int errorCode = jsonObject.getInt("err_code");
                            String msg = jsonObject.getString("msg");
                            if (errorCode == 0) {
                                JSONObject dataObject = jsonObject.getJSONObject("data");
                                String userName = dataObject.getString("name");
                                PrefsUtil.setUserName(context, userName);

                                // The dto passed in is changed in place, so the caller's object
                                // holds the server's values after a successful save.
                                dto.setName(dataObject.getString("name"));
                                dto.setAvatar(dataObject.getString("avatar"));
                                // gender must be numeric in the reply, or getInt throws and the
                                // result is 2000.
                                dto.setGender(dataObject.getInt("gender"));
                                dto.setBirthday(dataObject.getString("birthday"));

                                FamilyDao fdao = new FamilyIfcImpl(context);
                                // deleteFamily receives the already-updated dto before saveFamily
                                // stores it again; the DAO decides which row that matches.
                                fdao.deleteFamily(dto);
                                fdao.saveFamily(dto);
                                // This message is sent only after both the preferences and the
                                // local table are updated.
                                sendMessage(handler, 0, msg);// 成功

                            } else {
                                sendMessage(handler, errorCode, msg);// 失败
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A parse failure after the server accepted the data still reports
                            // 2000; any fields copied before the throw stay in dto.
                            sendMessage(handler, 2000, null);// 失败
                        }

                    } else {

                        sendMessage(handler, 2000, null);// 失败
                    }
                }
            });
        } catch (Exception e) {
            System.out.println("UploadPhoto::Exception");
            // Reached only if starting the thread fails.
            sendMessage(handler, 2000, null);// 失败
            e.printStackTrace();
        }
    }

    /**
     * Polls the latest device readings. On ret 0 it clears the open-app flag, then either marks
     * the device unbound when data is {} or stores heart rate, respiration rate, days, weight,
     * temperature, online state and device id in PrefsUtil. It then sends 998 to the Airlink
     * search handler, if one is registered, and to the caller's handler. A non-zero ret sends
     * err_code with msg and returns before any 998.
     */
    public static void getLatestNews(final Context context, final Handler handler) {

        try {

            ThreadUtil.startThread(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("memberId", PrefsUtil.getMemberId(context));
                    params.put("clientKey", PrefsUtil.getClientKey(context));

                    // Posted as a flat map with memberId and clientKey, the same field names
                    // setFamily and uploadPhoto use.
                    String resultShr = HttpClient.post("GetLatestNews", params);
                    LogUtil.warn("GetLatestNews", "GetLatestNews:: " + params.toString());
                    LogUtil.warn("GetLatestNews", "resultShr:: " + resultShr);
                    try {

                        if (null != resultShr) {
                            JSONObject jsonobject = new JSONObject(resultShr);

                            // ret, msg and err_code must all be present even on success, or the
                            // reply ends in 2000.
                            int ret = jsonobject.getInt("ret");
                            String msg = jsonobject.getString("msg");
                            int errCode = jsonobject.getInt("err_code");

                            if (ret == 0) { // 赋值
                                // The pattern gives at least one integer digit, exactly one
                                // decimal place and no grouping. For example, 7 becomes "7.0" and
                                // 3.14 becomes "3.1"; the decimal separator follows the default
                                // locale.
                                DecimalFormat df = new DecimalFormat("###0.0");

                                JSONObject Jsondata = jsonobject.getJSONObject("data");
                                // Cleared before the data is examined, so it stays false even if a
                                // later read throws.
                                PrefsUtil.setOpenApp(context, false);

                                // An empty data object means no device is linked; the stored
                                // readings from an earlier poll are left untouched in that case.
                                if (null == Jsondata || Jsondata.toString().equals("{}")
                                        || Jsondata.toString().equals("")) {
                                    PrefsUtil.setBindDevice(context, false);
                                } else {

                                    // All six reads precede any write, so a missing key here
                                    // leaves the stored readings untouched, apart from the
                                    // open-app flag already cleared.
                                    int rate_heart = Jsondata.getInt("rate_heart");
                                    int days = Jsondata.getInt("days");
                                    int rate_resp = Jsondata.getInt("rate_resp");
                                    double weight = Jsondata.getDouble("weight");
                                    double temperature = Jsondata.getDouble("env_temperature");
                                    boolean on_line = Jsondata.getBoolean("on_line");

                                    PrefsUtil.setDiviceOnline(context, on_line);
                                    PrefsUtil.setDays(context, days);
                                    PrefsUtil.setRateResp(context, rate_resp);
                                    PrefsUtil.setReteHeart(context, rate_heart);
                                    // Weight and temperature are stored as formatted strings, not
                                    // numbers, so readers get the one-decimal text.
                                    PrefsUtil.setWeight(context, df.format(weight));
                                    PrefsUtil.setTemperature(context, df.format(temperature));
                                    // did is read after the other values are stored, so a reply
                                    // without did leaves new readings saved while the handler
                                    // receives 2000.
                                    PrefsUtil.setDeviceId(context, Jsondata.getString("did"));

                                }
                            } else {
                                sendMessage(handler, errCode, msg);
                                return;
                            }

                            // The search handler is fetched twice; a registered handler gets the
                            // same 998 notice as the caller.
                            if (AirlinkHandlers.getInstance(context).getSearchHandler() != null) {
                                sendMessage(AirlinkHandlers.getInstance(context).getSearchHandler(), 998, null);
                            }
                            // 998 is sent for both the device and no-device outcomes, so the
                            // handler has to read the bind flag from PrefsUtil to tell them apart.
                            sendMessage(handler, 998, null);
                        }

                    } catch (Exception e) {
                        // A parse or key failure logs, sends 2000 and skips both 998 notices.
                        LogUtil.error("GetLatestNews", "GetLatestNews Exception");
                        sendMessage(handler, 2000, null);// 异常
                    }

                }
            });

        } catch (Exception e) {
            LogUtil.error("GetLatestNews", "" + e.getMessage());
            sendMessage(handler, 2000, null);// 失败
        }

    }

    /**
     * Fetches the member's profile, wrapping member_id and client_key under dataJson through
     * buildDataJson. When err_code is 0 it reads the top-level info object, never a data wrapper.
     * It updates the bind flag and radar Wi-Fi MAC from mac, stores the member id, family id, user
     * name and expiration date, re-saves the family row, and sends 0 with a null payload.
     */
    public static void getMemberInfo(final Context context, final Handler handler) {

        try {

            ThreadUtil.startThread(new Runnable() {
                @Override
                public void run() {

                    HashMap<String, Object> params = new HashMap<String, Object>();
                    // These are snake_case keys, unlike the camelCase memberId and clientKey of
                    // the flat-map calls; each action expects its own names.
                    params.put("member_id", PrefsUtil.getMemberId(context));
                    params.put("client_key", PrefsUtil.getClientKey(context));

                    String resultShr = HttpClient.post("GetMemberInfo",
                            buildDataJson(params));
                    LogUtil.error(logTag, "getMemberInfo::" + params.toString());
                    if (null != resultShr) {
                        LogUtil.error(logTag, "getMemberInfo::" + resultShr);
                        try {
                            JSONObject jsonObj = new JSONObject(resultShr);
                            int errCode = jsonObj.getInt("err_code");
                            // msg is required even on success, or the reply ends in 2000.
                            String msg = jsonObj.getString("msg");

                            if (errCode == 0) {
                                // Every one of the eight keys below must be present; a missing one
                                // throws before any preference is written.
                                JSONObject infoObject = jsonObj.getJSONObject("info");

                                String avatar = infoObject.getString("avatar");
                                String name = infoObject.getString("name");
                                String birthday = infoObject.getString("birthday");
                                String expiration_date = infoObject.getString("expiration_date");
                                int familyId = infoObject.getInt("family_id");
                                int member_id = infoObject.getInt("member_id");
                                int gender = infoObject.getInt("gender");

                                String mac = infoObject.getString("mac");

                                // An empty mac string means no device: for example, mac "" sets
                                // the bind flag false and clears the stored radar Wi-Fi MAC, while
                                // any non-empty value is stored as given.
                                if (mac.length() > 0) {
                                    PrefsUtil.setBindDevice(context, true);
                                    PrefsUtil.setRadarWifiDeviceMac(context, infoObject.getString("mac"));
                                } else {
                                    PrefsUtil.setBindDevice(context, false);
                                    PrefsUtil.setRadarWifiDeviceMac(context, "");
                                }

                                // 保存
                                PrefsUtil.setMemberId(context, member_id);
                                PrefsUtil.setFamilyId(context, familyId);
                                // The name is read a second time from the reply rather than
                                // reusing the local variable; both give the same value.
                                PrefsUtil.setUserName(context, infoObject.getString("name"));// 设置用户名字
                                PrefsUtil.setExpirationDate(context, expiration_date);// 设置有效日期

                                // 把个人信息保存到数据库
                                FamilyDTO dto = new FamilyDTO();
                                dto.setMember_id(member_id);
                                dto.setFamily_id(familyId);
                                dto.setGender(gender);
                                dto.setName(name);
                                dto.setAvatar(avatar);
                                dto.setBirthday(birthday);
                                dto.setExpiration_date(expiration_date);

                                FamilyDao fdao = new FamilyIfcImpl(context);
                                // Delete-then-save replaces the stored profile with the server's
                                // version; the DAO decides which row deleteFamily matches.
                                fdao.deleteFamily(dto);
                                fdao.saveFamily(dto);

                                // 成功
                                sendMessage(handler, 0, null);

                            } else {
                                sendMessage(handler, errCode, msg);// 失败
                            }

                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                            // System.gc() is only a request to the runtime; the handler still
                            // receives 2000.
                            System.gc();
                            sendMessage(handler, 2000, null);// 失败
                        } catch (Exception e) {
                            e.printStackTrace();
                            sendMessage(handler, 2000, null);// 失败
                        }
                    }
                }
            });
        } catch (Exception e) {
            sendMessage(handler, 2000, null);// 失败
            e.printStackTrace();
        }
    }

    /**
     * Asks the server to send an SMS code for password recovery, posting phoneNumber and ip as a
     * flat map. Success is reported as 6000 rather than 0, and failures as err_code; every message
     * carries "" as its payload. ip is not declared final, but it is never reassigned, so the
     * anonymous Runnable may capture it under the effectively-final rule.
     */
    public static void getSmsVerifyCodeForForgotPwd(final Handler handler, final String phone,
                                                    String ip) {
        try {
            ThreadUtil.startThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        HashMap<String, Object> params = new HashMap<String, Object>();
                        params.put("phoneNumber", phone);
                        params.put("ip", ip);
                        LogUtil.debug("ForForgotPWD", "GetSMSVerifyCodeForRegister PARAMS  "
                                + params.toString());

                        String resultStr = HttpClient.post("GetSMSVerifyCodeForForgotPWD",
                                params);
                        LogUtil.debug("ForgotPWD", "GetSMSVerifyCodeForRegister PARAMS  "
                                + params.toString());

                        if (null != resultStr) {
                            try {
                                JSONObject jsonObject = new JSONObject(resultStr);
                                // err_code is read before ret is checked, so it must be present
                                // even in a successful reply.
                                int ret = jsonObject.getInt("ret");
                                int err_code = jsonObject.getInt("err_code");
                                if (ret == 0) {
                                    sendMessage(handler, 6000, "");// 成功
                                } else {
                                    sendMessage(handler, err_code, "");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // A null reply sends 2000 with "" rather than null, unlike login and
                            // setFamily.
                            sendMessage(handler, 2000, "");// 失败
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        sendMessage(handler, 2000, "");// 异常
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            sendMessage(handler, 2000, "");// 异常
        }
    }

    /**
     * Checks an SMS code for password recovery by posting phoneNumber and verifyCode, the latter
     * as a number. It sends 0 when ret is 0 or err_code otherwise, both with "", and 2000 on a
     * missing reply or any parse failure.
     */
    public static void checkSmsVerifyCodeForForgotPwd(final Handler handler, final String phone,
                                                      final int verifyCode) {
        try {

            ThreadUtil.startThread(new Runnable() {
                @Override
                public void run() {

                    try {
                        HashMap<String, Object> param = new HashMap<String, Object>();
                        param.put("phoneNumber", phone);
                        param.put("verifyCode", verifyCode);
                        LogUtil.debug("CheckForForgotPWD", "CheckForForgotPWD PARAMS "
                                + param.toString());

                        String resultShr = HttpClient.post("CheckSMSVerifyCodeForForgotPWD",
                                param);
                        LogUtil.debug("CheckForForgotPWD", "CheckForForgotPWD resultStr "
                                + resultShr);
                        if (null != resultShr) {

                            try {
                                JSONObject jsonObject = new JSONObject(resultShr);
                                // Both ret and err_code must be present, or the reply falls into
                                // the JSONException catch and yields 2000.
                                int ret = jsonObject.getInt("ret");
                                int err_code = jsonObject.getInt("err_code");
                                if (ret == 0) // 成功
                                    sendMessage(handler, 0, "");
                                else
                                    sendMessage(handler, err_code, "");

                                // Returning after the code is sent keeps the message count at one.
                                return;
                            } catch (JSONException e) {
                                e.printStackTrace();
                                sendMessage(handler, 2000, "");// 异常
                            }

                        } else {
                            sendMessage(handler, 2000, "");// 异常

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        sendMessage(handler, 2000, "");// 异常
                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            sendMessage(handler, 2000, "");// 异常
        }
    }

    // 修改密码
    public static void changePasswordForForgotPwd(Context context, Handler handler,
                                                  final String phone, final String newPassword, final int verifyCode) {
        // Sets a new password using the phone number and the SMS code checked earlier, posting
        // phoneNumber, verifyCode and newPassword as a flat map to ChangePasswordForForgotPWD. It
        // sends 0 when ret is 0 or err_code otherwise, with a null payload; a parse failure sends
        // 2000.
        try {

            ThreadUtil.startThread(new Runnable() {
                @Override
                public void run() {

                    try {
                        HashMap<String, Object> params = new HashMap<String, Object>();// 组装参数

                        params.put("phoneNumber", phone);
                        // verifyCode goes out as a number, matching
                        // checkSmsVerifyCodeForForgotPwd.
                        params.put("verifyCode", verifyCode);
                        params.put("newPassword", newPassword);
                        LogUtil.debug("ForForgotPWD2", "phoneNumber=" + phone);

                        String resultStr = HttpClient.post("ChangePasswordForForgotPWD",
                                params);
                        LogUtil.debug("ForForgotPWD2", resultStr);
                        if (null != resultStr) {

                            try {
                                JSONObject jsonObject = new JSONObject(resultStr);
                                System.out.println("resultSrt = " + resultStr);

                                int ret = jsonObject.getInt("ret");
                                int err_code = jsonObject.getInt("err_code");

                                if (ret == 0) {// 成功
                                    sendMessage(handler, 0, null);
                                } else {
                                    sendMessage(handler, err_code, null);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                sendMessage(handler, 2000, null);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        sendMessage(handler, 2000, null);

                    }

                }
            });

        } catch (Exception e) {
            LogUtil.error("registByPhone", "e.getMessagexx():" + e.getMessage());
            e.printStackTrace();
            sendMessage(handler, 2000, null);
        }
    }

    /**
     * Requests the music list with credentials passed in by the caller rather than read from
     * PrefsUtil. The values are wrapped under dataJson like registerByPhone. There is no handler
     * parameter, so no outcome is reported to the caller.
     */
    public static void getMusicList(final Context context, final int memberid,
                                    final String clientKey) {

        try {

            ThreadUtil.startThread(new Runnable() {
                @Override
                public void run() {
                    try {

                        // 转JSON
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("member_id", memberid);
                        map.put("client_key", clientKey);
                        // For example, member 12 with key "k" becomes a string such as
                        // {"member_id":12,"client_key":"k"}, which is sent as the single dataJson
                        // field.
                        String paramsJson = new JSONObject(map).toString();
                        Map<String, Object> params = new HashMap<String, Object>();
                        params.put("dataJson", paramsJson);

                        String resultShr = HttpClient.post("GetMusicList", params);

                        LogUtil.debug("GetMusicList::", params.toString());
                        LogUtil.debug("GetMusicList::", resultShr.toString());
                        if (null != resultShr) {

                            try {
                                JSONObject jsonObject = new JSONObject(resultShr);

                                // The values are read without being kept, so the only visible
                                // effect of a malformed reply is the printed stack trace.
                                jsonObject.getInt("ret");
                                jsonObject.getInt("err_code");

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                    } catch (Exception e) {

                    }
                }
            });
        } catch (Exception e) {

        }
    }

    // 设备绑定
    public static void deviceBinding(final Handler handler, final Context context, final String mac) {

        // Links the device with the given MAC to the signed-in member, sending member_id,
        // client_key and mac under dataJson. When ret is 0 it sets the bind flag and sends 333
        // with ""; any other ret sends 335 with the server msg. Every failure path here sends 4003
        // instead of the 2000 used by the account calls.
        try {
            ThreadUtil.startThread(new Runnable() {
                @Override
                public void run() {

                    try {
                        HashMap<String, Object> params = new HashMap<String, Object>();

                        params.put("member_id", PrefsUtil.getMemberId(context));
                        params.put("client_key", PrefsUtil.getClientKey(context));

                        params.put("mac", mac);
                        // The same map that holds the credentials is turned into the JSON text;
                        // only the wrapper map sent to the server is new.
                        String paramsJson = new JSONObject(params).toString();
                        Map<String, Object> param = new HashMap<String, Object>();
                        param.put("dataJson", paramsJson);

                        LogUtil.warn("DeviceBinding date", param.toString());
                        String resultStr = HttpClient.post("DeviceBinding", param);
                        LogUtil.warn("DeviceBinding resultStr", resultStr);

                        if (null != resultStr) {
                            try {
                                JSONObject jsonObject = new JSONObject(resultStr);
                                int ret = jsonObject.getInt("ret");
                                // msg is required even on success, so a reply without it ends in
                                // 4003.
                                String msg = jsonObject.getString("msg");

                                if (ret == 0)// 绑定成功
                                {
                                    // The flag is stored before the message is sent, so a handler
                                    // reading PrefsUtil on 333 sees the device as bound.
                                    PrefsUtil.setBindDevice(context, true);
                                    sendMessage(handler, 333, "");

                                } else {
                                    sendMessage(handler, 335, msg);
                                }
                            } catch (Exception e) {
                                sendMessage(handler, 4003, null);
                            }
                        }
                    } catch (Exception e) {
                        sendMessage(handler, 4003, null);
                    }

                }
            });
        } catch (Exception e) {
            sendMessage(handler, 4003, null);
        }

    }

    /**
     * Unlinks the member's device. On ret 0 it clears the bind flag, the camera device id and
     * password and every saved device MAC, then sends 0 with "". Any other ret sends 4003 with the
     * server msg, and a missing reply or exception sends 4003 with null.
     */
    public static void deviceUnbind(final Handler handler, final Context context) {

        try {
            ThreadUtil.startThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        HashMap<String, Object> pams = new HashMap<String, Object>();
                        pams.put("member_id", PrefsUtil.getMemberId(context));
                        pams.put("client_key", PrefsUtil.getClientKey(context));
                        // Only the credentials are sent; the server is expected to know which
                        // device belongs to the member.
                        String paramsJson = new JSONObject(pams).toString();
                        Map<String, Object> params = new HashMap<String, Object>();
                        params.put("dataJson", paramsJson);

                        LogUtil.warn("DeviceUnBind date", params.toString());
                        String resultShr = HttpClient.post("DeviceUnbind", params);
                        LogUtil.warn("DeviceUnBind resultStr", resultShr.toString());

                        if (null != resultShr) {
                            JSONObject jsonObject = new JSONObject(resultShr);
                            int ret = jsonObject.getInt("ret");
                            String msg = jsonObject.getString("msg");
                            if (ret == 0) {
                                // All four preference writes happen before the success message, so
                                // the handler sees fully cleared device state.
                                PrefsUtil.setBindDevice(context, false);
                                PrefsUtil.setDeviceCamDid(context, "");
                                PrefsUtil.setDeviceCamPwd(context, "");

                                // 删除配置设备时的MAC保存
                                PrefsUtil.clearDeviceMacs(context);

                                sendMessage(handler, 0, "");

                            } else {
                                sendMessage(handler, 4003, msg);
                            }
                        } else {
                            sendMessage(handler, 4003, null);

                        }
                    } catch (Exception e) {
                        sendMessage(handler, 4003, null);

                    }

                }
            });
        } catch (Exception e) {
            sendMessage(handler, 4003, null);

        }

    }

    /**
     * Asks the server to delete the listed photos, sending member_id, client_key and the list
     * under dataJson. Only a reply with ret 0 produces a message, 161 with ""; other results are
     * only logged or printed.
     */
    public static void deletePhotos(final Context context, final Handler handler, final List photos) {

        try {
            // The progress dialog is shown on the calling thread before the worker starts.
            ProgressDialogHelper.showProgress(context, R.string.processing);
            ThreadUtil.startThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        HashMap<String, Object> param = new HashMap<String, Object>();
                        param.put("member_id", PrefsUtil.getMemberId(context));
                        param.put("client_key", PrefsUtil.getClientKey(context));
                        // JSONObject's Map constructor wraps a Collection value into a JSONArray,
                        // so the list is sent as a JSON array of its elements.
                        param.put("list", photos);
                        JSONObject jsonobject = new JSONObject(param);
                        Map<String, Object> params = new HashMap<String, Object>();
                        params.put("dataJson", jsonobject.toString());

                        LogUtil.info("DeletePHoto", params.toString());
                        String result = HttpClient.post("DeletePhoto", params);
                        LogUtil.info("DeletePHoto", result);

                        if (null != result) {

                            JSONObject jsonObject = new JSONObject(result);
                            int ret = jsonObject.getInt("ret");
                            if (ret == 0) {
                                sendMessage(handler, 161, "");
                            }

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
        }

    }

    /**
     * Starts the trial service for the signed-in member, sending member_id and client_key under
     * dataJson to AddTrialService. On ret 0 it sets the open-app flag and sends 998 with "".
     * Otherwise it forwards err_code with msg, and a missing reply or exception sends 2000.
     */
    public static void addTrial(final Handler handler, final Context context) {

        try {
            ThreadUtil.startThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        HashMap<String, Object> params = new HashMap<String, Object>();
                        params.put("member_id", PrefsUtil.getMemberId(context));
                        params.put("client_key", PrefsUtil.getClientKey(context));

                        JSONObject jsonobject = new JSONObject(params);
                        Map<String, Object> paramsJson = new HashMap<String, Object>();
                        paramsJson.put("dataJson", jsonobject.toString());
                        LogUtil.info("AddTrial PARAMS", paramsJson.toString());
                        String resultStr = HttpClient.post("AddTrialService", paramsJson);
                        LogUtil.info("AddTrial resultStr", resultStr);
                        if (null != resultStr) {
                            JSONObject jsonObject = new JSONObject(resultStr);
                            System.out.println("resultSrt = " + resultStr);

                            int ret = jsonObject.getInt("ret");

                            // err_code and msg are read before ret is checked, so both must be
                            // present even on success.
                            int errCode = jsonObject.getInt("err_code");
                            String msg = jsonObject.getString("msg");

                            if (ret == 0) {
                                // The flag is set before 998 is sent, so the handler can rely on
                                // it when the message arrives.
                                PrefsUtil.setOpenApp(context, true);

                                LogUtil.info("AddTrial ", "ret == 0");

                                // 成功
                                sendMessage(handler, 998, "");
                            } else {
                                sendMessage(handler, errCode, msg);
                            }

                        } else {

                            sendMessage(handler, 2000, null);

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        sendMessage(handler, 2000, null);

                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            sendMessage(handler, 2000, null);
        }

    }

    /**
     * Asks for the product behind an order id, sending the JSON built by buildOrderParams as
     * dataJson. ret 0 sends 4011 with the server msg; otherwise err_code and msg are forwarded,
     * and a missing reply or exception sends 2000.
     */
    public static void getProductByPayInfo(final Handler handler, final Context context,
                                           final String orderId) {

        try {
            ThreadUtil.startThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        HashMap<String, Object> param = new HashMap<String, Object>();
                        param.put("dataJson", buildOrderParams(context, orderId));

                        LogUtil.info("json PARAMS", "GetProductByPayInfo " + param.toString());
                        String resultStr = HttpClient.post("GetProductByPayInfo", param);
                        LogUtil.info("json resultStr", "GetProductByPayInfo " + resultStr);
                        if (null != resultStr) {
                            JSONObject jsonObject = new JSONObject(resultStr);
                            System.out.println("resultSrt = " + resultStr);

                            int ret = jsonObject.getInt("ret");
                            // err_code is read before ret is checked, so its absence turns even a
                            // success reply into 2000.
                            int errorCode = jsonObject.getInt("err_code");
                            String msg = jsonObject.getString("msg");

                            if (ret == 0) {

                                sendMessage(handler, 4011, msg);
                            } else {
                                // 其他异常
                                sendMessage(handler, errorCode, msg);

                            }

                        } else {
                            sendMessage(handler, 2000, null);

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        sendMessage(handler, 2000, null);

                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            sendMessage(handler, 2000, null);

        }

    }

    /**
     * Returns the JSON text of member_id and client_key from PrefsUtil plus the given order id.
     * For example, member 12, key "k" and order "A1" give a string such as
     * {"member_id":12,"client_key":"k","order_id":"A1"}, with key order not fixed. A null orderId
     * is dropped from the output, because JSONObject's Map constructor skips null values.
     */
    public static String buildOrderParams(Context context, String orderId) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("member_id", PrefsUtil.getMemberId(context));
        map.put("client_key", PrefsUtil.getClientKey(context));
        map.put("order_id", orderId);
        JSONObject jsonobject = new JSONObject(map);

        return jsonobject.toString();
    }

    /**
     * Places an order for a product and quantity, sending buildProductParams output as dataJson.
     * On ret 0 it builds an OrdersDTO from data.order_id and data.price and sends it as the
     * payload of message 221 through sendMessageObject, so the handler must cast obj to OrdersDTO.
     * Other outcomes send err_code with msg, or 2000.
     */
    public static void submitSaleOrder(final Handler handler, final Context context,
                                       final String product_id, final int quantity) {

        try {
            ThreadUtil.startThread(new Runnable() {
                @Override
                public void run() {
                    try {

                        HashMap<String, Object> param = new HashMap<String, Object>();
                        param.put("dataJson", buildProductParams(context, product_id, quantity));

                        LogUtil.info("json PARAMS", "SubmitSaleOrder " + param.toString());
                        String resultStr = HttpClient.post("SubmitSaleOrder", param);
                        LogUtil.info("json resultStr", "SubmitSaleOrder " + resultStr);
                        if (null != resultStr) {
                            JSONObject jsonObject = new JSONObject(resultStr);
                            System.out.println("resultSrt = " + resultStr);

                            int ret = jsonObject.getInt("ret");
                            int errorCode = jsonObject.getInt("err_code");
                            String msg = jsonObject.getString("msg");

                            if (ret == 0) {
                                JSONObject jsonobject = jsonObject.getJSONObject("data");
                                String order_id = jsonobject.getString("order_id");
                                // price must be numeric, or getDouble throws and the result is
                                // 2000 even though the server may have created the order.
                                double price = jsonobject.getDouble("price");

                                LogUtil.error("xx", "order_id " + order_id + "   price " + price);

                                OrdersDTO orderdto = new OrdersDTO();
                                orderdto.setProduct_price(price);
                                // Only the id and price are set; the other OrdersDTO fields keep
                                // their defaults.
                                orderdto.set_id(order_id);

                                LogUtil.error("xx", "order_id " + orderdto.get_id() + "   price "
                                        + orderdto.getProduct_price());
                                // sendMessageObject is used here because the payload is an object,
                                // not the string payload that sendMessage takes.
                                sendMessageObject(handler, 221, orderdto);
                            } else {
                                // 其他异常
                                sendMessage(handler, errorCode, msg);

                            }
                        } else {
                            sendMessage(handler, 2000, null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        sendMessage(handler, 2000, null);
                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            sendMessage(handler, 2000, null);
        }

    }

    /**
     * Same as buildOrderParams, but with product_id and quantity instead of an order id. The
     * quantity is boxed and serialized as a JSON number: for example, product "P1" and quantity 2
     * add "product_id":"P1" and "quantity":2.
     */
    public static String buildProductParams(Context context, String product_id, int quantity) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("member_id", PrefsUtil.getMemberId(context));
        map.put("client_key", PrefsUtil.getClientKey(context));
        map.put("product_id", product_id);
        map.put("quantity", quantity);
        JSONObject jsonobject = new JSONObject(map);

        return jsonobject.toString();
    }

    // 个人头像上传
    public static void uploadPhoto(final Handler handler, final Context context,
                                   final String fileName) {
        // Uploads DCIM_DIR/fileName as the member's photo, Base64-encoded with the same flat
        // fields as uploadFamilyPhoto. On ret 0 it renames the local file to the server's
        // data.name and sends 996 with "". Otherwise it forwards err_code with msg, and any
        // missing file, reply or key sends 2000. Unlike uploadFamilyPhoto, it updates no family
        // record.
        try {

            ThreadUtil.startThread(new Runnable() {
                @Override
                public void run() {

                    try {
                        FileInputStream in = new FileInputStream(PhotoFiles.DCIM_DIR + "/"
                                + fileName);
                        byte[] imgbys = StreamUtil.readStream(in);
                        // Base64.DEFAULT includes line breaks every 76 characters in the encoded
                        // text.
                        byte[] base64 = Base64.encode(imgbys, Base64.DEFAULT);

                        // 组装参数
                        HashMap<String, Object> params = new HashMap<String, Object>();

                        params.put("memberId", PrefsUtil.getMemberId(context));
                        params.put("clientKey", PrefsUtil.getClientKey(context));
                        params.put("photoStream", new String(base64));

                        String resultStr_ph = HttpClient.post("UploadPhoto", params);

                        if (null != resultStr_ph) {

                            JSONObject jsonObj_ph = new JSONObject(resultStr_ph);
                            System.out.println("UploadPhoto resultSrt = " + resultStr_ph);

                            int ret = jsonObj_ph.getInt("ret");
                            // err_code and msg are read before ret is checked, so a success reply
                            // must also carry them.
                            int errorCode = jsonObj_ph.getInt("err_code");
                            String msg_ph = jsonObj_ph.getString("msg");

                            if (ret == 0) {
                                LogUtil.debug("addFamily::UploadPhoto", "照片提交成功");
                                // 重新命名文件名
                                JSONObject jsonObjData = jsonObj_ph.getJSONObject("data");
                                String avatar = jsonObjData.getString("name");
                                // url is required in the reply but used only in the log line
                                // below.
                                String url = jsonObjData.getString("url");
                                // The rename happens before 996 is sent, so the handler can look
                                // the file up under the new name.
                                FileRenamer.renameFile(PhotoFiles.DCIM_DIR, fileName, avatar);
                                LogUtil.error("UploadPhoto::UploadPhoto", "avatar=" + avatar
                                        + "   url=" + url);
                                // 头像上传成功
                                sendMessage(handler, 996, "");

                            } else {
                                sendMessage(handler, errorCode, msg_ph);
                            }
                        } else {
                            // 无返回结果
                            sendMessage(handler, 2000, null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        sendMessage(handler, 2000, null);
                    }
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
            sendMessage(handler, 2000, null);

        }
    }

    // 获取设备绑定参数
    public static void getDeviceMacBindingParameter(final Handler handler, final Context context, final String deviceCode) {

        // Fetches the pairing parameters for a device code, posted flat as deviceCode. On ret 0 it
        // stores the device code, camera device id, camera Wi-Fi MAC, radar Bluetooth MAC and
        // radar Wi-Fi MAC in PrefsUtil, then sends 333 with "". Any other ret sends 334 with msg,
        // and failures send 4003 with "error".
        try {
            ThreadUtil.startThread(new Runnable() {
                @Override
                public void run() {

                    try {
                        HashMap<String, Object> params = new HashMap<String, Object>();
                        params.put("deviceCode", deviceCode);

                        LogUtil.error("GetDeviceMacBindingParameter PARAMS", params.toString());
                        String resultStr = HttpClient.post("GetDeviceMacBindingParameter", params);
                        LogUtil.error("GetDeviceMacBindingParameter resultStr", resultStr);

                        if (null != resultStr) {
                            try {
                                JSONObject jsonObject = new JSONObject(resultStr);
                                int ret = jsonObject.getInt("ret");
                                // msg is read before the branch, so a success reply without msg
                                // ends in 4003.
                                String msg = jsonObject.getString("msg");
                                if (ret == 0) {
                                    JSONObject dataObject = jsonObject.getJSONObject("data");
                                    // The key names must match the reply exactly as written here.
                                    // Each value is stored as soon as it is read, so a missing
                                    // later key leaves the earlier ones saved while the handler
                                    // gets 4003.
                                    PrefsUtil.setDeviceId(context, dataObject.getString("device_code"));
                                    PrefsUtil.setDeviceCamDid(context, dataObject.getString("carmera_device_did"));
                                    PrefsUtil.setCameraDeviceMac(context, dataObject.getString("carmera_wifi_mac"));
                                    PrefsUtil.setRadarBleDeviceMac(context, dataObject.getString("radar_bluetooth_mac"));
                                    PrefsUtil.setRadarWifiDeviceMac(context, dataObject.getString("radar_wifi_mac"));
                                    LogUtil.error("GetDeviceMacBindingParameter info", dataObject.toString());

                                    sendMessage(handler, 333, "");
                                } else {
                                    sendMessage(handler, 334, msg);
                                }
                            } catch (Exception e) {
                                sendMessage(handler, 4003, "error");
                            }
                        }
                    } catch (Exception e) {
                        sendMessage(handler, 4003, "error");
                    }

                }
            });
        } catch (Exception e) {
            sendMessage(handler, 4003, "error");
        }

    }

    // Family 转json
    public static String familyToJson(Context context, FamilyDTO dto) {

        // Builds the JSON text sent as infoJson by setFamily, carrying only name, avatar, birthday
        // and gender; the ids and expiration date are not sent. A null name, avatar or birthday is
        // left out of the output, because JSONObject's Map constructor skips null values.
        String infoJson;
        Map<String, Object> paramInfo = new HashMap<String, Object>();
        paramInfo.put("name", dto.getName());
        paramInfo.put("avatar", dto.getAvatar());
        paramInfo.put("birthday", dto.getBirthday());
        // gender is boxed and serialized as a JSON number.
        paramInfo.put("gender", dto.getGender());

        infoJson = new JSONObject(paramInfo).toString();
        LogUtil.warn("user2String", "infoJson=" + infoJson);

        return infoJson;
    }

    /**
     * Wraps a parameter map as one JSON string under the single key dataJson, as registerByPhone
     * and deviceBinding do inline. For example, {member_id=12, client_key=k} becomes
     * {dataJson={"member_id":12,"client_key":"k"}}.
     */
    private static HashMap<String, Object> buildDataJson(HashMap<String, Object> params) {
        String paramsJson = new JSONObject(params).toString();
        HashMap<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("dataJson", paramsJson);
        LogUtil.debug("test", "dataMap::" + dataMap.toString());
        return dataMap;
    }

    /**
     * Delivers a result code with a string payload to the handler's thread, where handleMessage
     * reads what and obj. A null handler drops the result silently, so callers may pass null when
     * they need no reply.
     */
    public static void sendMessage(Handler handler, int what, String msg) {
        // Message.obtain reuses a pooled message when one is available instead of allocating a new
        // one.
        Message message = Message.obtain();
        message.what = what;
        message.obj = msg;
        if (handler != null) {
            handler.sendMessage(message);
        }
    }

    /**
     * Same as sendMessage, but the payload can be any object, as with the OrdersDTO sent for 221;
     * the receiver has to cast obj to the expected type.
     */
    public static void sendMessageObject(Handler handler, int what, Object msg) {
        Message message = Message.obtain();
        message.what = what;
        message.obj = msg;
        if (handler != null) {
            handler.sendMessage(message);
        }
    }
}

/*
 * Collects a teacher application (province, nickname, avatar photo, real name, phone and a
 * qualification image) and submits it as one multipart upload. Each image view opens its own
 * bottom popup that offers two picture sources through the inherited takePicture. The chosen local
 * path is stored in headPath or teacherIdPath and previewed. The province comes back from
 * ProvinceListActivity through onActivityResult. uploadInfo checks every field in a fixed order,
 * runs the upload in a background task and, on result code 0, flags the cached user as a teacher
 * before opening MainActivity.
 */
package com.garnoza.ydzikao.business.teacher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.garnoza.ydzikao.BaseActivity;
import com.garnoza.ydzikao.R;
import com.garnoza.ydzikao.app.BaseApplication;
import com.garnoza.ydzikao.business.MainActivity;
import com.garnoza.ydzikao.business.me.ProvinceListActivity;
import com.garnoza.ydzikao.model.Result;
import com.garnoza.ydzikao.model.me.Province;
import com.garnoza.ydzikao.net.BaseAsyncTask;
import com.garnoza.ydzikao.net.HttpReq;
import com.garnoza.ydzikao.net.JsonParser;
import com.garnoza.ydzikao.net.LoginBegin;
import com.garnoza.ydzikao.net.URL;
import com.garnoza.ydzikao.utils.Logger;
import com.garnoza.ydzikao.widget.PopupwindowUtil;
import com.garnoza.ydzikao.widget.ToastUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TeacherRegisterActivity extends BaseActivity {

    private ImageView ivHead, ivId, ivTId;
    private TextView tvProvince;
    private EditText etNickName, etName, etPhone;
    private TextView tvSubmit;
    /**
     * Local file path of the chosen avatar. It stays null until a picture callback sets it, and
     * uploadInfo will not submit while it is empty.
     */
    private String headPath = null;
    /**
     * Local file path of the qualification image; it is filled the same way as headPath and sent
     * as the second file.
     */
    private String teacherIdPath = null;
    /**
     * Set only from the "p" extra of an activity result; its id becomes the provinceId parameter.
     */
    Province.Item province;

    /**
     * Starts the screen only when LoginBegin.isLoginDialog returns true for the caller; otherwise
     * nothing is launched. The request code is always 0.
     */
    public static void invoke(Activity context) {
        if (LoginBegin.isLoginDialog(context, true)) {
            Intent it = new Intent(context, TeacherRegisterActivity.class);
            context.startActivityForResult(it, 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_register);
        setTitle("注册为老师");
        etNickName = findViewById(R.id.etNickName);
        ivHead = findViewById(R.id.ivHead);
        etName = findViewById(R.id.etName);
        etPhone = findViewById(R.id.etPhone);
        ivId = findViewById(R.id.ivId);
        ivTId = findViewById(R.id.ivTId);
        tvProvince = findViewById(R.id.tvProvince);
        tvSubmit = findViewById(R.id.tvSubmit);

        ivHead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is inflated fresh on every tap, so each tap gets its own
                // PopupwindowUtil. The cancel button and both picture callbacks close that same
                // instance.
                View popupView = View.inflate(TeacherRegisterActivity.this, R.layout.popup_picture, null);
                final PopupwindowUtil pu = new PopupwindowUtil();

                pu.showPopupWindowAnimationFronBottom(TeacherRegisterActivity.this, popupView, R.id.rlBackground, R.id.rlContent);
                popupView.findViewById(R.id.tvCancle).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pu.cancel();
                    }
                });
                popupView.findViewById(R.id.tvPhotos).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The first argument is true here and false in the tvTakePicture handler.
                        // The second is true for the avatar and false for the qualification image.
                        takePicture(true, true, new ResultCallback() {
                            @Override
                            public void callback(String info) {
                                headPath = info;
                                ImageLoader.getInstance().displayImage("file://" + headPath, ivHead, getOption());
                                pu.cancel();
                            }
                        });
                    }
                });
                popupView.findViewById(R.id.tvTakePicture).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        takePicture(false, true, new ResultCallback() {
                            @Override
                            public void callback(String info) {
                                headPath = info;
                                ImageLoader.getInstance().displayImage("file://" + headPath, ivHead, getOption());
                                pu.cancel();
                            }
                        });
                    }
                });
            }
        });

        // Same popup flow as the avatar, but the result goes to teacherIdPath and ivTId, and the
        // second takePicture argument is false.
        ivTId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View popupView = View.inflate(TeacherRegisterActivity.this, R.layout.popup_picture, null);
                final PopupwindowUtil pu = new PopupwindowUtil();

                pu.showPopupWindowAnimationFronBottom(TeacherRegisterActivity.this, popupView, R.id.rlBackground, R.id.rlContent);
                popupView.findViewById(R.id.tvCancle).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pu.cancel();
                    }
                });
                popupView.findViewById(R.id.tvPhotos).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        takePicture(true, false, new ResultCallback() {
                            @Override
                            public void callback(String info) {
                                teacherIdPath = info;
                                ImageLoader.getInstance().displayImage("file://" + teacherIdPath, ivTId, getOption());
                                pu.cancel();

                            }
                        });
                    }
                });
                popupView.findViewById(R.id.tvTakePicture).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        takePicture(false, false, new ResultCallback() {
                            @Override
                            public void callback(String info) {
                                teacherIdPath = info;
                                ImageLoader.getInstance().displayImage("file://" + teacherIdPath, ivTId, getOption());
                                pu.cancel();

                            }
                        });
                    }
                });
            }
        });

        tvProvince.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen province returns through onActivityResult, which reads the "p" extra.
                toActivityForResult(ProvinceListActivity.class);
            }
        });

        tvSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadInfo();
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with no data or no "p" extra, such as a cancelled pick, keeps the province
        // chosen earlier.
        if (data == null) return;
        if (data.getSerializableExtra("p") == null) return;
        province = (Province.Item) data.getSerializableExtra("p");
        if (province != null) tvProvince.setText(province.getName());

    }

    public void uploadInfo() {
        // The field values are read on the UI thread here. The background task captures them, so
        // edits made after submitting are not sent.
        String nickName = etNickName.getText().toString();
        String name = etName.getText().toString();
        String phone = etPhone.getText().toString();


        // The checks stop at the first failure, so only one toast appears. For example, with no
        // province and an empty nickname, only the province prompt is shown.
        if (province == null) {
            ToastUtil.show("请选择省份");
            return;
        }

        if (TextUtils.isEmpty(nickName)) {
            ToastUtil.show("请输入昵称");
            return;
        }
        if (TextUtils.isEmpty(headPath)) {
            ToastUtil.show("请选择头像");
            return;
        }

        if (TextUtils.isEmpty(name)) {
            ToastUtil.show("请输入真实姓名");
            return;
        }

        if (TextUtils.isEmpty(phone)) {
            ToastUtil.show("请输入联系电话");
            return;
        }

        if (TextUtils.isEmpty(teacherIdPath)) {
            ToastUtil.show("请上传资质文件");
            return;
        }
        // Both branches of onPostExecute end with dismissLoading, which closes this dialog.
        showLoading("上传中...");
        putAsyncTask(new BaseAsyncTask.Listenner() {
            @Override
            public Serializable doInBackground(String info) {
                Map<String, String> params = new HashMap<>();
                // The params map holds only strings, so the numeric province id is concatenated
                // onto "" to convert it.
                params.put("provinceId", "" + province.getId());
                params.put("nickName", nickName);
                params.put("name", name);
                params.put("phone", phone);
                // The list puts the avatar first and the qualification image second.
                List<String> list = new ArrayList<>();
                list.add(headPath);
                list.add(teacherIdPath);
                // The progress callback is empty, so the only feedback during the upload is the
                // loading dialog.
                String res = HttpReq.getIncetence().upload(URL.HOME_URL + "/teacher/uploadTeacherInfo", params, list, new HttpReq.ProgressListener() {
                    @Override
                    public void onProgress(int progress) {

                    }
                });
                Logger.e(this, "res=== " + res);
                // The raw response is parsed into a Result, which is returned and handed to
                // onPostExecute.
                return JsonParser.parse(res, Result.class);
            }

            @Override
            public void onPostExecute(Serializable result, String info) {
                Result uploadResult = (Result) result;
                // A code of 0 means success. Any other code shows the message the server returned,
                // and the screen stays open for another try.
                if (uploadResult.getCode() == 0) {
                    // Marks the in-memory user as a teacher, then passes it with its existing
                    // password back to LoginBegin.setUserInfo.
                    BaseApplication.getCurrentUser().setTeacher(true);
                    LoginBegin.setUserInfo(BaseApplication.getCurrentUser(), BaseApplication.getCurrentUser().getPassword());
                    // MainActivity is opened on success, but this activity is not finished here.
                    toActivity(MainActivity.class);
                } else {
                    ToastUtil.show("" + uploadResult.getMsg());
                }
                dismissLoading();
            }
        });

    }
}

/*
 * Shows the logged-in user's avatar, nickname and gender and lets each be changed. onCreate fills
 * the views from BaseApplication.getCurrentUser(), then initClick wires the three rows. The avatar
 * row opens a bottom popup whose picture choice hands a file path to requestSaveHead. The nickname
 * row starts SetNameActivity for a result that onActivityResult applies, and the gender row opens
 * a popup that calls requestSetGender. Each accepted change is written to the shared current user,
 * persisted with SharedPreferenceManager.saveUser and shown in the matching view, so the in-memory
 * user, the stored copy and the screen stay in step.
 */
package com.garnoza.ydzikao.business.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.garnoza.ydzikao.BaseActivity;
import com.garnoza.ydzikao.R;
import com.garnoza.ydzikao.app.BaseApplication;
import com.garnoza.ydzikao.business.me.login.LoginActivity;
import com.garnoza.ydzikao.model.Result;
import com.garnoza.ydzikao.net.BaseAsyncTask;
import com.garnoza.ydzikao.net.RequestAction;
import com.garnoza.ydzikao.net.URL;
import com.garnoza.ydzikao.utils.SharedPreferenceManager;
import com.garnoza.ydzikao.widget.PopupwindowUtil;
import com.garnoza.ydzikao.widget.ToastUtil;

import java.io.Serializable;

public class PersonInfoActivity extends BaseActivity {

    /**
     * The ll* rows are the click targets set up in initClick; the iv/tv views inside them show the
     * current values and are updated in place after each successful request.
     */
    private ImageView ivHead;
    private LinearLayout llHead;
    private TextView tvNickName;
    private LinearLayout llNickname;
    private TextView tvGender;
    private LinearLayout llGender;


    /**
     * Goes to login instead when there is no stored user or its session id is empty, so onCreate
     * can read BaseApplication.getCurrentUser() without a null check.
     */
    public static void invoke(Activity context) {
        if (BaseApplication.getCurrentUser() == null || TextUtils.isEmpty(BaseApplication.getCurrentUser().getSessionId())) {
            LoginActivity.invoke(context);
        } else {
            Intent intent = new Intent(context, PersonInfoActivity.class);
            context.startActivity(intent);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_info);
        setTitle("个人资料");
        llHead = findViewById(R.id.llHead);
        ivHead = findViewById(R.id.ivHead);
        llNickname = findViewById(R.id.llNickname);
        tvNickName = findViewById(R.id.tvNickName);
        llGender = findViewById(R.id.llGender);
        tvGender = findViewById(R.id.tvGender);
        // The same URL.getUrl call with URL.FOLDER_USER is used in requestSaveHead after an
        // upload, so the head value is turned into an address the same way whether it came from
        // login or from a recent upload.
        ImageLoader.getInstance().displayImage(URL.getUrl(BaseApplication.getCurrentUser().getHead(), URL.FOLDER_USER), ivHead, displayImageHead);
        tvNickName.setText(BaseApplication.getCurrentUser().getNickName());
        // Gender 0 shows 女 and 1 shows 男; any other value leaves the text as the layout sets it.
        // requestSetGender repeats this mapping, so the two switches must change together.
        switch (BaseApplication.getCurrentUser().getGender()) {
            case 0:
                tvGender.setText("女");
                break;
            case 1:
                tvGender.setText("男");
                break;
        }
        initClick();
    }

    /**
     * 设置监听
     */
    private void initClick() {
        llHead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new popup view and PopupwindowUtil are built on each tap; the final locals let
                // the nested listeners close this same popup.
                final View view = View.inflate(PersonInfoActivity.this, R.layout.popup_picture, null);
                final PopupwindowUtil pu = new PopupwindowUtil();
                pu.showPopupWindowAnimationFronBottom(PersonInfoActivity.this, view, R.id.rlBackground, R.id.rlContent);
                view.findViewById(R.id.tvCancle).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pu.cancel();
                    }
                });
                view.findViewById(R.id.tvPhotos).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The photos entry passes true and the take-picture entry passes false as
                        // the first argument; both deliver a file path to a callback that starts
                        // the upload and then closes the popup.
                        takePicture(true, true, new ResultCallback() {
                            @Override
                            public void callback(String filePath) {
                                uploadImage(filePath);
                                pu.cancel();
                            }
                        });
                    }
                });
                view.findViewById(R.id.tvTakePicture).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        takePicture(false, true, new ResultCallback() {
                            @Override
                            public void callback(String filePath) {
                                uploadImage(filePath);
                                pu.cancel();
                            }
                        });
                    }
                });

            }
        });
        llNickname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1 is both the startActivityForResult code and the value
                // SetNameActivity checks before sending a nickname update; the current nickname is
                // passed in to prefill the input.
                SetNameActivity.invoke(PersonInfoActivity.this, "修改昵称", 1, tvNickName.getText().toString());

            }
        });


        llGender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupSelectGender();
            }
        });

    }

    /**
     * Both picture callbacks go through here, so they share one upload path.
     */
    private void uploadImage(String filePath) {
        requestSaveHead(filePath);
    }

    /**
     * 选择性别
     */
    private void showPopupSelectGender() {
        final View view = View.inflate(PersonInfoActivity.this, R.layout.popup_gender, null);
        final PopupwindowUtil pu = new PopupwindowUtil();
        pu.showPopupWindowAnimationFronBottom(PersonInfoActivity.this, view, R.id.rlBackground, R.id.rlContent);
        view.findViewById(R.id.tvCancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pu.cancel();
            }
        });

        view.findViewById(R.id.tvMan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 1 and 0 are the same codes onCreate maps to 男 and 女; the popup closes right away
                // while the request runs in the background.
                requestSetGender((byte) 1);
                pu.cancel();
            }
        });

        view.findViewById(R.id.tvWoman).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestSetGender((byte) 0);
                pu.cancel();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode and resultCode are not checked, so any returned intent with a non-empty
        // nickName extra is applied. SetNameActivity sets that extra only after the server accepts
        // the change, so backing out of it leaves the nickname as it was.
        if (data != null) {
            String nickName = data.getStringExtra("nickName");
            if (!TextUtils.isEmpty(nickName)) {
                BaseApplication.getCurrentUser().setNickName(nickName);
                SharedPreferenceManager.saveUser(BaseApplication.getCurrentUser());
                tvNickName.setText(nickName);
            }
        }
    }

    /**
     * 保存头像
     */
    private void requestSaveHead(final String filePath) {
        // The loading dialog stays up until onPostExecute, which dismisses it whether or not the
        // upload succeeded.
        showLoading("上传中...");
        putAsyncTask(new BaseAsyncTask.Listenner() {

            @Override
            public Serializable doInBackground(String token) {
                return RequestAction.getInstance().updateUserHead(filePath);
            }

            @Override
            public void onPostExecute(Serializable object, String token) {
                // Code 0 means success; only then is the local file path stored as the user's
                // head, saved and shown. The server message is toasted in both cases.
                Result result = (Result) object;
                if (result.getCode() == 0) {
                    BaseApplication.getCurrentUser().setHead(filePath);
                    SharedPreferenceManager.saveUser(BaseApplication.getCurrentUser());
                    ImageLoader.getInstance().displayImage(URL.getUrl(filePath, URL.FOLDER_USER), ivHead, displayImageHead);
                }
                ToastUtil.show(result.getMsg());
                dismissLoading();
            }


        });
    }

    /**
     * 设置性别
     */
    private void requestSetGender(final byte gender) {
        putAsyncTask(new BaseAsyncTask.Listenner() {
            @Override
            public Serializable doInBackground(String token) {
                return RequestAction.getInstance().updateUserGender(gender);
            }

            @Override
            public void onPostExecute(Serializable object, String token) {
                Result result = (Result) object;
                // The stored user and the view change only when the server returns code 0, so a
                // failed request leaves the old gender on screen.
                if (result.getCode() == 0) {
                    BaseApplication.getCurrentUser().setGender(gender);
                    SharedPreferenceManager.saveUser(BaseApplication.getCurrentUser());
                    switch (gender) {
                        case 0:
                            tvGender.setText("女");
                            break;
                        case 1:
                            tvGender.setText("男");
                            break;
                    }
                }
                ToastUtil.show(result.getMsg());
                dismissLoading();
            }
        });
    }


}

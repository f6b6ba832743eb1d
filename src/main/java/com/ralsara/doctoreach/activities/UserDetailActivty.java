/*
 * Shows and edits a doctor user's account profile in two modes, chosen by the EXTRA_PARAM string
 * in the launching intent. In the EXTRA_USER.DETAIL mode the profile is read-only and only the
 * avatar can be replaced. Any other value is first-time setup: department, specialty and title are
 * picked from dropdown dialogs, and a successful submit moves on to jumpToContaceUser. initData
 * fills the views from the session user. onResume loads departments from the local database, or
 * from the server when none are stored. updateUserInfo posts the fields and an optional cropped
 * avatar, then stores the returned user in the session. The departments list and the department
 * dialog must keep the same order, because dialog positions index into that list.
 */
package com.ralsara.doctoreach.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralsara.doctoreach.R;
import com.ralsara.doctoreach.config.ActivityConst;
import com.ralsara.doctoreach.config.CommonConst;
import com.ralsara.doctoreach.config.Config;
import com.ralsara.doctoreach.helpers.FileManager;
import com.ralsara.doctoreach.helpers.LogUtil;
import com.ralsara.doctoreach.helpers.MyUtils;
import com.ralsara.doctoreach.helpers.ToastManager;
import com.ralsara.doctoreach.helpers.Utils;
import com.ralsara.doctoreach.helpers.ViewsUtils;
import com.ralsara.doctoreach.models.DepartmentEntity;
import com.ralsara.doctoreach.models.User;
import com.ralsara.doctoreach.net.ApiManager;
import com.ralsara.doctoreach.net.NetCode;
import com.ralsara.doctoreach.net.response.DeparmentsResponse;
import com.ralsara.doctoreach.net.response.UserResponse;
import com.ralsara.doctoreach.views.DialogSpinnerText;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class UserDetailActivty extends BaseActivity implements View.OnClickListener {
    /**
     * Request code for the image picker; onActivityResult acts only on this code.
     */
    public static final int REQUEST_IMG = 1000;
    private ImageView iv_back;
    private TextView tv_confirm;

    private TextView tv_head_hint;
    private ImageView iv_head;
    private TextView tv_nameSex;
    private TextView tv_idCard;
    private TextView tv_doctor;

    private TextView tv_hospital;
    /**
     * radio2 means upper doctor and radio1 means base doctor. The choice is sent only for users
     * who have a qualification.
     */
    private RadioGroup radioGroup;
    private EditText et_department;
    private EditText et_specialty;
    private EditText et_title;
    private EditText et_expert;
    private EditText et_intruduce;

    /**
     * Each dialog is built in initDialogSpinnerText. The specialist dialog's list is refilled
     * whenever a department is chosen or a default department is applied.
     */
    private DialogSpinnerText dialogSpinner_department;
    private DialogSpinnerText dialogSpinner_specialist;
    private DialogSpinnerText dialogSpinner_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userdetail);
        findViews();
        setupViews();
        initData();
    }

    private void findViews() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_confirm = (TextView) findViewById(R.id.confirm);
        tv_head_hint = (TextView) findViewById(R.id.head);
        iv_head = (ImageView) findViewById(R.id.iv_head);
        tv_nameSex = (TextView) findViewById(R.id.nameSex);
        tv_idCard = (TextView) findViewById(R.id.idcard);
        tv_hospital = (TextView) findViewById(R.id.hospital);
        radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        et_department = (EditText) findViewById(R.id.department);
        et_specialty = (EditText) findViewById(R.id.specialty);
        et_title = (EditText) findViewById(R.id.positional);
        et_expert = (EditText) findViewById(R.id.expert);
        et_intruduce = (EditText) findViewById(R.id.intruduce);
        tv_doctor = (TextView) findViewById(R.id.tv_doctor);
    }

    private void setupViews() {
        ((TextView) findViewById(R.id.tv_title)).setText("账号信息");
        tv_confirm.setOnClickListener(this);
        iv_back.setOnClickListener(this);
        et_department.setOnClickListener(this);
        et_specialty.setOnClickListener(this);
        et_title.setOnClickListener(this);
        iv_head.setOnClickListener(this);


    }

    /**
     * Set from the intent in initData before initDialogSpinnerText runs, because that method,
     * onClick and the update callback all compare it with the DETAIL mode string.
     */
    private String mode;

    private void initData() {
        // Fills every field from the session user.
        User user = getSessionManager().getUser();

        // A null value shows as an empty field.
        tv_nameSex.setText(user.firstName);
        // A null, empty or whitespace-only qualification hides the doctor layout and shows the
        // identity number instead. updateUserInfo applies the same test to choose userType.
        if (user.qualification == null || user.qualification.trim().length() == 0) {
            findViewById(R.id.layout_doctor).setVisibility(View.GONE);
            tv_idCard.setText(user.identity);
        } else {
            findViewById(R.id.layout_doctor).setVisibility(View.VISIBLE);
            tv_idCard.setText(user.qualification);
        }


        tv_hospital.setText(user.institutions);
        et_department.setText(user.department);
        et_specialty.setText(user.specialist);
        et_title.setText(user.title);
        et_expert.setText(user.specialtyIntroduction);
        et_intruduce.setText(user.selfIntroduction);

        // The comparison ignores case. Any other value, including null, selects radio1.
        if (CommonConst.USER_TYPE.UPPERDOCTOR.getUserType().equalsIgnoreCase(user.userType)) {
            radioGroup.check(R.id.radio2);
        } else {
            radioGroup.check(R.id.radio1);
        }
        mode = getIntent().getExtras().getString(ActivityConst.EXTRA_PARAM);

        // In detail mode the confirm button becomes the avatar-change button, the back arrow
        // appears, and the user type is shown as plain text in place of the radio group.
        if (ActivityConst.EXTRA_USER.DETAIL.getData().equalsIgnoreCase(mode)) {
            tv_confirm.setText("修改头像");
            iv_back.setVisibility(View.VISIBLE);
            radioGroup.setVisibility(View.GONE);
            tv_doctor.setVisibility(View.VISIBLE);
            tv_doctor.setText("" + user.userType);
        } else {
            // In setup mode the back arrow is hidden, so the screen can be left only by a
            // successful submit or the system back key.
            tv_confirm.setText(getResources().getString(R.string.start_account));
            iv_back.setVisibility(View.INVISIBLE);
        }
        // Loads the current avatar from the user's stored avatar value.
        FileManager.downloadImg(UserDetailActivty.this, user.avatar, iv_head);
        initDialogSpinnerText();
        // Runs after the dialogs are built. In detail mode it removes the click listeners that
        // setupViews attached, so no dropdown can open.
        if (ActivityConst.EXTRA_USER.DETAIL.getData().equalsIgnoreCase(mode)) {
            setClickUnable();
        }

    }

    /**
     * Detaches the three dropdown fields' click listeners and disables the two free-text fields.
     * It is called at start-up in detail mode and again after any successful update.
     */
    private void setClickUnable() {
        et_department.setOnClickListener(null);
        et_specialty.setOnClickListener(null);
        et_title.setOnClickListener(null);
        et_expert.setEnabled(false);
        et_intruduce.setEnabled(false);
    }


    /**
     * Builds the three dropdown dialogs. Each dialog's dismiss copies its selection into the
     * matching field.
     */
    private void initDialogSpinnerText() {
        dialogSpinner_department = new DialogSpinnerText(this);
        dialogSpinner_specialist = new DialogSpinnerText(this);
        dialogSpinner_title = new DialogSpinnerText(this);


        //科室选择
        dialogSpinner_department.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // "" + turns a null selection into text.
                et_department.setText("" + dialogSpinner_department.getSelectedString());
                //更新专业
                int departmentPosition = dialogSpinner_department.getSelectionPosition();
                // A position below 0 (none chosen) leaves the specialty list and text unchanged. The index
                // goes straight into departments, so the department dialog must have been filled
                // from that same list in the same order, as getDepartmentStringList does.
                if (departmentPosition >= 0) {
                    // Replaces the specialty dialog's list with the chosen department's
                    // specialists and copies that dialog's current selection into the field.
                    // Changing the department therefore also resets the specialty.
                    dialogSpinner_specialist.setListData(departments.get(departmentPosition).getSpecialistsString());
                    et_specialty.setText("" + dialogSpinner_specialist.getSelectedString());
                }
            }
        });
        //专业选择
        dialogSpinner_specialist.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                et_specialty.setText("" + dialogSpinner_specialist.getSelectedString());
            }
        });

        // The title dialog uses a fixed list of four title names and never loads one from the
        // server.
        ArrayList<String> arrayList = new ArrayList<>();
        arrayList.add("住院医师");
        arrayList.add("主治医师");
        arrayList.add("副主任医师");
        arrayList.add("主任医师");

        dialogSpinner_title.setListData(arrayList);

        dialogSpinner_title.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                et_title.setText("" + dialogSpinner_title.getSelectedString());
            }
        });

        if (!ActivityConst.EXTRA_USER.DETAIL.getData().equalsIgnoreCase(mode)) {//非账号信息界面,默认取选中的职称
            et_title.setText("" + dialogSpinner_title.getSelectedString());
        }
    }

    /**
     * Positions the dialog just below its field, using the screen height, the field's bottom edge
     * and width, and the dialog's list height. It is reached only from the department and
     * specialty clicks; any view other than specialty opens the department dialog.
     */
    private void showDialogSpinnerTest(View v) {
        if (v.getId() == R.id.specialty) {
            Utils.setDialogListPosition(dialogSpinner_specialist, getScreenHeight(), et_specialty.getBottom(),
                    et_specialty.getWidth(), dialogSpinner_specialist.getDialogListHeight());
            dialogSpinner_specialist.show();
        } else {
            Utils.setDialogListPosition(dialogSpinner_department, getScreenHeight(), et_department.getBottom(),
                    et_department.getWidth(), dialogSpinner_department.getDialogListHeight());
            dialogSpinner_department.show();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.confirm:
                // In detail mode, confirm requires a new avatar, meaning fileHead was set by a
                // crop result. In setup mode the form is submitted directly.
                if (ActivityConst.EXTRA_USER.DETAIL.getData().equalsIgnoreCase(mode) && fileHead == null) {
                    ToastManager.show(UserDetailActivty.this, "请选择需要修改的头像");
                } else {
                    updateUserInfo();
                }
                break;
            case R.id.iv_head:
                Bundle bundle = new Bundle();
                // A fresh output file path is created before the picker opens. It travels with
                // isclip set to true, and onActivityResult reads both values back from the result
                // intent.
                String path = MyUtils.getOutputMediaFile(UserDetailActivty.this, Config.MEDIA_TYPE_IMAGE).getAbsolutePath();
                bundle.putString("filepath", path);
                bundle.putBoolean("isclip", true);
                ViewsUtils.jumpToImgSelected(this, REQUEST_IMG, bundle);
                break;
            case R.id.department:
            case R.id.specialty:
                showDialogSpinnerTest(v);
                break;
            case R.id.positional:
                // The title dialog is shown at its default position, without
                // setDialogListPosition.
                dialogSpinner_title.show();
                break;
        }
    }

    /**
     * Replaced in onResume by the stored rows, and cleared and refilled in place by
     * requestDepartment. Index i here must match position i in the department dialog.
     */
    private List<DepartmentEntity> departments = new ArrayList<>();

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume. Defaults are filled only while the department field is empty:
        // from the server when the local table has no rows, otherwise from the local list.
        departments = DepartmentEntity.listAll(DepartmentEntity.class);
        if (et_department.getText().toString().length() == 0) {
            if (departments.size() == 0) {
                requestDepartment();
            } else {
                setDepartmentDefault();
            }
        }

    }

    /**
     * Holds the saved cropped avatar. When it is non-null, updateUserInfo uploads it; it is not
     * reset after a successful upload.
     */
    private File fileHead = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handling depends only on the intent being present and on requestCode; resultCode is not
        // read.
        if (data != null) {
            if (requestCode == REQUEST_IMG) {
                boolean isClip = data.getBooleanExtra("isclip", false);

                if (isClip) {//从裁剪界面返回时更新头像
                    // The cropped bitmap is saved to the returned file path. The preview changes
                    // only if the save produced a file, so the image on screen matches what will
                    // be uploaded.
                    Bitmap bitmap = data.getExtras().getParcelable("data");
                    fileHead = FileManager.saveBitmap(data.getStringExtra("filepath"), bitmap);
                    if (fileHead != null) {
                        iv_head.setImageBitmap(bitmap);
                    }
                } else {//从选择头像界面返回，更新头像
                    // A result that is not a crop only displays the image at that path and leaves
                    // fileHead unchanged. In detail mode, confirm will therefore still ask for an
                    // avatar.
                    FileManager.downloadImg(UserDetailActivty.this, data.getStringExtra("filepath"), iv_head);
                }
            }
        }
    }

    /**
     * Loads the department names into the department dialog. It writes the first department, and
     * that department's first specialist, into the fields only if the department field was empty
     * on entry. For example, with departments [A, B] and an empty field, the department field
     * shows A and the specialty field shows A's first specialist. The specialist dialog always
     * receives the first department's list.
     */
    private void setDepartmentDefault() {
        boolean set = false;
        if (et_department.getText().toString().length() != 0) {
            set = true;
        }
        dialogSpinner_department.setListData(getDepartmentStringList());

        if (departments.size() > 0) {
            DepartmentEntity departmentEntity = departments.get(0);

            if (!set) {
                et_department.setText("" + departmentEntity.name);
            }

            // Loads this department's specialists from the local database; it runs before the
            // specialists field is read below.
            departmentEntity.getSpecialistFromSQLite();
            if (!set) {
                if (departmentEntity.specialists != null && departmentEntity.specialists.size() > 0)
                    et_specialty.setText("" + departmentEntity.specialists.get(0).name);
            }
            dialogSpinner_specialist.setListData(departmentEntity.getSpecialistsString());
        }
    }

    /**
     * Collects the form into multipart fields. Users with a qualification send upper or base
     * doctor according to the radio group. Users without one send the ambassador type with an
     * empty title.
     */
    private void updateUserInfo() {
        showProgressDialog(false, "信息更新中，请稍候");

        HashMap<String, String> fieldParams = new HashMap<>();
        fieldParams.put("department", et_department.getText().toString());
        fieldParams.put("specialist", et_specialty.getText().toString());
        fieldParams.put("title", et_title.getText().toString());

        if (getSessionManager().getUser().qualification != null &&
                getSessionManager().getUser().qualification.trim().length() != 0) {
            if (radioGroup.getCheckedRadioButtonId() == R.id.radio2) {
                fieldParams.put("userType", CommonConst.USER_TYPE.UPPERDOCTOR.getUserType());
            } else {
                fieldParams.put("userType", CommonConst.USER_TYPE.BASEDOCTOR.getUserType());
            }
        } else {
            fieldParams.put("userType", CommonConst.USER_TYPE.AMBASSADOR.getUserType());
            // HashMap.put replaces the title stored above, so ambassadors always send an empty
            // title whatever the title field holds.
            fieldParams.put("title", "");
        }
        fieldParams.put("specialtyIntroduction", et_expert.getText().toString());
        fieldParams.put("selfIntroduction", et_intruduce.getText().toString());

        HashMap<String, TypedFile> hashMap_files = new HashMap<>();
        if (fileHead != null) {
            // The avatar is sent as image/jpg and keyed by its file name. With no new avatar the
            // file map is sent empty.
            TypedFile typedImage = new TypedFile("image/jpg", fileHead);
            hashMap_files.put(fileHead.getName(), typedImage);
        }
        ApiManager.getDoctorApi().updateUserInfo(getSessionManager().getToken(), fieldParams, hashMap_files, new Callback<UserResponse>() {
            @Override
            public void success(UserResponse res, Response response) {
                dimissProgressDialog();
                // On code 0 the session user is replaced with the server copy. Setup mode then
                // opens the next screen and finishes, and both modes lock the fields with
                // setClickUnable. Any other code is shown through NetCode's message.
                if (res.code == 0) {
                    ToastManager.show(UserDetailActivty.this, "资料更新成功");
                    getSessionManager().updateUser(res.data.user);

                    if (!ActivityConst.EXTRA_USER.DETAIL.getData().equalsIgnoreCase(mode)) {
                        ViewsUtils.jumpToContaceUser(UserDetailActivty.this, null);
                        finish();
                    }
                    setClickUnable();
                } else {
                    ToastManager.show(UserDetailActivty.this, NetCode.getCodeString(res.code));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                dimissProgressDialog();
                ToastManager.show(UserDetailActivty.this, getString(R.string.toast_network_error));
            }
        });


    }


    private void requestDepartment() {
        showProgressDialog(false, "科室数据加载中，请稍候");
        // Called only from onResume when no departments are stored. On success the existing list
        // object is cleared and refilled, and each entity is saved on its own, so one failed save
        // does not stop the others. The defaults are then applied.
        ApiManager.getDoctorApi().getDepartments(getSessionManager().getToken(), new Callback<DeparmentsResponse>() {
            @Override
            public void success(DeparmentsResponse res, Response response) {
                dimissProgressDialog();
                if (res.code == 0) {
                    departments.clear();
                    LogUtil.e(TAG, "department size:" + res.data.departments.size());
                    departments.addAll(res.data.departments);
                    for (DepartmentEntity departmentEntity : departments) {
                        try {
                            departmentEntity.save();
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                    setDepartmentDefault();
                } else {
                    ToastManager.show(UserDetailActivty.this, NetCode.getCodeString(res.code));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                dimissProgressDialog();
                ToastManager.show(UserDetailActivty.this, getString(R.string.toast_network_error));
            }
        });
    }


    /**
     * Returns the names in the same order as departments, so a dialog position maps straight back
     * to an entity.
     */
    private ArrayList<String> getDepartmentStringList() {
        ArrayList<String> arrayList = new ArrayList<>();
        for (DepartmentEntity departmentEntity : departments) {
            arrayList.add(departmentEntity.name);
        }
        return arrayList;
    }

}

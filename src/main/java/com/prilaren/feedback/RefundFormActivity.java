/*
 * Runs a refund application form where the user picks a reason, writes details, enters an order
 * number, amount and account id, and attaches up to three screenshots in each of two image rows.
 * The reason menu starts from a built-in list. A fetched list replaces it and is cached to
 * reason.json, and that cache is read back when a fetch returns nothing. A saved draft is read on
 * a work thread, then filled into the views on the UI thread. On submit, deal screenshots are
 * compressed and uploaded first, then evidence screenshots, sharing a two-permit semaphore. The
 * apply request is built from the returned URLs and sent only when every upload succeeds.
 * validateForm is rerun after edits to set the submit button's selected state, and that state
 * gates submission.
 */
package com.prilaren.feedback;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.prilaren.crash.ResultCallback;
import com.prilaren.feedback.http.ErrorCode;
import com.prilaren.feedback.http.HttpClient;
import com.prilaren.feedback.http.request.WechatRefundApplyRequest;
import com.prilaren.feedback.http.response.UploadResponse;
import com.prilaren.feedback.http.response.WechatRefundReasonResponse;
import com.prilaren.feedback.refund.RefundManager;
import com.prilaren.feedback.refund.model.WechatRefund;
import com.prilaren.feedback.view.AskSingleView;
import com.prilaren.feedback.view.AskView;
import com.prilaren.feedback.view.LoadingView;
import com.prilaren.feedback.view.ReasonItemView;
import com.prilaren.feedback.view.RefundImgCardView;
import com.prilaren.feedback.view.VxImageExampleView;
import com.prilaren.feedback.keyboard.KeyboardVisibilityObserver;
import com.prilaren.utils.AppContext;
import com.prilaren.utils.ClickUtils;
import com.prilaren.utils.DimenUtils;
import com.prilaren.utils.FileCopyUtils;
import com.prilaren.utils.FileUtil;
import com.prilaren.utils.JsonUtils;
import com.prilaren.utils.ViewUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Semaphore;

/**
 * Handles clicks for the bar, menu, add-slots, example link, back and submit views itself through
 * onClick; image cards get their own listeners when created.
 */
public class RefundFormActivity extends Activity implements View.OnClickListener {
    private ViewGroup rootView;
    private ScrollView scrollView;
    private ImageView btnBack;
    private RelativeLayout rlReasonBar;
    private RelativeLayout rlReasonBarInMenu;
    private EditText etDetailsContent;
    private TextView tvDetailsNum;
    private TextView tvEviNum;
    private TextView tvOrderDetailsNum;
    private TextView tvOrderDetailsTip;
    private LinearLayout llEviImgArea;
    private LinearLayout llOrderDetailsBar;
    private ImageView cvEvidenceEmpty;
    private ImageView cvDetailsEmpty;
    private FrameLayout flRefundReasonMenu;
    private LinearLayout llRefundReasonMenu;
    private LinearLayout llRefundReasonMenuAdd;
    private TextView tvRefundReason;
    private TextView tvRefundReasonInMenu;
    private EditText etOrderNum;
    private EditText etRefundNum;
    private TextView tvYuan;
    private EditText etVxNum;
    private LinearLayout llShowExample;
    private TextView tvRemindReason;
    private TextView remindDetails;
    private TextView remindOrderNum;
    private TextView remindRefundNum;
    private TextView remindOrderDetails;
    private TextView remindVx;
    private TextView submitButton;

    private int dealImgSize;
    private int evidenceImgSize;
    /**
     * Maps each evidence card's random UUID tag to its local image path; insertion order is kept,
     * so uploads and saved drafts follow the order the images were added.
     */
    private LinkedHashMap<Object, String> evidencePaths = new LinkedHashMap<>();
    /**
     * Same mapping for the deal screenshots; validateForm requires at least one entry here, and
     * its size is the target the deal upload callbacks count towards.
     */
    private LinkedHashMap<Object, String> dealPaths = new LinkedHashMap<>();
    /**
     * Filled by upload callbacks with server image URLs and cleared at the start of each upload
     * pass, so a retried submit does not carry URLs from a failed pass.
     */
    private List<String> uploadedEvidenceUrls = new ArrayList<>();
    private List<String> uploadedDealUrls = new ArrayList<>();
    /**
     * Starts true so runIfAlive ignores work before onCreate; onCreate sets it false and onDestroy
     * sets it true again.
     */
    private boolean destroyed = true;
    /**
     * Two permits, so at most two image uploads are in flight: the upload loop takes a permit
     * before each file and every callback gives one back.
     */
    private final Semaphore uploadSemaphore = new Semaphore(2);
    /**
     * Set by the first failed or unparseable upload so the loop stops and later callbacks neither
     * show a second error nor move to the next stage; onSubmitClicked resets it.
     */
    private boolean uploadCancelled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refund_form);
        destroyed = false;
        // The work thread must exist before init runs, because loadRefundHistory posts the draft
        // loading to workHandler.
        handlerThread = new HandlerThread("RefundForm");
        handlerThread.start();
        workHandler = new Handler(handlerThread.getLooper());
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
        // Quitting the looper drops any draft loading still queued on workHandler.
        handlerThread.quit();
    }

    private String storageDir;
    private SharedPreferences sharedPrefs;

    /**
     * The storage dir is resolved first because the reason cache and the draft loader build file
     * paths from it.
     */
    private void init() {
        initStorageDir();
        initUi();
        bindListeners();
        loadRefundHistory();
    }

    private HandlerThread handlerThread;
    private Handler workHandler;
    /**
     * Launch mode from the FROM_TYPE extra: 0 restores and saves the local draft, 1 takes a draft
     * passed in the intent.
     */
    private int fromType;
    /**
     * Loaded on the work thread and then read on the UI thread by fillRefundForm and its posted
     * image runnables.
     */
    private WechatRefund refundDraft;

    /**
     * Prefers the app's external files directory when external storage is mounted and falls back
     * to the internal files directory; if both are null, storageDir stays null, and the draft code
     * checks for that with TextUtils.isEmpty.
     */
    private void initStorageDir() {
        String state = Environment.getExternalStorageState();
        File dir = null;
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            dir = AppContext.context.getExternalFilesDir("");
        }
        if (dir == null) {
            dir = AppContext.context.getFilesDir();
        }
        if (dir != null) {
            storageDir = dir.getAbsolutePath();
        }
    }

    private void initUi() {
        bindViews();
        loadReasons();
        initDetailsCount();
        initEvidenceArea();
        initDealArea();
    }

    private void bindViews() {
        rootView = findViewById(R.id.root_view);
        scrollView = findViewById(R.id.scroll_view);
        btnBack = findViewById(R.id.btn_back);
        rlReasonBar = findViewById(R.id.rl_reason_bar);
        rlReasonBarInMenu = findViewById(R.id.rl_reason_bar_in_menu);
        etDetailsContent = findViewById(R.id.et_details_content);
        tvDetailsNum = findViewById(R.id.tv_details_num);
        tvEviNum = findViewById(R.id.tv_evi_num);
        tvOrderDetailsNum = findViewById(R.id.tv_order_details_num);
        tvOrderDetailsTip = findViewById(R.id.tv_order_details_tip);
        llEviImgArea = findViewById(R.id.ll_evi_img_area);
        llOrderDetailsBar = findViewById(R.id.ll_order_details_bar);
        cvEvidenceEmpty = findViewById(R.id.cv_evidence_empty);
        cvDetailsEmpty = findViewById(R.id.cv_details_empty);
        flRefundReasonMenu = findViewById(R.id.fl_refund_reason_menu);
        llRefundReasonMenu = findViewById(R.id.ll_refund_reason_menu);
        llRefundReasonMenuAdd = findViewById(R.id.ll_refund_reason_menu_add);
        tvRefundReason = findViewById(R.id.tv_refund_reason);
        tvRefundReasonInMenu = findViewById(R.id.tv_refund_reason_in_menu);
        etOrderNum = findViewById(R.id.et_order_num);
        etRefundNum = findViewById(R.id.et_refund_num);
        tvYuan = findViewById(R.id.tv_yuan);
        etVxNum = findViewById(R.id.et_vx_num);
        llShowExample = findViewById(R.id.ll_show_example);
        tvRemindReason = findViewById(R.id.tv_remind_reason);
        remindDetails = findViewById(R.id.tv_remind_details);
        remindOrderNum = findViewById(R.id.tv_remind_order_num);
        remindRefundNum = findViewById(R.id.tv_remind_refund_num);
        remindOrderDetails = findViewById(R.id.tv_remind_order_details);
        remindVx = findViewById(R.id.tv_remind_vx);
        submitButton = findViewById(R.id.tv_submit);
    }

    /**
     * Shows the built-in reasons at once, then asks RefundManager for the server list. A non-empty
     * reply is cached and shown. Otherwise the cached file is shown if it parses into a non-empty
     * list. If neither works, the built-in list stays.
     */
    private void loadReasons() {
        WechatRefundReasonResponse response = buildDefaultReasons();
        showReasons(response);

        RefundManager.getInstance().fetchRefundReasons(new ResultCallback<WechatRefundReasonResponse>() {
            @Override
            public void onResult(WechatRefundReasonResponse response) {
                if (response != null && response.reasons != null && !response.reasons.isEmpty()) {
                    String json = null;
                    try {
                        json = JsonUtils.toJson(response);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (json != null) {
                        // Saved before showing so a later launch whose fetch returns nothing can
                        // still fall back to this list.
                        FileUtil.writeStringToFile(json, storageDir + "/reason.json");
                    }
                    showReasons(response);
                    return;
                }

                File file = new File(storageDir + "/reason.json");
                if (file.exists()) {
                    String cachedJson = FileUtil.readFileToString(file.getAbsolutePath());
                    WechatRefundReasonResponse config = null;
                    try {
                        config = JsonUtils.fromJson(cachedJson, WechatRefundReasonResponse.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (config != null && config.reasons != null && !config.reasons.isEmpty()) {
                        showReasons(config);
                    }
                }
            }
        });
    }

    /**
     * Built-in reasons shown until a fetched or cached list replaces them; onReasonSelected
     * compares the selection with the first entry's text to decide whether to show the
     * order-details tip.
     */
    private WechatRefundReasonResponse buildDefaultReasons() {
        WechatRefundReasonResponse response = new WechatRefundReasonResponse();
        WechatRefundReasonResponse.WechatRefundReasonConfig duplicateCharge = new WechatRefundReasonResponse.WechatRefundReasonConfig("重复扣款");
        WechatRefundReasonResponse.WechatRefundReasonConfig vipNotUnlocked = new WechatRefundReasonResponse.WechatRefundReasonConfig("付款后未能成功解锁VIP资源");
        WechatRefundReasonResponse.WechatRefundReasonConfig dissatisfied = new WechatRefundReasonResponse.WechatRefundReasonConfig("对商品或服务不满意");
        WechatRefundReasonResponse.WechatRefundReasonConfig appBug = new WechatRefundReasonResponse.WechatRefundReasonConfig("存在应用BUG");
        WechatRefundReasonResponse.WechatRefundReasonConfig otherReason = new WechatRefundReasonResponse.WechatRefundReasonConfig("其他原因");
        List<WechatRefundReasonResponse.WechatRefundReasonConfig> reasons = Arrays.asList(duplicateCharge, vipNotUnlocked, dissatisfied, appBug, otherReason);
        response.reasons = reasons;
        return response;
    }

    /**
     * Goes through runIfAlive because the fetch callback may arrive off the UI thread or after the
     * screen has closed. The menu's old items are removed and its height reset to WRAP_CONTENT, so
     * the next opening of the menu measures the new list.
     */
    private void showReasons(WechatRefundReasonResponse response) {
        runIfAlive(new Runnable() {
            @Override
            public void run() {
                llRefundReasonMenuAdd.removeAllViews();
                ViewGroup.LayoutParams menuParams = llRefundReasonMenu.getLayoutParams();
                menuParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                llRefundReasonMenu.requestLayout();
                // Each non-empty entry becomes an item; the second bind argument is true only for
                // the entry at the list's final index.
                for (int i = 0; i < response.reasons.size(); i++) {
                    WechatRefundReasonResponse.WechatRefundReasonConfig config = response.reasons.get(i);
                    if (TextUtils.isEmpty(config.shortText)) {
                        continue;
                    }
                    ReasonItemView itemView = new ReasonItemView(RefundFormActivity.this, llRefundReasonMenuAdd);
                    itemView.bind(config.shortText, i == response.reasons.size() - 1, new ResultCallback<String>() {
                        @Override
                        public void onResult(String reason) {
                            onReasonSelected(reason);
                        }
                    });
                }
            }
        });
    }

    private void initDetailsCount() {
        tvDetailsNum.setText(getString(R.string.text_details_num, 0));
    }

    /**
     * Sizing is posted so it runs after layout, when widths are known. Each card is a third of the
     * row width left after the counter text and a 52 dp allowance. For example, a 1000 px row with
     * a 100 px counter at density 3 (52 dp = 156 px) gives (1000 - 100 - 156) / 3 = 248 px
     * squares. The empty add-slot gets the same size.
     */
    private void initEvidenceArea() {
        llEviImgArea.post(new Runnable() {
            @Override
            public void run() {
                int areaWidth = llEviImgArea.getWidth() - tvEviNum.getWidth() - DimenUtils.dp2px(26.f + 26.f);
                evidenceImgSize = areaWidth / 3;
                ViewGroup.LayoutParams params = cvEvidenceEmpty.getLayoutParams();
                params.width = evidenceImgSize;
                params.height = evidenceImgSize;
                cvEvidenceEmpty.setLayoutParams(params);
            }
        });
        tvEviNum.setText(getString(R.string.img_dvi_num, 0));
    }

    /**
     * Same sizing as the evidence row, applied to the deal row's cards and its add-slot.
     */
    private void initDealArea() {
        llOrderDetailsBar.post(new Runnable() {
            @Override
            public void run() {
                int areaWidth = llOrderDetailsBar.getWidth() - tvOrderDetailsNum.getWidth() - DimenUtils.dp2px(26.f + 26.f);
                dealImgSize = areaWidth / 3;
                ViewGroup.LayoutParams params = cvDetailsEmpty.getLayoutParams();
                params.width = dealImgSize;
                params.height = dealImgSize;
                cvDetailsEmpty.setLayoutParams(params);
            }
        });
        tvOrderDetailsNum.setText(getString(R.string.img_dvi_num, 0));
    }

    /**
     * Runs on the work thread because it may read a file. Type 0 restores the saved draft only
     * when the REFUND_HISTORY flag is set, type 1 takes a WechatRefund from the intent, and any
     * other type leaves refundDraft null. The form is then filled on the UI thread.
     */
    private void loadRefundHistory() {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                // A missing extra defaults to 0, the local-draft mode, which is also the only mode
                // saveDraft writes in.
                fromType = getIntent().getIntExtra("FROM_TYPE", 0);
                if (fromType == 0) {
                    sharedPrefs = getSharedPreferences("SP_NAME", Context.MODE_PRIVATE);
                    boolean hasHistory = sharedPrefs.getBoolean("REFUND_HISTORY", false);
                    // 有表单记录时，填充上一次的记录
                    if (hasHistory && !TextUtils.isEmpty(storageDir)) {
                        try {
                            String refundJson = FileUtil.readFileToString(storageDir + "/adrefund/wxrefund.json");
                            // A read or parse failure is caught and leaves refundDraft null, so
                            // the form simply starts empty.
                            refundDraft = JsonUtils.fromJson(refundJson, WechatRefund.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (fromType == 1) {
                    refundDraft = (WechatRefund) getIntent().getSerializableExtra("WX_REFUND");
                }

                runIfAlive(new Runnable() {
                    @Override
                    public void run() {
                        fillRefundForm();
                    }
                });
            }
        });
    }

    /**
     * Does nothing without a draft. Text fields are set directly. Images are added in runnables
     * posted to the rows after the sizing runnables posted in initUi, so restored cards get the
     * computed size.
     */
    private void fillRefundForm() {
        if (refundDraft != null) {
            tvRefundReason.setText(refundDraft.refundReason);
            tvRefundReasonInMenu.setText(refundDraft.refundReason);
            etDetailsContent.setText(refundDraft.refundReasonDetail);
            // Set by hand because the text watcher only updates this counter when the details
            // field is the last touched field, which it is not during a restore.
            tvDetailsNum.setText(getString(R.string.text_details_num, etDetailsContent.getText().length()));
            llEviImgArea.post(new Runnable() {
                @Override
                public void run() {
                    // Type 0 drafts already hold local paths written by saveDraft; type 1 drafts
                    // hold server URLs, mapped to the adrefund/img file where a successful upload
                    // moved its compressed copy.
                    for (String otherPic : refundDraft.otherPics) {
                        String path = otherPic;
                        if (fromType == 0) {
                            addEvidenceImage(path);
                        } else {
                            path = buildLocalImagePath(path);
                            addEvidenceImage(path);
                        }
                    }
                }
            });
            llOrderDetailsBar.post(new Runnable() {
                @Override
                public void run() {
                    for (String dealPic : refundDraft.dealPics) {
                        String path = dealPic;
                        if (fromType == 0) {
                            addDealImage(path);
                        } else {
                            path = buildLocalImagePath(path);
                            addDealImage(path);
                        }
                    }
                }
            });
            etOrderNum.setText(refundDraft.wxorderNum);
            // A zero amount, which is also what saveDraft stores for an empty or unparsable field,
            // is shown as an empty field with the yuan label hidden.
            String moneyText = refundDraft.wxorderMoney == 0f ? "" : String.valueOf(refundDraft.wxorderMoney);
            etRefundNum.setText(moneyText);
            tvYuan.setVisibility(TextUtils.isEmpty(moneyText) ? View.GONE : View.VISIBLE);
            etVxNum.setText(refundDraft.wxid);
            // Recomputed without reminders so the button matches the restored text; the posted
            // image runnables recompute it again as each image is added.
            submitButton.setSelected(validateForm(false));
        }
    }

    private void bindListeners() {
        btnBack.setOnClickListener(this);
        rlReasonBar.setOnClickListener(this);
        rlReasonBarInMenu.setOnClickListener(this);
        flRefundReasonMenu.setOnClickListener(this);
        cvEvidenceEmpty.setOnClickListener(this);
        cvDetailsEmpty.setOnClickListener(this);
        llShowExample.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        etDetailsContent.setOnTouchListener(touchListener);
        etOrderNum.setOnTouchListener(touchListener);
        etRefundNum.setOnTouchListener(touchListener);
        etVxNum.setOnTouchListener(touchListener);
        etDetailsContent.addTextChangedListener(textWatcher);
        etOrderNum.addTextChangedListener(textWatcher);
        // The amount field gets its own watcher that limits it to 8 characters and 2 decimal
        // places; that watcher also refreshes the submit state.
        etRefundNum.addTextChangedListener(new DecimalInputWatcher(etRefundNum, 8, 2));
        etVxNum.addTextChangedListener(textWatcher);
        // Shows the yuan label when the keyboard opens after the amount field was last touched.
        // Hides it when the keyboard closes with the amount empty, so a filled amount keeps its
        // label.
        new KeyboardVisibilityObserver(getWindow().getDecorView(), new KeyboardVisibilityObserver.KeyboardVisibilityListener() {
            @Override
            public void onKeyboardShow(int height) {
                // 软件盘弹出
                if (focusedEditText == etRefundNum) {
                    tvYuan.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onKeyboardHide() {
                // 软件盘关闭
                String refundNum = etRefundNum.getText().toString().trim();
                if (TextUtils.isEmpty(refundNum)) {
                    tvYuan.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Last EditText touched, which is not always the one holding focus; set on ACTION_DOWN and
     * read by the text watcher and the keyboard observer.
     */
    private EditText focusedEditText;
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (v instanceof EditText) {
                    focusedEditText = (EditText) v;
                }
            }
            // Returning false lets the touch reach the EditText, so it still gains focus and
            // places the cursor as usual.
            return false;
        }
    };
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The counter changes only while the details field is the last touched one, and it
            // stops updating once the text is longer than 100 characters.
            if (focusedEditText == etDetailsContent) {
                if (s.length() > 100) {
                    return;
                }
                tvDetailsNum.setText(getString(R.string.text_details_num, s.length()));
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // 判断提交按钮是否可用
            submitButton.setSelected(validateForm(false));
        }
    };
    /**
     * Both storage permissions are checked and requested together, and every one must be granted
     * before the picker opens.
     */
    private static final String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @Override
    public void onClick(View v) {
        // Drops the click whenever ClickUtils.isValidClick returns false, for every view handled
        // here.
        if (!ClickUtils.isValidClick()) {
            return;
        }

        if (v == btnBack) {
            onBackClicked();
        } else if (v == rlReasonBar
                || v == rlReasonBarInMenu) {
            // Acts as a toggle: opens the menu when its overlay is not visible and closes it
            // otherwise.
            toggleReasonMenu(flRefundReasonMenu.getVisibility() != View.VISIBLE);
        } else if (v == cvEvidenceEmpty) {
            // Picking goes through the permission check first; the request code tells
            // onPermissionGranted which row the picked image belongs to.
            requestStoragePermission(REQUEST_EVI_PICK);
        } else if (v == cvDetailsEmpty) {
            requestStoragePermission(REQUEST_DEAL_PICK);
        } else if (v == llShowExample) {
            showScreenshotTip();
        } else if (v == submitButton) {
            onSubmitClicked();
        }
    }

    /**
     * Remembers which add-slot started the picker, because both rows share one picker request
     * code.
     */
    private View pendingTargetView;
    // 选取图片
    private static final int REQUEST_EVI_PICK = 0x2711;
    private static final int REQUEST_DEAL_PICK = 0x2712;
    /**
     * Both rows use this one picker code; the row is chosen from pendingTargetView, while the two
     * codes above serve only the permission request.
     */
    private static final int REQUEST_IMAGE_PICK = 0x2713;

    /**
     * Copies the picked content to a new timestamp-named png in RefundManager's media directory on
     * a plain thread. Then, on the UI thread, the copy is added to the row that launched the
     * picker. The loading overlay covers the copy, so isUploading reports true meanwhile and
     * submit only shows reminders.
     */
    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK
                && data != null
                && requestCode == REQUEST_IMAGE_PICK) {
            Uri selectedImage = data.getData();
            if (selectedImage == null) {
                return;
            }
            showLoading();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Uri selectedImage = data.getData();
                    // A millisecond timestamp names each copy, so successive picks get separate
                    // files.
                    final String localPath = RefundManager.getMediaDir(RefundFormActivity.this) + "/" + System.currentTimeMillis() + ".png";
                    FileCopyUtils.copyUriToFile(RefundFormActivity.this, selectedImage.toString(), localPath);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                            // When pendingTargetView matches neither add-slot, the copy is made
                            // but no card is added.
                            if (pendingTargetView == cvEvidenceEmpty) {
                                addEvidenceImage(localPath);
                            } else if (pendingTargetView == cvDetailsEmpty) {
                                addDealImage(localPath);
                            }
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * On each touch-down, a touch outside the focused EditText hides the keyboard, clears focus
     * and skips the menu check. Otherwise, the keyboard is hidden unless an EditText has focus,
     * and a touch outside the reason list closes the menu. The event always continues to normal
     * dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View currentFocusView = getCurrentFocus();
            if (isTouchOutsideEditText(currentFocusView, ev)) {
                hideKeyboard();
                currentFocusView.clearFocus();
                return super.dispatchTouchEvent(ev);
            }
            if (!(currentFocusView instanceof EditText)) {
                hideKeyboard();
            }
            if (isTouchOutsideReasonMenu(ev)) {
                toggleReasonMenu(false);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Compares the event's x and y with the list's window location and size; the bounds are
     * exclusive, so a touch exactly on an edge counts as outside.
     */
    private boolean isTouchOutsideReasonMenu(MotionEvent event) {
        int[] coords = {0, 0};
        llRefundReasonMenu.getLocationInWindow(coords);
        int left = coords[0];
        int top = coords[1];
        int bottom = top + llRefundReasonMenu.getHeight();
        int right = left + llRefundReasonMenu.getWidth();
        if (event.getX() > left && event.getX() < right
                && event.getY() > top && event.getY() < bottom) {
            return false;
        }
        return true;
    }

    /**
     * Returns true only when an EditText has focus and the touch lies outside its window bounds;
     * with no focused EditText it returns false.
     */
    private boolean isTouchOutsideEditText(View currentFocusView, MotionEvent event) {
        if (currentFocusView instanceof EditText) {
            int[] coords = {0, 0};
            currentFocusView.getLocationInWindow(coords);
            int left = coords[0];
            int top = coords[1];
            int bottom = top + currentFocusView.getHeight();
            int right = left + currentFocusView.getWidth();
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Takes the server URLs gathered by both upload stages rather than local paths, so it is built
     * only after both stages finish. The amount is parsed here without a fallback; submission is
     * reached only when validateForm has found it positive.
     */
    private WechatRefundApplyRequest buildApplyRequest() {
        WechatRefundApplyRequest request = new WechatRefundApplyRequest();
        request.refundReason = tvRefundReason.getText().toString();
        request.refundReasonDetail = etDetailsContent.getText().toString();
        request.wxorderNum = etOrderNum.getText().toString();
        request.wxorderMoney = Float.parseFloat(etRefundNum.getText().toString().trim());
        request.dealPics.addAll(uploadedDealUrls);
        request.otherPics.addAll(uploadedEvidenceUrls);
        request.wxid = etVxNum.getText().toString();
        return request;
    }

    /**
     * Maps the view's top-centre point into the scroll content's coordinates and scrolls there, so
     * the view's top lines up with the top of the viewport as far as the ScrollView allows.
     */
    private void scrollToView(View view) {
        PointF pointF = new PointF(view.getWidth() / 2f, 0);
        ViewUtils.mapPointToAncestor(pointF, view, scrollView.getChildAt(0));
        scrollView.scrollTo((int) pointF.x, (int) pointF.y);
    }

    /**
     * Checks six rules in order: reason, details of at least 10 trimmed characters, order number,
     * amount above zero, at least one deal screenshot, account id. With remind false it hides
     * reminders for rules that pass and returns the result. With remind true it also shows
     * reminders for failed rules and scrolls to the first failure, tracked by focused. Evidence
     * screenshots are not required.
     */
    private boolean validateForm(boolean remind) {
        boolean canSubmit = true;
        boolean focused = false;
        // 种类原因必填
        String reason = tvRefundReason.getText().toString();
        if (TextUtils.isEmpty(reason)) {
            if (remind) {
                tvRemindReason.setVisibility(View.VISIBLE);
                scrollToView(tvRemindReason);
                focused = true;
            }
            canSubmit = false;
        } else {
            tvRemindReason.setVisibility(View.GONE);
        }
        // 详情描述至少10个字
        String details = etDetailsContent.getText().toString().trim();
        // Empty details get the first reminder text and 1 to 9 characters the second; for example
        // "too short" trims to 9 characters and shows text_remind_2.
        if (TextUtils.isEmpty(details) || details.length() < 10) {
            if (TextUtils.isEmpty(details) && remind) {
                remindDetails.setVisibility(View.VISIBLE);
                remindDetails.setText(getText(R.string.text_remind));
                if (!focused) {
                    scrollToView(remindDetails);
                    focused = true;
                }
            } else if (remind) {
                remindDetails.setVisibility(View.VISIBLE);
                remindDetails.setText(getString(R.string.text_remind_2));
                if (!focused) {
                    scrollToView(remindDetails);
                    focused = true;
                }
            }
            canSubmit = false;
        } else {
            remindDetails.setVisibility(View.GONE);
        }
        // 订单号必填
        String orderNum = etOrderNum.getText().toString().trim();
        if (TextUtils.isEmpty(orderNum)) {
            if (remind) {
                remindOrderNum.setVisibility(View.VISIBLE);
                if (!focused) {
                    scrollToView(remindOrderNum);
                    focused = true;
                }
            }
            canSubmit = false;
        } else {
            remindOrderNum.setVisibility(View.GONE);
        }
        // 实际扣款金额需填写正确
        String orderMoneyStr = etRefundNum.getText().toString();
        if (TextUtils.isEmpty(orderMoneyStr)) {
            if (remind) {
                remindRefundNum.setVisibility(View.VISIBLE);
                if (!focused) {
                    scrollToView(remindRefundNum);
                    focused = true;
                }
            }
            canSubmit = false;
        } else {
            // A value that fails to parse stays 0 and fails like a zero or negative amount; for
            // example "0.00" parses to 0 and fails too.
            float orderMoney = 0f;
            try {
                orderMoney = Float.parseFloat(orderMoneyStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (orderMoney > 0) {
                remindRefundNum.setVisibility(View.GONE);
            } else if (remind) {
                remindRefundNum.setVisibility(View.VISIBLE);
                if (!focused) {
                    scrollToView(remindRefundNum);
                    focused = true;
                }
            }
            // Combined with the earlier result rather than assigned, so a failure found above is
            // not overwritten by a valid amount.
            canSubmit = canSubmit && orderMoney > 0;
        }
        // 订单截图至少1张
        if (dealPaths.size() <= 0) {
            if (remind) {
                remindOrderDetails.setVisibility(View.VISIBLE);
                if (!focused) {
                    // When the deal screenshot rule is the first failure, the scroll target is the
                    // submit button rather than this reminder.
                    scrollToView(submitButton);
                    focused = true;
                }
            }
            canSubmit = false;
        } else {
            remindOrderDetails.setVisibility(View.GONE);
        }
        // 微信号必填
        String vxStr = etVxNum.getText().toString().trim();
        if (TextUtils.isEmpty(vxStr)) {
            if (remind) {
                remindVx.setVisibility(View.VISIBLE);
                if (!focused) {
                    // focused is not updated here because this is the last rule checked.
                    scrollToView(remindVx);
                }
            }
            canSubmit = false;
        } else {
            remindVx.setVisibility(View.GONE);
        }

        return canSubmit;
    }

    /**
     * Sends the apply request. On success it clears REFUND_HISTORY so the next launch starts
     * empty, sets SHOW_REFUND_ENTRY, and shows a dialog whose confirm opens the process screen. On
     * failure the message depends on the error code. Both paths hide the loading overlay, which
     * ends isUploading.
     */
    private void submitRefund() {
        WechatRefundApplyRequest request = buildApplyRequest();
        RefundManager.getInstance().applyRefund(request, new HttpClient.ApplyCallback() {
            @Override
            public void onSuccess(String result) {
                // Runs before the liveness check, so the cache is cleared even if the screen has
                // already closed.
                RefundManager.clearCache(RefundFormActivity.this);
                runIfAlive(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        // sharedPrefs is set only by the type 0 draft loader or by saveDraft, so
                        // it can still be null here.
                        if (sharedPrefs == null) {
                            sharedPrefs = getSharedPreferences("SP_NAME", MODE_PRIVATE);
                        }
                        SharedPreferences.Editor edit = sharedPrefs.edit();
                        edit.putBoolean("SHOW_REFUND_ENTRY", true);
                        edit.putBoolean("REFUND_HISTORY", false);
                        edit.apply();
                        AskSingleView askView = new AskSingleView(RefundFormActivity.this, rootView);
                        askView.bind(getString(R.string.ask_2_title), getString(R.string.ask_2_sure), new AskSingleView.ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                // RESULT_OK is set before finishing, so a caller that started this
                                // screen for a result sees success.
                                setResult(RESULT_OK);
                                Intent intent = new Intent(RefundFormActivity.this, RefundProcessActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        });
                    }
                });
            }

            @Override
            public void onFailure(final ErrorCode errorCode, String msg) {
                runIfAlive(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        AskSingleView askView = new AskSingleView(RefundFormActivity.this, rootView);
                        if (errorCode == ErrorCode.NetwordError) {
                            askView.bind(getString(R.string.network_error), getString(R.string.ask_2_sure), null);
                        } else if (errorCode == ErrorCode.ParameterConstructError) {
                            askView.bind(getString(R.string.text_submit_failed_try_again), getString(R.string.ask_2_sure), null);
                        } else {
                            askView.bind(getString(R.string.submit_failed), getString(R.string.ask_2_sure), null);
                        }
                    }
                });
            }
        });
    }

    /**
     * Second upload stage, started by the deal stage's completing callback. With no evidence
     * images it goes straight to submitRefund. Otherwise each image is compressed and uploaded, at
     * most two at a time. submitRefund runs when the callback count reaches the image count with
     * no failure.
     */
    private void uploadEvidenceImages() {
        if (evidencePaths.size() == 0) {
            submitRefund();
            return;
        }
        uploadedEvidenceUrls.clear();
        // A one-element array so the anonymous callbacks can increment it; successes and failures
        // both count, and only the cancel flag tells them apart.
        final int[] totalUploaded = new int[1];
        // 上传证明截图
        for (Map.Entry<Object, String> entry : evidencePaths.entrySet()) {
            try {
                // Blocks the calling thread until one of the two permits is free.
                uploadSemaphore.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Checked after acquiring, so a failure reported by an earlier callback stops the loop
            // before more files are compressed; the permit just taken is returned first.
            if (uploadCancelled) {
                uploadSemaphore.release();
                return;
            }
            final String localPath = RefundManager.compressImage(this, entry.getValue());
            RefundManager.getInstance().uploadFile(new File(localPath), new RefundManager.UploadCallback() {
                @Override
                public void onSuccess(UploadResponse response) {
                    totalUploaded[0]++;
                    if (response != null) {
                        // The compressed file then moves to the adrefund/img path named after the
                        // URL's last segment, which is where a type 1 draft looks for its images.
                        uploadedEvidenceUrls.add(response.imgUrl);
                        // 图片的缓存文件转移
                        FileUtil.moveFile(localPath, buildLocalImagePath(response.imgUrl));
                    } else if (!uploadCancelled) {
                        uploadCancelled = true;
                        // A null response is reported as a parse error, which shows the
                        // large-image message in showUploadError.
                        showUploadError(ErrorCode.ResponseParseError);
                    }
                    // The permit is released before the completion check, so the loop can
                    // continue. Only the callback that brings the count to the total while nothing
                    // failed submits.
                    uploadSemaphore.release();
                    // 图片上传完毕
                    if (totalUploaded[0] == evidencePaths.size() && !uploadCancelled) {
                        submitRefund();
                    }
                }

                @Override
                public void onFailure(ErrorCode errorCode) {
                    totalUploaded[0]++;
                    if (!uploadCancelled) {
                        uploadCancelled = true;
                        showUploadError(errorCode);
                    }
                    // A failure still counts and releases, but the cancel flag stops the loop and
                    // keeps any later success from submitting.
                    uploadSemaphore.release();
                }
            });
        }
    }

    /**
     * Deletes RefundManager's compressed files, then on the UI thread hides the loading overlay
     * and shows one message: the large-image text for a parse error and the network text for any
     * other code. Callers set uploadCancelled first, so it runs once per pass.
     */
    private void showUploadError(final ErrorCode errorCode) {
        // 清空压缩的图片文件
        RefundManager.clearCompressDir(this);
        runIfAlive(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                AskSingleView askView = new AskSingleView(RefundFormActivity.this, rootView);
                askView.bind(getString(errorCode == ErrorCode.ResponseParseError ? R.string.text_upload_image_failed_for_big_image : R.string.text_submit_failed_for_network), getString(R.string.ask_2_sure), null);
            }
        });
    }

    /**
     * First upload stage, run on the thread started by onSubmitClicked. It works like the evidence
     * stage but moves on to uploadEvidenceImages when every deal image succeeds. The submit button
     * is selected only when dealPaths has at least one entry.
     */
    private void uploadDealImages() {
        final int[] totalUploaded = new int[1];
        uploadedDealUrls.clear();
        // 上传订单明细截图
        for (Map.Entry<Object, String> entry : dealPaths.entrySet()) {
            try {
                uploadSemaphore.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (uploadCancelled) {
                uploadSemaphore.release();
                return;
            }
            final String localPath = RefundManager.compressImage(this, entry.getValue());
            RefundManager.getInstance().uploadFile(new File(localPath), new RefundManager.UploadCallback() {
                @Override
                public void onSuccess(UploadResponse response) {
                    totalUploaded[0]++;
                    if (response != null) {
                        uploadedDealUrls.add(response.imgUrl);
                        // 图片的缓存文件转移
                        FileUtil.moveFile(localPath, buildLocalImagePath(response.imgUrl));
                    } else if (!uploadCancelled) {
                        uploadCancelled = true;
                        showUploadError(ErrorCode.ResponseParseError);
                    }
                    // The callback that completes the deal stage starts the evidence stage from
                    // within itself.
                    uploadSemaphore.release();
                    // 图片上传完毕
                    if (totalUploaded[0] == dealPaths.size() && !uploadCancelled) {
                        uploadEvidenceImages();
                    }
                }

                @Override
                public void onFailure(ErrorCode errorCode) {
                    totalUploaded[0]++;
                    if (!uploadCancelled) {
                        uploadCancelled = true;
                        showUploadError(errorCode);
                    }
                    uploadSemaphore.release();
                }
            });
        }
    }

    /**
     * When the form is invalid, or the loading overlay shows a copy or upload in progress, it only
     * shows reminders. Otherwise it shows the overlay, resets the cancel flag and starts the
     * upload chain on a new thread, because the semaphore loop blocks.
     */
    private void onSubmitClicked() {
        if (!submitButton.isSelected() || isUploading()) {
            validateForm(true);
            return;
        }

        showLoading();
        uploadCancelled = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                uploadDealImages();
            }
        }).start();
    }

    /**
     * The system back and the toolbar back both save the draft before leaving.
     */
    @Override
    public void onBackPressed() {
        saveDraft();
        super.onBackPressed();
    }

    private void onBackClicked() {
        saveDraft();
        finish();
    }

    /**
     * Works only for launch type 0 with a storage dir. Writes the current fields and local image
     * paths to adrefund/wxrefund.json and sets REFUND_HISTORY, so the next type 0 launch restores
     * them. An amount that fails to parse, including an empty one, is saved as 0, which
     * fillRefundForm shows as an empty field.
     */
    private void saveDraft() {
        if (!TextUtils.isEmpty(storageDir) && fromType == 0) {
            WechatRefund refund = new WechatRefund();
            refund.refundReason = tvRefundReason.getText().toString();
            refund.refundReasonDetail = etDetailsContent.getText().toString();
            for (Map.Entry<Object, String> evidence : evidencePaths.entrySet()) {
                refund.otherPics.add(evidence.getValue());
            }
            refund.wxorderNum = etOrderNum.getText().toString();
            try {
                refund.wxorderMoney = Float.valueOf(etRefundNum.getText().toString());
            } catch (Exception e) {
                e.printStackTrace();
                refund.wxorderMoney = 0f;
            }
            for (Map.Entry<Object, String> deal : dealPaths.entrySet()) {
                refund.dealPics.add(deal.getValue());
            }
            refund.wxid = etVxNum.getText().toString();
            try {
                FileUtil.writeStringToFile(JsonUtils.toJson(refund), storageDir + "/adrefund/wxrefund.json");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // 有本地记录
            if (sharedPrefs == null) {
                sharedPrefs = getSharedPreferences("SP_NAME", MODE_PRIVATE);
            }
            SharedPreferences.Editor edit = sharedPrefs.edit();
            edit.putBoolean("REFUND_HISTORY", true);
            edit.apply();
        }
    }

    /**
     * True while the loading overlay is showing, which covers both copying a picked image and the
     * upload and submit chain.
     */
    private boolean isUploading() {
        return loadingDialog != null && loadingDialog.isShowing();
    }

    private LoadingView loadingDialog;

    private void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingView(this, rootView);
        }
        loadingDialog.setLoading(true);
    }

    private void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.setLoading(false);
        }
    }

    private void showScreenshotTip() {
        final VxImageExampleView popUpView = new VxImageExampleView(this, rootView, R.drawable.pc_shot);
        popUpView.setOnCloseListener(new VxImageExampleView.CloseListener() {
            @Override
            public void onClose() {
                rootView.removeView(popUpView.getRootView());
            }
        });
    }

    /**
     * Keeps only the text after the last slash; for example url "a/b/pic.png" with storageDir
     * "/files" gives "/files/adrefund/img/pic.png". An empty storageDir, a null url, or a url made
     * only of slashes (which splits into an empty array) gives an empty string.
     */
    private String buildLocalImagePath(String url) {
        if (TextUtils.isEmpty(storageDir) || url == null) {
            return "";
        }
        String[] split = url.split("/");
        if (split.length <= 0) {
            return "";
        }
        String fileName = split[split.length - 1];
        return storageDir + "/adrefund/img/" + fileName;
    }

    /**
     * 增加一张订单明细截图
     *
     * @param subPath 本地图片路径
     */
    private void addDealImage(String subPath) {
        // Treats the row as three non-card children plus the cards, so the card count becomes the
        // insert index. Indexes outside 0 to 2 are ignored, so a row never gets more than three
        // cards.
        int index = llOrderDetailsBar.getChildCount() - 3;
        if (index < 0 || index > 2) {
            return;
        }
        View dealCard = addDealCard(subPath, index);
        // A random UUID tag keys the path map, so deleting a card removes its own entry even when
        // two cards show the same file.
        dealCard.setTag(UUID.randomUUID());
        dealPaths.put(dealCard.getTag(), subPath);
        submitButton.setSelected(validateForm(false));
    }

    /**
     * After confirmation, it removes the card and its path entry, shows the remaining count, shows
     * the add-slot again, recomputes the submit state and deletes the file on a background thread.
     */
    private void confirmDeleteDealImage(final View dealCard) {
        if (!ClickUtils.isValidClick()) {
            return;
        }

        final AskView askView = new AskView(this, rootView);
        askView.setTexts(getString(R.string.ask_delete_img), getString(R.string.ask_sure), getString(R.string.ask_cancel));
        askView.setListener(new AskView.AskListener() {
            @Override
            public void onSure() {
                llOrderDetailsBar.removeView(dealCard);
                // The path returned by the removal is the file deleted on the background thread
                // below.
                final String pathToDelete = dealPaths.remove(dealCard.getTag());
                tvOrderDetailsNum.setText(getString(R.string.img_dvi_num, dealPaths.size()));
                if (cvDetailsEmpty.getVisibility() != View.VISIBLE) {
                    cvDetailsEmpty.setVisibility(View.VISIBLE);
                }
                rootView.removeView(askView.getRootView());
                submitButton.setSelected(validateForm(false));

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // 删除对应的图片文件
                        FileUtil.deleteFile(pathToDelete);
                    }
                }).start();
            }

            @Override
            public void onCancel() {
                rootView.removeView(askView.getRootView());
            }
        });
    }

    /**
     * Creates a square card at the computed deal size, inserted ahead of the row's other children
     * so cards stay in the order they were added.
     */
    private View addDealCard(String subPath, int index) {
        RefundImgCardView card = new RefundImgCardView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dealImgSize, dealImgSize);
        params.rightMargin = DimenUtils.dp2px(10.0F);
        card.setLayoutParams(params);
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDeleteDealImage(v);
            }
        });
        llOrderDetailsBar.addView(card, index);
        card.setImgPath(subPath);
        // index + 1 equals the new card count; the third card, at index 2, hides the add-slot.
        tvOrderDetailsNum.setText(getString(R.string.img_dvi_num, index + 1));
        // 最多三张订单截图
        if (index == 2) {
            cvDetailsEmpty.setVisibility(View.GONE);
        }
        return card;
    }

    /**
     * 增加一张证明截图
     *
     * @param subPath 本地图片路径
     */
    private void addEvidenceImage(String subPath) {
        int index = llEviImgArea.getChildCount() - 3;
        if (index < 0 || index > 2) {
            return;
        }
        View evidenceCard = addEvidenceCard(subPath, index);
        evidenceCard.setTag(UUID.randomUUID());
        evidencePaths.put(evidenceCard.getTag(), subPath);
        submitButton.setSelected(validateForm(false));
    }

    /**
     * Builds an evidence card the same way as a deal card: computed size, delete-on-click, counter
     * at index + 1, and the add-slot hidden at the third card.
     */
    private View addEvidenceCard(String subPath, int index) {
        RefundImgCardView cardView = new RefundImgCardView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(evidenceImgSize, evidenceImgSize);
        params.rightMargin = DimenUtils.dp2px(10.0F);
        cardView.setLayoutParams(params);
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDeleteEvidenceImage(v);
            }
        });
        llEviImgArea.addView(cardView, index);
        cardView.setImgPath(subPath);
        tvEviNum.setText(getString(R.string.img_dvi_num, index + 1));
        // 最多三张证明截图
        if (index == 2) {
            cvEvidenceEmpty.setVisibility(View.GONE);
        }

        return cardView;
    }

    /**
     * Same flow as deal deletion except that the submit state is not recomputed, since evidence
     * images are not part of validation.
     */
    private void confirmDeleteEvidenceImage(final View evidenceCard) {
        if (!ClickUtils.isValidClick()) {
            return;
        }

        final AskView askView = new AskView(this, rootView);
        askView.setTexts(getString(R.string.ask_delete_img), getString(R.string.ask_sure), getString(R.string.ask_cancel));
        askView.setListener(new AskView.AskListener() {
            @Override
            public void onSure() {
                llEviImgArea.removeView(evidenceCard);
                final String pathToDelete = evidencePaths.remove(evidenceCard.getTag());
                tvEviNum.setText(getString(R.string.img_dvi_num, evidencePaths.size()));
                if (cvEvidenceEmpty.getVisibility() != View.VISIBLE) {
                    cvEvidenceEmpty.setVisibility(View.VISIBLE);
                }
                rootView.removeView(askView.getRootView());

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // 删除对应的图片文件
                        FileUtil.deleteFile(pathToDelete);
                    }
                }).start();
            }

            @Override
            public void onCancel() {
                rootView.removeView(askView.getRootView());
            }
        });
    }

    /**
     * 请求权限回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 判断是否全部允许授权了
        boolean authorized = true;
        // Any denied permission blocks the picker; an empty results array leaves authorized true.
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                authorized = false;
                break;
            }
        }

        if (authorized) {
            // The request code is the one passed to requestPermissions, so it still tells which
            // row to fill.
            onPermissionGranted(requestCode);
        } else {
            Toast.makeText(this, R.string.text_no_permission_for_album, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 请求外部存储读写权限
     */
    private void requestStoragePermission(int requestCode) {
        // Above Lollipop, it checks both permissions; if either is missing, it asks for both and
        // returns without picking, and the result callback continues. On Lollipop and below,
        // granted stays true and the picker opens directly.
        boolean granted = true;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            for (String permission : storagePermissions) {
                int res = ActivityCompat.checkSelfPermission(this, permission);
                if (res != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
            if (!granted) {
                ActivityCompat.requestPermissions(this, storagePermissions, requestCode);
            }
        }

        if (granted) {
            onPermissionGranted(requestCode);
        }
    }

    private void onPermissionGranted(int requestCode) {
        if (requestCode == REQUEST_EVI_PICK) {
            pickImage(cvEvidenceEmpty);
        } else if (requestCode == REQUEST_DEAL_PICK) {
            pickImage(cvDetailsEmpty);
        }
    }

    /**
     * Asks for any app that returns image content; the pick comes back to onActivityResult under
     * REQUEST_IMAGE_PICK.
     */
    private void pickImage(View targetView) {
        pendingTargetView = targetView;
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, REQUEST_IMAGE_PICK);
    }

    /**
     * Puts the choice in both the bar and the menu header. Shows the order-details tip only for
     * the first built-in reason's text. Closes the menu when its list view is visible.
     */
    private void onReasonSelected(String reason) {
        tvRefundReason.setText(reason);
        tvRefundReasonInMenu.setText(reason);
        tvOrderDetailsTip.setVisibility("重复扣款".equals(reason) ? View.VISIBLE : View.GONE);
        if (llRefundReasonMenu.getVisibility() == View.VISIBLE) {
            toggleReasonMenu(false);
        }
        submitButton.setSelected(validateForm(false));
    }

    /**
     * Created on the first opening and reused; while it runs, toggleReasonMenu ignores every call.
     */
    private ValueAnimator expandAnimator;

    /**
     * Ignores toggles while the expand animation runs. Opening reads the menu's laid-out height,
     * collapses it to the height of the reason bar inside it, makes the overlay visible, then
     * animates back up to the full height over 200 ms. The animator is created on the first
     * opening and reused; its start and end heights are set on every opening. Closing only hides the overlay
     * and leaves the height at its last value.
     */
    private void toggleReasonMenu(boolean show) {
        // 展开动画正在执行
        if (expandAnimator != null && expandAnimator.isRunning()) {
            return;
        }

        if (show) {
            // Read before shrinking, so this is the list's current laid-out height, the height the
            // animation grows back to.
            int fullHeight = llRefundReasonMenu.getHeight();
            // 菜单原高度应该是没有item的高度
            ViewGroup.LayoutParams layoutParams = llRefundReasonMenu.getLayoutParams();
            // Shrinks to the header bar's height so the expansion starts from just the bar.
            layoutParams.height = rlReasonBarInMenu.getHeight();
            llRefundReasonMenu.requestLayout();
            flRefundReasonMenu.setVisibility(View.VISIBLE);

            if (expandAnimator == null) {
                expandAnimator = ValueAnimator.ofInt(llRefundReasonMenu.getLayoutParams().height, fullHeight);
                expandAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        ViewGroup.LayoutParams layoutParams = llRefundReasonMenu.getLayoutParams();
                        layoutParams.height = (int) animation.getAnimatedValue();
                        llRefundReasonMenu.requestLayout();
                    }
                });
                expandAnimator.setDuration(200);
            }
            // Start and end are reset on every opening, so a list replaced by showReasons expands
            // to its new height.
            expandAnimator.setIntValues(layoutParams.height, fullHeight);
            expandAnimator.start();
        } else {
            // INVISIBLE keeps the overlay in layout, so the menu's height stays measured for the
            // next opening.
            flRefundReasonMenu.setVisibility(View.INVISIBLE);
        }
    }

    //-----------------helper methods---------------------
    public boolean isDestroyedOrFinishing() {
        // True both while the activity is finishing before onDestroy and after onDestroy has run.
        return destroyed || isFinishing();
    }

    /**
     * Checks the flag on the calling thread; runOnUiThread then runs the task at once when already
     * on the UI thread and posts it otherwise.
     */
    private void runIfAlive(Runnable runnable) {
        if (isDestroyedOrFinishing()) {
            return;
        }
        runOnUiThread(runnable);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Uses the scroll view's window token, so the keyboard is hidden whichever field in
            // the window owns it.
            imm.hideSoftInputFromWindow(scrollView.getWindowToken(), 0);
        }
    }
    //-----------------helper methods---------------------

    /**
     * 限制输入的总长度和小数位数
     */
    public class DecimalInputWatcher implements TextWatcher {
        private EditText editText = null;
        // 允许整体最大的数字位数（小数点前和小数点后都算）
        private final int maxLength;
        // 允许小数点后的数字位数
        private final int decimalDigits;

        /**
         * length is applied as a LengthFilter, so it counts characters, including the decimal
         * point, not digits only.
         */
        public DecimalInputWatcher(EditText editText, int length, int decimal) {
            this.editText = editText;
            maxLength = length;
            decimalDigits = decimal;
        }

        /**
         * Removes itself before editing so its own replacements do not call it again, reapplies
         * the length filter, then applies three rules in order. It adds itself back once the rules
         * are done.
         */
        @Override
        public void afterTextChanged(Editable s) {
            if (editText == null) {
                return;
            }
            try {
                String content = s.toString();
                // 先移除监听器，接下来对输入文本的操作不会再触发监听器的方法
                editText.removeTextChangedListener(this);
                // 设置能输入的整体数字的长度
                editText.setFilters(
                        new InputFilter[]{new InputFilter.LengthFilter(maxLength)});

                // 如果输入的文本包含小数点
                if (content.contains(".")) {
                    // 小数点后输入不能超过decimalDigits位数
                    int decimalDigitsNum = content.length() - 1 - content.indexOf(".");
                    // For example, with 2 decimals "12.345" has 3 digits after the point and is
                    // cut to indexOf(".") + 2 + 1 = 5 characters, giving "12.34".
                    if (decimalDigitsNum > decimalDigits) {
                        content = content.substring(0,
                                content.indexOf(".") + decimalDigits + 1);
                        s.replace(0, s.length(), content.trim());
                    }
                }
                // 第一个字符如果为小数点，则自动变为零和小数点
                if (content.trim().equals(".")) {
                    // A lone "." becomes "0.", and since content is updated too, the next rule
                    // sees "0." and keeps it.
                    content = "0" + content;
                    s.replace(0, s.length(), content.trim());
                }
                // 第一个字符如果为0，则只能输入一个字符或小数点
                if (content.startsWith("0") && content.trim().length() > 1) {
                    // A leading 0 not followed by a point collapses to "0"; for example "05"
                    // becomes "0", while "0.5" is kept.
                    if (!content.startsWith(".", 1)) {
                        s.replace(0, s.length(), "0");
                    }
                }
                editText.addTextChangedListener(this);
                // The submit state is refreshed here because the amount field does not use the
                // shared text watcher.
                submitButton.setSelected(validateForm(false));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    }
}

/*
 * Stand-in for the camera barcode scanner (ZXing's CaptureActivity), which is outside code that
 * can't be had here. It does not use the camera: it shows the caller's prompt (extra "info",
 * default 请扫描条码) and takes the code as typed text, the way a hand-held scanner types it
 * followed by Enter. Enter or the 确定 button returns RESULT_OK with the text under "Barcode" and
 * finishes; empty text returns nothing and the screen stays open. Views are built in code, so it
 * needs no resources.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class CaptureActivity extends Activity {

    private EditText etCode;
    private boolean done = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String info = getIntent().getStringExtra("info");
        if (info == null || info.length() < 1) {
            info = "请扫描条码";
        }
        int pad = (int) (16 * getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        TextView tvInfo = new TextView(this);
        tvInfo.setText(info);
        root.addView(tvInfo);

        etCode = new EditText(this);
        etCode.setSingleLine(true);
        etCode.setInputType(InputType.TYPE_CLASS_TEXT);
        etCode.setImeOptions(EditorInfo.IME_ACTION_DONE);
        etCode.setHint("条码");
        root.addView(etCode, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        Button btnOk = new Button(this);
        btnOk.setText("确定");
        root.addView(btnOk);

        setContentView(root);
        etCode.requestFocus();

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnCode();
            }
        });
        //软键盘的完成键或回车
        etCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
                    return true;
                }
                returnCode();
                return true;
            }
        });
        //扫描枪(硬件键盘)送来的回车
        etCode.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode != KeyEvent.KEYCODE_ENTER && keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER) {
                    return false;
                }
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    returnCode();
                }
                return true;
            }
        });
        //以文本方式送入的回车(换行符)
        etCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                int end = text.indexOf('\n');
                int cr = text.indexOf('\r');
                if (cr >= 0 && (end < 0 || cr < end)) {
                    end = cr;
                }
                if (end >= 0) {
                    etCode.removeTextChangedListener(this);
                    etCode.setText(text.substring(0, end));
                    etCode.addTextChangedListener(this);
                    returnCode();
                }
            }
        });
    }

    private void returnCode() {
        if (done) {
            return;
        }
        String code = etCode.getText().toString().trim();
        if (code.length() < 1) {
            Toast.makeText(this, "条码不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        done = true;
        Intent data = new Intent();
        // ZXing's public CaptureActivity, when started for a result, returns the decoded text
        // under the SCAN_RESULT extra together with its format; this stub returns only the typed
        // text, under Barcode.
        data.putExtra("Barcode", code);
        setResult(RESULT_OK, data);
        finish();
    }
}

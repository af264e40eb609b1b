/*
 * Stand-in for the libzxing scanner (com.xys.libzxing.zxing.activity.CaptureActivity), which is not
 * served here and needs a camera. The "scanned" text is typed into a field: OK returns RESULT_OK
 * with the text in the extra "result"; leaving by back or finish returns RESULT_CANCELED.
 */
package com.xys.libzxing.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An Activity's result is RESULT_CANCELED until OK sets another one.
        final EditText edtResult = new EditText(this);
        edtResult.setId(android.R.id.edit);
        edtResult.setSingleLine(true);
        Button btnOk = new Button(this);
        btnOk.setId(android.R.id.button1);
        btnOk.setText(android.R.string.ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putExtra("result", edtResult.getText().toString()));
                finish();
            }
        });
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(edtResult);
        root.addView(btnOk);
        setContentView(root);
    }
}

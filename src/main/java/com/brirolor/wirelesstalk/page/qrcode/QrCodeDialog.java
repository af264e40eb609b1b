/*
 * Renders the given code text as a QR bitmap in initView and shows it with the visitor's name. The
 * Download button does not save directly: it calls the owner's requestPermission, and the image is
 * saved only when a download_qrcode EventBus event reaches this dialog. The dialog registers on
 * EventBus in show and unregisters in dismiss, so an event posted while it is closed does nothing
 * here. The saved file is a PNG in the public pictures folder, named by the current time in
 * milliseconds.
 */
package com.brirolor.wirelesstalk.page.qrcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brirolor.code.mvp.view.base.BaseDialog;
import com.brirolor.code.utils.ToastUtil;
import com.brirolor.global.eventbus.EventAction;
import com.brirolor.global.eventbus.EventData;
import com.brirolor.wirelesstalk.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows a visitor's QR code. Download asks the owner for the storage permission; once granted the
 * owner posts download_qrcode, which this dialog receives while it is shown and saves the image
 * into the device's pictures.
 */
public class QrCodeDialog extends BaseDialog implements View.OnClickListener {

    private static final String TAG = "QrCodeDialog";
    /**
     * Requested width and height of the QR matrix in pixels; the bitmap takes the matrix's own
     * size.
     */
    private static final int QR_SIZE = 600;

    private String codeInfo;
    private String name;
    private OnDownloadCallback onDownloadCallback;
    /**
     * Built once in initView and reused by saveQrCode, so the saved file matches the image on
     * screen.
     */
    private Bitmap qrBitmap;

    public QrCodeDialog(Context context, String codeInfo, String name, OnDownloadCallback onDownloadCallback) {
        super(context, R.style.Dialog_No_Border);
        this.codeInfo = codeInfo;
        this.name = name;
        this.onDownloadCallback = onDownloadCallback;
    }

    @Override
    protected Object setRootLayout() {
        return R.layout.dialog_qrcode;
    }

    @Override
    protected void onBindView(Bundle savedInstanceState) {

    }

    @Override
    public void initView() {
        ((TextView) findViewById(R.id.tvName)).setText(name);
        qrBitmap = createQrBitmap(codeInfo);
        ((ImageView) findViewById(R.id.imvQrCode)).setImageBitmap(qrBitmap);
    }

    @Override
    public void initListener() {
        findViewById(R.id.btnDownload).setOnClickListener(this);
        findViewById(R.id.btnClose).setOnClickListener(this);
    }

    /**
     * QRCodeWriter → BitMatrix → black and white Bitmap (the matrix keeps zxing's quiet zone).
     */
    private static Bitmap createQrBitmap(String content) {
        try {
            // encode throws WriterException for content it cannot encode; in that case null is
            // returned and the ImageView shows no image.
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE);
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Row-major index: the pixel at (x, y) goes to y * width + x. For example, x =
                    // 3 and y = 2 in a 600-wide matrix lands at index 1203.
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The stride equals the width because the array holds rows back to back with no
            // padding.
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (WriterException e) {
            Log.w(TAG, "createQrBitmap: " + e.getMessage());
            return null;
        }
    }

    /**
     * Writes the QR bitmap as a PNG into the public pictures folder and tells the user where.
     */
    private void saveQrCode() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The result of mkdirs is ignored; if the folder cannot be made, opening the stream below
        // fails and the failure toast is shown.
        dir.mkdirs();
        // The millisecond timestamp makes each save a new file instead of overwriting the last
        // one.
        File file = new File(dir, "qrcode_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            qrBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.w(TAG, "saveQrCode: " + e.getMessage());
            ToastUtil.show(getContext(), getContext().getString(R.string.qrcode_save_failed), Toast.LENGTH_SHORT);
            return;
        }
        // Lets the gallery list the new picture.
        MediaScannerConnection.scanFile(getContext(), new String[]{file.getAbsolutePath()}, null, null);
        ToastUtil.show(getContext(), getContext().getString(R.string.qrcode_saved_to, file.getAbsolutePath()), Toast.LENGTH_LONG);
    }

    @Override
    public void show() {
        super.show();
        // EventBus throws if the same subscriber registers twice, so the check covers show being
        // called on a dialog that is already registered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void dismiss() {
        // Unregistering first stops further download_qrcode events from reaching a closed dialog.
        EventBus.getDefault().unregister(this);
        super.dismiss();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventData eventData) {
        if (eventData.getEventAction() == EventAction.download_qrcode) {
            saveQrCode();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnDownload) {
            onDownloadCallback.requestPermission();
        } else if (id == R.id.btnClose) {
            dismiss();
        }
    }

    public interface OnDownloadCallback {
        void requestPermission();
    }
}

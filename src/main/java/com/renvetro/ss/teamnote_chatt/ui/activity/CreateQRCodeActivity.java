/*
 * Shows a QR payload built from a server-provided configuration. The static start method turns a
 * GetQRCodeResponse into a newline-separated string, optionally transforms it byte by byte, and
 * passes it in an intent extra. doCreate binds the views with ButterKnife, sets the title and back
 * button, and gives the string to the QR view as its content description.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.custom.QRCodeView;
import com.renvetro.ss.teamnote_chatt.theme.views.ThemeButton;
import com.renvetro.ss.teamnote_chatt.theme.views.ThemeTextView;
import com.renvetro.ss.teamnote_chatt.ui.response.GetQRCodeResponse;

public class CreateQRCodeActivity extends BaseBoundActivity {

    private static final String EXTRA_QR_STRING = "qr_string";

    /**
     * Callers launch the screen through this method, so the payload format is produced in one
     * place.
     */
    public static void start(Context context, GetQRCodeResponse QRCodeResponse) {
        context.startActivity(getStartIntent(context, QRCodeResponse));
    }

    private static final String TYPE_CLEARTEXT = "JVCCAM00";
    private static final String TYPE_ENCRYPTED = "JVCCAM01";

    private static final String DELIMITER = "\n";

    /**
     * ISO-8859-1 maps each byte value 0–255 to exactly one character and back, so the inverted
     * bytes survive conversion to a String.
     */
    private static final String ENCODING = "ISO-8859-1";

    @BindView(R.id.imgQR)
    QRCodeView mImgQR;
    @BindView(R.id.myTitle)
    ThemeTextView mTitle;
    @BindView(R.id.myBtnLeft)
    ThemeButton mBtnLeft;

    /**
     * The body is twelve fields (type, command, username, password, protocol, team, game, sport,
     * MQTT host, port, topic, API URL), each followed by a newline. A null field is appended as
     * the text "null", and the version is then prepended as its own line.
     */
    private static Intent getStartIntent(Context context, GetQRCodeResponse qrCodeResponse) {
        StringBuilder sb = new StringBuilder();

        String versionType = qrCodeResponse.getVersion();

        sb.append(qrCodeResponse.getType());
        sb.append(DELIMITER);
        sb.append(qrCodeResponse.getCommand());
        sb.append(DELIMITER);
        sb.append(qrCodeResponse.getUsername());
        sb.append(DELIMITER);
        sb.append(qrCodeResponse.getPassword());
        sb.append(DELIMITER);
        sb.append(qrCodeResponse.getProtocol());
        sb.append(DELIMITER);
        sb.append(qrCodeResponse.getTeamId());
        sb.append(DELIMITER);
        sb.append(qrCodeResponse.getGameId());
        sb.append(DELIMITER);
        sb.append(qrCodeResponse.getSportId());
        sb.append(DELIMITER);
        sb.append(qrCodeResponse.getMqttHost());
        sb.append(DELIMITER);
        sb.append(qrCodeResponse.getMqttPort());
        sb.append(DELIMITER);
        sb.append(qrCodeResponse.getMqttTopic());
        sb.append(DELIMITER);
        sb.append(qrCodeResponse.getApiUrl());
        sb.append(DELIMITER);

        // タイプがJVCCAM01の場合は、暗号化
        String qrString;
        // Only an exact match with the encrypted marker triggers the transform; any other version,
        // including null, is emitted as cleartext behind its own version line.
        if (TYPE_ENCRYPTED.equals(versionType)) {
            try {
                byte[] bytes = sb.toString().getBytes(ENCODING);
                byte[] byteEncrypt = new byte[bytes.length];
                for (int i = 0; i < bytes.length; i++) {
                    // Bitwise NOT of each byte, e.g. 0x41 becomes 0xBE; applying it again restores
                    // the byte, and the version line is never transformed.
                    byteEncrypt[i] = (byte) ~bytes[i];
                }

                qrString = versionType + DELIMITER + new String(byteEncrypt, ENCODING);
            } catch (Exception e) {
                // On any failure the output falls back to cleartext, and the version line is
                // rewritten to the cleartext marker to match the untransformed body.
                versionType = TYPE_CLEARTEXT;
                qrString = versionType + DELIMITER + sb.toString();
            }
        } else {
            qrString = versionType + DELIMITER + sb.toString();
        }

        Intent intent = new Intent(context, CreateQRCodeActivity.class);
        intent.putExtra(EXTRA_QR_STRING, qrString);
        return intent;
    }

    @Override
    protected void doInitialize() {
    }

    @Override
    protected void doCreate() {
        // 画面設定
        setContentView(R.layout.activity_qrcode_view);
        ButterKnife.bind(this);

        // Title設定
        mTitle.setText(getResources().getString(R.string.title_QR_code));
        // 戻るボタン設定
        mBtnLeft.setVisibility(View.VISIBLE);
        mBtnLeft.setText(getResources().getString(R.string.com_back));

        Intent intent = getIntent();
        if (intent != null) {
            String qrString = intent.getStringExtra(EXTRA_QR_STRING);
            // The payload reaches QRCodeView through setContentDescription; without the extra the
            // value passed is null.
            mImgQR.setContentDescription(qrString);
        }
    }

    @Override
    protected void doStartup() {
    }

    @Override
    protected void doFinalize() {
    }

    @OnClick({R.id.myBtnLeft})
    public void onViewClicked() {
        // The header back button behaves like the system back key.
        onBackPressed();
    }
}
